/*
 * Static helpers shared by the PGP packet code: length and MPI encoding, checksums, and tables
 * from OpenPGP algorithm, curve and AEAD ids to the library's hash, cipher and key-material
 * constants. The curve code maps both ways between ids and OIDs, building key material to obtain
 * each OID. HKDF runs on the JDK Mac class. The cipher helpers fill one-element holder arrays,
 * which symmetricFinalize later frees and clears.
 */
package obnorix.PGP;

import java.util.Arrays;
import java.util.Date;
import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;
import obnorix.Base.SBBufferUtils;
import obnorix.Base.SBMath;
import obnorix.Base.TElECKeyMaterial;
import obnorix.Base.TElSymmetricCrypto;
import obnorix.Base.TElSymmetricKeyMaterial;
import obnorix.Base.TSBSymmetricCryptoMode;
import obnorix.Base.TElHashFunction;
import obnorix.Base.TElRSAPublicKeyCrypto;
import obnorix.Base.TLInt;

/** OpenPGP helpers: MPIs, algorithm tables, curves, checksums, HKDF and PKCS#1 formatting. */
public final class SBPGPUtils {
    private SBPGPUtils() {
    }

    // ---- octet helpers ----

    /** A new-format packet (or subpacket) length. */
    static byte[] encodeLength(int len) {
        // One octet holds lengths up to 191. Two octets hold lengths up to 8383: 200 becomes 192
        // then 8, since 200 - 192 = 8. Anything larger is 0xFF followed by four big-endian octets.
        if (len < 192)
            return new byte[]{(byte) len};
        if (len < 8384)
            return new byte[]{(byte) (((len - 192) >> 8) + 192), (byte) (len - 192)};
        return SBBufferUtils.sbConcatArrays((byte) 0xFF, SBBufferUtils.getByteArrayFromDWordBE(len));
    }

    public static Date utcTime() {
        // Keeps whole seconds only, so 1234567 ms becomes 1234000.
        return new Date(System.currentTimeMillis() / 1000 * 1000);
    }

    public static int convertSecondsToDays(int seconds) {
        // Integer division rounds down, so 86399 seconds gives 0 days.
        return seconds / 86400;
    }

    /** The 16-bit sum of all octets. */
    public static int calculateChecksum(byte[] data) {
        // Null input sums to 0, and the total is reduced modulo 65536.
        int sum = 0;
        if (data != null)
            for (byte b : data)
                sum += b & 0xFF;
        return sum & 0xFFFF;
    }

    public static boolean compareKeyID(byte[] a, byte[] b) {
        return a != null && b != null && Arrays.equals(a, b);
    }

    public static boolean compareKeyFP(byte[] a, byte[] b) {
        return a != null && b != null && Arrays.equals(a, b);
    }

    // ---- MPIs ----

    /** Size of the MPI at offset, its two-octet bit count included. */
    public static int mpIntSize(byte[] buf, int offset, int len) {
        // Null or too-short input yields 2, the size of a bare bit-count prefix.
        if (buf == null || len < 2)
            return 2;
        int bits = ((buf[offset] & 0xFF) << 8) | (buf[offset + 1] & 0xFF);
        // Bits round up to whole octets, so 9 bits give 2 + 2 = 4.
        return 2 + (bits + 7) / 8;
    }

    public static int mpIntBitCount(byte[] mpi) {
        return mpi == null || mpi.length < 2 ? 0 : ((mpi[0] & 0xFF) << 8) | (mpi[1] & 0xFF);
    }

    /** MPI of a big-endian number, its leading zero octets stripped. */
    public static byte[] writeMPInt2(byte[] value) {
        // Leading zero octets are skipped so the bit count starts at the first set bit.
        int i = 0;
        while (value != null && i < value.length && value[i] == 0)
            i++;
        byte[] v = value == null ? new byte[0] : Arrays.copyOfRange(value, i, value.length);
        // Counts the full octets after the first plus the significant bits of the first: {01 00}
        // gives 8 + 1 = 9.
        int bits = v.length == 0 ? 0 : (v.length - 1) * 8 + (32 - Integer.numberOfLeadingZeros(v[0] & 0xFF));
        return SBBufferUtils.sbConcatArrays(new byte[]{(byte) (bits >> 8), (byte) bits}, v);
    }

