package obnorix.SSH;

import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Base64;

import obnorix.Base.TElDSAKeyMaterial;
import obnorix.Base.TElECKeyMaterial;
import obnorix.Base.TElPublicKeyMaterial;
import obnorix.Base.TElRSAKeyMaterial;
import obnorix.Base.TElX509Certificate;
import obnorix.Base.TSBInteger;
import org.freepascal.rtl.TObject;

/**
 * An SSH key: algorithm 0 RSA, 1 DSS, 2 ECDSA (curve ids as in SBSSHConstants), 3 EdDSA (curve id
 * 12 Ed25519, 13 Ed448), with its public parts and, for a private key, the secret ones. A host
 * loads one with loadPrivateKey from what ssh-keygen writes.
 */
public class TElSSHKey extends TObject {
    // savePrivateKey and loadPrivateKey results.
    public static final int SB_ERROR_SSH_KEYS_BUFFER_TOO_SMALL = 1;
    public static final int SB_ERROR_SSH_KEYS_INVALID_PRIVATE_KEY = 2;
    public static final int SB_ERROR_SSH_KEYS_UNSUPPORTED_ALGORITHM = 3;
    public static final int SB_ERROR_SSH_KEYS_ENCRYPTED = 4;

    // Field size in bits of each curve id.
    private static final int[] CURVE_BITS = {256, 384, 521, 163, 192, 224, 233, 233, 283, 409, 409, 571, 255, 448};

    protected int FAlgorithm = -1;
    protected TSBSSHKeyFormat FKeyFormat = TSBSSHKeyFormat.kfOpenSSH;
    protected int FCurveID;
    protected byte[] FRSAPublicModulus = new byte[0], FRSAPublicExponent = new byte[0],
            FRSAPrivateExponent = new byte[0], FRSAP = new byte[0], FRSAQ = new byte[0];
    protected byte[] FDSSP = new byte[0], FDSSQ = new byte[0], FDSSG = new byte[0], FDSSY = new byte[0],
            FDSSX = new byte[0];
    protected byte[] FECCQX = new byte[0], FECCQY = new byte[0], FECCD = new byte[0];
    // EdDSA public key and private seed (RFC 8032).
    protected byte[] FEdPublic = new byte[0], FEdPrivate = new byte[0];
    protected TElX509Certificate FCertificate;

    /**
     * Reads an unencrypted private key in the format ssh-keygen writes ("-----BEGIN OPENSSH
     * PRIVATE KEY-----", openssh-key-v1) for RSA, DSS, ECDSA, Ed25519 and Ed448 keys. Returns 0, or
     * an SB_ERROR_SSH_KEYS_... code.
     */
    public int loadPrivateKey(byte[] buffer, int size, String passphrase) {
        String begin = "-----BEGIN OPENSSH PRIVATE KEY-----", end = "-----END OPENSSH PRIVATE KEY-----";
        try {
            String text = new String(buffer, 0, size, StandardCharsets.ISO_8859_1);
            int b = text.indexOf(begin), e = text.indexOf(end);
            if (b < 0 || e < b)
                return SB_ERROR_SSH_KEYS_INVALID_PRIVATE_KEY;
            byte[] d = Base64.getMimeDecoder().decode(text.substring(b + begin.length(), e));
            byte[] magic = "openssh-key-v1\0".getBytes(StandardCharsets.ISO_8859_1);
            if (d.length < magic.length || !Arrays.equals(Arrays.copyOf(d, magic.length), magic))
                return SB_ERROR_SSH_KEYS_INVALID_PRIVATE_KEY;
            int[] pos = {magic.length};
            String cipher = new String(next(d, pos), StandardCharsets.ISO_8859_1);
            next(d, pos); // KDF name
            next(d, pos); // KDF options
            if (!cipher.equals("none"))
                return SB_ERROR_SSH_KEYS_ENCRYPTED;
            if (SBSSHUtils.readLength(d, pos[0], d.length) != 1)
                return SB_ERROR_SSH_KEYS_INVALID_PRIVATE_KEY;
            pos[0] += 4;
            next(d, pos); // public key blob
            byte[] p = next(d, pos);
            int[] q = {8};
            if (p.length < 8 || SBSSHUtils.readLength(p, 0, 8) != SBSSHUtils.readLength(p, 4, 8))
                return SB_ERROR_SSH_KEYS_INVALID_PRIVATE_KEY;
            return readPrivateFields(new String(next(p, q), StandardCharsets.ISO_8859_1), p, q);
        } catch (RuntimeException ex) {
            return SB_ERROR_SSH_KEYS_INVALID_PRIVATE_KEY;
        }
    }

