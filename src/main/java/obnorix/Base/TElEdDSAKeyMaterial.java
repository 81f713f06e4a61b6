/*
 * Holds an Ed25519 or Ed448 key as raw byte arrays and turns it into JDK key objects for signing.
 * The variant fixes both the curve and the share length: 57 bytes for Ed448, 32 otherwise. When
 * only the secret share is known, generate, getPublicShare and toPublic derive the public share
 * from it with the JDK key pair generator. toPublic and toPrivate build the PublicKey and
 * PrivateKey that the EdDSA signing class uses, and setters and getters copy their arrays.
 */
package obnorix.Base;

import java.math.BigInteger;
import java.security.GeneralSecurityException;
import java.security.KeyFactory;
import java.security.KeyPairGenerator;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.interfaces.EdECPublicKey;
import java.security.spec.EdECPoint;
import java.security.spec.EdECPrivateKeySpec;
import java.security.spec.EdECPublicKeySpec;
import java.security.spec.NamedParameterSpec;

// Ed25519 / Ed448 key (RFC 8032): the secret share is the 32- or 57-byte private key (seed),
// the public share the 32- or 57-byte encoded point. Setting only the secret share derives the
// public one.
public class TElEdDSAKeyMaterial extends TElPublicKeyMaterial {
    protected TSBEdDSAAlgorithmVariant FVariant = TSBEdDSAAlgorithmVariant.edvEd25519;
    /**
     * Setters map null to an empty array, and an empty array means the share is absent;
     * getPublicKey and getSecretKey test only the length.
     */
    protected byte[] FPublic = new byte[0];
    protected byte[] FSecret = new byte[0];

    public TElEdDSAKeyMaterial() {
    }

    public TElEdDSAKeyMaterial(Object manager, TElCustomCryptoProvider provider) {
    }

    public void setVariant(TSBEdDSAAlgorithmVariant value) {
        FVariant = value;
    }

    public TSBEdDSAAlgorithmVariant getVariant() {
        return FVariant;
    }

    NamedParameterSpec curve() {
        return FVariant == TSBEdDSAAlgorithmVariant.edvEd448 ? NamedParameterSpec.ED448 : NamedParameterSpec.ED25519;
    }

    /**
     * Any variant other than Ed448 counts as Ed25519, both here and in curve().
     */
    int size() {
        return FVariant == TSBEdDSAAlgorithmVariant.edvEd448 ? 57 : 32;
    }

    @Override
    public boolean getPublicKey() {
        return FPublic.length > 0;
    }

    @Override
    public boolean getSecretKey() {
        return FSecret.length > 0;
    }

    public void setPublicShare(byte[] value) {
        FPublic = value == null ? new byte[0] : value.clone();
    }

    public byte[] getPublicShare() {
        // The public share is derived once and cached, so a key set only through setSecretShare
        // returns its public share on first read.
        if (FPublic.length == 0 && FSecret.length > 0)
            FPublic = generateFrom(FSecret);
        return FPublic.clone();
    }

    // An OpenPGP MPI drops leading zero octets: a shorter seed is padded back on the left.
    public void setSecretShare(byte[] value) {
        FSecret = value == null ? new byte[0] : value.clone();
        // Example: a 31-byte Ed25519 value becomes 32 bytes with a zero byte at index 0; a value
        // of full length or longer is kept unchanged.
        if (FSecret.length > 0 && FSecret.length < size()) {
            byte[] padded = new byte[size()];
            System.arraycopy(FSecret, 0, padded, size() - FSecret.length, FSecret.length);
            FSecret = padded;
        }
    }

    public byte[] getSecretShare() {
        return FSecret.clone();
    }

    @Override
    public void generate(int bits) {
        // The bit count is not used; the seed length follows the variant.
        byte[] seed = new byte[size()];
        SBCryptoPrimitives.RANDOM.nextBytes(seed);
        FPublic = generateFrom(seed);
        FSecret = seed;
    }

    // Public share of a seed: the JDK generator is fed the seed as its random bytes.
    private byte[] generateFrom(byte[] seed) {
        try {
            KeyPairGenerator g = KeyPairGenerator.getInstance("EdDSA");
            // The JDK generator draws its private key through nextBytes, so this override makes
            // the generated private key equal the seed and the returned public key its match.
            g.initialize(curve(), new SecureRandom() {
                @Override
                public void nextBytes(byte[] bytes) {
                    System.arraycopy(seed, 0, bytes, 0, Math.min(seed.length, bytes.length));
                }
            });
            return encode(((EdECPublicKey) g.generateKeyPair().getPublic()).getPoint());
        } catch (GeneralSecurityException e) {
            throw new EElPublicKeyCryptoError(e.getMessage());
        }
    }

    /**
     * Writes y in size() bytes and stores x's parity in the top bit of the last byte, the RFC 8032
     * point encoding; toPublic undoes this.
     */
    private byte[] encode(EdECPoint p) {
        byte[] le = SBEdMath.uToBytes(p.getY(), size());
        if (p.isXOdd())
            le[le.length - 1] |= (byte) 0x80;
        return le;
    }

    PublicKey toPublic() throws GeneralSecurityException {
        byte[] b = getPublicShare();
        // Reverses encode: the top bit of the last byte gives x's parity and is cleared before the
        // rest is read as y.
        boolean xOdd = (b[b.length - 1] & 0x80) != 0;
        byte[] c = b.clone();
        c[c.length - 1] &= 0x7f;
        BigInteger y = SBEdMath.bytesToU(c, false);
        return KeyFactory.getInstance("EdDSA").generatePublic(new EdECPublicKeySpec(curve(), new EdECPoint(xOdd, y)));
    }

    PrivateKey toPrivate() throws GeneralSecurityException {
        return KeyFactory.getInstance("EdDSA").generatePrivate(new EdECPrivateKeySpec(curve(), FSecret));
    }

    @Override
    public TElEdDSAKeyMaterial clone() {
        TElEdDSAKeyMaterial r = new TElEdDSAKeyMaterial();
        // The arrays are copied, so the clone shares no buffer with this object.
        r.FVariant = FVariant; r.FPublic = FPublic.clone(); r.FSecret = FSecret.clone();
        return r;
    }
}