    public static byte[] writeMPInt(TLInt value) {
        byte[][] buf = new byte[1][];
        SBMath.lIntToPointer(value, buf);
        return writeMPInt2(buf[0]);
    }

    /** MPI that keeps every octet given; leading zero octets count as bits so it reads back whole. */
    public static byte[] writeMPIntNoTruncate(byte[] value) {
        if (value == null || value.length == 0)
            return new byte[]{0, 0};
        // A zero first octet keeps all 8 of its bits counted, so mpIntSize later spans every octet
        // given. For example, {00 80} gets 16 bits and {01 FF} gets 9.
        int bits = value.length * 8;
        if (value[0] != 0)
            bits -= Integer.numberOfLeadingZeros(value[0] & 0xFF) - 24;
        return SBBufferUtils.sbConcatArrays(new byte[]{(byte) (bits >> 8), (byte) bits}, value);
    }

    /** The payload of the MPI at the start of mpi, without the 0x40 prefix of a native point. */
    public static byte[] extractPoint(byte[] mpi, boolean publicPoint) {
        // The MPI's declared size is capped at the array length, so a truncated buffer yields only
        // what is actually there.
        int size = Math.min(mpIntSize(mpi, 0, mpi == null ? 0 : mpi.length), mpi == null ? 0 : mpi.length);
        if (size <= 2)
            return new byte[0];
        byte[] p = Arrays.copyOfRange(mpi, 2, size);
        // The prefix is dropped only when the payload is one octet over 32 or 56; payloads of any
        // other size come back whole.
        if (p[0] == 0x40 && (p.length == 33 || p.length == 57))
            return Arrays.copyOfRange(p, 1, p.length);
        return p;
    }

    /** A native point with its 0x40 prefix. */
    public static byte[] createPoint(byte[] point) {
        return SBBufferUtils.sbConcatArrays((byte) 0x40, point);
    }

    // ---- algorithms ----

    public static int algorithmMPIntsPublic(int alg) {
        // Number of public MPIs in the key packet for each public-key algorithm id, or 0 for ids
        // not listed.
        switch (alg) {
            case 1: case 2: case 3: return 2;
            case 16: case 20: return 3;
            case 17: return 4;
            case 18: case 19: case 22: case 25: case 26: case 27: case 28: return 1;
            default: return 0;
        }
    }

    public static boolean algorithmCanSign(int alg) {
        return alg == 1 || alg == 3 || alg == 17 || alg == 19 || alg == 20 || alg == 22 || alg == 27 || alg == 28;
    }

    public static boolean algorithmCanEncrypt(int alg) {
        return alg == 1 || alg == 2 || alg == 16 || alg == 18 || alg == 20 || alg == 25 || alg == 26;
    }

    public static boolean isCorrectHashAlgorithm(int alg) {
        return translateMDAlgorithmFromPGP(alg) != -1;
    }

    public static boolean isCorrectSymmetricAlgorithm(int alg) {
        // Accepts ids 0 to 4 and 7 to 13: the set translateSKAlgorithmFromPGP accepts, plus 0,
        // which symmetricInitialize handles without a real cipher.
        return (alg >= 0 && alg <= 4) || (alg >= 7 && alg <= 13);
    }

    public static int translateMDAlgorithmFromPGP(int alg) {
        switch (alg) {
            case 1: return TElHashFunction.SB_ALGORITHM_DGST_MD5;
            case 2: return TElHashFunction.SB_ALGORITHM_DGST_SHA1;
            case 3: return TElHashFunction.SB_ALGORITHM_DGST_RIPEMD160;
            case 8: return TElHashFunction.SB_ALGORITHM_DGST_SHA256;
            case 9: return TElHashFunction.SB_ALGORITHM_DGST_SHA384;
            case 10: return TElHashFunction.SB_ALGORITHM_DGST_SHA512;
            case 11: return TElHashFunction.SB_ALGORITHM_DGST_SHA224;
            case 12: return TElHashFunction.SB_ALGORITHM_DGST_SHA3_256;
            case 14: return TElHashFunction.SB_ALGORITHM_DGST_SHA3_512;
            default: return -1;
        }
    }

    public static int translateMDAlgorithmToPGP(int alg) {
        // Reverse lookup that tries each PGP id from 1 to 14; the first match wins and 0 means
        // none.
        for (int pgp = 1; pgp <= 14; pgp++)
            if (translateMDAlgorithmFromPGP(pgp) == alg)
                return pgp;
        return 0;
    }

