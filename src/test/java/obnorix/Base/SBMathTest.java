/*
 * Checks SBMath's big-number routines against java.math.BigInteger on seeded random values. of and
 * big convert between BigInteger and TLInt, a value kept as Length little-endian 32-bit digits
 * plus a sign flag, and box makes the one-element array used for output arguments. Progress
 * callbacks name the progress method, which records the data passed in and counts calls, and
 * returns false once calls passes cancelAfter, so tests can check cancellation. JUnit makes a new
 * instance per test, so calls and cancelAfter start at 0 and Integer.MAX_VALUE in each test.
 */
package obnorix.Base;

import static org.junit.jupiter.api.Assertions.*;

import java.math.BigInteger;
import java.util.Arrays;
import java.util.Base64;
import java.util.Random;

import org.freepascal.rtl.TObject;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;

@Timeout(value = 60, threadMode = Timeout.ThreadMode.SEPARATE_THREAD)
class SBMathTest {
    /**
     * The fixed seed makes each run draw the same numbers, so a failure repeats.
     */
    private final Random rnd = new Random(42);
    private int calls;
    private int cancelAfter = Integer.MAX_VALUE;
    private TObject seenData;

    private boolean progress(TObject data) {
        seenData = data;
        // Pre-increment: with cancelAfter = 3 the first three calls return true and the fourth
        // false; with cancelAfter = 0 the first call already returns false.
        return ++calls <= cancelAfter;
    }

    private TSBMathProgressFunc callback() {
        return new TSBMathProgressFunc(this, "progress", new Class[]{TObject.class});
    }

    /**
     * Writes the magnitude low digit first, and intValue keeps the low 32 bits of each; the
     * do-while writes one digit even for zero, so of(0) has Length 1, and Sign is true for zero
     * and positive values; 2^32 + 5 gives Digits {5, 1}, Length 2.
     */
    static TLInt of(BigInteger v) {
        TLInt[] t = new TLInt[1];
        SBMath.lCreate(t);
        BigInteger m = v.abs();
        int n = 0;
        do {
            t[0].Digits[n++] = m.intValue();
            m = m.shiftRight(32);
        } while (m.signum() > 0);
        t[0].Length = n;
        t[0].Sign = v.signum() >= 0;
        return t[0];
    }

    static TLInt of(long v) {
        return of(BigInteger.valueOf(v));
    }

    /**
     * Reads digits from the top down, masking each to unsigned, so Digits {5, 1} gives (1 << 32) |
     * 5.
     */
    static BigInteger big(TLInt t) {
        BigInteger r = BigInteger.ZERO;
        for (int i = t.Length - 1; i >= 0; i--)
            r = r.shiftLeft(32).or(BigInteger.valueOf(t.Digits[i] & 0xFFFFFFFFL));
        return t.Sign ? r : r.negate();
    }

    static TLInt[] box() {
        TLInt[] t = new TLInt[1];
        SBMath.lCreate(t);
        return t;
    }

    /**
     * Setting the top bit makes the value exactly bits long, so random(300).bitLength() is 300.
     */
    private BigInteger random(int bits) {
        return new BigInteger(bits, rnd).setBit(bits - 1);
    }

