// Stand-in for the Free Pascal JVM runtime's system unit: the fpc_* helpers that the translated
// code calls for dynamic arrays, strings, unsigned 64-bit division and typed constants.
package org.freepascal.rtl;

import java.lang.reflect.Array;

public final class system {
    private system() {
    }

    // SetLength: the new array keeps the old one's leading elements.
    public static Object fpc_setlength_dynarr_generic(Object src, Object dest, boolean unused1, boolean unused2) {
        if (src != null)
            System.arraycopy(src, 0, dest, 0, Math.min(Array.getLength(src), Array.getLength(dest)));
        return dest;
    }

    // Clears the elements from index on (none when the array is shorter).
    public static void fpc_initialize_array_dynarr(Object[] arr, int index) {
        for (int i = index; i < arr.length; i++)
            arr[i] = null;
    }

    public static void fpc_initialize_array_unicodestring(String[] arr, int index) {
        arr[index] = "";
    }

    public static void fpc_unicodestr_concat(String[] dest, String a, String b) {
        dest[0] = (a == null ? "" : a) + (b == null ? "" : b);
    }

    public static void fpc_unicodestr_concat_multi(String[] dest, String[] parts) {
        StringBuilder sb = new StringBuilder();
        for (String s : parts)
            if (s != null)
                sb.append(s);
        dest[0] = sb.toString();
    }

    public static int fpc_unicodestr_compare_equal(String a, String b) {
        return (a == null ? "" : a).equals(b == null ? "" : b) ? 0 : 1;
    }

    // Copies count elements from start of src into dest; -1 means the whole array.
    public static void fpc_copy_shallow_array(Object src, Object dest, int start, int count) {
        if (src == null)
            return;
        int from = start < 0 ? 0 : start;
        int n = count < 0 ? Array.getLength(src) - from : count;
        System.arraycopy(src, from, dest, 0, Math.min(n, Array.getLength(dest)));
    }

    public static long fpc_mod_qword(long divisor, long dividend) {
        return Long.remainderUnsigned(dividend, divisor);
    }

    public static long fpc_div_qword(long divisor, long dividend) {
        return Long.divideUnsigned(dividend, divisor);
    }

    public static char fpc_char_to_uchar(byte c) {
        return (char) (c & 0xFF);
    }

    public static char upCase(char c) {
        return (c >= 'a' && c <= 'z') ? (char) (c - 32) : c;
    }

    // Typed constants stored as strings: one char a byte, two chars (high, low) a cardinal.
    public static void fpc_tcon_byte_array_from_string(String s, byte[] arr, int start, int count) {
        for (int i = 0; i < count && i < s.length(); i++)
            arr[start + i] = (byte) s.charAt(i);
    }

    public static void fpc_tcon_cardinal_array_from_string(String s, int[] arr, int start, int count) {
        for (int i = 0; i < count && 2 * i + 1 < s.length(); i++)
            arr[start + i] = (s.charAt(2 * i) << 16) | s.charAt(2 * i + 1);
    }
}
