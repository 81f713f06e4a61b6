/*
 * Checks passphrase protection of secret keys: protection levels on a v4 key, AEAD protection on a
 * v6 key, legacy CFB on a v3 key, and each S2K key derivation. After each change the secret must
 * be unchanged (checked by modulus or secret share), the new passphrase must open it, and a wrong
 * one must fail unless the key is unprotected. The v3 encryption and the S2K outputs are also
 * recomputed octet for octet with JCE and Bouncy Castle.
 */
package obnorix.PGP;

import static org.junit.jupiter.api.Assertions.*;

import java.security.MessageDigest;
import java.util.Arrays;
import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;
import obnorix.Base.TElRSAKeyMaterial;
import org.bouncycastle.crypto.generators.Argon2BytesGenerator;
import org.bouncycastle.crypto.params.Argon2Parameters;
import org.junit.jupiter.api.Test;

class PGPProtectionTest {
    /**
     * Exports including the secret part, so it also fails if the current passphrase cannot unlock
     * the key.
     */
    static byte[] modulus(TElPGPCustomSecretKey k) {
        return ((TElRSAKeyMaterial) k.exportKeyMaterial(false)).getPublicModulus();
    }

    /**
     * A wrong passphrase is accepted only by an unprotected key; the right one is set again at the
     * end so later calls can unlock.
     */
    static void assertPassphrase(TElPGPCustomSecretKey k, String right, boolean protectedKey) {
        k.setPassphrase(right);
        assertTrue(k.passphraseValid());
        k.setPassphrase("wrong");
        assertEquals(!protectedKey, k.passphraseValid());
        k.setPassphrase(right);
    }

    @Test
    void changesProtectionOfV4Key() {
        TElPGPSecretKey k = new TElPGPSecretKey();
        k.generate("pw", 1024, 1, (byte) 4, 0);
        k.setPassphrase("pw");
        byte[] n = modulus(k);
        TSBPGPProtectionType[] types = {TSBPGPProtectionType.ptLow, TSBPGPProtectionType.ptNormal, TSBPGPProtectionType.ptHigh, TSBPGPProtectionType.ptNone};
        // The expected S2K usage octets are 254 for low and high, 255 for normal and 0 for none.
        int[] usages = {254, 255, 254, 0};
        for (int i = 0; i < types.length; i++) {
            k.changeProtection("new" + i, types[i], 9, 10);
            assertEquals(types[i], k.getProtection());
            assertEquals(usages[i], k.FKey.getS2KUsage() & 0xFF);
            // An unprotected key reports encryption algorithm 0.
            assertEquals(types[i] == TSBPGPProtectionType.ptNone ? 0 : 9, k.getEncryptionAlgorithm());
            assertEquals(10, k.getHashAlgorithm());
            assertPassphrase(k, "new" + i, types[i] != TSBPGPProtectionType.ptNone);
            assertArrayEquals(n, modulus(k));
        }
        k.changePassphrase("again", TSBPGPProtectionType.ptNormal);
        // changePassphrase picks algorithm 3 itself.
        assertEquals(3, k.getEncryptionAlgorithm());
        k.setPassphrase("wrong");
        assertThrows(EElPGPUserException.class, () -> k.exportKeyMaterial(false));
        k.setPassphrase("again");
        assertArrayEquals(n, modulus(k));

        // Unsupported combinations are rejected and leave the secret as it was.
        assertThrows(EElPGPUnsupportedAlgorithmException.class, () -> k.changeProtection("x", TSBPGPProtectionType.ptNormal, 5, 8));
        assertThrows(EElPGPUnsupportedAlgorithmException.class, () -> k.changeProtection("x", TSBPGPProtectionType.ptNormal, 7, 4));
        assertArrayEquals(n, modulus(k));
        // A key with no material has no passphrase to change.
        assertThrows(EElPGPKeyException.class, () -> new TElPGPSecretKey().changePassphrase("x", TSBPGPProtectionType.ptLow));
    }

