package obnorix.Base;

import java.math.BigInteger;
import java.security.GeneralSecurityException;
import java.security.KeyFactory;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.spec.NamedParameterSpec;
import java.security.spec.XECPrivateKeySpec;
import java.security.spec.XECPublicKeySpec;

import javax.crypto.KeyAgreement;

// The X25519 and X448 functions of RFC 7748 on little-endian byte strings, through the JDK.
public final class SBEdMath {
    private SBEdMath() {
    }

    // q := X25519(n, p); n is the 32-byte scalar, p the 32-byte u-coordinate.
    public static void cryptoScalarMult25519(byte[] n, byte[] p, byte[] q) {
        byte[] r = scalarMult(NamedParameterSpec.X25519, n, p, true);
        System.arraycopy(r, 0, q, 0, 32);
    }

    // q := X448(n, p); all 56 bytes.
    public static void cryptoScalarMult448(byte[] n, byte[] p, byte[] q) {
        byte[] r = scalarMult(NamedParameterSpec.X448, n, p, false);
        System.arraycopy(r, 0, q, 0, 56);
    }

    private static byte[] scalarMult(NamedParameterSpec curve, byte[] n, byte[] p, boolean x25519) {
        try {
            KeyFactory kf = KeyFactory.getInstance("XDH");
            PrivateKey priv = kf.generatePrivate(new XECPrivateKeySpec(curve, n.clone()));
            PublicKey pub = kf.generatePublic(new XECPublicKeySpec(curve, bytesToU(p, x25519)));
            KeyAgreement ka = KeyAgreement.getInstance("XDH");
            ka.init(priv);
            ka.doPhase(pub, true);
            return ka.generateSecret();
        } catch (GeneralSecurityException e) {
            throw new TElPublicKeyMaterial.EElPublicKeyCryptoError(e.getMessage());
        }
    }

    // u-coordinate from its little-endian encoding (the top bit is ignored for X25519).
    static BigInteger bytesToU(byte[] b, boolean x25519) {
        byte[] be = new byte[b.length];
        for (int i = 0; i < b.length; i++)
            be[i] = b[b.length - 1 - i];
        if (x25519 && be.length > 0)
            be[0] &= 0x7f;
        return new BigInteger(1, be);
    }

    static byte[] uToBytes(BigInteger u, int size) {
        byte[] be = SBCryptoPrimitives.fromBig(u, size);
        byte[] le = new byte[size];
        for (int i = 0; i < size; i++)
            le[i] = be[be.length - 1 - i];
        return le;
    }
}