    public static int getSaltLength(int hashAlg) {
        switch (hashAlg) {
            // Keyed on PGP hash ids: 9 gives 24 octets, 10 and 14 give 32, and every other id
            // gives 16.
            case 9: return 24;
            case 10: case 14: return 32;
            default: return 16;
        }
    }

    public static int skGetBlockSize(int alg) {
        // Id 0 has no block. Ids up to 6 use 8-octet blocks, and all others use 16.
        if (alg == 0)
            return 0;
        return alg <= 6 ? 8 : 16;
    }

    public static int skGetKeySize(int alg) {
        switch (alg) {
            case 0: return 0;
            // Key length in octets: 24 for ids 2, 8 and 12, and 32 for 9, 10 and 13. Every other
            // nonzero id, unknown ones included, gets 16.
            case 2: case 8: case 12: return 24;
            case 9: case 10: case 13: return 32;
            default: return 16;
        }
    }

    public static int aeadGetTagSize(int aead) {
        // Every AEAD id gets a 16-octet tag here.
        return 16;
    }

    public static int aeadGetNonceSize(int aead) {
        // Id 1 (EAX) gets a 16-octet nonce, id 2 (OCB) gets 15, and any other id gets 12.
        return aead == 1 ? 16 : aead == 2 ? 15 : 12;
    }

    // ---- curves: 1-3 NIST P-256/384/521, 4 Ed25519, 5 Curve25519, 6/7/11 brainpoolP256/384/512r1,
    // 8 Ed448, 10 X448 ----

    // The TElECKeyMaterial curve of each; the EdDSA curves 4 and 8 are no EC key material curves.
    private static final int[] EC_CURVES = {0, TElECKeyMaterial.SB_EC_SECP256R1, TElECKeyMaterial.SB_EC_SECP384R1,
            TElECKeyMaterial.SB_EC_SECP521R1, 0, TElECKeyMaterial.SB_EC_X25519, TElECKeyMaterial.SB_EC_BRAINPOOLP256R1,
            TElECKeyMaterial.SB_EC_BRAINPOOLP384R1, 0, 0, TElECKeyMaterial.SB_EC_X448, TElECKeyMaterial.SB_EC_BRAINPOOLP512R1};

    public static byte[] oidByPGPCurve(int curve) {
        // The two EdDSA curves have no key-material curve constant, so their OIDs come from fixed
        // encodings instead.
        if (curve == 4 || curve == 8)
            return java.util.HexFormat.of().parseHex(curve == 4 ? "2B06010401DA470F01" : "2B6571");
        // Ids outside the table, or on a zero slot such as 9, are rejected.
        if (curve <= 0 || curve >= EC_CURVES.length || EC_CURVES[curve] == 0)
            throw new EElPGPUnsupportedAlgorithmException("Unsupported curve: " + curve);
        TElECKeyMaterial km = new TElECKeyMaterial();
        km.setCurve(EC_CURVES[curve]);
        return km.getCurveOID();
    }

    public static int pgpCurveByOID(byte[] oid) {
        // Compares against every curve that has an OID, building its encoding anew each time; 0
        // means no match.
        for (int i = 1; i < EC_CURVES.length; i++)
            if ((i == 4 || i == 8 || EC_CURVES[i] != 0) && Arrays.equals(oidByPGPCurve(i), oid))
                return i;
        return 0;
    }

    public static int pgpCurveByBits(int bits) {
        // Picks curve 1 for 256 bits or fewer, 2 for up to 384, and 3 for anything above, so 521
        // gives 3.
        return bits <= 256 ? 1 : bits <= 384 ? 2 : 3;
    }

    public static int curveBits(int curve) {
        // Unknown curve ids give 0 bits.
        switch (curve) {
            case 1: case 6: return 256;
            case 2: case 7: return 384;
            case 3: return 521;
            case 4: case 5: return 255;
            case 8: case 10: return 448;
            case 11: return 512;
            default: return 0;
        }
    }

    public static int hashAlgorithmByPGPCurve(int curve) {
        int bits = curveBits(curve);
        // Picks SHA-512 (10) above 384 bits, SHA-384 (9) above 256, and SHA-256 (8) otherwise.
        // Ed448 at 448 bits picks 10, and an unknown curve at 0 bits picks 8.
        return bits > 384 ? 10 : bits > 256 ? 9 : 8;
    }

