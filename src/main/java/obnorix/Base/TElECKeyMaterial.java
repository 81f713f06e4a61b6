package obnorix.Base;

import java.math.BigInteger;
import java.security.GeneralSecurityException;
import java.security.KeyFactory;
import java.security.KeyPairGenerator;
import java.security.PrivateKey;
import java.security.Provider;
import java.security.PublicKey;
import java.security.interfaces.ECPrivateKey;
import java.security.interfaces.ECPublicKey;
import java.security.interfaces.XECPrivateKey;
import java.security.interfaces.XECPublicKey;
import java.security.spec.ECParameterSpec;
import java.security.spec.ECPoint;
import java.security.spec.ECPrivateKeySpec;
import java.security.spec.ECPublicKeySpec;
import java.security.spec.NamedParameterSpec;

import org.bouncycastle.asn1.x9.ECNamedCurveTable;
import org.bouncycastle.asn1.x9.X9ECParameters;
import org.bouncycastle.jcajce.provider.asymmetric.util.EC5Util;
import org.bouncycastle.math.ec.ECAlgorithms;
import org.bouncycastle.math.ec.ECCurve;

// Elliptic-curve key on a named curve (ids below; the library's one numbering of curves and
// field types). Q is the encoded point: 04 || X || Y, each coordinate as long as the field, on
// the Weierstrass curves; the raw little-endian u-coordinate on X25519/X448, whose D is the raw
// scalar (RFC 7748). D of the other curves is big-endian, as long as the order.
// Secret format (loadSecret/saveSecret): the SEC 1 ECPrivateKey DER structure
// SEQUENCE { INTEGER 1, OCTET STRING D, [1] BIT STRING Q } for the curve set beforehand (the
// optional [0] parameters are read past); loadSecret also takes it PEM-armoured
// ("-----BEGIN EC PRIVATE KEY-----", unencrypted).
public class TElECKeyMaterial extends TElPublicKeyMaterial {
    public static final int SB_EC_FLD_TYPE_FP = 24577;
    public static final int SB_EC_FLD_TYPE_F2MP = 24578;

    public static final int SB_EC_SECP192R1 = 25089;
    public static final int SB_EC_SECP224R1 = 25090;
    public static final int SB_EC_SECP256R1 = 25091;
    public static final int SB_EC_SECP384R1 = 25092;
    public static final int SB_EC_SECP521R1 = 25093;
    public static final int SB_EC_SECT163K1 = 25095;
    public static final int SB_EC_SECT233K1 = 25096;
    public static final int SB_EC_SECT233R1 = 25097;
    public static final int SB_EC_SECT283K1 = 25098;
    public static final int SB_EC_SECT409K1 = 25099;
    public static final int SB_EC_SECT409R1 = 25100;
    public static final int SB_EC_SECT571K1 = 25101;
    public static final int SB_EC_BRAINPOOLP256R1 = 25102;
    public static final int SB_EC_BRAINPOOLP384R1 = 25103;
    public static final int SB_EC_BRAINPOOLP512R1 = 25104;
    public static final int SB_EC_X25519 = 25167;
    public static final int SB_EC_X448 = 25168;

    private static final Object[][] CURVES = {
            {SB_EC_SECP192R1, "secp192r1", "1.2.840.10045.3.1.1"},
            {SB_EC_SECP224R1, "secp224r1", "1.3.132.0.33"},
            {SB_EC_SECP256R1, "secp256r1", "1.2.840.10045.3.1.7"},
            {SB_EC_SECP384R1, "secp384r1", "1.3.132.0.34"},
            {SB_EC_SECP521R1, "secp521r1", "1.3.132.0.35"},
            {SB_EC_SECT163K1, "sect163k1", "1.3.132.0.1"},
            {SB_EC_SECT233K1, "sect233k1", "1.3.132.0.26"},
            {SB_EC_SECT233R1, "sect233r1", "1.3.132.0.27"},
            {SB_EC_SECT283K1, "sect283k1", "1.3.132.0.16"},
            {SB_EC_SECT409K1, "sect409k1", "1.3.132.0.36"},
            {SB_EC_SECT409R1, "sect409r1", "1.3.132.0.37"},
            {SB_EC_SECT571K1, "sect571k1", "1.3.132.0.38"},
            {SB_EC_BRAINPOOLP256R1, "brainpoolP256r1", "1.3.36.3.3.2.8.1.1.7"},
            {SB_EC_BRAINPOOLP384R1, "brainpoolP384r1", "1.3.36.3.3.2.8.1.1.11"},
            {SB_EC_BRAINPOOLP512R1, "brainpoolP512r1", "1.3.36.3.3.2.8.1.1.13"},
            {SB_EC_X25519, "X25519", "1.3.6.1.4.1.3029.1.5.1"},
            {SB_EC_X25519, "X25519", "1.3.101.110"},
            {SB_EC_X448, "X448", "1.3.101.111"},
    };