    private int readPrivateFields(String type, byte[] p, int[] q) {
        byte[][] v;
        if (type.equals("ssh-rsa")) {
            v = fields(p, q, 6); // n, e, d, iqmp, p, q
            setAlgorithm(0);
            FRSAPublicModulus = unsigned(v[0]);
            FRSAPublicExponent = unsigned(v[1]);
            FRSAPrivateExponent = unsigned(v[2]);
            FRSAP = unsigned(v[4]);
            FRSAQ = unsigned(v[5]);
        } else if (type.equals("ssh-dss")) {
            v = fields(p, q, 5); // p, q, g, y, x
            setAlgorithm(1);
            FDSSP = unsigned(v[0]);
            FDSSQ = unsigned(v[1]);
            FDSSG = unsigned(v[2]);
            FDSSY = unsigned(v[3]);
            FDSSX = unsigned(v[4]);
        } else if (type.startsWith("ecdsa-sha2-")) {
            v = fields(p, q, 3); // curve name, point 04||X||Y, d
            int curve = Arrays.asList(SBSSHConstants.SSH2CurveIdentifierStrings)
                    .indexOf(new String(v[0], StandardCharsets.ISO_8859_1));
            if (curve < 0 || curve > 11 || v[1].length < 3 || v[1][0] != 4)
                return SB_ERROR_SSH_KEYS_UNSUPPORTED_ALGORITHM;
            int half = (v[1].length - 1) / 2;
            setAlgorithm(2);
            FCurveID = curve;
            FECCQX = Arrays.copyOfRange(v[1], 1, 1 + half);
            FECCQY = Arrays.copyOfRange(v[1], 1 + half, 1 + 2 * half);
            FECCD = unsigned(v[2]);
        } else if (type.equals("ssh-ed25519") || type.equals("ssh-ed448")) {
            v = fields(p, q, 2); // public key, seed||public key
            setAlgorithm(3);
            FCurveID = type.equals("ssh-ed25519") ? 12 : 13;
            FEdPublic = v[0];
            FEdPrivate = Arrays.copyOf(v[1], v[0].length);
        } else
            return SB_ERROR_SSH_KEYS_UNSUPPORTED_ALGORITHM;
        FKeyFormat = TSBSSHKeyFormat.kfOpenSSH;
        return 0;
    }

    private static byte[] next(byte[] buf, int[] pos) {
        byte[] r = SBSSHUtils.readBuffer(buf, pos[0], buf.length);
        pos[0] += 4 + r.length;
        return r;
    }

    private static byte[][] fields(byte[] buf, int[] pos, int count) {
        byte[][] r = new byte[count][];
        for (int i = 0; i < count; i++)
            r[i] = next(buf, pos);
        return r;
    }

    private static byte[] unsigned(byte[] mpint) {
        int i = 0;
        while (i < mpint.length - 1 && mpint[i] == 0)
            i++;
        return Arrays.copyOfRange(mpint, i, mpint.length);
    }

    /**
     * Writes the private key in the key's format: kfBinary is the secret form the matching key
     * material's loadSecret reads (for EdDSA the seed), kfOpenSSH the PEM form of an RSA key. A
     * two-pass call: when size.value (or the buffer) is too small only the needed size is set.
     */
    public int savePrivateKey(byte[] buffer, TSBInteger size, String passphrase) {
        byte[] data;
        if (FKeyFormat == TSBSSHKeyFormat.kfBinary)
            data = binarySecret();
        else if (FKeyFormat == TSBSSHKeyFormat.kfOpenSSH && FAlgorithm == 0)
            data = pem("RSA PRIVATE KEY", binarySecret());
        else
            data = null;
        if (data == null)
            return SB_ERROR_SSH_KEYS_UNSUPPORTED_ALGORITHM;
        if (buffer == null || size.value < data.length || buffer.length < data.length) {
            size.value = data.length;
            return SB_ERROR_SSH_KEYS_BUFFER_TOO_SMALL;
        }
        System.arraycopy(data, 0, buffer, 0, data.length);
        size.value = data.length;
        return 0;
    }