    public static int symmetricAlgorithmByPGPCurve(int curve) {
        int bits = curveBits(curve);
        // The same thresholds choose AES-256 (9), AES-192 (8) or AES-128 (7), per
        // translateSKAlgorithmFromPGP.
        return bits > 384 ? 9 : bits > 256 ? 8 : 7;
    }

    // ---- PKCS#1 and HKDF ----

    /** The DER DigestInfo of an EMSA-PKCS1-v1_5 signature around the digest. */
    public static byte[] addPKCS1Prefix(byte[] digest, int pgpHash) {
        // Checked first so only ids in the hash table reach the DigestInfo encoder.
        if (!isCorrectHashAlgorithm(pgpHash))
            throw new EElPGPUnsupportedAlgorithmException("Unsupported hash algorithm: " + pgpHash);
        return TElRSAPublicKeyCrypto.digestInfo(translateMDAlgorithmFromPGP(pgpHash), digest);
    }

    /** Removes EME-PKCS1-v1_5 padding (00 BT PS 00 M, the first zero may be gone); blockType gets BT. */
    public static byte[] unformatPKCS1(byte[] data, byte[] blockType) {
        // A leading zero is skipped when present, so both 00 02 ... and 02 ... blocks are read.
        int i = data.length > 0 && data[0] == 0 ? 1 : 0;
        if (data.length < i + 2)
            throw new EElPGPDecryptionFailedException("Invalid PKCS#1 block");
        // The octet after the optional zero is passed back through the holder.
        blockType[0] = data[i++];
        // Padding ends at the first zero after the block type, and everything after that zero is
        // the message: 00 02 AA BB 00 11 22 yields 11 22.
        while (i < data.length && data[i] != 0)
            i++;
        // Without a terminating zero there is no message boundary, so the block is refused.
        if (i >= data.length)
            throw new EElPGPDecryptionFailedException("Invalid PKCS#1 block");
        return Arrays.copyOfRange(data, i + 1, data.length);
    }

    public static byte[] hkdf(byte[] ikm, byte[] info, byte[] salt, int length) {
        return hkdf(TElHashFunction.SB_ALGORITHM_MAC_HMACSHA256, ikm, info, salt, length);
    }

    /** HKDF (RFC 5869) with the given HMAC algorithm id. */
    public static byte[] hkdf(int macAlgorithm, byte[] ikm, byte[] info, byte[] salt, int length) {
        // Any id other than HMAC-SHA512 falls back to HMAC-SHA256.
        String name = macAlgorithm == TElHashFunction.SB_ALGORITHM_MAC_HMACSHA512 ? "HmacSHA512" : "HmacSHA256";
        try {
            Mac mac = Mac.getInstance(name);
            // A null or empty salt becomes an all-zero key as long as the MAC output.
            byte[] s = salt == null || salt.length == 0 ? new byte[mac.getMacLength()] : salt;
            mac.init(new SecretKeySpec(s, name));
            // Extract step: the resulting pseudorandom key then keys every expand round.
            byte[] prk = mac.doFinal(ikm);
            mac.init(new SecretKeySpec(prk, name));
            byte[] out = new byte[length];
            byte[] t = new byte[0];
            // Expand step: each round MACs the previous block, the info and a one-octet counter
            // starting at 1. For 40 octets with SHA-256 this takes two rounds, copying 32 octets
            // and then 8.
            for (int done = 0, i = 1; done < length; i++) {
                mac.update(t);
                mac.update(info);
                mac.update((byte) i);
                t = mac.doFinal();
                int n = Math.min(t.length, length - done);
                System.arraycopy(t, 0, out, done, n);
                done += n;
            }
            return out;
        } catch (java.security.GeneralSecurityException e) {
            // JCA failures, such as a missing algorithm, become EElPGPException with the same
            // message.
            throw new EElPGPException(e.getMessage());
        }
    }

    // ---- ciphers ----

