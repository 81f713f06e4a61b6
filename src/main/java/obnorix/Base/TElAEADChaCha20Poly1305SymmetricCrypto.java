package obnorix.Base;

import javax.crypto.Cipher;

import org.bouncycastle.crypto.macs.Poly1305;
import org.bouncycastle.crypto.params.KeyParameter;

// ChaCha20-Poly1305 on one message per nonce: the Poly1305 key is the first 32 bytes of the
// ChaCha20 keystream at block 0 and the data is encrypted from block 1. pmDefault tags as
// RFC 8439 (AAD and ciphertext padded to 16 bytes, then both lengths); pmOpenSSH tags the AAD
// and ciphertext as they are (chacha20-poly1305@openssh.com). encryptUpdate leaves the tag in
// getTag; decryptUpdate checks it against the one given to setTag and throws on a mismatch.
public class TElAEADChaCha20Poly1305SymmetricCrypto extends TElSymmetricCrypto {
    protected TSBPoly1305Mode FPoly1305Mode = TSBPoly1305Mode.pmDefault;
    protected byte[] FAAD = new byte[0];
    protected byte[] FTag = new byte[16];

    public TElAEADChaCha20Poly1305SymmetricCrypto() {
        super(SB_ALGORITHM_CNT_AEAD_CHACHA20_POLY1305, TSBSymmetricCryptoMode.cmDefault);
    }

    public TElAEADChaCha20Poly1305SymmetricCrypto(Object manager, TElCustomCryptoProvider provider) {
        this();
    }

    public void setPoly1305Mode(TSBPoly1305Mode value) {
        FPoly1305Mode = value;
    }

    public void setAAD(byte[] value) {
        FAAD = value == null ? new byte[0] : value.clone();
    }

    public void setTag(byte[] value) {
        FTag = value == null ? new byte[0] : value.clone();
    }

    public byte[] getTag() {
        return FTag.clone();
    }

    @Override
    public void initializeEncryption() {
        FEncrypting = true;
    }

    @Override
    public void initializeDecryption() {
        FEncrypting = false;
    }

    private Cipher keystream(boolean encrypt, byte[] polyKey) {
        Cipher c = newCipher(encrypt);
        byte[] block0 = c.update(new byte[64]);
        System.arraycopy(block0, 0, polyKey, 0, 32);
        return c;
    }

    private byte[] tag(byte[] polyKey, byte[] ct, int off, int len) {
        Poly1305 mac = new Poly1305();
        mac.init(new KeyParameter(polyKey));
        mac.update(FAAD, 0, FAAD.length);
        if (FPoly1305Mode == TSBPoly1305Mode.pmDefault)
            mac.update(new byte[(16 - FAAD.length % 16) % 16], 0, (16 - FAAD.length % 16) % 16);
        mac.update(ct, off, len);
        if (FPoly1305Mode == TSBPoly1305Mode.pmDefault) {
            mac.update(new byte[(16 - len % 16) % 16], 0, (16 - len % 16) % 16);
            byte[] lengths = new byte[16];
            for (int i = 0; i < 8; i++) {
                lengths[i] = (byte) ((long) FAAD.length >>> (8 * i));
                lengths[8 + i] = (byte) ((long) len >>> (8 * i));
            }
            mac.update(lengths, 0, 16);
        }
        byte[] out = new byte[16];
        mac.doFinal(out, 0);
        return out;
    }

    @Override
    public int encryptUpdate(byte[] inBuf, int inOffset, int inSize, byte[][] outBuf, int outOffset, int outSize) {
        byte[] polyKey = new byte[32];
        byte[] ct = keystream(true, polyKey).update(inBuf, inOffset, inSize);
        if (ct == null)
            ct = new byte[0];
        FTag = tag(polyKey, ct, 0, ct.length);
        return emit(ct, outBuf, outOffset);
    }

    @Override
    public int decryptUpdate(byte[] inBuf, int inOffset, int inSize, byte[][] outBuf, int outOffset, int outSize) {
        byte[] polyKey = new byte[32];
        Cipher c = keystream(false, polyKey);
        if (!java.security.MessageDigest.isEqual(tag(polyKey, inBuf, inOffset, inSize), FTag))
            throw new EElSymmetricCryptoError("Invalid authentication tag");
        return emit(c.update(inBuf, inOffset, inSize), outBuf, outOffset);
    }

    @Override
    public int getTagSize() {
        return 16;
    }
}
