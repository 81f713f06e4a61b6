/*
 * Helpers for the signing tests that follow OpenPGP's byte layout instead of the library's reading
 * code. bytes captures what an entity writes by swapping a Sink in as its OnWrite handler and
 * restoring the previous one afterwards; packetBody checks and strips a new-format packet header.
 * Sig splits a signature body into the parts hashed and signed, and keyForm and userForm build the
 * prefixed forms hashed for keys and user IDs. verify recomputes the digest from those pieces and
 * checks the signature value with JDK key and signature classes built from the key packet's
 * fields.
 */
package obnorix.PGP;

import java.io.ByteArrayOutputStream;
import java.math.BigInteger;
import java.security.AlgorithmParameters;
import java.security.KeyFactory;
import java.security.MessageDigest;
import java.security.PublicKey;
import java.security.Signature;
import java.security.spec.DSAPublicKeySpec;
import java.security.spec.ECGenParameterSpec;
import java.security.spec.ECParameterSpec;
import java.security.spec.ECPoint;
import java.security.spec.ECPublicKeySpec;
import java.security.spec.RSAPublicKeySpec;
import java.security.spec.X509EncodedKeySpec;
import java.util.Arrays;
import java.util.HexFormat;
import org.freepascal.rtl.TObject;

/** Test helpers: packet capture through OnWrite, and an independent reader of signature packets. */
final class PGPTestSupport {
    private PGPTestSupport() {
    }

    /** Collects what an entity writes through its OnWrite event. */
    static final class Sink {
        /**
         * Each write appends here; one Sink serves one capture.
         */
        final ByteArrayOutputStream out = new ByteArrayOutputStream();

        void onWrite(TObject sender, TObject dest, byte[] buf, int off, int count) {
            out.write(buf, off, count);
        }

        TSBPGPWriteEvent event() {
            // The event names onWrite and its parameter types, which must match the method above.
            return new TSBPGPWriteEvent(this, "onWrite", new Class[]{TObject.class, TObject.class, byte[].class, int.class, int.class});
        }
    }

    /** The entity's output for the given write flags (0: the whole packet). */
    static byte[] bytes(TElPGPEntity e, int flags) {
        Sink s = new Sink();
        // The current handler is deep-copied so it can be restored after the capture, and the
        // write flags are reset to 0 before that restore.
        TSBPGPWriteEvent old = new TSBPGPWriteEvent();
        e.getOnWrite().fpcDeepCopy(old);
        e.setOnWrite(s.event());
        e.setWriteFlags(flags);
        e.save(null, null);
        e.setWriteFlags(0);
        e.setOnWrite(old);
        return s.out.toByteArray();
    }

    /**
     * Joins the arrays in argument order; no arguments give an empty array.
     */
    static byte[] cat(byte[]... parts) {
        ByteArrayOutputStream o = new ByteArrayOutputStream();
        for (byte[] p : parts)
            o.writeBytes(p);
        return o.toByteArray();
    }

    /**
     * The low n octets of v, most significant first: be(22, 4) gives 00 00 00 16 in hex, and
     * octets of v above n are dropped.
     */
    static byte[] be(long v, int n) {
        byte[] r = new byte[n];
        for (int i = 0; i < n; i++)
            r[i] = (byte) (v >>> (8 * (n - 1 - i)));
        return r;
    }

    /** The body of a new-format packet (its header read and checked against tag). */
    static byte[] packetBody(byte[] packet, int tag) {
        // The first octet must be 0xC0 | tag, the new-format header; tag 2 needs 0xC2.
        if ((packet[0] & 0xFF) != (0xC0 | tag))
            throw new AssertionError("packet tag " + (packet[0] & 0x3F) + ", expected " + tag);
        // Below 192 the length is one octet; 192 to 223 use two, e.g. C5 10 gives ((197 - 192) <<
        // 8) + 16 + 192 = 1488 with the body at offset 3; otherwise the four octets after the
        // first hold the length and the body starts at offset 6.
        int l0 = packet[1] & 0xFF, off, len;
        if (l0 < 192) { len = l0; off = 2; }
        else if (l0 < 224) { len = ((l0 - 192) << 8) + (packet[2] & 0xFF) + 192; off = 3; }
        else { len = (int) new BigInteger(1, Arrays.copyOfRange(packet, 2, 6)).longValue(); off = 6; }
        // The stated length must cover the rest of the array exactly, so trailing bytes or a short
        // body fail.
        if (off + len != packet.length)
            throw new AssertionError("packet length " + len + " does not match " + (packet.length - off));
        return Arrays.copyOfRange(packet, off, packet.length);
    }

