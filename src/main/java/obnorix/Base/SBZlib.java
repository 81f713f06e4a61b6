package obnorix.Base;

import java.io.ByteArrayOutputStream;
import java.util.zip.DataFormatException;
import java.util.zip.Deflater;
import java.util.zip.Inflater;

import org.freepascal.rtl.TObject;

// zlib streams (RFC 1950) on java.util.zip for packet-by-packet use: each compress call ends
// with a sync flush, so the peer can inflate every packet on its own. A context is a
// TZlibContext object that the caller creates once and passes to initialize..., compress /
// decompressEx and finalize... .
public final class SBZlib {
    private SBZlib() {
    }

    public static final class TZlibContext {
        Deflater deflater;
        Inflater inflater;
    }

    private static TZlibContext context(Object ctx) {
        if (!(ctx instanceof TZlibContext))
            throw new IllegalArgumentException("A zlib context (SBZlib.TZlibContext) is required");
        return (TZlibContext) ctx;
    }

    public static void initializeCompression(Object ctx, int compressionLevel) {
        TZlibContext c = context(ctx);
        if (c.deflater != null)
            c.deflater.end();
        c.deflater = new Deflater(compressionLevel < 0 || compressionLevel > 9 ? Deflater.DEFAULT_COMPRESSION : compressionLevel);
    }

    public static void initializeDecompression(Object ctx) {
        TZlibContext c = context(ctx);
        if (c.inflater != null)
            c.inflater.end();
        c.inflater = new Inflater();
    }

    // outSize[0] is the capacity of out[0] on entry and the compressed length on exit; out[0] is
    // replaced by a larger array when the output does not fit.
    public static void compress(Object ctx, byte[] data, int dataSize, byte[][] out, int[] outSize) {
        Deflater d = context(ctx).deflater;
        d.setInput(data == null ? new byte[0] : data, 0, Math.max(dataSize, 0));
        ByteArrayOutputStream res = new ByteArrayOutputStream();
        byte[] buf = new byte[Math.max(dataSize, 0) + 1024];
        int n;
        do {
            n = d.deflate(buf, 0, buf.length, Deflater.SYNC_FLUSH);
            res.write(buf, 0, n);
        } while (n == buf.length);
        emit(res.toByteArray(), out, outSize);
    }

    private static void emit(byte[] r, byte[][] out, int[] outSize) {
        if (out[0] == null || out[0].length < r.length)
            out[0] = new byte[r.length];
        System.arraycopy(r, 0, out[0], 0, r.length);
        outSize[0] = r.length;
    }

    // Inflates data and hands every produced chunk to output (until it returns false).
    public static void decompressEx(Object ctx, byte[] data, int dataSize, TSBZLibOutputFunc output, TObject userInfo) {
        Inflater i = context(ctx).inflater;
        i.setInput(data == null ? new byte[0] : data, 0, Math.max(dataSize, 0));
        byte[] buf = new byte[16384];
        try {
            while (true) {
                int n = i.inflate(buf);
                if (n > 0 && !output.invoke(java.util.Arrays.copyOf(buf, n), n, userInfo))
                    return;
                if (n == 0 && (i.needsInput() || i.finished() || i.needsDictionary()))
                    return;
            }
        } catch (DataFormatException e) {
            throw new IllegalArgumentException("Invalid compressed data: " + e.getMessage());
        }
    }

    // Ends the compression stream; its trailing bytes go to out[0] as compress writes them.
    public static void finalizeCompressionEx(Object ctx, byte[][] out, int[] outSize) {
        TZlibContext c = context(ctx);
        if (c.deflater == null) {
            outSize[0] = 0;
            return;
        }
        c.deflater.finish();
        ByteArrayOutputStream res = new ByteArrayOutputStream();
        byte[] buf = new byte[1024];
        while (!c.deflater.finished())
            res.write(buf, 0, c.deflater.deflate(buf));
        c.deflater.end();
        c.deflater = null;
        emit(res.toByteArray(), out, outSize);
    }

    public static void finalizeDecompressionEx(Object ctx) {
        TZlibContext c = context(ctx);
        if (c.inflater != null)
            c.inflater.end();
        c.inflater = null;
    }
}
