/*
 * String and byte-string helpers; the string helpers that go through s read null as "". The
 * 1-based positions are turned into 0-based Java indexes and clamped to the string, so
 * out-of-range starts give "" or the whole string rather than an exception. Byte searches share
 * one indexOf over a bounded range. The zip path helpers normalize separators first and ignore a
 * trailing slash when finding the last component.
 */
package obnorix.Base;

import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;

/** String and byte-string helpers. String positions are 1-based (0 = not found); byte positions are 0-based (-1 = not found). */
public final class SBStrUtils {
    private SBStrUtils() {
    }

    private static String s(String v) {
        return v == null ? "" : v;
    }

    /**
     * Compares by UTF-16 code units, with null equal to "".
     */
    public static int compareStr(String a, String b) {
        return s(a).compareTo(s(b));
    }

    public static boolean stringEquals(String a, String b) {
        return s(a).equals(s(b));
    }

    public static boolean stringEquals(String a, String b, boolean ignoreCase) {
        return ignoreCase ? s(a).equalsIgnoreCase(s(b)) : stringEquals(a, b);
    }

    public static boolean stringIsEmpty(String v) {
        return v == null || v.isEmpty();
    }

    public static boolean stringStartsWith(String v, String prefix) {
        return s(v).startsWith(s(prefix));
    }

    public static int stringIndexOf(String v, String sub) {
        // indexOf's -1 becomes 0: "abc" and "c" give 3, a missing sub gives 0 and an empty sub
        // gives 1.
        return s(v).indexOf(s(sub)) + 1;
    }

    /** From 1-based start to the end. */
    public static String stringSubstring(String v, int start) {
        // Start 2 on "hello" gives "ello"; a start of 0 or below gives the whole string, and a
        // start past the end gives "".
        return s(v).substring(Math.min(Math.max(start - 1, 0), s(v).length()));
    }

    /** count chars from 1-based start. */
    public static String stringSubstring(String v, int start, int count) {
        String r = stringSubstring(v, start);
        // A negative count gives "".
        return r.substring(0, Math.max(0, Math.min(count, r.length())));
    }

    /** Removes from 1-based start to the end. */
    public static String stringRemove(String v, int start) {
        // Keeps the chars before start: "hello" with start 3 gives "he"; a start of 1 or below
        // gives "".
        return s(v).substring(0, Math.min(Math.max(start - 1, 0), s(v).length()));
    }

    public static String stringReplace(String v, String from, String to) {
        // A null or empty from inserts to between every character and at both ends, as
        // String.replace does.
        return s(v).replace(s(from), s(to));
    }

    public static String intToStr(int v) {
        return Integer.toString(v);
    }

    public static String format(String fmt, Object[] args) {
        // Uses String.format with the default locale.
        return String.format(fmt, args);
    }

    public static byte[] strToUTF8(String v) {
        return s(v).getBytes(StandardCharsets.UTF_8);
    }

    public static String utf8ToStr(byte[] b) {
        return b == null ? "" : new String(b, StandardCharsets.UTF_8);
    }

    public static String defEncodingToStr(byte[] b) {
        // Decodes with the platform's default charset.
        return b == null ? "" : new String(b, Charset.defaultCharset());
    }

    /** Extension with its dot, or "" when the last path component has none. */
    public static String sbExtractFileExt(String path) {
        int dot = s(path).lastIndexOf('.');
        // The dot must follow the last slash or backslash: "a.tar.gz" gives ".gz", "dir.d/file"
        // gives "" and "name." gives ".".
        return dot > Math.max(s(path).lastIndexOf('/'), s(path).lastIndexOf('\\')) ? s(path).substring(dot) : "";
    }

    public static byte[] copy(byte[] b) {
        return SBBufferUtils.cloneArray(b);
    }

    /** count bytes from 0-based start, clipped to the array. */
    public static byte[] copy(byte[] b, int start, int count) {
        int len = b == null ? 0 : b.length;
        // Clipping: length 5 with start 3 and count 10 gives 2 bytes; a negative start counts as
        // 0.
        start = Math.min(Math.max(start, 0), len);
        return b == null ? new byte[0] : Arrays.copyOfRange(b, start, start + Math.max(0, Math.min(count, len - start)));
    }

    public static byte[] sbCopy(byte[] b, int start, int count) {
        return copy(b, start, count);
    }

    public static int sbPos(byte value, byte[] b) {
        // First index of value, or -1 for a null array.
        for (int i = 0; b != null && i < b.length; i++)
            if (b[i] == value)
                return i;
        return -1;
    }

    public static int sbPos(byte[] sub, byte[] b, int start) {
        // start is clamped to 0, and a null or empty sub matches at start when start is within b.
        return b == null ? -1 : indexOf(sub, sub == null ? 0 : sub.length, b, Math.max(start, 0), b.length);
    }

    /** Position of the first subLen bytes of sub within the first len bytes of b. */
    public static int memPos(byte[] sub, int subLen, byte[] b, int len) {
        // len is clipped to b's length, so a len past the end searches the whole array.
        return indexOf(sub, subLen, b, 0, Math.min(len, b == null ? 0 : b.length));
    }

    private static int indexOf(byte[] sub, int subLen, byte[] b, int from, int to) {
        outer:
        for (int i = from; i + subLen <= to; i++) {
            for (int j = 0; j < subLen; j++)
                if (b[i + j] != sub[j])
                    continue outer;
            return i;
        }
        return -1;
    }

    // Zip paths use '/' between components; a trailing '/' marks a directory.
    public static String zipPathNormalizeSlashes(String path) {
        // Backslashes become slashes and runs of slashes collapse: a\b//c gives a/b/c.
        return s(path).replace('\\', '/').replaceAll("/{2,}", "/");
    }

    private static int lastSlash(String path) {
        String p = zipPathNormalizeSlashes(path);
        // A trailing slash is ignored, so "a/b/" gives 1 and "file" gives -1.
        return (p.endsWith("/") ? p.substring(0, p.length() - 1) : p).lastIndexOf('/');
    }

    public static String zipPathLastComponent(String path) {
        String p = zipPathNormalizeSlashes(path);
        // "a/b/" gives "b", and a path without a slash gives itself.
        return (p.endsWith("/") ? p.substring(0, p.length() - 1) : p).substring(lastSlash(p) + 1);
    }

    public static String zipPathCutLastComponent(String path) {
        int i = lastSlash(path);
        // "a/b/c" gives "a/b", and a single component gives "".
        return i < 0 ? "" : zipPathNormalizeSlashes(path).substring(0, i);
    }

    public static String zipPathConcatenate(String parent, String name) {
        String p = zipPathNormalizeSlashes(parent), n = zipPathNormalizeSlashes(name);
        if (p.isEmpty())
            return n;
        // Joins with exactly one slash: "a" with "b", and "a/" with "/b", both give "a/b".
        return (p.endsWith("/") ? p : p + "/") + (n.startsWith("/") ? n.substring(1) : n);
    }
}
