/*
 * Maps the library's algorithm ids and modes onto a JCE transformation such as AES/CTR/NoPadding,
 * chooses between the default JCE provider lookup and Bouncy Castle, and builds the key and IV or
 * nonce parameters from the attached key material. newCipher is the one place a Cipher is made.
 * The streaming path keeps that cipher in FCipher from initialization until finalizeCipher clears
 * it. One-shot and AEAD calls make a fresh cipher per call and leave FCipher alone. Checked JCE
 * errors surface as the unchecked EElSymmetricCryptoError.
 */
package obnorix.Base;

import java.security.GeneralSecurityException;
import java.security.Provider;
import java.security.spec.AlgorithmParameterSpec;

import javax.crypto.Cipher;
import javax.crypto.spec.ChaCha20ParameterSpec;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.freepascal.rtl.TObject;

// A symmetric cipher in one mode. The algorithm ids below are the library's one numbering of
// symmetric algorithms; the key size comes from the key material (so AES128/192/256 all take
// any AES key). initializeEncryption/Decryption + encryptUpdate/decryptUpdate + finalize keep the
// chaining state across calls; encrypt/decrypt are one-shot calls that start from the key
// material's current key and IV each time. encryptAEAD/decryptAEAD work on one message (the
// output of encryptAEAD and the input of decryptAEAD are ciphertext followed by the tag); the
// nonce is the one given to setNonce, or else the key material's IV. Every call with an output
// buffer returns the number of bytes written; a one-shot or AEAD call whose output length is too
// small writes nothing and returns the size it needs.
public class TElSymmetricCrypto extends TObject {
    /**
     * These are the ids jceAlgorithm accepts; the constructor rejects any other value.
     */
    public static final int SB_ALGORITHM_CNT_RC4 = 26625;
    public static final int SB_ALGORITHM_CNT_DES = 26626;
    public static final int SB_ALGORITHM_CNT_3DES = 26627;
    public static final int SB_ALGORITHM_CNT_AES128 = 26629;
    public static final int SB_ALGORITHM_CNT_AES192 = 26630;
    public static final int SB_ALGORITHM_CNT_AES256 = 26631;
    public static final int SB_ALGORITHM_CNT_BLOWFISH = 26632;
    public static final int SB_ALGORITHM_CNT_TWOFISH = 26633;
    public static final int SB_ALGORITHM_CNT_CAMELLIA = 26634;
    public static final int SB_ALGORITHM_CNT_CAST128 = 26635;
    public static final int SB_ALGORITHM_CNT_IDEA = 26636;
    public static final int SB_ALGORITHM_CNT_SERPENT = 26637;
    public static final int SB_ALGORITHM_CNT_CHACHA20 = 26638;
    public static final int SB_ALGORITHM_CNT_AEAD_CHACHA20_POLY1305 = 26639;

    protected int FAlgorithm;
    protected TSBSymmetricCryptoMode FMode;
    protected TElSymmetricKeyMaterial FKeyMaterial;
    /**
     * While non-null this replaces the key material's IV in iv(); setNonce stores a copy.
     */
    protected byte[] FNonce;
    /**
     * Tag length in bytes; the cipher specs take it in bits, so 16 becomes 128.
     */
    protected int FTagSize = 16;
    protected int FSkipKeystreamBytes;
    /**
     * The streaming cipher; it is null before initialization, after finalizeCipher, and in AEAD
     * modes.
     */
    protected Cipher FCipher;
    /**
     * Direction of the last initialize call, which setNonce reuses when it rebuilds FCipher.
     */
    protected boolean FEncrypting;

    public TElSymmetricCrypto(int algorithm, TSBSymmetricCryptoMode mode) {
        FAlgorithm = algorithm;
        // A null mode becomes cmDefault, which jceMode turns into CBC. An unknown id fails here,
        // so later calls can rely on jceAlgorithm() being non-null.
        FMode = mode == null ? TSBSymmetricCryptoMode.cmDefault : mode;
        if (jceAlgorithm() == null)
            throw new EElSymmetricCryptoError("Unsupported symmetric algorithm: " + algorithm);
    }

    /**
     * The manager argument is not used.
     */
    public TElSymmetricCrypto(Object manager, int algorithm, TSBSymmetricCryptoMode mode) {
        this(algorithm, mode);
    }