    protected int FCurve;
    protected X9ECParameters FParams;
    protected boolean FRawPoints;
    protected byte[] FQ = new byte[0];
    protected byte[] FD = new byte[0];

    public TElECKeyMaterial() {
    }

    public TElECKeyMaterial(Object manager, TElCustomCryptoProvider provider) {
    }

    private static Object[] entry(int curve) {
        for (Object[] c : CURVES)
            if ((Integer) c[0] == curve)
                return c;
        return null;
    }

    public void setCurve(int value) {
        Object[] e = entry(value);
        if (e == null)
            throw new EElPublicKeyCryptoError("Unsupported curve: " + value);
        FCurve = value;
        FParams = isMontgomery() ? null : ECNamedCurveTable.getByName((String) e[1]);
        FQ = new byte[0];
        FD = new byte[0];
    }

    public int getCurve() {
        return FCurve;
    }

    // OID as its DER content octets (no tag and length), as OpenPGP stores it.
    public void setCurveOID(byte[] value) {
        String oid = org.bouncycastle.asn1.ASN1ObjectIdentifier.fromContents(value).getId();
        for (Object[] c : CURVES)
            if (c[2].equals(oid)) {
                setCurve((Integer) c[0]);
                return;
            }
        throw new EElPublicKeyCryptoError("Unsupported curve OID: " + oid);
    }

    public byte[] getCurveOID() {
        Object[] e = entry(FCurve);
        if (e == null)
            return new byte[0];
        try {
            byte[] der = new org.bouncycastle.asn1.ASN1ObjectIdentifier((String) e[2]).getEncoded();
            return java.util.Arrays.copyOfRange(der, 2, der.length);
        } catch (java.io.IOException ex) {
            throw new IllegalStateException(ex);
        }
    }

    boolean isMontgomery() {
        return FCurve == SB_EC_X25519 || FCurve == SB_EC_X448;
    }

    private int montgomerySize() {
        return FCurve == SB_EC_X25519 ? 32 : 56;
    }

    public void setRawPoints(boolean value) {
        FRawPoints = value;
    }

    private void needCurve() {
        if (FCurve == 0)
            throw new EElPublicKeyCryptoError("Curve not set");
    }

    private void needWeierstrass() {
        needCurve();
        if (FParams == null)
            throw new EElPublicKeyCryptoError("Not a Weierstrass curve");
    }

    // Byte length of a field element.
    int fieldSize() {
        needCurve();
        return isMontgomery() ? montgomerySize() : (FParams.getCurve().getFieldSize() + 7) / 8;
    }

    private int orderSize() {
        return (FParams.getN().bitLength() + 7) / 8;
    }

    public int getFieldType() {
        needCurve();
        return FParams == null || ECAlgorithms.isFpCurve(FParams.getCurve()) ? SB_EC_FLD_TYPE_FP : SB_EC_FLD_TYPE_F2MP;
    }

    // Field id handed to SBECMath (the curve id).
    public int getField() {
        return FCurve;
    }

    // Prime of a prime field, or the reduction polynomial of a binary field.
    public byte[] getP() {
        needCurve();
        if (FParams == null)
            return SBCryptoPrimitives.fromBig(FCurve == SB_EC_X25519 ? BigInteger.TWO.pow(255).subtract(BigInteger.valueOf(19))
                    : BigInteger.TWO.pow(448).subtract(BigInteger.TWO.pow(224)).subtract(BigInteger.ONE));
        ECCurve c = FParams.getCurve();
        if (c instanceof ECCurve.AbstractFp)
            return SBCryptoPrimitives.fromBig(c.getField().getCharacteristic());
        int[] exps = ((org.bouncycastle.math.field.PolynomialExtensionField) c.getField()).getMinimalPolynomial().getExponentsPresent();
        BigInteger p = BigInteger.ZERO;
        for (int e : exps)
            p = p.setBit(e);
        return SBCryptoPrimitives.fromBig(p);
    }

