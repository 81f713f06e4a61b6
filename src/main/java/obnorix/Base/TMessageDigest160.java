package obnorix.Base;

/** A 160-bit message digest value (20 bytes). */
public class TMessageDigest160 {
    public final byte[] Value = new byte[20];
}
