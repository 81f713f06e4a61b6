/*
 * Recomputes v3, v4, v5 and v6 fingerprints and key IDs from exported public material and compares
 * them with keyFP and keyID. It checks that fields settable before generation lock afterwards,
 * that assign copies and compare distinguishes keys, and how key flags and revocations steer
 * isSigningKey and isEncryptingKey. The last test shows the key lock is re-entrant and holds other
 * threads until released as often as it was taken.
 */
package obnorix.PGP;

import static obnorix.PGP.PGPTestSupport.*;
import static org.junit.jupiter.api.Assertions.*;

import java.security.MessageDigest;
import java.util.Arrays;
import java.util.Date;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import obnorix.Base.TElEdDSAKeyMaterial;
import obnorix.Base.TElRSAKeyMaterial;
import org.junit.jupiter.api.Test;

class PGPKeyStateTest {
    @Test
    void computesKeyIDAndFingerprint() throws Exception {
        TElPGPSecretKey k = new TElPGPSecretKey();
        k.generate("", 1024, 1, (byte) 4, 0);
        TElRSAKeyMaterial m = (TElRSAKeyMaterial) k.exportKeyMaterial(true);
        // The v4 body is version, creation time in seconds as four octets, algorithm, then n and e
        // as MPIs; the fingerprint is SHA-1 over 0x99, a two-octet length and the body, and the
        // key ID is its last eight octets.
        byte[] body = cat(new byte[]{4}, be(k.getTimeStamp().getTime() / 1000, 4), new byte[]{1},
                mpiOf(m.getPublicModulus()), mpiOf(m.getPublicExponent()));
        byte[] fp = MessageDigest.getInstance("SHA-1").digest(cat(new byte[]{(byte) 0x99}, be(body.length, 2), body));
        assertArrayEquals(fp, k.keyFP());
        assertArrayEquals(Arrays.copyOfRange(fp, 12, 20), k.keyID());

        TElPGPSecretKey e = new TElPGPSecretKey();
        e.generate("", 0, 27, (byte) 6, 0);
        byte[] pub = ((TElEdDSAKeyMaterial) e.exportKeyMaterial(true)).getPublicShare();
        // The v6 body carries the 32-octet public share raw behind a four-octet material length;
        // the prefix is 0x9B with a four-octet length, the hash is SHA-256 and the key ID is the
        // first eight octets.
        byte[] body6 = cat(new byte[]{6}, be(e.getTimeStamp().getTime() / 1000, 4), new byte[]{27}, be(32, 4), pub);
        byte[] fp6 = MessageDigest.getInstance("SHA-256").digest(cat(new byte[]{(byte) 0x9B}, be(body6.length, 4), body6));
        assertArrayEquals(fp6, e.keyFP());
        assertArrayEquals(Arrays.copyOf(fp6, 8), e.keyID());

        TElPGPSecretKey v5 = new TElPGPSecretKey();
        v5.generate("", 1024, 1, (byte) 5, 0);
        TElRSAKeyMaterial m5 = (TElRSAKeyMaterial) v5.exportKeyMaterial(true);
        byte[] material = cat(mpiOf(m5.getPublicModulus()), mpiOf(m5.getPublicExponent()));
        // v5 keeps the MPIs but counts them with a four-octet length, hashing under prefix 0x9A
        // with SHA-256.
        byte[] body5 = cat(new byte[]{5}, be(v5.getTimeStamp().getTime() / 1000, 4), new byte[]{1}, be(material.length, 4), material);
        byte[] fp5 = MessageDigest.getInstance("SHA-256").digest(cat(new byte[]{(byte) 0x9A}, be(body5.length, 4), body5));
        assertArrayEquals(fp5, v5.keyFP());
        assertArrayEquals(Arrays.copyOf(fp5, 8), v5.keyID());

        TElPGPSecretKey v3 = new TElPGPSecretKey();
        v3.generate("", 1024, 1, (byte) 3, 0);
        TElRSAKeyMaterial m3 = (TElRSAKeyMaterial) v3.exportKeyMaterial(true);
        byte[] n = m3.getPublicModulus();
        // A v3 key ID is the low eight octets of the modulus, and its fingerprint is MD5 over n
        // and e with no length prefixes.
        assertArrayEquals(Arrays.copyOfRange(n, n.length - 8, n.length), v3.keyID());
        assertArrayEquals(MessageDigest.getInstance("MD5").digest(cat(n, m3.getPublicExponent())), v3.keyFP());
    }