    /** A signature packet body read independently of the library. */
    static final class Sig {
        int version, sigClass, pkAlg, hashAlg;
        byte[] hashedPart;      // what the trailer counts: version .. hashed subpackets
        byte[] hashedSubpackets, unhashedSubpackets, salt = new byte[0];
        byte[] leftBits;
        byte[] material;        // the algorithm-specific fields as written

        /**
         * Reads in wire order: version, class, algorithms, hashed and unhashed subpacket areas,
         * the left 16 digest bits, the v6 salt, then everything left as material.
         */
        Sig(byte[] body) {
            version = body[0] & 0xFF;
            sigClass = body[1] & 0xFF;
            pkAlg = body[2] & 0xFF;
            hashAlg = body[3] & 0xFF;
            // v6 uses four-octet subpacket area lengths, other versions two.
            int n = version == 6 ? 4 : 2;
            int p = 4;
            int hl = (int) new BigInteger(1, Arrays.copyOfRange(body, p, p + n)).longValue();
            hashedSubpackets = Arrays.copyOfRange(body, p + n, p + n + hl);
            // hashedPart runs from the version octet through the hashed subpackets; a v4 signature
            // with 16 bytes of hashed subpackets gives 4 + 2 + 16 = 22 bytes.
            hashedPart = Arrays.copyOfRange(body, 0, p + n + hl);
            p += n + hl;
            int ul = (int) new BigInteger(1, Arrays.copyOfRange(body, p, p + n)).longValue();
            unhashedSubpackets = Arrays.copyOfRange(body, p + n, p + n + ul);
            p += n + ul;
            leftBits = Arrays.copyOfRange(body, p, p + 2);
            p += 2;
            if (version == 6) {
                // Only v6 has a salt: a length octet and the salt; others keep the empty array, so
                // verify can hash salt in every case.
                int sl = body[p] & 0xFF;
                salt = Arrays.copyOfRange(body, p + 1, p + 1 + sl);
                p += 1 + sl;
            }
            material = Arrays.copyOfRange(body, p, body.length);
        }

        /** The trailer OpenPGP hashes after the hashed part. */
        byte[] trailer() {
            // v5 puts an eight-octet length after 05 FF; other versions use version, FF and a
            // four-octet length, so v4 with a 22-byte hashed part gives 04 FF 00 00 00 16.
            return version == 5 ? cat(new byte[]{5, (byte) 0xFF}, be(hashedPart.length, 8))
                    : cat(new byte[]{(byte) version, (byte) 0xFF}, be(hashedPart.length, 4));
        }

        /** The i-th MPI of the material as an unsigned number. */
        BigInteger mpi(int i) {
            // Skips i MPIs; each is a two-octet bit count and then (bits + 7) / 8 octets, so a
            // count of 256 spans 32 octets.
            int p = 0;
            for (;;) {
                int bits = ((material[p] & 0xFF) << 8) | (material[p + 1] & 0xFF);
                int len = (bits + 7) / 8;
                if (i-- == 0)
                    return new BigInteger(1, Arrays.copyOfRange(material, p + 2, p + 2 + len));
                p += 2 + len;
            }
        }

        /** The subpacket bodies of one type found in the hashed area. */
        byte[] hashedSubpacket(int type) {
            // Subpacket lengths take one octet below 192, two octets from 192 to 254, and 255
            // followed by four octets; the length includes the type octet, so the body is len - 1
            // octets after it.
            int p = 0;
            while (p < hashedSubpackets.length) {
                int l0 = hashedSubpackets[p] & 0xFF, len, off;
                if (l0 < 192) { len = l0; off = 1; }
                else if (l0 < 255) { len = ((l0 - 192) << 8) + (hashedSubpackets[p + 1] & 0xFF) + 192; off = 2; }
                else { len = (int) new BigInteger(1, Arrays.copyOfRange(hashedSubpackets, p + 1, p + 5)).longValue(); off = 5; }
                // The type is masked with 0x7F so a subpacket with the critical bit set still
                // matches; the first match is returned, null if none.
                if ((hashedSubpackets[p + off] & 0x7F) == type)
                    return Arrays.copyOfRange(hashedSubpackets, p + off + 1, p + off + len);
                p += off + len;
            }
            return null;
        }
    }

    static Sig sig(TElPGPSignature s) {
        // Captures the whole signature packet, checks the tag-2 header and parses the body.
        return new Sig(packetBody(bytes(s.FSignature, 0), 2));
    }

