package obnorix.PGP;

import java.util.Arrays;
import obnorix.Base.SBEdMath;
import obnorix.Base.TElECKeyMaterial;
import obnorix.Base.TElPublicKeyMaterial;

/**
 * X25519 and X448 keys as OpenPGP keeps them. The legacy Curve25519 ECDH form keeps the secret
 * scalar big-endian (the reverse of RFC 7748's octet order); X25519/X448 keys of algorithms 25
 * and 26, and legacy X448, keep it as RFC 7748 writes it.
 */
public final class SBPGPKeys {
    private SBPGPKeys() {
    }

    private static byte[] reverse(byte[] b) {
        byte[] r = new byte[b.length];
        for (int i = 0; i < b.length; i++)
            r[i] = b[b.length - 1 - i];
        return r;
    }

    private static void generate(TElECKeyMaterial km, int curve, boolean bigEndianSecret) {
        km.setCurve(curve);
        km.generate();
        store(km, curve, bigEndianSecret);
    }

    /** A generated secret put in the form OpenPGP keeps (also for keys generated asynchronously). */
    static void store(TElECKeyMaterial km, int curve, boolean bigEndianSecret) {
        byte[] d = km.getD();
        km.setRawPoints(true);
        // stored clamped (RFC 7748), as OpenPGP peers expect; the public key does not change
        d[0] &= (byte) (curve == TElECKeyMaterial.SB_EC_X25519 ? 248 : 252);
        if (curve == TElECKeyMaterial.SB_EC_X25519)
            d[31] = (byte) ((d[31] & 127) | 64);
        else
            d[55] |= (byte) 128;
        km.setD(bigEndianSecret ? reverse(d) : d);
    }

    public static void pgpc25519Generate(TElECKeyMaterial km, boolean legacy) {
        generate(km, TElECKeyMaterial.SB_EC_X25519, legacy);
    }

    public static void pgpc448Generate(TElECKeyMaterial km) {
        generate(km, TElECKeyMaterial.SB_EC_X448, false);
    }

    public static byte[] pgpc25519Decrypt(byte[] ephemeral, TElECKeyMaterial km, boolean legacy) {
        byte[] d = km.getD();
        if (legacy) {
            d = reverse(d);
            d = Arrays.copyOf(d, 32);
        }
        return agree(ephemeral, d, 32);
    }

    public static byte[] pgpc448Decrypt(byte[] ephemeral, TElECKeyMaterial km) {
        return agree(ephemeral, km.getD(), 56);
    }

    /** The shared secret of the RFC 7748 function: scalar d times the peer's u-coordinate. */
    private static byte[] agree(byte[] ephemeral, byte[] d, int size) {
        byte[] u = ephemeral;
        if (u.length == size + 1 && u[0] == 0x40)
            u = Arrays.copyOfRange(u, 1, u.length);
        if (u.length != size)
            throw new EElPGPInvalidDataException("Invalid PGP key data");
        byte[] shared = new byte[size];
        try {
            if (size == 32)
                SBEdMath.cryptoScalarMult25519(d, u, shared);
            else
                SBEdMath.cryptoScalarMult448(d, u, shared);
        } catch (TElPublicKeyMaterial.EElPublicKeyCryptoError e) {
            throw new EElPGPDecryptionFailedException(e.getMessage());
        }
        return shared;
    }
}