    @Test
    void conversions() throws Exception {
        BigInteger x = random(300);
        TLInt[] t = box();
        SBMath.lInit(t, x.toString(16));
        assertEquals(x, big(t[0]));
        SBMath.lInit(t, "-" + x.toString(16));
        assertEquals(x.negate(), big(t[0]));
        // The int literal 0xFEDCBA98 is negative in Java, and the expected value requires the int
        // overload to read it as 32 unsigned bits.
        SBMath.lInit(t, 0xFEDCBA98);
        assertEquals(BigInteger.valueOf(0xFEDCBA98L), big(t[0]));
        SBMath.lInit(t, -0x123456789ABL);
        assertEquals(BigInteger.valueOf(-0x123456789ABL), big(t[0]));

        byte[] bytes = {0, 0, 1, 2, 3, 4, 5, 6, 7, 8, 9};
        TLInt[] p = {null};
        // Big-endian input whose two leading zero bytes add nothing to the value.
        SBMath.pointerToLInt(p, bytes);
        assertEquals(new BigInteger(1, bytes), big(p[0]));
        byte[][] out = {null};
        // The output is padded to whole 4-byte digits: 9 significant bytes need three digits, so
        // 12 bytes come back with three leading zeros.
        SBMath.lIntToPointer(p[0], out);
        assertArrayEquals(new byte[]{0, 0, 0, 1, 2, 3, 4, 5, 6, 7, 8, 9}, out[0]);

        byte[][] trunc = {new byte[9]};
        int[] size = {9};
        // The truncated form drops leading zero bytes, so the 9 significant bytes fill a 9-byte
        // buffer and size reports 9, while an 8-byte buffer throws.
        SBMath.lIntToPointerTrunc(p[0], trunc, size);
        assertEquals(9, size[0]);
        assertArrayEquals(Arrays.copyOfRange(bytes, 2, 11), trunc[0]);
        int[] small = {8};
        EElMathException e = assertThrows(EElMathException.class, () -> SBMath.lIntToPointerTrunc(p[0], new byte[][]{new byte[8]}, small));
        assertEquals("Output buffer too small", e.getMessage());

        TLInt v = of(x);
        assertEquals(x, new BigInteger(SBMath.lIntToHex(v), 16));
        assertEquals(SBMath.lIntToHex(v), SBMath.lIntToHex(v).toUpperCase());
        // Hex output covers whole digits, so 0x123456789AB, which needs two digits, prints as 16
        // hex digits with leading zeros after the minus sign.
        assertEquals("-" + String.format("%016X", 0x123456789ABL), SBMath.lToStr(of(-0x123456789ABL)));
        // The expected Base64 is the magnitude as Length * 4 big-endian bytes; for 300 bits that
        // is 10 digits, 40 bytes, and toByteArray gives 38, so the copy pads two zero bytes on the
        // left, or drops a leading sign byte when there is one.
        byte[] be = new byte[v.Length * 4];
        byte[] mag = x.toByteArray();
        System.arraycopy(mag, Math.max(0, mag.length - be.length), be, Math.max(0, be.length - mag.length), Math.min(be.length, mag.length));
        assertEquals(Base64.getEncoder().encodeToString(be), SBMath.lToBase64(v));
    }

