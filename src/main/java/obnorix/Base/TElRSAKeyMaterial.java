package obnorix.Base;

import java.math.BigInteger;
import java.security.GeneralSecurityException;
import java.security.KeyFactory;
import java.security.KeyPairGenerator;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.interfaces.RSAPrivateCrtKey;
import java.security.spec.RSAKeyGenParameterSpec;
import java.security.spec.RSAPrivateCrtKeySpec;
import java.security.spec.RSAPublicKeySpec;

// RSA key. Secret format (loadSecret/saveSecret, encodePrivateKey/decodePrivateKey): the PKCS#1
// RSAPrivateKey DER structure (version 0, n, e, d, p, q, d mod (p-1), d mod (q-1), q^-1 mod p).
// loadSecret also takes that structure PEM-armoured ("-----BEGIN RSA PRIVATE KEY-----",
// unencrypted). Generated keys have p < q, as OpenPGP expects.
public class TElRSAKeyMaterial extends TElPublicKeyMaterial {
    protected BigInteger FN, FE, FD, FP, FQ, FDP, FDQ, FQInv;

    public TElRSAKeyMaterial() {
    }

    public TElRSAKeyMaterial(Object manager, TElCustomCryptoProvider provider) {
    }

    @Override
    public boolean getPublicKey() {
        return FN != null && FE != null;
    }

    @Override
    public boolean getSecretKey() {
        return FD != null;
    }

    public int getBits() {
        return FN == null ? 0 : FN.bitLength();
    }

    @Override
    public void generate(int bits) {
        try {
            KeyPairGenerator g = KeyPairGenerator.getInstance("RSA");
            g.initialize(new RSAKeyGenParameterSpec(bits, RSAKeyGenParameterSpec.F4), SBCryptoPrimitives.RANDOM);
            RSAPrivateCrtKey k = (RSAPrivateCrtKey) g.generateKeyPair().getPrivate();
            BigInteger p = k.getPrimeP(), q = k.getPrimeQ();
            setComponents(k.getModulus(), k.getPublicExponent(), k.getPrivateExponent(), p.min(q), p.max(q));
        } catch (GeneralSecurityException e) {
            throw new EElPublicKeyCryptoError(e.getMessage());
        }
    }

    // Sets every part from n, e, d, p and q (the CRT values are derived).
    protected void setComponents(BigInteger n, BigInteger e, BigInteger d, BigInteger p, BigInteger q) {
        FN = n;
        FE = e;
        FD = d;
        FP = p;
        FQ = q;
        if (d != null && p != null && q != null && p.signum() > 0 && q.signum() > 0) {
            FDP = d.mod(p.subtract(BigInteger.ONE));
            FDQ = d.mod(q.subtract(BigInteger.ONE));
            FQInv = q.modInverse(p);
        }
    }

    public void loadPublic(byte[] modulus, int modulusOffset, int modulusSize, byte[] exponent, int exponentOffset, int exponentSize) {
        FN = SBCryptoPrimitives.toBig(modulus, modulusOffset, modulusSize);
        FE = SBCryptoPrimitives.toBig(exponent, exponentOffset, exponentSize);
        FD = FP = FQ = FDP = FDQ = FQInv = null;
    }

    @Override
    public void loadSecret(byte[] buffer, int offset, int size) {
        BigInteger[] v = SBCryptoPrimitives.derReadSequence(SBCryptoPrimitives.unPEM(buffer, offset, size));
        if (v.length < 9)
            throw new EElPublicKeyCryptoError("Invalid RSA private key");
        setComponents(v[1], v[2], v[3], v[4], v[5]);
    }

    protected byte[] encodedSecret() {
        return SBCryptoPrimitives.derSequence(BigInteger.ZERO, FN, FE, FD, FP, FQ, FDP, FDQ, FQInv);
    }

    @Override
    public void saveSecret(byte[] buffer, int offset, TSBInteger size) {
        if (!getSecretKey())
            throw new EElPublicKeyCryptoError("No secret key");
        SBCryptoPrimitives.put(encodedSecret(), buffer, offset, size);
    }