    public byte[] getA() {
        needWeierstrass();
        return SBCryptoPrimitives.fromBig(FParams.getCurve().getA().toBigInteger());
    }

    public byte[] getB() {
        needWeierstrass();
        return SBCryptoPrimitives.fromBig(FParams.getCurve().getB().toBigInteger());
    }

    public int getH() {
        needCurve();
        return FParams == null ? (FCurve == SB_EC_X25519 ? 8 : 4) : FParams.getH().intValue();
    }

    @Override
    public boolean getPublicKey() {
        return FQ.length > 0;
    }

    @Override
    public boolean getSecretKey() {
        return FD.length > 0;
    }

    public void setQ(byte[] value) {
        byte[] v = value == null ? new byte[0] : value.clone();
        if (FCurve != 0 && isMontgomery() && v.length == montgomerySize() + 1 && v[0] == 0x40)
            v = java.util.Arrays.copyOfRange(v, 1, v.length);
        else if (FCurve != 0 && !isMontgomery() && v.length > 0 && v[0] != 4 && v[0] != 2 && v[0] != 3
                && v.length == 2 * fieldSize())
            v = SBBufferUtils.sbConcatArrays((byte) 4, v);
        if (FCurve != 0 && !isMontgomery() && v.length > 0 && v[0] != 4)
            v = encodePoint(FParams.getCurve().decodePoint(v));
        FQ = v;
    }

    public byte[] getQ() {
        return FQ.clone();
    }

    public byte[] getQX() {
        if (FQ.length == 0 || isMontgomery())
            return FQ.clone();
        int n = fieldSize();
        return java.util.Arrays.copyOfRange(FQ, 1, 1 + n);
    }

    public byte[] getQY() {
        if (FQ.length == 0 || isMontgomery())
            return new byte[0];
        int n = fieldSize();
        return java.util.Arrays.copyOfRange(FQ, 1 + n, 1 + 2 * n);
    }

    public void setD(byte[] value) {
        FD = value == null ? new byte[0] : value.clone();
        if (FCurve != 0 && !isMontgomery() && FD.length > 0)
            FD = SBCryptoPrimitives.fromBig(SBCryptoPrimitives.toBig(FD), orderSize());
    }

    public byte[] getD() {
        return FD.clone();
    }

    byte[] encodePoint(org.bouncycastle.math.ec.ECPoint p) {
        return p.normalize().getEncoded(false);
    }

    // Q from D.
    protected void derivePublic() {
        if (isMontgomery()) {
            byte[] base = new byte[montgomerySize()];
            base[0] = (byte) (FCurve == SB_EC_X25519 ? 9 : 5);
            FQ = new byte[montgomerySize()];
            if (FCurve == SB_EC_X25519)
                SBEdMath.cryptoScalarMult25519(FD, base, FQ);
            else
                SBEdMath.cryptoScalarMult448(FD, base, FQ);
        } else
            FQ = encodePoint(FParams.getG().multiply(SBCryptoPrimitives.toBig(FD)));
    }

    Provider provider() {
        return FCurve == SB_EC_SECP256R1 || FCurve == SB_EC_SECP384R1 || FCurve == SB_EC_SECP521R1 || isMontgomery()
                ? null : SBCryptoPrimitives.BC;
    }

    KeyFactory keyFactory() throws GeneralSecurityException {
        String alg = isMontgomery() ? "XDH" : "EC";
        return provider() == null ? KeyFactory.getInstance(alg) : KeyFactory.getInstance(alg, provider());
    }

    ECParameterSpec spec() {
        return EC5Util.convertToSpec(FParams);
    }

