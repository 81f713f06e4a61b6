package obnorix.SSH;

import java.nio.charset.StandardCharsets;

// Reading and writing the SSH wire types (RFC 4251, section 5). The readers take the buffer, the
// offset of the field and the length of the valid data in the buffer, and throw EElSSHError when
// the field does not fit.
public final class SBSSHUtils {
    private SBSSHUtils() {
    }

    public static int readLength(byte[] buffer, int offset, int size) {
        if (buffer == null || offset < 0 || offset + 4 > Math.min(size, buffer.length))
            throw new EElSSHError("Invalid packet");
        return ((buffer[offset] & 0xFF) << 24) | ((buffer[offset + 1] & 0xFF) << 16)
                | ((buffer[offset + 2] & 0xFF) << 8) | (buffer[offset + 3] & 0xFF);
    }

    public static byte[] readBuffer(byte[] buffer, int offset, int size) {
        int len = readLength(buffer, offset, size);
        if (len < 0 || offset + 4 + len > Math.min(size, buffer.length))
            throw new EElSSHError("Invalid packet");
        byte[] result = new byte[len];
        System.arraycopy(buffer, offset + 4, result, 0, len);
        return result;
    }

    // The string's bytes one char each, so the text is as long as the field.
    public static String readString(byte[] buffer, int offset, int size) {
        return new String(readBuffer(buffer, offset, size), StandardCharsets.ISO_8859_1);
    }

    public static boolean readBoolean(byte[] buffer, int offset, int size) {
        if (buffer == null || offset < 0 || offset + 1 > Math.min(size, buffer.length))
            throw new EElSSHError("Invalid packet");
        return buffer[offset] != 0;
    }

    // The magnitude of an mpint without the zero byte that keeps it positive; extra[0] receives
    // what the field holds besides the returned bytes (the length and that zero byte).
    public static byte[] readSSH2MPInt(byte[] buffer, int offset, int size, int[] extra) {
        byte[] value = readBuffer(buffer, offset, size);
        int skip = value.length > 1 && value[0] == 0 && (value[1] & 0x80) != 0 ? 1 : 0;
        extra[0] = 4 + skip;
        if (skip == 0)
            return value;
        byte[] result = new byte[value.length - 1];
        System.arraycopy(value, 1, result, 0, result.length);
        return result;
    }

    // A 4-byte length and the bytes. The flag is part of the callers' form; every caller passes
    // false and it changes nothing.
    public static byte[] writeString(byte[] str, boolean unused) {
        int len = str == null ? 0 : str.length;
        byte[] result = new byte[len + 4];
        result[0] = (byte) (len >>> 24);
        result[1] = (byte) (len >>> 16);
        result[2] = (byte) (len >>> 8);
        result[3] = (byte) len;
        if (len > 0)
            System.arraycopy(str, 0, result, 4, len);
        return result;
    }

    public static byte[] writeBoolean(boolean value) {
        return new byte[]{(byte) (value ? 1 : 0)};
    }

    // The first len bytes of buffer, an unsigned big-endian number, as an mpint.
    public static byte[] writeSSH2MPInt(byte[] buffer, int len) {
        int start = 0;
        while (start < len && buffer[start] == 0)
            start++;
        int pad = start < len && (buffer[start] & 0x80) != 0 ? 1 : 0;
        byte[] value = new byte[len - start + pad];
        if (len > start)
            System.arraycopy(buffer, start, value, pad, len - start);
        return writeString(value, false);
    }
}