    static String jceAlgorithm(int algorithm) {
        switch (algorithm) {
            case SB_ALGORITHM_CNT_RC4: return "ARCFOUR";
            case SB_ALGORITHM_CNT_DES: return "DES";
            case SB_ALGORITHM_CNT_3DES: return "DESede";
            case SB_ALGORITHM_CNT_AES128: case SB_ALGORITHM_CNT_AES192: case SB_ALGORITHM_CNT_AES256: return "AES";
            case SB_ALGORITHM_CNT_BLOWFISH: return "Blowfish";
            case SB_ALGORITHM_CNT_TWOFISH: return "Twofish";
            case SB_ALGORITHM_CNT_CAMELLIA: return "Camellia";
            case SB_ALGORITHM_CNT_CAST128: return "CAST5";
            case SB_ALGORITHM_CNT_IDEA: return "IDEA";
            case SB_ALGORITHM_CNT_SERPENT: return "Serpent";
            // Both ChaCha20 ids give the plain ChaCha20 transformation, and isStream counts both
            // as stream ciphers.
            case SB_ALGORITHM_CNT_CHACHA20: case SB_ALGORITHM_CNT_AEAD_CHACHA20_POLY1305: return "ChaCha20";
            default: return null;
        }
    }

    String jceAlgorithm() {
        return jceAlgorithm(FAlgorithm);
    }

    /**
     * Stream ciphers get a bare algorithm name with no mode or padding, get no IvParameterSpec,
     * and are the only ones the keystream skip in newCipher applies to.
     */
    static boolean isStream(int algorithm) {
        return algorithm == SB_ALGORITHM_CNT_RC4 || algorithm == SB_ALGORITHM_CNT_CHACHA20
                || algorithm == SB_ALGORITHM_CNT_AEAD_CHACHA20_POLY1305;
    }

    // Block size in bytes (1 for stream ciphers).
    public int getBlockSize() {
        // AES, Twofish, Camellia and Serpent reach the default branch and report 16; the value
        // also sizes the IV for the CBC, CTR and CFB modes in newCipher.
        switch (FAlgorithm) {
            case SB_ALGORITHM_CNT_DES: case SB_ALGORITHM_CNT_3DES:
            case SB_ALGORITHM_CNT_BLOWFISH: case SB_ALGORITHM_CNT_CAST128: case SB_ALGORITHM_CNT_IDEA:
                return 8;
            default:
                return isStream(FAlgorithm) ? 1 : 16;
        }
    }

    public void setKeyMaterial(TElSymmetricKeyMaterial value) {
        FKeyMaterial = value;
    }

    public TElSymmetricKeyMaterial getKeyMaterial() {
        return FKeyMaterial;
    }

    // Every mode here runs without padding.
    public void setPadding(TSBSymmetricCipherPadding value) {
    }

    public void setNonce(byte[] value) {
        FNonce = value == null ? null : value.clone();
        // Only the ChaCha20 id rebuilds a running cipher. The new one restarts at counter 0 in the
        // same direction and repeats the keystream skip; other algorithms pick up the nonce at
        // their next initialization or call.
        if (FAlgorithm == SB_ALGORITHM_CNT_CHACHA20 && FCipher != null)
            FCipher = newCipher(FEncrypting);
    }

    public void setTagSize(int value) {
        FTagSize = value;
    }

    public int getTagSize() {
        return FTagSize;
    }

    // Keystream bytes thrown away after each initialization (RFC 4345 arcfour128/256: 1536).
    public void setSkipKeystreamBytes(int value) {
        FSkipKeystreamBytes = value;
    }

    /**
     * These modes never get a streaming cipher and work only through aead().
     */
    boolean isAEAD() {
        return FMode == TSBSymmetricCryptoMode.cmGCM || FMode == TSBSymmetricCryptoMode.cmEAX
                || FMode == TSBSymmetricCryptoMode.cmOCB;
    }

    private String jceMode() {
        switch (FMode) {
            case cmECB: return "ECB";
            case cmCTR: return "CTR";
            case cmCFB: return "CFB";
            case cmGCM: return "GCM";
            case cmEAX: return "EAX";
            case cmOCB: return "OCB";
            // cmDefault and cmCBC both land here.
            default: return "CBC";
        }
    }

    private Provider provider() {
        String a = jceAlgorithm();
        // Null means the default JCE provider lookup. For example, AES/GCM uses it, while AES/EAX,
        // or Twofish in any mode, goes to Bouncy Castle.
        boolean jdk = a.equals("AES") || a.equals("DES") || a.equals("DESede")
                || a.equals("Blowfish") || a.equals("ARCFOUR") || a.equals("ChaCha20");
        boolean jdkMode = FMode != TSBSymmetricCryptoMode.cmEAX && FMode != TSBSymmetricCryptoMode.cmOCB;
        return jdk && jdkMode ? null : SBCryptoPrimitives.BC;
    }