    @Test
    void comparesAssignsAndGuardsItsFields() {
        TElPGPSecretKey k = new TElPGPSecretKey();
        // These fields are settable before generation, and the expiry is visible on the public
        // packet straight away.
        k.setEnabled(false);
        Date t = new Date(1500000000000L);
        k.setTimeStamp(t);
        k.setExpires(12);
        assertEquals(12, k.getPublicKey().FKey.getExpires());
        k.generate("pw", 1024, 1, (byte) 4, 0);
        // After generate, expiry and timestamp are locked, and the expiry is the 0 that generate
        // was given.
        assertThrows(EElPGPKeyException.class, () -> k.setExpires(1));
        assertThrows(EElPGPKeyException.class, () -> k.setTimeStamp(t));
        assertEquals(0, k.getExpires());

        TElPGPSecretKey copy = new TElPGPSecretKey();
        copy.assign(k);
        assertTrue(k.compare(copy));
        assertArrayEquals(k.keyFP(), copy.keyFP());
        // assign carries the current passphrase and the enabled flag as well as the key material.
        assertEquals("pw", copy.getPassphrase());
        assertTrue(copy.passphraseValid());
        assertFalse(copy.getEnabled());
        TElPGPSecretKey other = new TElPGPSecretKey();
        k.assignTo(other);
        assertTrue(other.compare(k));
        assertThrows(EElPGPInvalidTypeCastException.class, () -> k.assign(null));

        TElPGPSecretKey different = new TElPGPSecretKey();
        different.generate("", 1024, 1, (byte) 4, 0);
        assertFalse(k.compare(different));
        TElPGPSecretSubkey sub = new TElPGPSecretSubkey();
        sub.importKeyMaterial(k.exportKeyMaterial(false), k.getTimeStamp(), 4, 0);
        assertArrayEquals(k.keyFP(), sub.keyFP());
        // A subkey with the same material and timestamp has an equal fingerprint, yet compare
        // tells it apart from a primary key.
        assertFalse(k.compare(sub));
        assertFalse(k.compare(null));
    }

    /**
     * Builds a signature whose key-flags subpacket allows only the given uses.
     */
    static TElPGPSignature withFlags(boolean sign, boolean encrypt) {
        TElPGPSignature s = new TElPGPSignature();
        TElPGPKeyFlagsSignatureSubpacket f = (TElPGPKeyFlagsSignatureSubpacket) s.getExtensions(
                s.addExtension(TSBPGPSignatureExtension.seKeyFlags, true, false));
        f.setSignData(sign);
        f.setEncryptData(encrypt);
        return s;
    }

    @Test
    void answersSigningAndEncryptingWithKeyFlagsAndRevocations() {
        TElPGPSecretKey k = new TElPGPSecretKey();
        k.generate("", 1024, 1, (byte) 4, 0);
        TElPGPUserID uid = new TElPGPUserID();
        uid.setName("Bob");
        k.getPublicKey().addUserID(uid);
        // With no self-signatures, the key counts as both signing and encrypting.
        assertTrue(k.isSigningKey(true, true));
        assertTrue(k.isEncryptingKey(true, true));

        TElPGPSignature cert = withFlags(false, true);
        k.sign(k.getPublicKey(), uid, cert, 3);
        uid.addSignature(cert);
        // A certification allowing only encryption makes isSigningKey false when its second
        // argument is true, and is ignored when that argument is false.
        assertFalse(k.isSigningKey(true, true));
        assertTrue(k.isSigningKey(true, false));
        assertTrue(k.isEncryptingKey(true, true));
        TElPGPSignature direct = withFlags(true, false);
        // A direct-key signature allowing signing counts again.
        k.directSign(k.getPublicKey(), direct);
        k.getPublicKey().addSignature(direct);
        assertTrue(k.isSigningKey(true, true));

        TElPGPSignature rev = new TElPGPSignature();
        k.revoke(k.getPublicKey(), rev);
        k.getPublicKey().addSignature(rev);
        // After a revocation both answers are false when the first argument is true, and the
        // revocation is ignored when it is false.
        assertFalse(k.isSigningKey(true, false));
        assertFalse(k.isEncryptingKey(true, false));
        assertTrue(k.isSigningKey(false, false));

        TElPGPSecretSubkey ecdh = new TElPGPSecretSubkey();
        ecdh.generate("", 256, 18, (byte) 4, 0);
        assertFalse(ecdh.isSigningKey(false));
        assertTrue(ecdh.isEncryptingKey(false));
        TElPGPSignature bind = withFlags(false, false);
        // A binding with no flags makes the ECDH subkey non-encrypting only when flags are taken
        // into account.
        k.sign(ecdh.getPublicKey(), bind, null);
        ecdh.getPublicKey().addSignature(bind);
        assertFalse(ecdh.isEncryptingKey(false, true));
        assertTrue(ecdh.isEncryptingKey(false, false));
    }

    @Test
    void locksAgainstOtherThreads() throws Exception {
        TElPGPSecretKey k = new TElPGPSecretKey();
        k.acquireLock();
        k.acquireLock();
        CountDownLatch got = new CountDownLatch(1);
        Thread t = new Thread(() -> {
            k.acquireLock();
            got.countDown();
            k.releaseLock();
        });
        t.start();
        // The other thread stays blocked after the first release and gets the lock only after the
        // second, so each acquire needs its own release.
        assertFalse(got.await(200, TimeUnit.MILLISECONDS));
        k.releaseLock();
        assertFalse(got.await(200, TimeUnit.MILLISECONDS));
        k.releaseLock();
        assertTrue(got.await(5, TimeUnit.SECONDS));
        t.join();
    }
}
