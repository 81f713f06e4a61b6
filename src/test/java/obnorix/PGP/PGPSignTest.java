/*
 * Tests signing by secret keys: each test has the library make a signature, reads the written
 * packet back with the PGPTestSupport helpers, and checks its signature class, selected hashed
 * subpackets and signature value against the exact bytes OpenPGP hashes for that signature type. A
 * 2048-bit RSA key with one user ID is built once in keys() and shared by all tests, so signatures
 * made in one test stay on the same key and user ID objects that later tests use. Other keys are
 * generated per case through key(). The helpers build the expected hash input themselves, so a
 * wrong hashing form in the library fails verification.
 */
package obnorix.PGP;

import static obnorix.PGP.PGPTestSupport.*;
import static org.junit.jupiter.api.Assertions.*;

import java.util.Arrays;
import java.util.Date;
import obnorix.Base.TElHashFunction;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** Every signing job of TElPGPCustomSecretKey, each signature checked with java.security.Signature. */
class PGPSignTest {
    /**
     * Shared primary key, created before any test runs and used as signer in most cases.
     */
    static TElPGPSecretKey rsa;
    static TElPGPUserID uid;

    @BeforeAll
    static void keys() {
        rsa = new TElPGPSecretKey();
        // Arguments are passphrase, bits, algorithm 1 (RSA, as jdkPublicKey maps it) and packet
        // version 4; the passphrase set next is the one it was generated with.
        rsa.generate("pw", 2048, 1, (byte) 4, 0);
        rsa.setPassphrase("pw");
        uid = new TElPGPUserID();
        uid.setName("Alice <alice@example.org>");
        // The user ID is attached to the public key so certification tests can sign the key and
        // user ID together.
        rsa.getPublicKey().addUserID(uid);
    }

    /**
     * A fresh key of the given algorithm number and packet version with an empty passphrase;
     * callers pass 0 bits for the Edwards-curve algorithms 22, 27 and 28.
     */
    static TElPGPSecretKey key(int alg, int bits, int version) {
        TElPGPSecretKey k = new TElPGPSecretKey();
        k.generate("", bits, alg, (byte) version, 0);
        return k;
    }

    /**
     * Builds a signature over data (class 0, as asserted below): version and hash algorithm are
     * set on the empty signature, a running hash is started for that algorithm and fed the data,
     * and sign receives the hash together with the signature to fill.
     */
    static TElPGPSignature signData(TElPGPCustomSecretKey k, byte[] data, int version, int hash) {
        TElPGPSignature s = new TElPGPSignature();
        s.setVersion((byte) version);
        s.setHashAlgorithm(hash);
        TElHashFunction[] h = new TElHashFunction[1];
        SBPGPMD.mdInitialize(h, hash);
        // v6 signatures hash their salt ahead of the data; verify hashes Sig.salt first as well,
        // so leaving this out would fail every v6 case.
        if (version == 6)
            h[0].update(s.getSalt());
        h[0].update(data, 0, data.length);
        k.sign(h[0], s, new byte[0], 0);
        return s;
    }

    @Test
    void signsDataWithEveryAlgorithm() throws Exception {
        byte[] data = "the data to sign".getBytes();
        // Each row is key, signature version and hash number: {key(17, 1024, 4), 4, 2} is a v4 DSA
        // signature over SHA-1, and {key(28, 0, 6), 6, 14} a v6 Ed448 signature over SHA3-512, by
        // the mappings in jdkPublicKey and jdkHash.
        Object[][] cases = {{rsa, 4, 8}, {key(17, 1024, 4), 4, 2}, {key(19, 256, 4), 4, 8},
                {key(22, 0, 4), 4, 10}, {key(27, 0, 6), 6, 10}, {key(28, 0, 6), 6, 14}, {key(1, 1024, 6), 6, 8}};
        for (Object[] c : cases) {
            TElPGPSecretKey k = (TElPGPSecretKey) c[0];
            TElPGPSignature s = signData(k, data, (Integer) c[1], (Integer) c[2]);
            Sig p = sig(s);
            assertEquals(0, p.sigClass);
            assertEquals(k.getPublicKeyAlgorithm(), p.pkAlg);
            assertTrue(verify(k.getPublicKey(), p, data), "algorithm " + k.getPublicKeyAlgorithm());
            // The same signature must fail over different data, which shows verify depends on the
            // data hashed.
            assertFalse(verify(k.getPublicKey(), p, "other data".getBytes()));
            // v4 signatures must name the issuer by key ID in hashed subpacket 16; v6 ones by
            // fingerprint in subpacket 33, prefixed with the key version octet 6.
            if (p.version == 4)
                assertArrayEquals(k.keyID(), p.hashedSubpacket(16));
            else
                assertArrayEquals(cat(new byte[]{6}, k.keyFP()), p.hashedSubpacket(33));
            assertTrue(s.FReadOnly);
        }
    }