    public static int translateSKAlgorithmFromPGP(int alg) {
        switch (alg) {
            case 1: return TElSymmetricCrypto.SB_ALGORITHM_CNT_IDEA;
            case 2: return TElSymmetricCrypto.SB_ALGORITHM_CNT_3DES;
            case 3: return TElSymmetricCrypto.SB_ALGORITHM_CNT_CAST128;
            case 4: return TElSymmetricCrypto.SB_ALGORITHM_CNT_BLOWFISH;
            case 7: return TElSymmetricCrypto.SB_ALGORITHM_CNT_AES128;
            case 8: return TElSymmetricCrypto.SB_ALGORITHM_CNT_AES192;
            case 9: return TElSymmetricCrypto.SB_ALGORITHM_CNT_AES256;
            case 10: return TElSymmetricCrypto.SB_ALGORITHM_CNT_TWOFISH;
            case 11: case 12: case 13: return TElSymmetricCrypto.SB_ALGORITHM_CNT_CAMELLIA;
            // Id 0 is not in this table; symmetricInitialize maps it to PlainCrypto instead.
            default: throw new EElPGPUnsupportedAlgorithmException("Unsupported symmetric algorithm: " + alg);
        }
    }

    /** Algorithm 0: the data stays as it is. */
    private static final class PlainCrypto extends TElSymmetricCrypto {
        /**
         * The overridden encrypt and decrypt never use the base cipher configured here.
         */
        PlainCrypto() {
            super(TElSymmetricCrypto.SB_ALGORITHM_CNT_AES128, TSBSymmetricCryptoMode.cmECB);
        }

        private static int copy(byte[] in, int inOffset, int inSize, byte[][] out, int outOffset) {
            // Grows out[0] to fit while keeping the octets already there, then copies the input
            // unchanged and reports inSize.
            if (out[0] == null || out[0].length < outOffset + inSize)
                out[0] = Arrays.copyOf(out[0] == null ? new byte[0] : out[0], outOffset + inSize);
            System.arraycopy(in, inOffset, out[0], outOffset, inSize);
            return inSize;
        }

        @Override
        public int encrypt(byte[] in, int inOffset, int inSize, byte[][] out, int outOffset, int outSize) {
            return copy(in, inOffset, inSize, out, outOffset);
        }

        @Override
        public int decrypt(byte[] in, int inOffset, int inSize, byte[][] out, int outOffset, int outSize) {
            return copy(in, inOffset, inSize, out, outOffset);
        }
    }

    /** A cipher in CFB mode (no resynchronisation) with the given key and IV; algorithm 0 copies. */
    public static void symmetricInitialize(int alg, TElSymmetricCrypto[] crypto, byte[] key, byte[] iv) {
        // Id 0 gets the copying cipher. Other ids go through the table, which throws on unknown
        // ones.
        crypto[0] = alg == 0 ? new PlainCrypto()
                : new TElSymmetricCrypto(translateSKAlgorithmFromPGP(alg), TSBSymmetricCryptoMode.cmCFB);
        setKey(crypto[0], key, iv);
    }

    /** A cipher in the AEAD mode aead (1 EAX, 2 OCB, 3 GCM) with the given key and nonce. */
    public static void symmetricInitialize(int alg, int aead, TElSymmetricCrypto[] crypto, byte[] key, byte[] iv) {
        // Any other aead id leaves mode null, and that is rejected just below.
        TSBSymmetricCryptoMode mode = aead == 1 ? TSBSymmetricCryptoMode.cmEAX
                : aead == 2 ? TSBSymmetricCryptoMode.cmOCB : aead == 3 ? TSBSymmetricCryptoMode.cmGCM : null;
        if (mode == null)
            throw new EElPGPUnsupportedAlgorithmException("Unsupported AEAD algorithm: " + aead);
        crypto[0] = new TElSymmetricCrypto(translateSKAlgorithmFromPGP(alg), mode);
        crypto[0].setTagSize(aeadGetTagSize(aead));
        setKey(crypto[0], key, iv);
    }

    private static void setKey(TElSymmetricCrypto crypto, byte[] key, byte[] iv) {
        // A fresh key material object carries the key and the IV or nonce into the cipher.
        TElSymmetricKeyMaterial km = new TElSymmetricKeyMaterial();
        km.setKey(key);
        km.setIV(iv);
        crypto.setKeyMaterial(km);
    }

    public static void symmetricFinalize(TElSymmetricCrypto[] crypto) {
        // A null holder is left alone, so a second call does nothing.
        if (crypto[0] != null) {
            crypto[0].Free();
            crypto[0] = null;
        }
    }
}