    private byte[] iv() {
        // The nonce wins over the key material's IV; with neither, the result is an empty array.
        if (FNonce != null)
            return FNonce;
        return FKeyMaterial == null ? new byte[0] : FKeyMaterial.FIV;
    }

    // A JCE cipher set up from the key material (and nonce); AEAD modes take their AAD later.
    protected Cipher newCipher(boolean encrypt) {
        if (FKeyMaterial == null)
            throw new EElSymmetricCryptoError("Key material not set");
        String a = jceAlgorithm();
        try {
            // Stream ids use the bare name (e.g. ARCFOUR); block ids become e.g.
            // AES/CTR/NoPadding.
            String transformation = isStream(FAlgorithm) ? a
                    : a + "/" + jceMode() + "/NoPadding";
            Provider p = provider();
            Cipher c = p == null ? Cipher.getInstance(transformation) : Cipher.getInstance(transformation, p);
            AlgorithmParameterSpec spec = null;
            byte[] iv = iv();
            // ChaCha20 takes a 12-byte nonce as is and replaces any other length with twelve zero
            // bytes, with the counter starting at 0. GCM uses the JDK spec and EAX/OCB the Bouncy
            // Castle one, both with the tag in bits. Other non-ECB block modes get the IV cut or
            // zero-padded to the block size, e.g. an 8-byte IV for AES gains 8 zero bytes; ECB and
            // RC4 get no spec.
            if (a.equals("ChaCha20"))
                spec = new ChaCha20ParameterSpec(iv.length == 12 ? iv : new byte[12], 0);
            else if (isAEAD())
                spec = FMode == TSBSymmetricCryptoMode.cmGCM ? new GCMParameterSpec(FTagSize * 8, iv)
                        : new org.bouncycastle.jcajce.spec.AEADParameterSpec(iv, FTagSize * 8);
            else if (!isStream(FAlgorithm) && FMode != TSBSymmetricCryptoMode.cmECB)
                spec = new IvParameterSpec(java.util.Arrays.copyOf(iv, getBlockSize()));
            c.init(encrypt ? Cipher.ENCRYPT_MODE : Cipher.DECRYPT_MODE, new SecretKeySpec(FKeyMaterial.FKey, a), spec);
            // Encrypts zeros and drops the output, so the skip is repeated for every new cipher:
            // each initialization, one-shot call and setNonce rebuild. For example, 1536 discards
            // the first 1536 keystream bytes.
            if (FSkipKeystreamBytes > 0 && isStream(FAlgorithm))
                c.update(new byte[FSkipKeystreamBytes]);
            return c;
        } catch (GeneralSecurityException e) {
            // Checked JCE failures become the unchecked error, keeping the provider's message.
            throw new EElSymmetricCryptoError(e.getMessage());
        }
    }

    public void initializeEncryption() {
        FEncrypting = true;
        // AEAD modes keep FCipher null; their data goes through encryptAEAD and decryptAEAD.
        FCipher = isAEAD() ? null : newCipher(true);
    }

    public void initializeDecryption() {
        FEncrypting = false;
        FCipher = isAEAD() ? null : newCipher(false);
    }

    // Writes res into outBuf[0] at outOffset, growing the array when it is too short.
    static int emit(byte[] res, byte[][] outBuf, int outOffset) {
        // Cipher.update returns null when a block cipher has not yet gathered a whole block; that
        // counts as 0 bytes written.
        if (res == null)
            return 0;
        // Example: a 10-byte array, offset 8 and 5 result bytes grow the array to 13, keeping the
        // first 8 bytes.
        if (outBuf[0] == null || outBuf[0].length < outOffset + res.length)
            outBuf[0] = java.util.Arrays.copyOf(outBuf[0] == null ? new byte[0] : outBuf[0], outOffset + res.length);
        System.arraycopy(res, 0, outBuf[0], outOffset, res.length);
        return res.length;
    }

    public int encryptUpdate(byte[] inBuf, int inOffset, int inSize, byte[][] outBuf, int outOffset, int outSize) {
        // Encryption starts here only when no cipher is running. outSize is not consulted, because
        // emit grows outBuf as needed.
        if (FCipher == null)
            initializeEncryption();
        // Block modes hold back partial blocks: 20 bytes fed into CBC emit 16 now and keep 4 for
        // the next call.
        return emit(FCipher.update(inBuf, inOffset, inSize), outBuf, outOffset);
    }