    /** Hashing form of a key packet: 0x99 + 2-octet length (v4), 0x9B + 4-octet length (v6). */
    static byte[] keyHashForm(byte[] keyPacketBody) {
        // v5 gets 0x9A; every other version besides 4 gets 0x9B, both with a four-octet length.
        int v = keyPacketBody[0];
        if (v == 4)
            return cat(new byte[]{(byte) 0x99}, be(keyPacketBody.length, 2), keyPacketBody);
        return cat(new byte[]{(byte) (v == 5 ? 0x9A : 0x9B)}, be(keyPacketBody.length, 4), keyPacketBody);
    }

    /**
     * Reads one MPI from the start of the array; bytes after it are ignored.
     */
    static BigInteger mpi(byte[] mpi) {
        int bits = ((mpi[0] & 0xFF) << 8) | (mpi[1] & 0xFF);
        return new BigInteger(1, Arrays.copyOfRange(mpi, 2, 2 + (bits + 7) / 8));
    }

    /**
     * The reverse of mpi: the bit length in two octets, then the minimal big-endian magnitude, so
     * leading zero bytes of v are dropped.
     */
    static byte[] mpiOf(byte[] v) {
        BigInteger n = new BigInteger(1, v);
        return cat(be(n.bitLength(), 2), fixed(n, (n.bitLength() + 7) / 8));
    }

    /**
     * Maps the OpenPGP hash numbers the tests use to JDK digest names; any other number fails the
     * test.
     */
    static String jdkHash(int pgpHash) {
        switch (pgpHash) {
            case 2: return "SHA-1";
            case 8: return "SHA-256";
            case 9: return "SHA-384";
            case 10: return "SHA-512";
            case 11: return "SHA-224";
            case 12: return "SHA3-256";
            case 14: return "SHA3-512";
            default: throw new AssertionError("hash " + pgpHash);
        }
    }

    /** The key's public key for the JDK, read from its public key packet fields. */
    static PublicKey jdkPublicKey(TElPGPCustomPublicKey pub) throws Exception {
        // Fields of the public key packet come back MPI-encoded and are decoded with mpi.
        TElPGPPublicKeyEntity k = pub.FKey;
        switch (pub.getPublicKeyAlgorithm()) {
            case 1:
                return KeyFactory.getInstance("RSA").generatePublic(new RSAPublicKeySpec(mpi(k.getRSAPublicModulus()), mpi(k.getRSAPublicExponent())));
            case 17:
                return KeyFactory.getInstance("DSA").generatePublic(new DSAPublicKeySpec(mpi(k.getDSAPublicKeyValue()),
                        mpi(k.getDSAPublicPrime()), mpi(k.getDSAPublicGroupOrder()), mpi(k.getDSAPublicGroupGenerator())));
            case 19: {
                // The curve follows from the OID: the listed bytes select secp256r1, a five-byte
                // OID ending in 0x22 secp384r1, and anything else secp521r1.
                String name = HexFormat.of().formatHex(k.getCurveOID()).equals("2a8648ce3d030107") ? "secp256r1"
                        : k.getCurveOID().length == 5 && k.getCurveOID()[4] == 0x22 ? "secp384r1" : "secp521r1";
                AlgorithmParameters ap = AlgorithmParameters.getInstance("EC");
                ap.init(new ECGenParameterSpec(name));
                ECParameterSpec spec = ap.getParameterSpec(ECParameterSpec.class);
                // The point is stored as an MPI; its BigInteger bytes may carry an extra leading
                // sign octet.
                byte[] q = mpi(k.getKeyMaterial(0)).toByteArray();
                // Keeps the last 2n + 1 bytes with n = (length - 1) / 2: a 66-byte array keeps 65
                // bytes from offset 1, a 65-byte array keeps all.
                q = Arrays.copyOfRange(q, q.length - ((q.length - 1) / 2) * 2 - 1, q.length);
                int n = (q.length - 1) / 2;
                // After the leading format octet, X and Y take n bytes each.
                ECPoint w = new ECPoint(new BigInteger(1, Arrays.copyOfRange(q, 1, 1 + n)), new BigInteger(1, Arrays.copyOfRange(q, 1 + n, q.length)));
                return KeyFactory.getInstance("EC").generatePublic(new ECPublicKeySpec(w, spec));
            }
            case 22: {
                // Drops three leading octets so the 32 raw key bytes reach ed.
                byte[] p = k.getKeyMaterial(0);
                return ed(Arrays.copyOfRange(p, 3, p.length));
            }
            case 27: case 28:
                // Algorithms 27 and 28 hold the raw public key bytes directly.
                return ed(k.getKeyMaterial(0));
            default:
                throw new AssertionError("algorithm " + pub.getPublicKeyAlgorithm());
        }
    }

