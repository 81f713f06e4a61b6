package obnorix.Base;

/** A 512-bit message digest value (64 bytes). */
public class TMessageDigest512 {
    public final byte[] Value = new byte[64];
}