    @Test
    void protectsV6KeyWithAEAD() {
        TElPGPSecretKey k = new TElPGPSecretKey();
        k.generate("", 0, 27, (byte) 6, 0);
        byte[] secret = k.exportKeyMaterial(false) instanceof obnorix.Base.TElEdDSAKeyMaterial m ? m.getSecretShare() : null;
        k.changeProtection("pw", TSBPGPProtectionType.ptNormal, 9, 8);
        assertEquals(TSBPGPProtectionType.ptNormal, k.getProtection());
        // Usage 253 marks AEAD protection; normal uses S2K type 3 and a 15-octet IV.
        assertEquals(253, k.FKey.getS2KUsage() & 0xFF);
        assertEquals(3, k.FKey.getS2K().getS2KType());
        // the iterated and salted specifier carries an 8-octet salt
        assertEquals(8, k.FKey.getS2K().getSalt().length);
        assertEquals(15, k.FKey.getIV().length);
        assertPassphrase(k, "pw", true);
        assertArrayEquals(secret, ((obnorix.Base.TElEdDSAKeyMaterial) k.exportKeyMaterial(false)).getSecretShare());

        k.changeProtection("pw2", TSBPGPProtectionType.ptHigh, 7, 8);
        assertEquals(TSBPGPProtectionType.ptHigh, k.getProtection());
        // High switches to S2K type 4 with a 16-octet salt.
        assertEquals(4, k.FKey.getS2K().getS2KType());
        assertEquals(16, k.FKey.getS2K().getSalt().length);
        assertPassphrase(k, "pw2", true);

        k.changeProtection("pw3", TSBPGPProtectionType.ptLow, 7, 8);
        assertEquals(TSBPGPProtectionType.ptLow, k.getProtection());
        assertPassphrase(k, "pw3", true);
        assertArrayEquals(secret, ((obnorix.Base.TElEdDSAKeyMaterial) k.exportKeyMaterial(false)).getSecretShare());
        // a tampered AEAD-protected key does not open
        k.changeProtection("pw", TSBPGPProtectionType.ptNormal, 9, 8);
        byte[] enc = k.FKey.getEncryptedKey();
        // Flipping one bit must make the AEAD check fail, so neither the passphrase test nor the
        // export succeeds.
        enc[0] ^= 1;
        k.FKey.setEncryptedKey(enc);
        assertFalse(k.passphraseValid());
        assertThrows(EElPGPUserException.class, () -> k.exportKeyMaterial(false));
    }

    @Test
    void protectsV3Key() {
        TElPGPSecretKey k = new TElPGPSecretKey();
        k.generate("pw", 1024, 1, (byte) 3, 0);
        // Generating a v3 key with a passphrase gives protection level low and algorithm 1.
        assertEquals(TSBPGPProtectionType.ptLow, k.getProtection());
        assertEquals(1, k.getEncryptionAlgorithm());
        k.setPassphrase("pw");
        byte[] n = modulus(k);
        assertPassphrase(k, "pw", true);
        k.changeProtection("other", TSBPGPProtectionType.ptNormal, 3, 1);
        assertEquals(3, k.getEncryptionAlgorithm());
        assertPassphrase(k, "other", true);
        assertArrayEquals(n, modulus(k));
        assertThrows(EElPGPUnsupportedAlgorithmException.class, () -> k.changeProtection("x", TSBPGPProtectionType.ptLow, 8, 1));
        // Algorithm 0 with an empty passphrase removes protection.
        k.changeProtection("", TSBPGPProtectionType.ptNormal, 0, 1);
        assertEquals(TSBPGPProtectionType.ptNone, k.getProtection());
        assertArrayEquals(n, modulus(k));
    }

