package obnorix.Base;

import java.security.SecureRandom;

/** The library's random source, on the JDK's SecureRandom. */
public final class SBRandom {
    private static final SecureRandom RND = new SecureRandom();

    private SBRandom() {
    }

    public static void sbRndSeed(byte[] seed) {
        sbRndSeed(seed, 0, seed == null ? 0 : seed.length);
    }

    /** Mixes count bytes at offset into the generator's state. */
    public static void sbRndSeed(byte[] seed, int offset, int count) {
        if (count > 0)
            RND.setSeed(SBBufferUtils.cloneArray(seed, offset, count));
    }

    /** A uniform value in [0, max) read as unsigned; max 0 gives any 32-bit value. */
    public static int sbRndGenerate(int max) {
        long m = max & 0xFFFFFFFFL;
        return m == 0 ? RND.nextInt() : (int) (RND.nextLong(m));
    }

    public static void sbRndGenerate(byte[] buf, int offset, int count) {
        byte[] r = new byte[Math.max(count, 0)];
        RND.nextBytes(r);
        SBBufferUtils.sbMove(r, 0, buf, offset, count);
    }

    /** Fills a[0] with a random number of byteCount bytes: (byteCount + 3) / 4 digits. */
    public static void sbRndGenerateLInt(TLInt[] a, int byteCount) {
        if (a[0] == null)
            SBMath.lCreate(a);
        a[0].Length = Math.max(1, (byteCount + 3) >>> 2);
        for (int i = 0; i < a[0].Length; i++)
            a[0].Digits[i] = RND.nextInt();
        if ((byteCount & 3) != 0)
            a[0].Digits[a[0].Length - 1] &= (1 << ((byteCount & 3) << 3)) - 1;
        a[0].Sign = true;
    }
}