    /**
     * Prefixes a fixed DER header to form an X.509 SubjectPublicKeyInfo; 32 raw bytes select
     * Ed25519 and any other length Ed448.
     */
    private static PublicKey ed(byte[] raw) throws Exception {
        String prefix = raw.length == 32 ? "302a300506032b6570032100" : "3043300506032b6571033a00";
        return KeyFactory.getInstance(raw.length == 32 ? "Ed25519" : "Ed448")
                .generatePublic(new X509EncodedKeySpec(cat(HexFormat.of().parseHex(prefix), raw)));
    }

    /**
     * Checks a signature with the JDK: the digest over (v6: salt,) data, the hashed part and the
     * trailer; its left 16 bits; and the signature value under the key's public key.
     */
    static boolean verify(TElPGPCustomPublicKey pub, Sig s, byte[] data) throws Exception {
        // The digest covers salt (empty below v6), data, hashed part and trailer in that order,
        // the same order signData feeds the data and salt.
        MessageDigest md = MessageDigest.getInstance(jdkHash(s.hashAlg));
        md.update(s.salt);
        md.update(data);
        md.update(s.hashedPart);
        md.update(s.trailer());
        byte[] digest = md.digest();
        // A mismatch in the stored left 16 bits fails before any key is built.
        if (digest[0] != s.leftBits[0] || digest[1] != s.leftBits[1])
            return false;
        PublicKey key = jdkPublicKey(pub);
        Signature v;
        byte[] value;
        switch (s.pkAlg) {
            case 1: {
                // JDK RSA names drop the hyphen: SHA-256 becomes SHA256withRSA, while SHA3-256
                // becomes SHA3256 and then SHA3-256withRSA.
                v = Signature.getInstance(jdkHash(s.hashAlg).replace("-", "").replace("SHA3", "SHA3-") + "withRSA");
                v.initVerify(key);
                // RSA hashes the message itself, so the full input is fed again instead of the
                // digest.
                v.update(cat(s.salt, data, s.hashedPart, s.trailer()));
                // The value is left-padded to the modulus length in bytes, 256 for a 2048-bit key.
                return v.verify(fixed(s.mpi(0), (mpi(pub.FKey.getRSAPublicModulus()).bitLength() + 7) / 8));
            }
            case 17: case 19: {
                // r and s are each padded to the byte length of the group order, 32 for a 256-bit
                // order, and joined in P1363 format; the NONE variants take the digest computed
                // above as input.
                int n = s.pkAlg == 17 ? (mpi(pub.FKey.getDSAPublicGroupOrder()).bitLength() + 7) / 8
                        : (((java.security.interfaces.ECPublicKey) key).getParams().getOrder().bitLength() + 7) / 8;
                v = Signature.getInstance(s.pkAlg == 17 ? "NONEwithDSAinP1363Format" : "NONEwithECDSAinP1363Format");
                value = cat(fixed(s.mpi(0), n), fixed(s.mpi(1), n));
                break;
            }
            case 22: {
                v = Signature.getInstance("Ed25519");
                // Algorithm 22 writes the signature as two MPIs, padded to 32 bytes each and
                // joined into the 64-byte raw form.
                value = cat(fixed(s.mpi(0), 32), fixed(s.mpi(1), 32));
                break;
            }
            case 27: case 28:
                v = Signature.getInstance(s.pkAlg == 27 ? "Ed25519" : "Ed448");
                // Algorithms 27 and 28 write the raw signature as the whole material.
                value = s.material;
                break;
            default:
                throw new AssertionError("algorithm " + s.pkAlg);
        }
        // For these algorithms the signed message is the digest itself.
        v.initVerify(key);
        v.update(digest);
        return v.verify(value);
    }

    /**
     * Keeps the low n bytes of v and zero-pads on the left: a 256-bit value with a 33-byte
     * toByteArray (sign octet first) yields its last 32 bytes, and a shorter value is padded.
     */
    static byte[] fixed(BigInteger v, int n) {
        byte[] b = v.toByteArray();
        byte[] r = new byte[n];
        int c = Math.min(b.length, n);
        System.arraycopy(b, b.length - c, r, n - c, c);
        return r;
    }

    /** The hashing form of a public key as a signature over it hashes it. */
    static byte[] keyForm(TElPGPCustomPublicKey pub) {
        // Captures the key packet, checks the header against the entity's own packet type, and
        // wraps the body in its hashing form.
        return keyHashForm(packetBody(bytes(pub.FKey, 0), pub.FKey.getPacketType()));
    }

    /** The hashing form of a user ID: 0xB4, four-octet length, the text. */
    static byte[] userForm(TElPGPUserID uid) {
        // UTF-8 bytes, so the length counts octets rather than characters.
        byte[] t = uid.getName().getBytes(java.nio.charset.StandardCharsets.UTF_8);
        return cat(new byte[]{(byte) 0xB4}, be(t.length, 4), t);
    }
}
