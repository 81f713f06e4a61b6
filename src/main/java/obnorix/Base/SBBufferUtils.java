/*
 * Byte-array helpers for the library: copying, filling, comparing, concatenating, padding and
 * trimming buffers, counting significant bits, hex text, integer-to-byte conversions in little- or
 * big-endian order, and moving bytes between arrays and fixed-size digest records. len and the
 * one-argument cloneArray read null as an empty array, and the helpers built on them inherit that,
 * so null inputs act as empty there.
 */
package obnorix.Base;

import java.io.ByteArrayOutputStream;
import java.security.MessageDigest;
import java.util.Arrays;
import java.util.HexFormat;

public final class SBBufferUtils {
    private SBBufferUtils() {
    }

    /**
     * Length that reads null as zero.
     */
    private static int len(byte[] b) {
        return b == null ? 0 : b.length;
    }

    /**
     * A count of zero or less does nothing, so src and dest may then be null; overlapping ranges
     * in one array are copied as if through a temporary copy.
     */
    public static void sbMove(byte[] src, int srcOffset, byte[] dest, int destOffset, int count) {
        if (count > 0)
            System.arraycopy(src, srcOffset, dest, destOffset, count);
    }

    /**
     * Fills count bytes starting at offset; count comes before value and offset in the argument
     * list.
     */
    public static void fillChar(byte[] buf, int count, byte value, int offset) {
        Arrays.fill(buf, offset, offset + count, value);
    }

    public static byte[] newByteArray(int size) {
        return new byte[size];
    }

    public static byte[] cloneArray(byte[] b) {
        // Null gives a fresh empty array, never null.
        return b == null ? new byte[0] : b.clone();
    }

    public static byte[] cloneArray(byte[] b, int offset, int count) {
        // A range running past the end is padded with zeros: length 4, offset 2 and count 5 yield
        // 5 bytes, the last 3 of them zero; an offset past the end throws.
        return Arrays.copyOfRange(b, offset, offset + count);
    }

    public static boolean compareMem(byte[] a, byte[] b) {
        // Null and empty arrays compare equal here.
        return Arrays.equals(cloneArray(a), cloneArray(b));
    }

    public static boolean compareMem(byte[] a, int aOffset, byte[] b, int bOffset, int count) {
        // A range that runs past either array gives false instead of throwing: a of length 3 with
        // aOffset 1 and count 3 fails the first check.
        return aOffset + count <= len(a) && bOffset + count <= len(b)
                && Arrays.equals(a, aOffset, aOffset + count, b, bOffset, bOffset + count);
    }

    public static boolean compareContent(byte[] a, byte[] b) {
        return compareMem(a, b);
    }

    /** Constant-time comparison of two digests. */
    public static boolean compareHashes(byte[] a, int aOffset, int aCount, byte[] b, int bOffset, int bCount) {
        // Different counts compare unequal, and a zero count stands for an empty digest without
        // touching the array.
        return MessageDigest.isEqual(aCount == 0 ? new byte[0] : cloneArray(a, aOffset, aCount),
                bCount == 0 ? new byte[0] : cloneArray(b, bOffset, bCount));
    }

    /** Whether b starts with prefix. */
    public static boolean arrayStartsWith(byte[] prefix, byte[] b) {
        // The bound check in compareMem makes a b shorter than prefix give false.
        return compareMem(b, 0, prefix, 0, len(prefix));
    }