    // Generates a key pair on the curve already set.
    public void generate() {
        needCurve();
        try {
            if (isMontgomery()) {
                KeyPairGenerator g = KeyPairGenerator.getInstance("XDH");
                g.initialize(FCurve == SB_EC_X25519 ? NamedParameterSpec.X25519 : NamedParameterSpec.X448, SBCryptoPrimitives.RANDOM);
                java.security.KeyPair kp = g.generateKeyPair();
                FD = ((XECPrivateKey) kp.getPrivate()).getScalar().get();
                FQ = SBEdMath.uToBytes(((XECPublicKey) kp.getPublic()).getU(), montgomerySize());
                return;
            }
            KeyPairGenerator g = provider() == null ? KeyPairGenerator.getInstance("EC") : KeyPairGenerator.getInstance("EC", provider());
            g.initialize(spec(), SBCryptoPrimitives.RANDOM);
            java.security.KeyPair kp = g.generateKeyPair();
            FD = SBCryptoPrimitives.fromBig(((ECPrivateKey) kp.getPrivate()).getS(), orderSize());
            ECPoint w = ((ECPublicKey) kp.getPublic()).getW();
            int n = fieldSize();
            FQ = SBBufferUtils.sbConcatArrays((byte) 4, SBCryptoPrimitives.fromBig(w.getAffineX(), n), SBCryptoPrimitives.fromBig(w.getAffineY(), n));
        } catch (GeneralSecurityException e) {
            throw new EElPublicKeyCryptoError(e.getMessage());
        }
    }

    // The curve is set beforehand; bits is not used.
    @Override
    public void generate(int bits) {
        generate();
    }

    @Override
    public void beginGenerate(int bits) {
        startAsync(this::generate);
    }

    @Override
    public void loadSecret(byte[] buffer, int offset, int size) {
        needCurve();
        org.bouncycastle.asn1.ASN1Sequence s = org.bouncycastle.asn1.ASN1Sequence.getInstance(SBCryptoPrimitives.unPEM(buffer, offset, size));
        FD = org.bouncycastle.asn1.ASN1OctetString.getInstance(s.getObjectAt(1)).getOctets();
        FQ = new byte[0];
        for (int i = 2; i < s.size(); i++) {
            org.bouncycastle.asn1.ASN1TaggedObject t = org.bouncycastle.asn1.ASN1TaggedObject.getInstance(s.getObjectAt(i));
            if (t.getTagNo() == 1)
                FQ = org.bouncycastle.asn1.DERBitString.getInstance(t, true).getBytes();
        }
        if (FQ.length == 0)
            derivePublic();
    }

    @Override
    public void saveSecret(byte[] buffer, int offset, TSBInteger size) {
        if (!getSecretKey())
            throw new EElPublicKeyCryptoError("No secret key");
        try {
            org.bouncycastle.asn1.ASN1EncodableVector v = new org.bouncycastle.asn1.ASN1EncodableVector();
            v.add(new org.bouncycastle.asn1.ASN1Integer(1));
            v.add(new org.bouncycastle.asn1.DEROctetString(FD));
            if (FQ.length > 0)
                v.add(new org.bouncycastle.asn1.DERTaggedObject(true, 1, new org.bouncycastle.asn1.DERBitString(FQ)));
            SBCryptoPrimitives.put(new org.bouncycastle.asn1.DERSequence(v).getEncoded("DER"), buffer, offset, size);
        } catch (java.io.IOException e) {
            throw new IllegalStateException(e);
        }
    }

    PublicKey toPublic() throws GeneralSecurityException {
        if (isMontgomery())
            return keyFactory().generatePublic(new java.security.spec.XECPublicKeySpec(
                    FCurve == SB_EC_X25519 ? NamedParameterSpec.X25519 : NamedParameterSpec.X448, SBEdMath.bytesToU(FQ, FCurve == SB_EC_X25519)));
        org.bouncycastle.math.ec.ECPoint p = FParams.getCurve().decodePoint(FQ).normalize();
        return keyFactory().generatePublic(new ECPublicKeySpec(new ECPoint(p.getAffineXCoord().toBigInteger(),
                p.getAffineYCoord().toBigInteger()), spec()));
    }

    PrivateKey toPrivate() throws GeneralSecurityException {
        if (isMontgomery())
            return keyFactory().generatePrivate(new java.security.spec.XECPrivateKeySpec(
                    FCurve == SB_EC_X25519 ? NamedParameterSpec.X25519 : NamedParameterSpec.X448, FD));
        return keyFactory().generatePrivate(new ECPrivateKeySpec(SBCryptoPrimitives.toBig(FD), spec()));
    }

    @Override
    public TElECKeyMaterial clone() {
        TElECKeyMaterial r = new TElECKeyMaterial();
        r.FCurve = FCurve; r.FParams = FParams; r.FRawPoints = FRawPoints; r.FQ = FQ.clone(); r.FD = FD.clone();
        return r;
    }
}
