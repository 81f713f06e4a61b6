package obnorix.Base;

import java.math.BigInteger;
import java.security.AlgorithmParameterGenerator;
import java.security.GeneralSecurityException;
import java.security.spec.DSAGenParameterSpec;
import java.security.spec.DSAParameterSpec;

// DSA key. Secret format (loadSecret/saveSecret, encodePrivateKey/decodePrivateKey): the DER
// SEQUENCE { INTEGER 0, p, q, g, y, x } (OpenSSL's DSA private key); loadSecret also takes it
// PEM-armoured ("-----BEGIN DSA PRIVATE KEY-----", unencrypted).
public class TElDSAKeyMaterial extends TElPublicKeyMaterial {
    protected BigInteger FP, FQ, FG, FY, FX;
    // per-signature values computed by prepareForSigning: k and r = (g^k mod p) mod q
    protected volatile BigInteger FPreparedK, FPreparedR;

    public TElDSAKeyMaterial() {
    }

    public TElDSAKeyMaterial(Object manager, TElCustomCryptoProvider provider) {
    }

    @Override
    public boolean getPublicKey() {
        return FP != null && FQ != null && FG != null && FY != null;
    }

    @Override
    public boolean getSecretKey() {
        return FX != null;
    }

    @Override
    public void generate(int bits) {
        generate(bits, 0);
    }

    // qBits 0 picks 160 bits for p up to 1024 bits and 256 bits above.
    public void generate(int pBits, int qBits) {
        if (qBits <= 0)
            qBits = pBits <= 1024 ? 160 : 256;
        try {
            DSAParameterSpec params;
            if ((pBits == 1024 && qBits == 160) || (pBits == 2048 && (qBits == 224 || qBits == 256)) || (pBits == 3072 && qBits == 256)) {
                AlgorithmParameterGenerator pg = AlgorithmParameterGenerator.getInstance("DSA");
                pg.init(new DSAGenParameterSpec(pBits, qBits), SBCryptoPrimitives.RANDOM);
                params = pg.generateParameters().getParameterSpec(DSAParameterSpec.class);
            } else
                params = generateParams(pBits, qBits);
            FP = params.getP();
            FQ = params.getQ();
            FG = params.getG();
            BigInteger x;
            do
                x = new BigInteger(FQ.bitLength(), SBCryptoPrimitives.RANDOM);
            while (x.signum() == 0 || x.compareTo(FQ) >= 0);
            FX = x;
            FY = FG.modPow(x, FP);
        } catch (GeneralSecurityException e) {
            throw new EElPublicKeyCryptoError(e.getMessage());
        }
    }

    // Group for sizes the JDK does not generate: q prime of qBits, p = k*q + 1 prime of pBits,
    // g = h^((p-1)/q) mod p.
    private static DSAParameterSpec generateParams(int pBits, int qBits) {
        java.security.SecureRandom rnd = SBCryptoPrimitives.RANDOM;
        BigInteger q = BigInteger.probablePrime(qBits, rnd);
        BigInteger p;
        while (true) {
            BigInteger x = new BigInteger(pBits, rnd).setBit(pBits - 1);
            p = x.subtract(x.mod(q.shiftLeft(1))).add(BigInteger.ONE);
            if (p.bitLength() == pBits && p.isProbablePrime(64))
                break;
        }
        BigInteger e = p.subtract(BigInteger.ONE).divide(q), g;
        BigInteger h = BigInteger.TWO;
        while ((g = h.modPow(e, p)).equals(BigInteger.ONE))
            h = h.add(BigInteger.ONE);
        return new DSAParameterSpec(p, q, g);
    }

    public void beginGenerate(int pBits, int qBits) {
        startAsync(() -> generate(pBits, qBits));
    }

    @Override
    public void prepareForSigning(boolean unwrap) {
        if (!getPublicKey())
            throw new EElPublicKeyCryptoError("No public key");
        startAsync(() -> {
            BigInteger k;
            do
                k = new BigInteger(FQ.bitLength(), SBCryptoPrimitives.RANDOM);
            while (k.signum() == 0 || k.compareTo(FQ) >= 0);
            FPreparedR = FG.modPow(k, FP).mod(FQ);
            FPreparedK = k;
        });
    }

    public void importPublicKey(byte[] p, int pOffset, int pSize, byte[] q, int qOffset, int qSize,
                                byte[] g, int gOffset, int gSize, byte[] y, int yOffset, int ySize) {
        FP = SBCryptoPrimitives.toBig(p, pOffset, pSize);
        FQ = SBCryptoPrimitives.toBig(q, qOffset, qSize);
        FG = SBCryptoPrimitives.toBig(g, gOffset, gSize);
        FY = SBCryptoPrimitives.toBig(y, yOffset, ySize);
        FX = null;
    }

