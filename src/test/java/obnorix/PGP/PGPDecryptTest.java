/*
 * Checks that decrypt returns the exact session-key block that test code encrypted to a key's
 * public material, for RSA, ElGamal, ECDH in both point forms, X25519 and X448. Each test builds a
 * key through key() or asynchronous generation and encrypts with JDK or Bouncy Castle primitives.
 * It fills Value0 and Value1 of a TSBPGPEncryptedSymmetricKey and compares decrypt's output byte
 * for byte. ecdh() and hkdf() derive the key-encryption key the way the decrypting side must, and
 * the shared RND supplies session keys, ephemeral keys and ElGamal randomness.
 */
package obnorix.PGP;

import static obnorix.PGP.PGPTestSupport.*;
import static org.junit.jupiter.api.Assertions.*;

import java.math.BigInteger;
import java.security.*;
import java.security.spec.*;
import java.util.Arrays;
import javax.crypto.Cipher;
import javax.crypto.KeyAgreement;
import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;
import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.bouncycastle.jce.spec.ElGamalParameterSpec;
import org.bouncycastle.jce.spec.ElGamalPublicKeySpec;
import org.junit.jupiter.api.Test;

/** decrypt recovers session keys that the JDK (BouncyCastle for ElGamal) encrypted to the key. */
class PGPDecryptTest {
    static final SecureRandom RND = new SecureRandom();

    /**
     * The curve is set before generate, with no expiry (last argument 0), and the passphrase is
     * set again afterwards so decrypt can unlock the secret part.
     */
    static TElPGPSecretKey key(int alg, int bits, int version, int curve) {
        TElPGPSecretKey k = new TElPGPSecretKey();
        k.setCurve(curve);
        k.generate("pw", bits, alg, (byte) version, 0);
        k.setPassphrase("pw");
        return k;
    }

    /** Algorithm octet, 32-octet AES-256 key and two-octet checksum, as v3 PKESKs carry it. */
    static byte[] sessionKey() {
        byte[] k = new byte[32];
        RND.nextBytes(k);
        // The largest possible sum is 32 × 255 = 8160, so it fits the two checksum octets without
        // wrapping; the result is 1 + 32 + 2 = 35 octets.
        int sum = 0;
        // The mask reads each octet as unsigned; without it 0xFF would subtract 1 instead of
        // adding 255.
        for (byte b : k)
            sum += b & 0xFF;
        return cat(new byte[]{9}, k, new byte[]{(byte) (sum >> 8), (byte) sum});
    }

    /**
     * JCE AESWrap is the RFC 3394 key wrap: data must be a multiple of 8 octets and the output is
     * 8 octets longer, while the KEK length (16 or 32) selects the AES key size.
     */
    static byte[] wrap(byte[] kek, byte[] data) throws Exception {
        Cipher c = Cipher.getInstance("AESWrap");
        c.init(Cipher.WRAP_MODE, new SecretKeySpec(kek, "AES"));
        return c.wrap(new SecretKeySpec(data, "RAW"));
    }

    @Test
    void decryptsRSAAndElGamal() throws Exception {
        TElPGPSecretKey rsa = key(1, 1024, 4, 0);
        byte[] m = sessionKey();
        // PKCS#1 v1.5 output is as long as the modulus, 128 octets for this 1024-bit key, and
        // mpiOf stores it as the single value an RSA packet carries.
        Cipher c = Cipher.getInstance("RSA/ECB/PKCS1Padding");
        c.init(Cipher.ENCRYPT_MODE, jdkPublicKey(rsa.getPublicKey()));
        TSBPGPEncryptedSymmetricKey esk = new TSBPGPEncryptedSymmetricKey();
        esk.Value0 = mpiOf(c.doFinal(m));
        assertArrayEquals(m, rsa.decrypt(esk));

        TElPGPSecretKey eg = key(16, 1024, 4, 0);
        TElPGPPublicKeyEntity p = eg.getPublicKey().FKey;
        // y, p and g are read from the key's public packet and converted by mpi() into the
        // BigIntegers Bouncy Castle's ElGamal spec takes.
        PublicKey pub = KeyFactory.getInstance("ElGamal", new BouncyCastleProvider()).generatePublic(new ElGamalPublicKeySpec(
                mpi(p.getElGamalPublicKeyValue()), new ElGamalParameterSpec(mpi(p.getElGamalPrime()), mpi(p.getElGamalGroupGenerator()))));
        Cipher e = Cipher.getInstance("ElGamal/None/PKCS1Padding", new BouncyCastleProvider());
        e.init(Cipher.ENCRYPT_MODE, pub, RND);
        byte[] ct = e.doFinal(m);
        // Bouncy Castle returns c1 followed by c2, each as long as the prime, so splitting at the
        // middle yields the two values: 256 octets split into 128 and 128.
        esk.Value0 = mpiOf(Arrays.copyOf(ct, ct.length / 2));
        esk.Value1 = mpiOf(Arrays.copyOfRange(ct, ct.length / 2, ct.length));
        assertArrayEquals(m, eg.decrypt(esk));

        esk.Value0 = mpiOf(new byte[]{1, 2, 3});
        // Value0 holds three arbitrary octets; the assertion expects decrypt on an algorithm-17
        // key to fail with an unsupported-algorithm error.
        assertThrows(EElPGPUnsupportedAlgorithmException.class, () -> key(17, 1024, 4, 0).decrypt(esk));
    }

