package obnorix.Base;

/** A multi-digit integer for SBMath: 32-bit Digits, least significant first; Sign true means non-negative. */
public class TLInt {
    public int[] Digits = new int[SBMath.MAXDIGIT];
    public int Length;
    public boolean Sign;
    public boolean Disposed;
}