    @Override
    public void loadSecret(byte[] buffer, int offset, int size) {
        BigInteger[] v = SBCryptoPrimitives.derReadSequence(SBCryptoPrimitives.unPEM(buffer, offset, size));
        if (v.length < 6)
            throw new EElPublicKeyCryptoError("Invalid DSA private key");
        FP = v[1];
        FQ = v[2];
        FG = v[3];
        FY = v[4];
        FX = v[5];
    }

    @Override
    public void saveSecret(byte[] buffer, int offset, TSBInteger size) {
        if (!getSecretKey())
            throw new EElPublicKeyCryptoError("No secret key");
        SBCryptoPrimitives.put(SBCryptoPrimitives.derSequence(BigInteger.ZERO, FP, FQ, FG, FY, FX), buffer, offset, size);
    }

    public boolean encodePrivateKey(byte[] p, int pOffset, int pSize, byte[] q, int qOffset, int qSize,
                                    byte[] g, int gOffset, int gSize, byte[] y, int yOffset, int ySize,
                                    byte[] x, int xOffset, int xSize, byte[][] outBuffer, int outOffset, int[] outSize) {
        byte[] der = SBCryptoPrimitives.derSequence(BigInteger.ZERO, SBCryptoPrimitives.toBig(p, pOffset, pSize),
                SBCryptoPrimitives.toBig(q, qOffset, qSize), SBCryptoPrimitives.toBig(g, gOffset, gSize),
                SBCryptoPrimitives.toBig(y, yOffset, ySize), SBCryptoPrimitives.toBig(x, xOffset, xSize));
        return SBCryptoPrimitives.put(der, outBuffer, outOffset, outSize);
    }

    public boolean decodePrivateKey(byte[] blob, int blobOffset, int blobSize,
                                    byte[][] p, int pOffset, int[] pSize, byte[][] q, int qOffset, int[] qSize,
                                    byte[][] g, int gOffset, int[] gSize, byte[][] y, int yOffset, int[] ySize,
                                    byte[][] x, int xOffset, int[] xSize) {
        BigInteger[] v = SBCryptoPrimitives.derReadSequence(SBCryptoPrimitives.unPEM(blob, blobOffset, blobSize));
        boolean ok = SBCryptoPrimitives.put(SBCryptoPrimitives.fromBig(v[1]), p, pOffset, pSize);
        ok &= SBCryptoPrimitives.put(SBCryptoPrimitives.fromBig(v[2]), q, qOffset, qSize);
        ok &= SBCryptoPrimitives.put(SBCryptoPrimitives.fromBig(v[3]), g, gOffset, gSize);
        ok &= SBCryptoPrimitives.put(SBCryptoPrimitives.fromBig(v[4]), y, yOffset, ySize);
        ok &= SBCryptoPrimitives.put(SBCryptoPrimitives.fromBig(v[5]), x, xOffset, xSize);
        return ok;
    }

    public void setP(byte[] value) {
        FP = SBCryptoPrimitives.toBig(value);
    }

    public void setQ(byte[] value) {
        FQ = SBCryptoPrimitives.toBig(value);
    }

    public void setG(byte[] value) {
        FG = SBCryptoPrimitives.toBig(value);
    }

    public void setY(byte[] value) {
        FY = SBCryptoPrimitives.toBig(value);
    }

    public void setX(byte[] value) {
        FX = value == null || value.length == 0 ? null : SBCryptoPrimitives.toBig(value);
    }

    public byte[] getP() {
        return FP == null ? new byte[0] : SBCryptoPrimitives.fromBig(FP);
    }

    public byte[] getQ() {
        return FQ == null ? new byte[0] : SBCryptoPrimitives.fromBig(FQ);
    }

    public byte[] getG() {
        return FG == null ? new byte[0] : SBCryptoPrimitives.fromBig(FG);
    }

    public byte[] getY() {
        return FY == null ? new byte[0] : SBCryptoPrimitives.fromBig(FY);
    }

    // The signing hash is chosen on TElDSAPublicKeyCrypto.
    public void setHashAlgorithm(int value) {
    }

    @Override
    public TElDSAKeyMaterial clone() {
        TElDSAKeyMaterial r = new TElDSAKeyMaterial();
        r.FP = FP; r.FQ = FQ; r.FG = FG; r.FY = FY; r.FX = FX;
        return r;
    }
}