    public static byte[] sbConcatMultipleArrays(byte[][] arrays) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (byte[] a : arrays)
            out.write(cloneArray(a), 0, len(a));
        return out.toByteArray();
    }

    public static byte[] sbConcatArrays(byte[]... arrays) {
        return sbConcatMultipleArrays(arrays);
    }

    public static byte[] sbConcatArrays(byte a, byte[] b) {
        return sbConcatArrays(new byte[]{a}, b);
    }

    public static byte[] sbConcatArrays(byte a, byte[] b, byte[] c) {
        return sbConcatArrays(new byte[]{a}, b, c);
    }

    public static byte[] sbConcatArrays(byte[] a, byte b) {
        return sbConcatArrays(a, new byte[]{b});
    }

    /** count bytes of value in front of b. */
    public static byte[] prefixByteArray(byte[] b, int count, byte value) {
        // A negative count counts as zero: b {1, 2} with count 3 and value 9 gives {9, 9, 9, 1,
        // 2}.
        byte[] r = new byte[Math.max(count, 0) + len(b)];
        Arrays.fill(r, 0, Math.max(count, 0), value);
        sbMove(b, 0, r, Math.max(count, 0), len(b));
        return r;
    }

    public static byte[] trimLeadingZeros(byte[] b) {
        int i = 0;
        // An all-zero or null input yields an empty array, not a single zero byte.
        while (i < len(b) && b[i] == 0)
            i++;
        return Arrays.copyOfRange(cloneArray(b), i, len(b));
    }

    /** Number of significant bits in count bytes at offset, read big-endian. */
    public static int bufferBitCount(byte[] b, int offset, int count) {
        for (int i = offset; i < offset + count; i++)
            if (b[i] != 0)
                return (offset + count - i - 1) * 8 + 32 - Integer.numberOfLeadingZeros(b[i] & 0xFF);
        return 0;
    }

    /** Upper-case hex text of count bytes at offset. */
    public static String binaryToString(byte[] b, int offset, int count) {
        // Covers bytes offset to offset + count - 1, two characters per byte.
        return HexFormat.of().withUpperCase().formatHex(b, offset, offset + count);
    }

    public static byte[] getByteArrayFromByte(byte b) {
        return new byte[]{b};
    }

    public static byte[] getByteArrayFromWordLE(short v) {
        // Low byte first: 0x1234 gives {0x34, 0x12}.
        return new byte[]{(byte) v, (byte) (v >>> 8)};
    }

    public static byte[] getByteArrayFromDWordLE(int v) {
        return new byte[]{(byte) v, (byte) (v >>> 8), (byte) (v >>> 16), (byte) (v >>> 24)};
    }

    public static byte[] getByteArrayFromDWordBE(int v) {
        // High byte first: 0x01020304 gives {1, 2, 3, 4}.
        return new byte[]{(byte) (v >>> 24), (byte) (v >>> 16), (byte) (v >>> 8), (byte) v};
    }

    public static byte[] getByteArrayFromInt64LE(long v) {
        byte[] r = new byte[8];
        // Byte i holds bits 8i to 8i+7, so the low byte comes first.
        for (int i = 0; i < 8; i++)
            r[i] = (byte) (v >>> (8 * i));
        return r;
    }

    // Digest records hold the digest bytes in order.
    public static void byteArrayToDigest128(byte[] b, int offset, TMessageDigest128 d) {
        // Copies exactly d.Value.length bytes from offset, so b must hold that many bytes after
        // offset.
        sbMove(b, offset, d.Value, 0, d.Value.length);
    }

    public static void byteArrayToDigest160(byte[] b, int offset, TMessageDigest160 d) {
        sbMove(b, offset, d.Value, 0, d.Value.length);
    }

    public static void byteArrayToDigest256(byte[] b, int offset, TMessageDigest256 d) {
        sbMove(b, offset, d.Value, 0, d.Value.length);
    }

    public static void byteArrayToDigest384(byte[] b, int offset, TMessageDigest384 d) {
        sbMove(b, offset, d.Value, 0, d.Value.length);
    }

    public static void byteArrayToDigest512(byte[] b, int offset, TMessageDigest512 d) {
        sbMove(b, offset, d.Value, 0, d.Value.length);
    }

    public static byte[] digestToByteArray160(TMessageDigest160 d) {
        // Returns a copy, so changing the result leaves the record untouched.
        return d.Value.clone();
    }

    public static byte[] digestToByteArray256(TMessageDigest256 d) {
        return d.Value.clone();
    }

    public static byte[] digestToByteArray384(TMessageDigest384 d) {
        return d.Value.clone();
    }

    public static byte[] digestToByteArray512(TMessageDigest512 d) {
        return d.Value.clone();
    }

    public static String digestToStr128(TMessageDigest128 d, boolean lowerCase) {
        // Hex comes out lower-case and is upper-cased when lowerCase is false.
        String hex = HexFormat.of().formatHex(d.Value);
        return lowerCase ? hex : hex.toUpperCase();
    }
}