    private byte[] binarySecret() {
        TSBInteger n = new TSBInteger();
        switch (FAlgorithm) {
            case 0: {
                TElRSAKeyMaterial m = new TElRSAKeyMaterial();
                m.encodePrivateKey(FRSAPublicModulus, 0, FRSAPublicModulus.length, FRSAPublicExponent, 0,
                        FRSAPublicExponent.length, FRSAPrivateExponent, 0, FRSAPrivateExponent.length, FRSAP, 0,
                        FRSAP.length, FRSAQ, 0, FRSAQ.length, null, 0, n);
                byte[] out = new byte[n.value];
                m.encodePrivateKey(FRSAPublicModulus, 0, FRSAPublicModulus.length, FRSAPublicExponent, 0,
                        FRSAPublicExponent.length, FRSAPrivateExponent, 0, FRSAPrivateExponent.length, FRSAP, 0,
                        FRSAP.length, FRSAQ, 0, FRSAQ.length, out, 0, n);
                return out;
            }
            case 1: {
                TElDSAKeyMaterial m = new TElDSAKeyMaterial();
                m.setP(FDSSP);
                m.setQ(FDSSQ);
                m.setG(FDSSG);
                m.setY(FDSSY);
                m.setX(FDSSX);
                return saveSecret(m);
            }
            case 2: {
                TElECKeyMaterial m = new TElECKeyMaterial();
                m.setCurve(SBSSHConstants.SSH2EllipticCurvesConversionTable[FCurveID]);
                m.setQ(concatPoint());
                m.setD(FECCD);
                return saveSecret(m);
            }
            case 3:
                return FEdPrivate.clone();
            default:
                return null;
        }
    }

    private static byte[] saveSecret(TElPublicKeyMaterial m) {
        TSBInteger n = new TSBInteger();
        m.saveSecret(null, 0, n);
        byte[] out = new byte[n.value];
        m.saveSecret(out, 0, n);
        return Arrays.copyOf(out, n.value);
    }

    private byte[] concatPoint() {
        byte[] r = new byte[1 + FECCQX.length + FECCQY.length];
        r[0] = 4;
        System.arraycopy(FECCQX, 0, r, 1, FECCQX.length);
        System.arraycopy(FECCQY, 0, r, 1 + FECCQX.length, FECCQY.length);
        return r;
    }

    private static byte[] pem(String label, byte[] der) {
        String body = Base64.getMimeEncoder(64, new byte[]{'\n'}).encodeToString(der);
        return ("-----BEGIN " + label + "-----\n" + body + "\n-----END " + label + "-----\n")
                .getBytes(StandardCharsets.US_ASCII);
    }

    // Takes the key of a certificate; the key then signs through the certificate's key material.
    public void import_(TElX509Certificate certificate) {
        FCertificate = certificate.copy();
        FKeyFormat = TSBSSHKeyFormat.kfX509;
        int a = certificate.getPublicKeyAlgorithm();
        FAlgorithm = a == 0 ? 0 : a == 4 ? 1 : 2;
    }

    public TElX509Certificate getCertificate() {
        return FCertificate;
    }

    // Key size in bits: the RSA modulus, the DSS prime, the curve's field.
    public int getBits() {
        switch (FAlgorithm) {
            case 0:
                return new BigInteger(1, FRSAPublicModulus).bitLength();
            case 1:
                return new BigInteger(1, FDSSP).bitLength();
            case 2: case 3:
                return CURVE_BITS[FCurveID];
            default:
                return 0;
        }
    }

    public int getAlgorithm() {
        return FAlgorithm;
    }

    public void setAlgorithm(int value) {
        FAlgorithm = value;
    }

    public TSBSSHKeyFormat getKeyFormat() {
        return FKeyFormat;
    }

    public void setKeyFormat(TSBSSHKeyFormat value) {
        FKeyFormat = value;
    }

    public int getCurveID() {
        return FCurveID;
    }

    public void setCurveID(int value) {
        FCurveID = value;
    }

    public byte[] getRSAPublicModulus() {
        return FRSAPublicModulus;
    }

    public void setRSAPublicModulus(byte[] value) {
        FRSAPublicModulus = value;
    }

    public byte[] getRSAPublicExponent() {
        return FRSAPublicExponent;
    }

    public void setRSAPublicExponent(byte[] value) {
        FRSAPublicExponent = value;
    }

    public byte[] getDSSP() {
        return FDSSP;
    }

    public void setDSSP(byte[] value) {
        FDSSP = value;
    }

    public byte[] getDSSQ() {
        return FDSSQ;
    }

    public void setDSSQ(byte[] value) {
        FDSSQ = value;
    }

    public byte[] getDSSG() {
        return FDSSG;
    }

    public void setDSSG(byte[] value) {
        FDSSG = value;
    }

    public byte[] getDSSY() {
        return FDSSY;
    }

    public void setDSSY(byte[] value) {
        FDSSY = value;
    }

    public byte[] getECCQX() {
        return FECCQX;
    }

    public void setECCQX(byte[] value) {
        FECCQX = value;
    }

    public byte[] getECCQY() {
        return FECCQY;
    }

    public void setECCQY(byte[] value) {
        FECCQY = value;
    }

    public byte[] getEdPublic() {
        return FEdPublic;
    }

    public void setEdPublic(byte[] value) {
        FEdPublic = value;
    }

    public byte[] getEdPrivate() {
        return FEdPrivate;
    }
}