    @Test
    void arithmetic() throws Exception {
        for (int i = 0; i < 20; i++) {
            // a is 40 to 639 bits and b 20 to 319, each with its top bit set, so b is never zero;
            // add, subtract and multiply take random signs, while division uses the positive
            // values.
            BigInteger a = random(40 + rnd.nextInt(600)), b = random(20 + rnd.nextInt(300));
            BigInteger sa = rnd.nextBoolean() ? a : a.negate(), sb = rnd.nextBoolean() ? b : b.negate();
            TLInt[] r = box();
            SBMath.lAdd(of(sa), of(sb), r);
            assertEquals(sa.add(sb), big(r[0]));
            SBMath.lSub(of(sa), of(sb), r);
            assertEquals(sa.subtract(sb), big(r[0]));
            SBMath.lMult(of(sa), of(sb), r);
            assertEquals(sa.multiply(sb), big(r[0]));
            TLInt[] q = box(), m = box();
            SBMath.lDivMod(of(a), of(b), q, m);
            assertEquals(a.divide(b), big(q[0]));
            assertEquals(a.mod(b), big(m[0]));

            // Or-ing in 1 keeps d odd and nonzero; d is read as unsigned 32 bits, so -1 stands for
            // 4294967295.
            int d = rnd.nextInt() | 1;
            BigInteger ud = BigInteger.valueOf(d & 0xFFFFFFFFL);
            r = box();
            SBMath.lMultSh(of(a), d, r);
            assertEquals(a.multiply(ud), big(r[0]));
            SBMath.lDivSh(of(a), d, q, m);
            assertEquals(a.divide(ud), big(q[0]));
            assertEquals(a.mod(ud), big(m[0]));
            int[] ms = {0};
            SBMath.lModSh(of(a), d, ms);
            // The single-digit remainder is compared as an unsigned value.
            assertEquals(a.mod(ud).longValue(), ms[0] & 0xFFFFFFFFL);
            r = box();
            SBMath.lAdd(of(a), d, r);
            assertEquals(a.add(ud), big(r[0]));

            // sh is below a's bit length, so shifting left and then right must give a back.
            int sh = rnd.nextInt(a.bitLength());
            TLInt[] s = {of(a)};
            SBMath.lShlEx(s, sh);
            assertEquals(a.shiftLeft(sh), big(s[0]));
            SBMath.lShrEx(s, sh);
            assertEquals(a, big(s[0]));
            SBMath.lShlNum(of(a), r, sh);
            assertEquals(a.shiftLeft(sh), big(r[0]));
            SBMath.lShrNum(of(a), r, sh);
            assertEquals(a.shiftRight(sh), big(r[0]));
            assertEquals(a.bitLength(), SBMath.lBitCount(of(a)));
            assertEquals(a.testBit(sh), SBMath.lBitIsSet(of(a), sh));
            s[0] = of(a);
            // Bit sh + 40 can lie above a's top bit, so the number may have to grow; truncating to
            // sh + 1 bits then leaves the value mod 2^(sh + 1).
            SBMath.lSetBit(s, sh + 40, true);
            assertEquals(a.setBit(sh + 40), big(s[0]));
            SBMath.lBitTruncate(s, sh + 1);
            assertEquals(a.setBit(sh + 40).mod(BigInteger.ONE.shiftLeft(sh + 1)), big(s[0]));
        }
        // a one-digit zero result of lShrNum, the step lmMul takes on a zero low digit
        TLInt[] r = box();
        SBMath.lShrNum(of(0xFFFFFFFFL), r, 32);
        assertEquals(BigInteger.ZERO, big(r[0]));
        // A single zero digit is the same zero form that of(0) builds.
        assertEquals(1, r[0].Length);
        // shifts that leave zero keep it as one digit
        SBMath.lShrNum(of(5), r, 64);
        assertEquals(0, SBMath.lBitCount(r[0]));
        TLInt[] z = {of(1)};
        SBMath.lShrEx(z, 1);
        assertEquals(0, SBMath.lBitCount(z[0]));
        // A zero divisor throws in both the full and the single-digit division.
        assertThrows(EElMathException.class, () -> SBMath.lDivMod(of(5), of(0), box(), box()));
        assertThrows(EElMathException.class, () -> SBMath.lDivSh(of(5), 0, box(), box()));
    }

    @Test
    void modularExponentiation() throws Exception {
        // setBit(0) makes the modulus odd.
        BigInteger m = random(512).setBit(0), base = random(500), exp = random(300);
        TLInt[] r = box();
        SBMath.lModPower(of(base), of(exp), of(m), r);
        assertEquals(base.modPow(exp, m), big(r[0]));
        // An exponent of zero gives 1.
        SBMath.lModPower(of(base), of(0), of(m), r);
        assertEquals(BigInteger.ONE, big(r[0]));

        TObject data = new TObject();
        SBMath.lmModPower(of(base), of(exp), of(m), r, callback(), data, true);
        assertEquals(base.modPow(exp, m), big(r[0]));
        assertEquals(exp.bitLength() - 1, calls, "one progress call per exponent bit after the top one");
        // The data object given to lmModPower reaches the callback unchanged.
        assertSame(data, seenData);
        SBMath.lmModPower(of(2), of(exp), of(m), r, new TSBMathProgressFunc(), null, false);
        assertEquals(BigInteger.TWO.modPow(exp, m), big(r[0]));
        SBMath.lmModPower(of(base), of(0), of(m), r, new TSBMathProgressFunc(), null, false);
        assertEquals(BigInteger.ONE, big(r[0]));

        calls = 0;
        // The fourth progress call returns false: with the last argument false the call returns
        // quietly and leaves the output holding 77, and with true it throws.
        cancelAfter = 3;
        TLInt[] untouched = {of(77)};
        SBMath.lmModPower(of(base), of(exp), of(m), untouched, callback(), null, false);
        assertEquals(BigInteger.valueOf(77), big(untouched[0]));
        EElMathException e = assertThrows(EElMathException.class,
                () -> SBMath.lmModPower(of(base), of(exp), of(m), box(), callback(), null, true));
        assertEquals("Mathematical operation canceled", e.getMessage());
    }

