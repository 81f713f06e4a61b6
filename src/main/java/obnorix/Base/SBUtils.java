package obnorix.Base;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;

import org.freepascal.rtl.TObject;

public final class SBUtils {
    private SBUtils() {
    }

    // Licence and evaluation: no key exists, so no key is set and the copy runs as an evaluation.
    public static void checkLicenseKey() {
    }

    public static boolean swSLicenseKeySet() {
        return false;
    }

    public static boolean swSPackageIncluded(int pkg) {
        return false;
    }

    /** 1 for a licensed copy; anything else is an evaluation. */
    public static int getTimeLen() {
        return 0;
    }

    /** Days left in the evaluation period. */
    public static int getRemainingDays() {
        return 30;
    }

    public static byte[] emptyArray() {
        return new byte[0];
    }

    /** One byte per char (the low 8 bits), as the byte strings of the protocols are read. */
    public static byte[] bytesOfString(String s) {
        return s == null ? new byte[0] : s.getBytes(StandardCharsets.ISO_8859_1);
    }

    public static String stringOfBytes(byte[] b) {
        return b == null ? "" : new String(b, StandardCharsets.ISO_8859_1);
    }

    public static int constLength(byte[] b) {
        return b == null ? 0 : b.length;
    }

    public static long min(long a, long b) {
        return Math.min(a, b);
    }

    public static String getObjectClassName(Object o) {
        return o.getClass().getSimpleName();
    }

    public static void freeAndNil(Object[] ref) {
        Object o = ref[0];
        ref[0] = null;
        if (o instanceof TObject)
            ((TObject) o).Free();
    }

    /** Wipes the array and leaves the variable holding an empty one. */
    public static void releaseArray(byte[][] a) {
        releaseArray(a, true);
    }

    public static void releaseArray(byte[][] a, boolean zeroize) {
        if (zeroize && a[0] != null)
            Arrays.fill(a[0], (byte) 0);
        a[0] = new byte[0];
    }

    public static void releaseArray(int[][] a) {
        if (a[0] != null)
            Arrays.fill(a[0], 0);
        a[0] = new int[0];
    }

    public static void releaseArrays(byte[][]... arrays) {
        for (byte[][] a : arrays)
            releaseArray(a);
    }

    public static void releaseString(String[] s) {
        s[0] = "";
    }

    /** Reads a big-endian 32-bit value at offset. */
    public static int swapUInt32(byte[] buf, int offset) {
        return ((buf[offset] & 0xFF) << 24) | ((buf[offset + 1] & 0xFF) << 16) | ((buf[offset + 2] & 0xFF) << 8) | (buf[offset + 3] & 0xFF);
    }

    /** Writes value big-endian into a new 4-byte array. */
    public static void swapUInt32(int value, byte[][] buf) {
        buf[0] = SBBufferUtils.getByteArrayFromDWordBE(value);
    }

    /** Writes value big-endian at index[0] and advances it by 4. */
    public static void swapUInt32(int value, byte[][] buf, int[] index) {
        SBBufferUtils.sbMove(SBBufferUtils.getByteArrayFromDWordBE(value), 0, buf[0], index[0], 4);
        index[0] += 4;
    }
}
