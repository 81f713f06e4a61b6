package obnorix.Base;

import java.math.BigInteger;

// DSA (FIPS 186) signatures over the digest, computed on BigInteger (the JDK's raw DSA takes
// 20-byte digests only); the digest is cut to the bit length of q. The signature is the DER
// SEQUENCE { r, s } (decodeSignature splits it). A key material prepared by prepareForSigning
// lends its precomputed k and r to one signature.
public class TElDSAPublicKeyCrypto extends TElPublicKeyCrypto {
    public TElDSAPublicKeyCrypto(int algorithm, TElCustomCryptoProvider provider) {
        super(algorithm, provider);
    }

    public TElDSAPublicKeyCrypto(int algorithm, Object manager, TElCustomCryptoProvider provider) {
        super(algorithm, provider);
    }

    public TElDSAPublicKeyCrypto(Object manager, TElCustomCryptoProvider provider) {
    }

    // Leftmost bits of the digest, as many as q has.
    static BigInteger truncate(byte[] digest, BigInteger q) {
        BigInteger z = SBCryptoPrimitives.toBig(digest);
        int excess = digest.length * 8 - q.bitLength();
        return excess > 0 ? z.shiftRight(excess) : z;
    }

    @Override
    protected byte[] doSign(byte[] buf, int off, int len) {
        TElDSAKeyMaterial km = material(TElDSAKeyMaterial.class);
        if (km.FX == null)
            throw new TElPublicKeyMaterial.EElPublicKeyCryptoError("No secret key");
        BigInteger z = truncate(digestOf(buf, off, len), km.FQ);
        if (km.FAsyncThread != null)
            km.endAsync();
        while (true) {
            BigInteger k = km.FPreparedK, r = km.FPreparedR;
            km.FPreparedK = km.FPreparedR = null;
            if (k == null) {
                do
                    k = new BigInteger(km.FQ.bitLength(), SBCryptoPrimitives.RANDOM);
                while (k.signum() == 0 || k.compareTo(km.FQ) >= 0);
                r = km.FG.modPow(k, km.FP).mod(km.FQ);
            }
            BigInteger s = k.modInverse(km.FQ).multiply(z.add(km.FX.multiply(r))).mod(km.FQ);
            if (r.signum() != 0 && s.signum() != 0)
                return SBCryptoPrimitives.derSequence(r, s);
        }
    }

    @Override
    protected boolean doVerify(byte[] buf, int off, int len, byte[] sig) {
        TElDSAKeyMaterial km = material(TElDSAKeyMaterial.class);
        BigInteger[] rs = SBCryptoPrimitives.derReadSequence(sig);
        BigInteger r = rs[0], s = rs[1], q = km.FQ;
        if (r.signum() <= 0 || r.compareTo(q) >= 0 || s.signum() <= 0 || s.compareTo(q) >= 0)
            return false;
        BigInteger w = s.modInverse(q);
        BigInteger u1 = truncate(digestOf(buf, off, len), q).multiply(w).mod(q), u2 = r.multiply(w).mod(q);
        return km.FG.modPow(u1, km.FP).multiply(km.FY.modPow(u2, km.FP)).mod(km.FP).mod(q).equals(r);
    }
}