    @Test
    void montgomery() throws Exception {
        BigInteger m = random(256).setBit(0), a = random(250), b = random(200);
        TLInt[] r = box();
        // lMontgomery returns the plain product mod m.
        SBMath.lMontgomery(of(a), of(b), of(m), r);
        assertEquals(a.multiply(b).mod(m), big(r[0]));
        // lmMul gives a * b / 2^(32 * digits of a) mod m; a's low digit zero included
        for (BigInteger x : new BigInteger[]{a, a.shiftLeft(32)}) {
            SBMath.lmMul(of(x), of(b), of(m), r);
            // R is 2^(32 * digits of x): a 250-bit a has 8 digits, so R = 2^256, and a << 32 has
            // 9, so R = 2^288.
            BigInteger rInv = BigInteger.ONE.shiftLeft(32 * of(x).Length).modInverse(m);
            assertEquals(x.multiply(b).multiply(rInv).mod(m), big(r[0]));
        }
    }

    @Test
    void barrett() throws Exception {
        for (int bits : new int[]{60, 200, 1024}) {
            BigInteger m = random(bits).setBit(0);
            TLInt factor = of(0);
            // The factor is floor(b^(2k) / m) with b = 2^32 and k the digit count of m; for 200
            // bits k = 7, so it is floor(2^448 / m).
            SBMath.lbm(of(m), factor, bits);
            int k = (bits + 31) / 32;
            assertEquals(BigInteger.ONE.shiftLeft(64 * k).divide(m), big(factor));
            // x = b^(k+1) + 5 makes the low digits of x smaller than those of q*m: the negative
            // difference branch; the last x is one whose quotient estimate is short, so the final
            // correction runs
            BigInteger x = random(2 * bits - 1);
            // Draws until x minus the quotient estimate floor(floor(x / b^(k-1)) * factor /
            // b^(k+1)) times m is still at least m.
            while (x.subtract(x.shiftRight(32 * (k - 1)).multiply(big(factor)).shiftRight(32 * (k + 1)).multiply(m)).compareTo(m) < 0)
                x = random(2 * bits - 1);
            BigInteger[] xs = {random(2 * bits - 1), BigInteger.valueOf(4), BigInteger.ONE.shiftLeft(32 * (k + 1)).add(BigInteger.valueOf(5)), x};
            for (BigInteger v : xs) {
                // Only values below m^2 are reduced; a larger random draw is skipped.
                if (v.compareTo(m.multiply(m)) >= 0)
                    continue;
                TLInt[] r = box();
                SBMath.lbMod(of(v), of(m), factor, r, bits);
                assertEquals(v.mod(m), big(r[0]), "lbMod of " + v);
            }
            BigInteger e = random(bits / 2);
            for (BigInteger base : new BigInteger[]{random(bits - 1), BigInteger.TWO}) {
                TLInt[] r = box();
                // Exponent of half the modulus size, with a random base and with base 2.
                SBMath.lbPowMod(of(base), of(e), of(m), r, of(0));
                assertEquals(base.modPow(e, m), big(r[0]));
            }
        }
        // adding b^1 carries through a full digit
        BigInteger a = new BigInteger("1FFFFFFFF00000007", 16);
        TLInt dest = of(0);
        // a's digit 1 is 0xFFFFFFFF, so adding 2^32 zeroes it and carries into digit 2:
        // 0x1FFFFFFFF00000007 becomes 0x20000000000000007.
        SBMath.lbAddPowB(of(a), dest, 1);
        assertEquals(a.add(BigInteger.ONE.shiftLeft(32)), big(dest));
        // 0xFFFFFFFF plus b^0 carries out of its only digit into a new one, giving 2^32; dest is
        // reused from the call above.
        SBMath.lbAddPowB(of(0xFFFFFFFFL), dest, 0);
        assertEquals(BigInteger.ONE.shiftLeft(32), big(dest));
    }

