/*
 * Stores ElGamal parameters and keys as BigIntegers. They are filled by JDK Diffie-Hellman
 * generation or by loading unsigned byte strings, and the getters read them back as bytes.
 * prepareForSigning computes a per-signature k and r = g^k mod p on a background task, which the
 * ElGamal signing code waits for and then uses up.
 */
package obnorix.Base;

import java.math.BigInteger;
import java.security.GeneralSecurityException;
import java.security.KeyPairGenerator;

import javax.crypto.interfaces.DHPrivateKey;
import javax.crypto.interfaces.DHPublicKey;

// ElGamal key: prime p, generator g, public y = g^x mod p, secret x. Generation takes the group
// and key pair from the JDK's Diffie-Hellman generator (the same algebra).
public class TElElGamalKeyMaterial extends TElPublicKeyMaterial {
    protected BigInteger FP, FG, FY, FX;
    // per-signature values computed by prepareForSigning: k and r = g^k mod p
    protected volatile BigInteger FPreparedK, FPreparedR;

    public TElElGamalKeyMaterial() {
    }

    @Override
    public boolean getPublicKey() {
        return FP != null && FG != null && FY != null;
    }

    @Override
    public boolean getSecretKey() {
        return FX != null;
    }

    @Override
    public void generate(int bits) {
        try {
            KeyPairGenerator g = KeyPairGenerator.getInstance("DH");
            g.initialize(bits, SBCryptoPrimitives.RANDOM);
            java.security.KeyPair kp = g.generateKeyPair();
            DHPublicKey pub = (DHPublicKey) kp.getPublic();
            FP = pub.getParams().getP();
            FG = pub.getParams().getG();
            FY = pub.getY();
            FX = ((DHPrivateKey) kp.getPrivate()).getX();
        } catch (GeneralSecurityException e) {
            throw new EElPublicKeyCryptoError(e.getMessage());
        }
    }

    @Override
    public void prepareForSigning(boolean unwrap) {
        if (!getPublicKey())
            throw new EElPublicKeyCryptoError("No public key");
        startAsync(() -> {
            BigInteger pm1 = FP.subtract(BigInteger.ONE), k;
            // k is drawn below 2^(bitLength(p)-1), so k < p. Zero is rejected, and so is any k
            // that shares a factor with p-1, because k must be invertible mod p-1. Example: p = 23
            // gives k in 0..15; k = 4 fails (gcd 2 with 22) and k = 5 passes.
            do
                k = new BigInteger(FP.bitLength() - 1, SBCryptoPrimitives.RANDOM);
            while (k.signum() == 0 || !k.gcd(pm1).equals(BigInteger.ONE));
            FPreparedR = FG.modPow(k, FP);
            FPreparedK = k;
        });
    }

    public void loadPublic(byte[] p, int pOffset, int pSize, byte[] g, int gOffset, int gSize, byte[] y, int yOffset, int ySize) {
        FP = SBCryptoPrimitives.toBig(p, pOffset, pSize);
        FG = SBCryptoPrimitives.toBig(g, gOffset, gSize);
        FY = SBCryptoPrimitives.toBig(y, yOffset, ySize);
        // Clears any old secret so it cannot pair with the new public values; loadSecret depends
        // on this and sets x only afterwards.
        FX = null;
    }

    public void loadSecret(byte[] p, int pOffset, int pSize, byte[] g, int gOffset, int gSize, byte[] y, int yOffset, int ySize,
                           byte[] x, int xOffset, int xSize) {
        loadPublic(p, pOffset, pSize, g, gOffset, gSize, y, yOffset, ySize);
        FX = SBCryptoPrimitives.toBig(x, xOffset, xSize);
    }

    public byte[] getP() {
        // An absent value reads back as an empty array.
        return FP == null ? new byte[0] : SBCryptoPrimitives.fromBig(FP);
    }

    public byte[] getG() {
        return FG == null ? new byte[0] : SBCryptoPrimitives.fromBig(FG);
    }

    public byte[] getY() {
        return FY == null ? new byte[0] : SBCryptoPrimitives.fromBig(FY);
    }

    public byte[] getX() {
        return FX == null ? new byte[0] : SBCryptoPrimitives.fromBig(FX);
    }

    @Override
    public TElElGamalKeyMaterial clone() {
        TElElGamalKeyMaterial r = new TElElGamalKeyMaterial();
        // BigIntegers are immutable, so sharing them is enough; the prepared k and r are not
        // carried over.
        r.FP = FP; r.FG = FG; r.FY = FY; r.FX = FX;
        return r;
    }
}
