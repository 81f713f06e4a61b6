package obnorix.Base;

/** A 256-bit message digest value (32 bytes). */
public class TMessageDigest256 {
    public final byte[] Value = new byte[32];
}
