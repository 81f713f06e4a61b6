package obnorix.Base;

/** A 384-bit message digest value (48 bytes). */
public class TMessageDigest384 {
    public final byte[] Value = new byte[48];
}