    @Test
    void certifiesAndRevokesUserID() throws Exception {
        TElPGPSignature cert = new TElPGPSignature();
        // Level 3 yields class 0x13, level 0 below yields 0x10 and level 4 is rejected, so the
        // class is 0x10 plus a level from 0 to 3.
        rsa.sign(rsa.getPublicKey(), uid, cert, 3);
        Sig c = sig(cert);
        assertEquals(0x13, c.sigClass);
        // A user ID certification is hashed over the key's hashing form followed by 0xB4, a
        // four-octet length and the user ID text.
        assertTrue(verify(rsa.getPublicKey(), c, cat(keyForm(rsa.getPublicKey()), userForm(uid))));
        assertTrue(uid.FReadOnly);

        TElPGPSignature rev = new TElPGPSignature();
        // Revoking with cert as target gives class 0x30, reason subpacket 29 holding code 0, and
        // target subpacket 31 holding the target's algorithm (1), its hash algorithm (8, SHA-256)
        // and a SHA-256 digest of the target.
        rsa.revoke(rsa.getPublicKey(), uid, rev, cert);
        Sig r = sig(rev);
        assertEquals(0x30, r.sigClass);
        assertTrue(verify(rsa.getPublicKey(), r, cat(keyForm(rsa.getPublicKey()), userForm(uid))));
        assertArrayEquals(new byte[]{0}, r.hashedSubpacket(29));
        byte[] target = r.hashedSubpacket(31);
        assertEquals(1, target[0]);
        assertEquals(8, target[1]);
        // The digest input expected in the target subpacket is 0x88, the body length in four
        // octets and the body of cert's signature packet.
        byte[] certBody = packetBody(bytes(cert.FSignature, 0), 2);
        assertArrayEquals(java.security.MessageDigest.getInstance("SHA-256").digest(cat(new byte[]{(byte) 0x88}, be(certBody.length, 4), certBody)),
                Arrays.copyOfRange(target, 2, target.length));

        assertThrows(EElPGPInvalidArgException.class, () -> rsa.sign(rsa.getPublicKey(), uid, new TElPGPSignature(), 4));

        // A user attribute with six data bytes; its hashing form is 0xD1, the length 6 in four
        // octets, then the data.
        TElPGPUserAttr attr = new TElPGPUserAttr();
        attr.FPacket.setData(new byte[]{5, 1, 1, 2, 3, 4});
        TElPGPSignature attrCert = new TElPGPSignature();
        rsa.sign(rsa.getPublicKey(), attr, attrCert, 0);
        Sig a = sig(attrCert);
        assertEquals(0x10, a.sigClass);
        assertTrue(verify(rsa.getPublicKey(), a, cat(keyForm(rsa.getPublicKey()), new byte[]{(byte) 0xD1, 0, 0, 0, 6, 5, 1, 1, 2, 3, 4})));
    }

    @Test
    void signsAndRevokesDirectly() throws Exception {
        TElPGPSignature direct = new TElPGPSignature();
        // A direct-key signature, class 0x1F, covers only the key's hashing form.
        rsa.directSign(rsa.getPublicKey(), direct);
        Sig d = sig(direct);
        assertEquals(0x1F, d.sigClass);
        assertTrue(verify(rsa.getPublicKey(), d, keyForm(rsa.getPublicKey())));

        TElPGPSignature rev = new TElPGPSignature();
        // Revoking the direct signature also gives class 0x30, hashed over the key alone, and
        // still carries a target subpacket.
        rsa.directRevoke(rsa.getPublicKey(), rev, direct);
        Sig r = sig(rev);
        assertEquals(0x30, r.sigClass);
        assertTrue(verify(rsa.getPublicKey(), r, keyForm(rsa.getPublicKey())));
        assertNotNull(r.hashedSubpacket(31));
    }

    @Test
    void revokesKeyAndSubkey() throws Exception {
        TElPGPSignature rev = new TElPGPSignature();
        // Revoking the primary key itself gives class 0x20 over the key's hashing form, with
        // reason code 0.
        rsa.revoke(rsa.getPublicKey(), rev);
        Sig r = sig(rev);
        assertEquals(0x20, r.sigClass);
        assertTrue(verify(rsa.getPublicKey(), r, keyForm(rsa.getPublicKey())));
        assertArrayEquals(new byte[]{0}, r.hashedSubpacket(29));

        // A subkey with algorithm 18 linked to the primary through setSupkey; revoking it by the
        // primary gives class 0x28, hashed over the primary's form and then the subkey's.
        TElPGPSecretSubkey sub = new TElPGPSecretSubkey();
        sub.generate("", 256, 18, (byte) 4, 0);
        sub.getPublicKey().setSupkey(rsa.getPublicKey());
        TElPGPSignature subRev = new TElPGPSignature();
        rsa.revoke(sub.getPublicKey(), subRev);
        Sig s = sig(subRev);
        assertEquals(0x28, s.sigClass);
        assertTrue(verify(rsa.getPublicKey(), s, cat(keyForm(rsa.getPublicKey()), keyForm(sub.getPublicKey()))));
    }

