package obnorix.Base;

/** A 128-bit message digest value (16 bytes). */
public class TMessageDigest128 {
    public final byte[] Value = new byte[16];
}