    @Test
    void encryptsV3KeyInCFBResynchronisedAtEachMPI() throws Exception {
        // a 1000-bit RSA key has MPIs of 125 and 63 octets, not whole AES blocks
        TElPGPSecretKey k = new TElPGPSecretKey();
        k.generate("", 1000, 1, (byte) 3, 0);
        byte[] n = modulus(k), plain = k.getSecretData();
        k.changeProtection("pw", TSBPGPProtectionType.ptNormal, 7, 1);
        // The key is the 16-octet MD5 hash of the passphrase, used as an AES key.
        SecretKeySpec aes = new SecretKeySpec(MessageDigest.getInstance("MD5").digest("pw".getBytes()), "AES");
        Cipher c = Cipher.getInstance("AES/CFB/NoPadding");
        // The running stream starts with the IV, so the first MPI is encrypted under the IV
        // itself.
        byte[] stream = k.FKey.getIV(), expected = new byte[0];
        for (int p = 0; p < plain.length; ) {
            // The two-octet bit count rounds up to octets: 1000 bits give 125.
            int len = (((plain[p] & 0xFF) << 8 | plain[p + 1] & 0xFF) + 7) / 8;
            // each MPI starts from the last 16 octets of ciphertext so far
            c.init(Cipher.ENCRYPT_MODE, aes, new IvParameterSpec(Arrays.copyOfRange(stream, stream.length - 16, stream.length)));
            // Only the MPI body is encrypted; its two-octet length stays in clear in the expected
            // output.
            byte[] ct = c.doFinal(plain, p + 2, len);
            stream = PGPTestSupport.cat(stream, ct);
            expected = PGPTestSupport.cat(expected, Arrays.copyOfRange(plain, p, p + 2), ct);
            p += 2 + len;
        }
        // Only the first plain.length octets are compared; anything after the encrypted MPIs is
        // not checked here.
        assertArrayEquals(expected, Arrays.copyOf(k.FKey.getEncryptedKey(), plain.length));
        assertPassphrase(k, "pw", true);
        assertArrayEquals(n, modulus(k));
    }

    @Test
    void derivesKeysFromEachS2KSpecifier() throws Exception {
        byte[] salt = {1, 2, 3, 4, 5, 6, 7, 8};
        byte[] pass = "pässword".getBytes(java.nio.charset.StandardCharsets.UTF_8);
        java.security.MessageDigest sha1 = java.security.MessageDigest.getInstance("SHA-1");
        for (int type : new int[]{0, 1, 3}) {
            TElPGPS2K s2k = new TElPGPS2K();
            s2k.setS2KType((byte) type);
            s2k.setHashAlgorithm(2);
            s2k.setSalt(salt);
            s2k.setCount((byte) 0x10);  // (16 + 0) << (1 + 6) = 2048 octets
            // Type 0 hashes the passphrase alone; types 1 and 3 prefix the salt.
            byte[] unit = type == 0 ? pass : PGPTestSupport.cat(salt, pass);
            byte[] input = unit;
            if (type == 3) {
                java.io.ByteArrayOutputStream o = new java.io.ByteArrayOutputStream();
                // Salt and passphrase are repeated, with the last copy cut short, until exactly
                // 2048 octets are hashed.
                while (o.size() < 2048)
                    o.write(unit, 0, Math.min(unit.length, 2048 - o.size()));
                input = o.toByteArray();
            }
            // 32 octets take two contexts, the second preloaded with one zero octet
            byte[] expected = PGPTestSupport.cat(sha1.digest(input), Arrays.copyOf(sha1.digest(PGPTestSupport.cat(new byte[1], input)), 12));
            // SHA-1 gives 20 octets, so 12 more come from the second context.
            assertArrayEquals(expected, s2k.getSymmetricKey("pässword", 32), "type " + type);
        }
        TElPGPS2K argon = new TElPGPS2K();
        argon.setS2KType((byte) 4);
        byte[] salt16 = PGPTestSupport.cat(salt, salt);
        // The Argon2 specifier takes a 16-octet salt, here the 8-octet salt twice.
        argon.setSalt(salt16);
        // passes 3, parallelism 4, memory 2^16 KiB, as written and as Bouncy Castle computes them
        assertArrayEquals(PGPTestSupport.cat(new byte[]{4}, salt16, new byte[]{3, 4, 16}), argon.getBytes());
        Argon2BytesGenerator g = new Argon2BytesGenerator();
        g.init(new Argon2Parameters.Builder(Argon2Parameters.ARGON2_id).withSalt(salt16).withIterations(3).withParallelism(4)
                .withMemoryPowOfTwo(16).build());
        byte[] expected = new byte[32];
        g.generateBytes(pass, expected);
        assertArrayEquals(expected, argon.getSymmetricKey("pässword", 32));
    }
}