    @Test
    void bindsSigningSubkeyWithBackSignature() throws Exception {
        TElPGPSecretSubkey sub = new TElPGPSecretSubkey();
        sub.generate("", 256, 19, (byte) 4, 0);
        sub.getPublicKey().setSupkey(rsa.getPublicKey());
        byte[] keys = cat(keyForm(rsa.getPublicKey()), keyForm(sub.getPublicKey()));

        TElPGPSignature back = new TElPGPSignature();
        // The subkey signs the primary back (class 0x19) first, because the binding made next
        // embeds this signature.
        sub.sign(rsa.getPublicKey(), back, null);
        Sig b = sig(back);
        assertEquals(0x19, b.sigClass);
        // a primary key binding hashes the primary key first, then the subkey
        assertTrue(verify(sub.getPublicKey(), b, keys));

        TElPGPSignature bind = new TElPGPSignature();
        // Binding by the primary with back passed in: class 0x18, and hashed subpacket 32 must
        // equal the back signature's packet body byte for byte.
        rsa.sign(sub.getPublicKey(), bind, back);
        Sig s = sig(bind);
        assertEquals(0x18, s.sigClass);
        assertTrue(verify(rsa.getPublicKey(), s, keys));
        byte[] embedded = s.hashedSubpacket(32);
        assertArrayEquals(packetBody(bytes(back.FSignature, 0), 2), embedded);

        // Passing the primary key itself as the key to bind is refused.
        assertThrows(EElPGPUserException.class, () -> rsa.sign(rsa.getPublicKey(), new TElPGPSignature(), null));
    }

    @Test
    void confirmsAndTimestamps() throws Exception {
        // The signature to confirm: a v4 signature by a new algorithm-19 key over SHA-256.
        TElPGPSignature other = signData(key(19, 256, 4), "x".getBytes(), 4, 8);
        TElPGPSignature conf = new TElPGPSignature();
        // A confirmation has class 0x50; its data is 0x88, a four-octet length and the confirmed
        // signature rebuilt as hashed below.
        rsa.sign(other, conf);
        Sig c = sig(conf);
        assertEquals(0x50, c.sigClass);
        byte[] body = packetBody(bytes(other.FSignature, 0), 2);
        Sig o = new Sig(body);
        // the confirmed signature is hashed with its unhashed subpackets left out
        byte[] hashed = cat(o.hashedPart, new byte[]{0, 0}, o.leftBits, o.material);
        assertTrue(verify(rsa.getPublicKey(), c, cat(new byte[]{(byte) 0x88}, be(hashed.length, 4), hashed)));
        // Subpacket 32 holds the confirmed body in full, including its unhashed subpackets.
        assertArrayEquals(body, c.hashedSubpacket(32));

        // Creation time subpacket 2 must hold the Date's milliseconds divided by 1000, 1700000000,
        // as four big-endian octets, for a v4 RSA key and for a v6 algorithm-27 key.
        Date when = new Date(1700000000000L);
        for (TElPGPSecretKey k : new TElPGPSecretKey[]{rsa, key(27, 0, 6)}) {
            TElPGPSignature ts = new TElPGPSignature();
            k.sign(when, ts);
            Sig t = sig(ts);
            assertEquals(0x40, t.sigClass);
            // A timestamp signature hashes no data, so an empty array is passed.
            assertTrue(verify(k.getPublicKey(), t, new byte[0]), "version " + t.version);
            assertArrayEquals(be(1700000000L, 4), t.hashedSubpacket(2));
        }
    }

    @Test
    void revocationsLeaveTheTargetsWriteHandlerInPlace() throws Exception {
        TElPGPSignature cert = new TElPGPSignature();
        // Level 0 gives a class 0x10 certification to revoke.
        rsa.sign(rsa.getPublicKey(), uid, cert, 0);
        Sink sink = new Sink();
        // Revoking must leave each handler as it was: the sink on the target signature, and an
        // empty handler (null code) on the user ID and key packets.
        cert.FSignature.setOnWrite(sink.event());
        rsa.revoke(rsa.getPublicKey(), uid, new TElPGPSignature(), cert);
        assertSame(sink, cert.FSignature.getOnWrite().method.data);
        assertSame(null, uid.FPacket.getOnWrite().method.code);
        rsa.directRevoke(rsa.getPublicKey(), new TElPGPSignature(), cert);
        assertSame(sink, cert.FSignature.getOnWrite().method.data);
        assertSame(null, rsa.getPublicKey().FKey.getOnWrite().method.code);
    }

    @Test
    void signsWithPreparedMaterial() throws Exception {
        TElPGPSecretKey dsa = key(17, 1024, 4);
        dsa.prepareForSigning(false);
        // A second preparation while prepared material is pending throws.
        assertThrows(EElPGPInvalidOperationException.class, () -> dsa.prepareForSigning(false));
        byte[] data = "prepared".getBytes();
        // The pending material is used for this signature, which must still verify.
        assertTrue(verify(dsa.getPublicKey(), sig(signData(dsa, data, 4, 2)), data));
        // without unwrapping the prepared material is used once and dropped
        dsa.prepareForSigning(true);
        // Cancelling leaves the asynchronous preparation unfinished, and signing afterwards still
        // gives a valid signature.
        dsa.cancelPreparation();
        assertFalse(dsa.asyncOperationFinished());
        assertTrue(verify(dsa.getPublicKey(), sig(signData(dsa, data, 4, 2)), data));
    }
}