    @Test
    void gcdAndInverse() {
        BigInteger m = random(300).setBit(0), a = random(280);
        TLInt[] g = box(), inv = box();
        SBMath.lgcd(of(a), of(m), g, inv);
        assertEquals(a.gcd(m), big(g[0]));
        // An inverse exists only when a and m are coprime, so it is checked only then.
        if (a.gcd(m).equals(BigInteger.ONE))
            assertEquals(a.modInverse(m), big(inv[0]));
        // x = a * m * 8 and y = m * r * 32 share at least m * 8, so the expected gcd is a multiple
        // of 8m.
        BigInteger x = a.multiply(m).shiftLeft(3), y = m.multiply(random(100)).shiftLeft(5);
        SBMath.lgcd(of(x), of(y), g, inv);
        assertEquals(x.gcd(y), big(g[0]));
    }

    @Test
    void primality() throws Exception {
        // 2^127 - 1 is prime, the composite is the product of the primes 2^61 - 1 and 2^89 - 1,
        // and the third value is a multiple of 17863.
        BigInteger prime = BigInteger.ONE.shiftLeft(127).subtract(BigInteger.ONE);
        BigInteger composite = BigInteger.ONE.shiftLeft(61).subtract(BigInteger.ONE).multiply(BigInteger.ONE.shiftLeft(89).subtract(BigInteger.ONE));
        TSBMathProgressFunc none = new TSBMathProgressFunc();
        assertTrue(SBMath.lIsPrime(of(prime), none, null, false));
        assertFalse(SBMath.lIsPrime(of(composite), none, null, false));
        assertFalse(SBMath.lIsPrime(of(prime.multiply(BigInteger.valueOf(17863))), none, null, false));
        assertTrue(SBMath.lRabinMillerPrimeTest(of(prime), none, null, true));
        assertFalse(SBMath.lRabinMillerPrimeTest(of(composite), none, null, true));

        assertTrue(SBMath.lIsPrime(of(prime), callback(), null, true));
        assertTrue(calls > 0);
        // With cancelAfter 0 every progress call returns false: without raising, lIsPrime reports
        // not prime, and with raising it throws.
        cancelAfter = 0;
        assertFalse(SBMath.lIsPrime(of(prime), callback(), null, false));
        assertThrows(EElMathException.class, () -> SBMath.lIsPrime(of(prime), callback(), null, true));
    }

    @Test
    void primeGeneration() throws Exception {
        TLInt a = of(0);
        // Size 4 yields a 128-bit prime, so lGenPrime counts in 32-bit digits; the test also
        // expects the second-highest bit, 126, to be set.
        SBMath.lGenPrime(a, 4, true, new TSBMathProgressFunc(), null, true);
        BigInteger p = big(a);
        assertEquals(128, p.bitLength());
        assertTrue(p.testBit(126));
        assertTrue(p.isProbablePrime(64));

        // lGenPrimeEx counts in bits: 100 gives bit length 100 with bit 98 set.
        SBMath.lGenPrimeEx(a, 100, true, callback(), null, true);
        p = big(a);
        assertEquals(100, p.bitLength());
        assertTrue(p.testBit(98));
        assertTrue(p.isProbablePrime(64));
        assertTrue(calls > 0);
        // 65 bits: the top digit holds one bit, the second-highest is bit 31 of the digit below
        for (int i = 0; i < 20; i++) {
            // The prime is random on each call, so the check on bit 63 runs 20 times.
            SBMath.lGenPrimeEx(a, 65, true, callback(), null, true);
            assertTrue(big(a).testBit(63), big(a).toString(16));
        }

        // With calls reset and cancelAfter 0, the first poll cancels.
        cancelAfter = calls = 0;
        SBMath.lGenPrimeEx(of(0), 256, false, callback(), null, false);
        assertEquals(1, calls, "returns quietly at the first poll");
        EElMathException e = assertThrows(EElMathException.class, () -> SBMath.lGenPrimeEx(of(0), 256, false, callback(), null, true));
        assertEquals("Mathematical operation canceled", e.getMessage());
        assertThrows(EElMathException.class, () -> SBMath.lGenPrime(of(0), 8, false, callback(), null, true));
    }
}
