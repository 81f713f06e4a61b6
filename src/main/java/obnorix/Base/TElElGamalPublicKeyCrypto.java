package obnorix.Base;

import java.math.BigInteger;

// ElGamal over the key material's group. A ciphertext (a = g^k, b = m*y^k) and a signature
// (r = g^k, s = (m - x*r)/k mod p-1) are each carried as the DER SEQUENCE { INTEGER, INTEGER }
// that encodeResult builds and decodeResult splits. decrypt returns m as many bytes long as p
// (leading zeros kept); the message is the input taken as an unsigned big-endian number.
public class TElElGamalPublicKeyCrypto extends TElPublicKeyCrypto {
    public TElElGamalPublicKeyCrypto(int algorithm, TElCustomCryptoProvider provider) {
        super(algorithm, provider);
    }

    // out[0] is written from its start (the callers pass outOffset 0).
    public void encodeResult(byte[] a, int aOffset, int aSize, byte[] b, int bOffset, int bSize, byte[][] out, int outOffset, int[] outSize) {
        SBDSA.encodeDSASignature(SBCryptoPrimitives.copy(a, aOffset, aSize), SBCryptoPrimitives.copy(b, bOffset, bSize), out, outSize);
    }

    public void decodeResult(byte[] in, int inOffset, int inSize, byte[][] a, int aOffset, int[] aSize, byte[][] b, int bOffset, int[] bSize) {
        decodeSignature(in, inOffset, inSize, a, aOffset, aSize, b, bOffset, bSize);
    }

    @Override
    protected byte[] doDecrypt(byte[] buf, int off, int len) {
        TElElGamalKeyMaterial km = material(TElElGamalKeyMaterial.class);
        if (km.FX == null)
            throw new TElPublicKeyMaterial.EElPublicKeyCryptoError("No secret key");
        BigInteger[] ab = SBCryptoPrimitives.derReadSequence(buf, off, len);
        BigInteger m = ab[1].multiply(ab[0].modPow(km.FX, km.FP).modInverse(km.FP)).mod(km.FP);
        return SBCryptoPrimitives.fromBig(m, (km.FP.bitLength() + 7) / 8);
    }

    @Override
    protected byte[] doSign(byte[] buf, int off, int len) {
        TElElGamalKeyMaterial km = material(TElElGamalKeyMaterial.class);
        if (km.FX == null)
            throw new TElPublicKeyMaterial.EElPublicKeyCryptoError("No secret key");
        BigInteger pm1 = km.FP.subtract(BigInteger.ONE), k, r;
        if (km.FAsyncThread != null)
            km.endAsync();
        if (km.FPreparedK != null) {
            k = km.FPreparedK;
            r = km.FPreparedR;
            km.FPreparedK = km.FPreparedR = null;
        } else {
            do
                k = new BigInteger(km.FP.bitLength() - 1, SBCryptoPrimitives.RANDOM);
            while (k.signum() == 0 || !k.gcd(pm1).equals(BigInteger.ONE));
            r = km.FG.modPow(k, km.FP);
        }
        BigInteger m = SBCryptoPrimitives.toBig(digestOf(buf, off, len));
        BigInteger s = m.subtract(km.FX.multiply(r)).multiply(k.modInverse(pm1)).mod(pm1);
        return SBCryptoPrimitives.derSequence(r, s);
    }

    @Override
    protected boolean doVerify(byte[] buf, int off, int len, byte[] sig) {
        TElElGamalKeyMaterial km = material(TElElGamalKeyMaterial.class);
        BigInteger[] rs = SBCryptoPrimitives.derReadSequence(sig);
        BigInteger r = rs[0], s = rs[1], p = km.FP;
        if (r.signum() <= 0 || r.compareTo(p) >= 0)
            return false;
        BigInteger m = SBCryptoPrimitives.toBig(digestOf(buf, off, len));
        return km.FG.modPow(m, p).equals(km.FY.modPow(r, p).multiply(r.modPow(s, p)).mod(p));
    }
}