    public int decryptUpdate(byte[] inBuf, int inOffset, int inSize, byte[][] outBuf, int outOffset, int outSize) {
        // The direction comes from the last initialize call; decryption starts here only when no
        // cipher is running.
        if (FCipher == null)
            initializeDecryption();
        return emit(FCipher.update(inBuf, inOffset, inSize), outBuf, outOffset);
    }

    public int finalizeDecryption(byte[][] outBuf, int outOffset, int outSize) {
        // Flushes whichever direction is running.
        return finalizeCipher(outBuf, outOffset);
    }

    private int finalizeCipher(byte[][] outBuf, int outOffset) {
        // With nothing in progress, nothing is written.
        if (FCipher == null)
            return 0;
        try {
            // With NoPadding, a leftover partial block makes doFinal throw, which surfaces as
            // EElSymmetricCryptoError.
            return emit(FCipher.doFinal(), outBuf, outOffset);
        } catch (GeneralSecurityException e) {
            throw new EElSymmetricCryptoError(e.getMessage());
        } finally {
            // FCipher is cleared on success and failure alike, so the next update starts a fresh
            // cipher from the nonce or IV.
            FCipher = null;
        }
    }

    private int oneShot(boolean encrypt, byte[] inBuf, int inOffset, int inSize, byte[][] outBuf, int outOffset, int outSize) {
        try {
            // Null input counts as empty and a negative size as 0. The cipher is fresh, so the
            // streaming state in FCipher is untouched.
            byte[] res = newCipher(encrypt).doFinal(inBuf == null ? new byte[0] : inBuf, inOffset, Math.max(inSize, 0));
            // The cipher work is done before the size check. For example, 32 bytes in CBC with
            // outSize 0 returns 32 and writes nothing, so the caller repeats the whole call.
            if (outSize < res.length)
                return res.length;
            return emit(res, outBuf, outOffset);
        } catch (GeneralSecurityException e) {
            throw new EElSymmetricCryptoError(e.getMessage());
        }
    }

    public int encrypt(byte[] inBuf, int inOffset, int inSize, byte[][] outBuf, int outOffset, int outSize) {
        return oneShot(true, inBuf, inOffset, inSize, outBuf, outOffset, outSize);
    }

    public int decrypt(byte[] inBuf, int inOffset, int inSize, byte[][] outBuf, int outOffset, int outSize) {
        return oneShot(false, inBuf, inOffset, inSize, outBuf, outOffset, outSize);
    }

    public int encryptAEAD(byte[] aData, int aDataOffset, int aDataSize, byte[] inBuf, int inOffset, int inSize,
                           byte[][] outBuf, int outOffset, int outSize) {
        // Checked before any cipher work: 100 plaintext bytes with a 16-byte tag need 116.
        if (outSize < inSize + FTagSize)
            return inSize + FTagSize;
        return emit(aead(true, aData, aDataOffset, aDataSize, inBuf, inOffset, inSize), outBuf, outOffset);
    }

    // Throws EElSymmetricCryptoError when the tag does not match.
    public int decryptAEAD(byte[] aData, int aDataOffset, int aDataSize, byte[] inBuf, int inOffset, int inSize,
                           byte[][] outBuf, int outOffset, int outSize) {
        // The reverse of encryptAEAD: 116 input bytes with a 16-byte tag need 100 bytes of output.
        if (outSize < inSize - FTagSize)
            return Math.max(inSize - FTagSize, 0);
        return emit(aead(false, aData, aDataOffset, aDataSize, inBuf, inOffset, inSize), outBuf, outOffset);
    }

    protected byte[] aead(boolean encrypt, byte[] aData, int aDataOffset, int aDataSize, byte[] inBuf, int inOffset, int inSize) {
        // Non-AEAD modes are refused even when this is called directly.
        if (!isAEAD())
            throw new EElSymmetricCryptoError("Not an AEAD mode");
        try {
            Cipher c = newCipher(encrypt);
            // The AAD must reach the cipher before the data; an AAD of size 0 or less is skipped.
            if (aDataSize > 0)
                c.updateAAD(aData, aDataOffset, aDataSize);
            return c.doFinal(inBuf == null ? new byte[0] : inBuf, inOffset, Math.max(inSize, 0));
        } catch (GeneralSecurityException e) {
            // A tag mismatch and any other checked failure both get this message.
            throw new EElSymmetricCryptoError("AEAD authentication failed: " + e.getMessage());
        }
    }

    /**
     * Unchecked, so callers need no throws clause.
     */
    public static class EElSymmetricCryptoError extends RuntimeException {
        public EElSymmetricCryptoError(String message) {
            super(message);
        }
    }
}