    /** RFC 6637 ECDH: KDF over the shared secret and the key's parameters, then AES key wrap. */
    static TSBPGPEncryptedSymmetricKey ecdh(TElPGPSecretKey k, byte[] m) throws Exception {
        TElPGPPublicKeyEntity p = k.getPublicKey().FKey;
        // The first two octets of the stored value are the MPI bit count; dropping them leaves
        // point[0] as the point's prefix octet.
        byte[] point = Arrays.copyOfRange(p.getKeyMaterial(0), 2, p.getKeyMaterial(0).length);
        byte[] ephemeral, shared;
        // A 0x40 prefix marks the native Curve25519 form, a 32-octet little-endian u-coordinate,
        // so agreement runs through XDH rather than EC.
        if (point[0] == 0x40) {
            KeyPairGenerator g = KeyPairGenerator.getInstance("XDH");
            g.initialize(NamedParameterSpec.X25519);
            KeyPair kp = g.generateKeyPair();
            byte[] u = Arrays.copyOfRange(point, 1, 33);
            KeyAgreement ka = KeyAgreement.getInstance("XDH");
            ka.init(kp.getPrivate());
            ka.doPhase(KeyFactory.getInstance("XDH").generatePublic(new XECPublicKeySpec(NamedParameterSpec.X25519, le(u))), true);
            shared = ka.generateSecret();
            // The ephemeral key is returned in the same 0x40-prefixed, 33-octet form as the
            // recipient's point.
            ephemeral = cat(new byte[]{0x40}, fixedLE(((java.security.interfaces.XECPublicKey) kp.getPublic()).getU(), 32));
        } else {
            // For algorithm 18 jdkPublicKey receives asEcdsa's copy, the same point relabelled as
            // algorithm 19, rather than the ECDH key itself.
            java.security.interfaces.ECPublicKey rp = (java.security.interfaces.ECPublicKey) jdkPublicKey(
                    k.getPublicKey().FKey.getPublicKeyAlgorithm() == 18 ? asEcdsa(k) : k.getPublicKey());
            KeyPairGenerator g = KeyPairGenerator.getInstance("EC");
            g.initialize(rp.getParams());
            KeyPair kp = g.generateKeyPair();
            KeyAgreement ka = KeyAgreement.getInstance("ECDH");
            ka.init(kp.getPrivate());
            ka.doPhase(rp, true);
            shared = ka.generateSecret();
            java.security.spec.ECPoint w = ((java.security.interfaces.ECPublicKey) kp.getPublic()).getW();
            // Each coordinate is fixed to 32 octets, matching the 256-bit keys this test passes,
            // giving a 65-octet uncompressed point.
            ephemeral = cat(new byte[]{4}, fixed(w.getAffineX(), 32), fixed(w.getAffineY(), 32));
        }
        byte[] oid = p.getCurveOID();
        // The RFC 6637 KDF parameters are the length-prefixed curve OID, algorithm 18, the
        // three-octet KDF field (length 3, reserved 1, hash, KEK cipher), the 20-octet sender
        // string and the recipient fingerprint.
        byte[] param = cat(new byte[]{(byte) oid.length}, oid, new byte[]{18, 3, 1, p.getKDFHashAlgorithm(), p.getKEKSymmetricAlgorithm()},
                "Anonymous Sender    ".getBytes(), k.keyFP());
        // Single-pass KDF: hash(counter 00000001 || shared || param) truncated to 16 octets, an
        // AES-128 key-encryption key.
        byte[] kek = Arrays.copyOf(MessageDigest.getInstance(jdkHash(p.getKDFHashAlgorithm())).digest(cat(be(1, 4), shared, param)), 16);
        // Pads to a multiple of 8 with octets equal to the pad length: the 35-octet block gets
        // five octets of 5, making 40; a block already a multiple of 8 gets a full eight.
        int pad = 8 - m.length % 8;
        byte[] padded = cat(m, new byte[pad]);
        Arrays.fill(padded, m.length, padded.length, (byte) pad);
        TSBPGPEncryptedSymmetricKey esk = new TSBPGPEncryptedSymmetricKey();
        esk.Value0 = mpiOf(ephemeral);
        // The ephemeral point goes in as an MPI, but the wrapped key is stored raw.
        esk.Value1 = wrap(kek, padded);
        return esk;
    }