    // Builds the secret format from n, e, d, p and q.
    public boolean encodePrivateKey(byte[] n, int nOffset, int nSize, byte[] e, int eOffset, int eSize,
                                    byte[] d, int dOffset, int dSize, byte[] p, int pOffset, int pSize,
                                    byte[] q, int qOffset, int qSize, byte[] outBuffer, int outOffset, TSBInteger outSize) {
        TElRSAKeyMaterial t = new TElRSAKeyMaterial();
        t.setComponents(SBCryptoPrimitives.toBig(n, nOffset, nSize), SBCryptoPrimitives.toBig(e, eOffset, eSize),
                SBCryptoPrimitives.toBig(d, dOffset, dSize), SBCryptoPrimitives.toBig(p, pOffset, pSize),
                SBCryptoPrimitives.toBig(q, qOffset, qSize));
        return SBCryptoPrimitives.put(t.encodedSecret(), outBuffer, outOffset, outSize);
    }

    // Splits the secret format into n, e, d, p, q, dP, dQ and qInv (unsigned big-endian); each
    // size box goes in as the capacity and comes back as the length.
    public boolean decodePrivateKey(byte[] blob, int blobOffset, int blobSize,
                                    byte[][] n, int nOffset, int[] nSize, byte[][] e, int eOffset, int[] eSize,
                                    byte[][] d, int dOffset, int[] dSize, byte[][] p, int pOffset, int[] pSize,
                                    byte[][] q, int qOffset, int[] qSize, byte[][] dp, int dpOffset, int[] dpSize,
                                    byte[][] dq, int dqOffset, int[] dqSize, byte[][] qinv, int qinvOffset, int[] qinvSize) {
        BigInteger[] v = SBCryptoPrimitives.derReadSequence(SBCryptoPrimitives.unPEM(blob, blobOffset, blobSize));
        boolean ok = SBCryptoPrimitives.put(SBCryptoPrimitives.fromBig(v[1]), n, nOffset, nSize);
        ok &= SBCryptoPrimitives.put(SBCryptoPrimitives.fromBig(v[2]), e, eOffset, eSize);
        ok &= SBCryptoPrimitives.put(SBCryptoPrimitives.fromBig(v[3]), d, dOffset, dSize);
        ok &= SBCryptoPrimitives.put(SBCryptoPrimitives.fromBig(v[4]), p, pOffset, pSize);
        ok &= SBCryptoPrimitives.put(SBCryptoPrimitives.fromBig(v[5]), q, qOffset, qSize);
        ok &= SBCryptoPrimitives.put(SBCryptoPrimitives.fromBig(v[6]), dp, dpOffset, dpSize);
        ok &= SBCryptoPrimitives.put(SBCryptoPrimitives.fromBig(v[7]), dq, dqOffset, dqSize);
        ok &= SBCryptoPrimitives.put(SBCryptoPrimitives.fromBig(v[8]), qinv, qinvOffset, qinvSize);
        return ok;
    }

    public byte[] getPublicModulus() {
        return FN == null ? new byte[0] : SBCryptoPrimitives.fromBig(FN);
    }

    public byte[] getPublicExponent() {
        return FE == null ? new byte[0] : SBCryptoPrimitives.fromBig(FE);
    }

    PublicKey toPublic() throws GeneralSecurityException {
        return KeyFactory.getInstance("RSA").generatePublic(new RSAPublicKeySpec(FN, FE));
    }

    PrivateKey toPrivate() throws GeneralSecurityException {
        if (FP == null || FDP == null)
            return KeyFactory.getInstance("RSA").generatePrivate(new java.security.spec.RSAPrivateKeySpec(FN, FD));
        return KeyFactory.getInstance("RSA").generatePrivate(new RSAPrivateCrtKeySpec(FN, FE, FD, FP, FQ, FDP, FDQ, FQInv));
    }

    @Override
    public TElRSAKeyMaterial clone() {
        TElRSAKeyMaterial r = new TElRSAKeyMaterial();
        r.FN = FN; r.FE = FE; r.FD = FD; r.FP = FP; r.FQ = FQ; r.FDP = FDP; r.FDQ = FDQ; r.FQInv = FQInv;
        return r;
    }
}