    static TElPGPCustomPublicKey asEcdsa(TElPGPSecretKey k) {
        TElPGPPublicKey c = new TElPGPPublicKey();
        c.FKey.assign(k.getPublicKey().FKey);
        c.FKey.setPublicKeyAlgorithm((byte) 19);
        return c;
    }

    /**
     * Reverses the octets and reads them as unsigned, so {1, 0} becomes 1.
     */
    static BigInteger le(byte[] b) {
        byte[] r = new byte[b.length];
        for (int i = 0; i < b.length; i++)
            r[i] = b[b.length - 1 - i];
        return new BigInteger(1, r);
    }

    /**
     * Reverses the n-octet form fixed() yields; u = 9 with n = 32 gives 09 followed by 31 zero
     * octets.
     */
    static byte[] fixedLE(BigInteger v, int n) {
        byte[] be = fixed(v, n);
        byte[] r = new byte[n];
        for (int i = 0; i < n; i++)
            r[i] = be[n - 1 - i];
        return r;
    }

    @Test
    void decryptsECDH() throws Exception {
        TElPGPSecretKey async = new TElPGPSecretKey();
        async.setCurve(5);
        async.beginGenerate(0, 18);
        PGPGenerateTest.waitFor(async);
        async.endGenerate("pw", (byte) 9, 8);
        async.setPassphrase("pw");
        // The four keys cover a 256-bit v4 key, a curve-5 v4 key, a v6 key and the asynchronously
        // generated one.
        for (TElPGPSecretKey k : new TElPGPSecretKey[]{key(18, 256, 4, 0), key(18, 0, 4, 5), key(18, 256, 6, 0), async}) {
            byte[] m = sessionKey();
            TSBPGPEncryptedSymmetricKey esk = ecdh(k, m);
            assertArrayEquals(m, k.decrypt(esk), "version " + k.getVersion() + " curve " + k.getCurve());
            // the wrapped key is left as it was, so the same message decrypts again
            assertArrayEquals(m, k.decrypt(esk));
        }
    }

    /**
     * HKDF extract with the default salt of MAC-length zero octets, then one expand block T(1) =
     * HMAC(prk, info || 01); one block suffices because each len requested (16, 32) is within its
     * MAC length (32, 64).
     */
    static byte[] hkdf(String mac, byte[] ikm, byte[] info, int len) throws Exception {
        Mac h = Mac.getInstance(mac);
        h.init(new SecretKeySpec(new byte[h.getMacLength()], mac));
        byte[] prk = h.doFinal(ikm);
        h.init(new SecretKeySpec(prk, mac));
        return Arrays.copyOf(h.doFinal(cat(info, new byte[]{1})), len);
    }

    @Test
    void decryptsX25519AndX448() throws Exception {
        for (int alg : new int[]{25, 26}) {
            TElPGPSecretKey k = key(alg, 0, 6, 0);
            NamedParameterSpec spec = alg == 25 ? NamedParameterSpec.X25519 : NamedParameterSpec.X448;
            int n = alg == 25 ? 32 : 56;
            // Unlike the ECDH case, material 0 here is the raw little-endian u-coordinate with no
            // MPI prefix or 0x40 octet.
            byte[] recipient = k.getPublicKey().FKey.getKeyMaterial(0);
            KeyPairGenerator g = KeyPairGenerator.getInstance("XDH");
            g.initialize(spec);
            KeyPair kp = g.generateKeyPair();
            KeyAgreement ka = KeyAgreement.getInstance("XDH");
            ka.init(kp.getPrivate());
            ka.doPhase(KeyFactory.getInstance("XDH").generatePublic(new XECPublicKeySpec(spec, le(recipient))), true);
            byte[] ephemeral = fixedLE(((java.security.interfaces.XECPublicKey) kp.getPublic()).getU(), n);
            // The input keying material is ephemeral || recipient || shared secret; X25519 takes
            // 16 octets of SHA-256 output, X448 32 octets of SHA-512 output.
            byte[] kek = hkdf(alg == 25 ? "HmacSHA256" : "HmacSHA512", cat(ephemeral, recipient, ka.generateSecret()),
                    (alg == 25 ? "OpenPGP X25519" : "OpenPGP X448").getBytes(), alg == 25 ? 16 : 32);
            // These algorithms wrap a bare 32-octet key with no algorithm octet, checksum or
            // padding; 32 is already a multiple of 8.
            byte[] session = new byte[32];
            RND.nextBytes(session);
            TSBPGPEncryptedSymmetricKey esk = new TSBPGPEncryptedSymmetricKey();
            // The ephemeral public value is stored raw, not as an MPI.
            esk.Value0 = ephemeral;
            esk.Value1 = wrap(kek, session);
            assertArrayEquals(session, k.decrypt(esk), "algorithm " + alg);
            assertArrayEquals(session, k.decrypt(esk), "again, algorithm " + alg);
        }
    }
}
