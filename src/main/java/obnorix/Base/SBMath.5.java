package obnorix.Base;

import org.freepascal.rtl.FpcPointerThreadVar;

/**
 * Multi-digit integer arithmetic on TLInt values. Digits are 32-bit words, least significant
 * first, and an operand of more than 768 digits is rejected. Results come back through one-element
 * arrays so that a routine can replace the caller's object.
 */
public final class SBMath {
    /**
     * Exchanges the two references only; neither value is copied.
     */
    public static final void lSwap(TLInt[] A, TLInt[] B) {
        TLInt[] x = new TLInt[1];
        x[0] = A[0];
        A[0] = B[0];
        B[0] = x[0];
    }

    /**
     * Computes B*G mod N without a full product by reading B one bit at a time. The halving steps
     * rely on N being odd. Worked example: B=3, G=5, N=7 leaves w=9 after two rounds, which
     * reduces to 2 (30 mod 7), and two doublings then give 8-7=1 (15 mod 7).
     */
    public static final void lMontgomery(TLInt B, TLInt G, TLInt N, TLInt[] R) throws EElMathException {
        if (B.Length > 768 || G.Length > 768 || N.Length > 768)
            throw new EElMathException("Number too large");
        if (lNull(N))
            throw new EElMathException("Division by zero");

        TLInt[] w = new TLInt[1];
        lCreate(w);
        TLInt w2 = w[0];
        TLInt[] n = new TLInt[1];
        lCreate(n);
        TLInt n2 = n[0];
        TLInt[] nt = new TLInt[1];
        lCreate(nt);
        TLInt nt2 = nt[0];
        TLInt[] b = new TLInt[1];
        b[0] = n2;
        // The loop shifts n2 right until it is zero, so it runs on a copy of B and the caller's B
        // is left unchanged.
        lCopy(b, B);
        n2 = b[0];
        TLInt[] zp = new TLInt[1];
        zp[0] = w2;
        lZero(zp);
        w2 = zp[0];
        int iterations = 0;
        while (!lNull(n2)) {
            iterations++;
            // Each sum is written to the scratch value nt2 and then swapped in, so a destination
            // never doubles as an operand.
            if (lIsOdd(n2)) {
                TLInt[] wa = new TLInt[1];
                wa[0] = nt2;
                lAdd(w2, G, wa);
                nt2 = wa[0];
                TLInt[] tw = new TLInt[1];
                tw[0] = w2;
                TLInt[] tnt = new TLInt[1];
                tnt[0] = nt2;
                lSwap(tw, tnt);
                w2 = tw[0];
                nt2 = tnt[0];
            }

            // Adding N to an odd w makes it even, so the right shift below is an exact halving
            // modulo N.
            if (lIsOdd(w2)) {
                TLInt[] wb = new TLInt[1];
                wb[0] = nt2;
                lAdd(w2, N, wb);
                nt2 = wb[0];
                TLInt[] tw2 = new TLInt[1];
                tw2[0] = w2;
                TLInt[] tnt2 = new TLInt[1];
                tnt2[0] = nt2;
                lSwap(tw2, tnt2);
                w2 = tw2[0];
                nt2 = tnt2[0];
            }

            TLInt[] wd = new TLInt[1];
            wd[0] = w2;
            lShr(wd);
            w2 = wd[0];
            TLInt[] nd = new TLInt[1];
            nd[0] = n2;
            lShr(nd);
            n2 = nd[0];
        }
        if (lGreater(w2, N)) {
            TLInt[] ws = new TLInt[1];
            ws[0] = nt2;
            lSub(w2, N, ws);
            nt2 = ws[0];
            TLInt[] twS = new TLInt[1];
            twS[0] = w2;
            TLInt[] tntS = new TLInt[1];
            tntS[0] = nt2;
            lSwap(twS, tntS);
            w2 = twS[0];
            nt2 = tntS[0];
        }

        TLInt[] rA = new TLInt[1];
        rA[0] = R[0];
        lModEx(w2, N, rA);
        R[0] = rA[0];
        // The loop ran `iterations` times and so divided by 2 that many times. Doubling the same
        // number of times, reducing after each doubling, restores the factor.
        if ((iterations >= 1)) {
            for (int i = 1; i <= iterations; ++i) {
                TLInt[] rL = new TLInt[1];
                rL[0] = R[0];
                lShl(rL);
                R[0] = rL[0];
                if (lGreater(R[0], N)) {
                    TLInt[] rc = new TLInt[1];
                    rc[0] = nt2;
                    lSub(R[0], N, rc);
                    nt2 = rc[0];
                    TLInt[] trS = new TLInt[1];
                    trS[0] = R[0];
                    TLInt[] tntR = new TLInt[1];
                    tntR[0] = nt2;
                    lSwap(trS, tntR);
                    R[0] = trS[0];
                    nt2 = tntR[0];
                }

            }
        }

        TLInt[] destrNt = new TLInt[1];
        destrNt[0] = nt2;
        lDestroy(destrNt);
        nt2 = destrNt[0];
        TLInt[] destrN2 = new TLInt[1];
        destrN2[0] = n2;
        lDestroy(destrN2);
        n2 = destrN2[0];
        TLInt[] destrW2 = new TLInt[1];
        destrW2[0] = w2;
        lDestroy(destrW2);
        w2 = destrW2[0];
    }

    /**
     * Reduces A modulo B by subtraction alone, leaving the result in R. A value of R that is not
     * greater than B at the start is returned as copied from A.
     */
    public static final void lMod(TLInt A, TLInt B, TLInt[] R) throws EElMathException {
        if ((A.Length > 768) || (B.Length > 768))
            throw new EElMathException("Number too large");
        if (lNull(B))
            throw new EElMathException("Division by zero");

        TLInt[] Dc = new TLInt[1];
        lCreate(Dc);
        TLInt Dc2 = Dc[0];
        TLInt[] ha = new TLInt[1];
        lCreate(ha);
        TLInt ha2 = ha[0];
        TLInt[] hp = new TLInt[1];
        lCreate(hp);
        TLInt hp2 = hp[0];
        TLInt[] d = new TLInt[1];
        d[0] = Dc2;
        lCopy(d, B);
        Dc2 = d[0];
        TLInt[] r = new TLInt[1];
        r[0] = R[0];
        lCopy(r, A);
        R[0] = r[0];

        if (lGreater(R[0], B)) {
            TLInt[] hac = new TLInt[1];
            hac[0] = ha2;
            lCopy(hac, Dc2);
            ha2 = hac[0];

            // Dc and ha climb through consecutive Fibonacci multiples of B (B,2B 2B,3B 3B,5B ...)
            // until ha is no longer below R.
            do {
                TLInt[] ha3 = new TLInt[1];
                ha3[0] = ha2;
                TLInt[] dc3 = new TLInt[1];
                dc3[0] = Dc2;
                lSwap(ha3, dc3);
                ha2 = ha3[0];
                Dc2 = dc3[0];
                TLInt[] ha4 = new TLInt[1];
                ha4[0] = hp2;
                lAdd(ha2, Dc2, ha4);
                hp2 = ha4[0];
                TLInt[] hp3 = new TLInt[1];
                hp3[0] = hp2;
                TLInt[] ha5 = new TLInt[1];
                ha5[0] = ha2;
                lSwap(hp3, ha5);
                hp2 = hp3[0];
                ha2 = ha5[0];
            } while (lGreater(R[0], ha2));
            // Walks those pairs back down, subtracting from R each multiple it still exceeds. A
            // multiple equal to R zeroes it.
            do {

                if (lGreater(R[0], Dc2)) {
                    TLInt[] dc4 = new TLInt[1];
                    dc4[0] = hp2;
                    lSub(R[0], Dc2, dc4);
                    hp2 = dc4[0];
                    TLInt[] dco = new TLInt[1];
                    dco[0] = hp2;
                    TLInt[] rco = new TLInt[1];
                    rco[0] = R[0];
                    lSwap(dco, rco);
                    hp2 = dco[0];
                    R[0] = rco[0];
                } else if (lEqual(R[0], Dc2)) {
                    TLInt[] rz = new TLInt[1];
                    rz[0] = R[0];
                    lZero(rz);
                    R[0] = rz[0];
                }

                TLInt[] dcz = new TLInt[1];
                dcz[0] = Dc2;
                TLInt[] hazz = new TLInt[1];
                hazz[0] = ha2;
                lSwap(dcz, hazz);
                Dc2 = dcz[0];
                ha2 = hazz[0];
                TLInt[] hpa = new TLInt[1];
                hpa[0] = hp2;
                lSub(Dc2, ha2, hpa);
                hp2 = hpa[0];
                TLInt[] dc6 = new TLInt[1];
                dc6[0] = Dc2;
                TLInt[] hp5 = new TLInt[1];
                hp5[0] = hp2;
                lSwap(dc6, hp5);
                Dc2 = dc6[0];
                hp2 = hp5[0];
            } while (!lGreater(Dc2, ha2));
        }

        TLInt[] dd = new TLInt[1];
        dd[0] = Dc2;
        lDestroy(dd);
        Dc2 = dd[0];
        TLInt[] hd = new TLInt[1];
        hd[0] = ha2;
        lDestroy(hd);
        ha2 = hd[0];
        TLInt[] he = new TLInt[1];
        he[0] = hp2;
        lDestroy(he);
        hp2 = he[0];
    }

    /**
     * Adds b^power, where b is 2^32. Dest may be the same object as A. Worked example: with A of
     * two digits and power 3, Dest becomes A0, A1, 0, 1 and has a length of 4.
     */
    public static final void lbAddPowB(TLInt A, TLInt Dest, int power) throws EElMathException {
        // power is compared as an unsigned value
        if ((A.Length > 768) || (Integer.compareUnsigned(power, 768) >= 0))
            throw new EElMathException("Number too large");

        int length = A.Length;
        int i;
        for (i = 1; i <= power; ++i) {
            Dest.Digits[i-1] = A.Digits[i-1];
        }

        long[] carry = new long[1];
        carry[0] = 0;
        setHighInt(carry, 1);
        // Propagates the added 1 upward from digit power+1.
        for (; Integer.compareUnsigned(length, i) >= 0; ++i) {
            carry[0] = (A.Digits[i-1] + getHighInt(carry[0])) & 0xffffffffL;
            Dest.Digits[i-1] = getLowInt(carry[0]);
        }

        Dest.Length = length;
        if (power >= A.Length)
        {
            for (int j = A.Length + 1; j <= power; ++j) {
                Dest.Length = (Dest.Length) + 1;
                Dest.Digits[j-1] = 0;
            }
            Dest.Length = (Dest.Length) + 1;
            Dest.Digits[Dest.Length-1] = 1;
        }
    }

    /**
     * Sets MontgomeryFactor to the quotient of b^(2k) and N, with k = ceil(ResultSize/32) digits.
     * ResultSize is a bit count: 1024 gives k=32, so the numerator is b^64. The remainder is
     * discarded.
     */
    public static final void lbm(TLInt N, TLInt MontgomeryFactor, int ResultSize) throws EElMathException {
        TLInt[] b2m = new TLInt[1];
        lCreate(b2m);
        TLInt b2m2 = b2m[0];
        TLInt[] nul = new TLInt[1];
        lCreate(nul);
        TLInt nul2 = nul[0];
        TLInt[] zb = new TLInt[1];
        zb[0] = b2m2;
        lZero(zb);
        b2m2 = zb[0];
        lbAddPowB(b2m2, b2m2, (int)(((((ResultSize + 32) & 0xffffffffL) - 1) >>> 5) << 1));
        TLInt[] quotient = new TLInt[1];
        quotient[0] = MontgomeryFactor;
        TLInt[] remainder = new TLInt[1];
        remainder[0] = nul2;
        lDivMod(b2m2, N, quotient, remainder);
        nul2 = remainder[0];
        TLInt[] d2 = new TLInt[1];
        d2[0] = b2m2;
        lDestroy(d2);
        b2m2 = d2[0];
        TLInt[] d3 = new TLInt[1];
        d3[0] = nul2;
        lDestroy(d3);
        nul2 = d3[0];
    }

    /**
     * Drops the lowest `basis` digits, giving A / b^basis. Dest may be A, because each digit is
     * read from an index at or above the one being written.
     */
    public static final void lbDivPowB(TLInt A, TLInt Dest, int basis) throws EElMathException {
        if (A.Length > 768)
            throw new EElMathException("Number too large");

        int count = A.Length - basis;
        // count is compared as an unsigned value
        for (int i = 1; Integer.compareUnsigned(i, count) <= 0; ++i) {
            Dest.Digits[i-1] = A.Digits[i+basis-1];
        }
        Dest.Length = A.Length - basis;
    }

    /**
     * Keeps the lowest `basis` digits, giving A mod b^basis, and the length never exceeds A's.
     */
    public static final void lbModPowB(TLInt A, TLInt Dest, int basis) throws EElMathException {
        if (A.Length > 768)
            throw new EElMathException("Number too large");
        int count = (int)SBUtils.min(basis & 0xffffffffL, A.Length);
        for (int i = 1; i <= count; ++i) {
            Dest.Digits[i-1] = A.Digits[i-1];
        }
        Dest.Length = basis;
        if (A.Length < Dest.Length) {
            Dest.Length = A.Length;
        }
    }

    /**
     * Multiplies only within a band of digit positions from lowBound to highBound. highBound is
     * capped at the combined operand length.
     */
    public static final void lbMul(TLInt A, TLInt B, TLInt R, int lowBound, int highBound) throws EElMathException {
        if ((A.Length > 768) || (B.Length > 768))
            throw new EElMathException("Number too large");

        TLInt[] r = new TLInt[1];
        r[0] = R;
        lZero(r);
        TLInt res = r[0];
        int la = A.Length;
        int lb = B.Length;

        if (highBound > (A.Length+lb)) {
            highBound = lb+la;
        }

        // clear the digits above the shortest operand, up to the maximal digit count
        int start = (int)(SBUtils.min(SBUtils.min((long)A.Length, (long)B.Length), res.Length) + 1L);
        for (int i = start; Integer.compareUnsigned(i, 768) <= 0; ++i) {
            if (i > A.Length) {
                A.Digits[i-1] = 0;
            }
            if (i > B.Length) {
                B.Digits[i-1] = 0;
            }
            if (i > res.Length) {
                res.Digits[i-1] = 0;
            }
        }

        // The digit just past each length is zeroed as well, so carries and reads past the top see
        // zero.
        A.Digits[(A.Length+1)-1] = 0;
        B.Digits[(B.Length+1)-1] = 0;
        res.Digits[(res.Length+1)-1] = 0;

        if (lowBound != 0) {
            lowBound--;
        }

        int last = highBound - 1;
        // the bounds are compared as unsigned values
        if (Integer.compareUnsigned(last, lowBound) >= 0) {
            int ia = 0;
            int ibStart = 0;
            int outer = lowBound - 1;
            do {
                outer++;
                if ((A.Digits[ia-1]) != 0) {
                    int inner = lowBound - 1;
                    int pos = ibStart;
                    int ib = 0;
                    do {
                        inner++;
                        if ((B.Digits[ib-1]) != 0) {
                            long i64 = (A.Digits[ia-1] & 0xffffffffL) * (B.Digits[ib-1] & 0xffffffffL);
                            long low = getLowInt(i64) & 0xffffffffL;
                            long carry = (B.Digits[pos-1] & 0xffffffffL) + low;
                            B.Digits[pos-1] = getLowInt(carry);
                            carry = getHighInt(carry) + getHighInt(i64) & 0xffffffffL;
                            int i = pos;

                            while (carry != 0) {
                                i++;
                                long sum = carry + (B.Digits[i-1] & 0xffffffffL);
                                B.Digits[i-1] = getLowInt(sum);
                                carry = getHighInt(sum) & 0xffffffffL;
                            }
                        }
                        ib++;
                        pos++;
                    } while (Integer.compareUnsigned(last, inner) > 0);
                }
                ia++;
                ibStart++;
            } while (Integer.compareUnsigned(last, outer) > 0);
        }

        long a = (last & 0xffffffffL);
        long b = (lowBound & 0xffffffffL);
        // The length is first set to twice the width of the band, then capped at la+lb+1. lTrim
        // then removes leading zero digits.
        res.Length = (int)((a-b+1) << 1);

        if (la+lb+1 < res.Length) {
            res.Length = la+lb+1;
        }

        TLInt[] ri = new TLInt[1];
        ri[0] = res;
        lTrim(ri);
    }

    /**
     * Per-thread scratch values for lbMod. Each is created on a thread's first call and reused
     * afterwards, so calls on different threads do not share them.
     */
    static FpcPointerThreadVar Q1;
    static FpcPointerThreadVar R1;
    static FpcPointerThreadVar R2;

    public static final void lbMod(TLInt A, TLInt B, TLInt MontgomeryFactor, TLInt[] R, int argResultSize) throws EElMathException {
        if ((A.Length > 768) || (B.Length > 768) || (MontgomeryFactor.Length > 768))
            throw new EElMathException("Number too large");

        // k is the modulus size in 32-bit digits, rounded up: 1024 bits gives 32 and 1025 bits
        // gives 33.
        int k = (int)((((argResultSize + 32) & 0xffffffffL) - 1L) >>> 5);
        if (Q1.getReadWriteReference()[0] == null) {
            TLInt[] qNew = new TLInt[1];
            lCreate(qNew);
            Q1.getReadWriteReference()[0] = qNew[0];
        }
        if (R1.getReadWriteReference()[0] == null) {
            TLInt[] rANew = new TLInt[1];
            lCreate(rANew);
            R1.getReadWriteReference()[0] = rANew[0];
        }
        if (R2.getReadWriteReference()[0] == null) {
            TLInt[] rBNew = new TLInt[1];
            lCreate(rBNew);
            R2.getReadWriteReference()[0] = rBNew[0];
        }

        // The scratch values still hold the previous call's results and must be zeroed before
        // reuse.
        Object[] rARef = R1.getReadWriteReference();
        TLInt[] rA2v = new TLInt[1];
        rA2v[0] = (TLInt)rARef[0];
        lZero(rA2v);
        rARef[0] = rA2v[0];
        Object[] rBRef = R2.getReadWriteReference();
        TLInt[] rB2v = new TLInt[1];
        rB2v[0] = (TLInt)rBRef[0];
        lZero(rB2v);
        rBRef[0] = rB2v[0];
        Object[] qRef = Q1.getReadWriteReference();
        TLInt[] q2v = new TLInt[1];
        q2v[0] = (TLInt)qRef[0];
        lZero(q2v);
        qRef[0] = q2v[0];

        // The quotient estimate is ((A / b^(k-1)) * MontgomeryFactor) / b^(k+1). The remainder is
        // then A mod b^(k+1) minus (estimate * B) mod b^(k+1).
        lbDivPowB(A, (TLInt)R1.getReadWriteReference()[0], k-1);

        TLInt rA = (TLInt)R1.getReadWriteReference()[0];
        TLInt q = (TLInt)Q1.getReadWriteReference()[0];
        lbMul(rA, MontgomeryFactor, q, k+1, 768);
        lbDivPowB((TLInt)Q1.getReadWriteReference()[0], (TLInt)Q1.getReadWriteReference()[0], k+1);
        lbModPowB(A, (TLInt)R1.getReadWriteReference()[0], k+1);
        lbMul((TLInt)Q1.getReadWriteReference()[0], B, (TLInt)R2.getReadWriteReference()[0], 0, k+1);
        lbModPowB((TLInt)R2.getReadWriteReference()[0], (TLInt)R2.getReadWriteReference()[0], k+1);

        TLInt r1 = (TLInt)R1.getReadWriteReference()[0];
        TLInt r2 = (TLInt)R2.getReadWriteReference()[0];
        TLInt[] rr1 = new TLInt[1];
        rr1[0] = R[0];
        lSub(r1, r2, rr1);
        R[0] = rr1[0];
        // Sign is false when the difference is negative.
        if (!R[0].Sign) {
            R[0].Sign = true;
            lbAddPowB(R[0], R[0], k+1);
        }

        Object[] qSubRef = Q1.getReadWriteReference();
        TLInt[] r4 = new TLInt[1];
        r4[0] = (TLInt)qSubRef[0];
        lSub(R[0], B, r4);
        qSubRef[0] = r4[0];

        if (((TLInt)Q1.getReadWriteReference()[0]).Sign) {
            TLInt[] r5 = new TLInt[1];
            r5[0] = R[0];
            Object[] qSwapRef = Q1.getReadWriteReference();
            TLInt[] r6 = new TLInt[1];
            r6[0] = (TLInt)qSwapRef[0];
            lSwap(r5, r6);
            R[0] = r5[0];
            qSwapRef[0] = r6[0];
            ((TLInt)Q1.getReadWriteReference()[0]).Sign = true;
        }

        while (((TLInt)Q1.getReadWriteReference()[0]).Sign) {
            Object[] qLoopRef = Q1.getReadWriteReference();
            TLInt[] r8 = new TLInt[1];
            r8[0] = (TLInt)qLoopRef[0];
            lSub(R[0], B, r8);
            qLoopRef[0] = r8[0];
            TLInt[] r9 = new TLInt[1];
            r9[0] = R[0];
            Object[] qLoopSwapRef = Q1.getReadWriteReference();
            TLInt[] r10 = new TLInt[1];
            r10[0] = (TLInt)qLoopSwapRef[0];
            lSwap(r9, r10);
            R[0] = r9[0];
            qLoopSwapRef[0] = r10[0];
        }
    }

    /**
     * Left-to-right square-and-multiply. The top bit of p is covered by starting from r = m, and
     * each lower bit, from the second highest down, squares r and multiplies in m when that bit is
     * set. Worked example: p = 13 (binary 1101) goes m, m^3, m^6, m^13.
     */
    public static final void lbPowMod(TLInt m, TLInt p, TLInt MontgomeryModulus, TLInt[] r, TLInt MontgomeryFactor) throws EElMathException {
        if ((m.Length > 768) || (MontgomeryModulus.Length > 768) || (p.Length > 768))
            throw new EElMathException("Number too large");

        TLInt[] t = new TLInt[1];
        lCreate(t);
        TLInt t2 = t[0];
        int l = lBitCount(p) - 1;

        if (l != 0) {
            int k = l - 1;
            // sh is the 1-based digit of p holding bit k, and ofs is that bit's mask within the
            // digit.
            int sh = (k >>> 5) + 1;
            int ofs = 1 << (k % 32);
            TLInt[] t3 = new TLInt[1];
            t3[0] = r[0];
            lCopy(t3, m);
            r[0] = t3[0];
            int length = lBitCount(MontgomeryModulus);
            // The reduction factor is recomputed on every call and overwrites MontgomeryFactor.
            lbm(MontgomeryModulus, MontgomeryFactor, length);
            while (k >= 0) {
                TLInt[] tMult = new TLInt[1];
                tMult[0] = t2;
                lMult(r[0], r[0], tMult);
                t2 = tMult[0];
                TLInt[] rMod = new TLInt[1];
                rMod[0] = r[0];
                lbMod(t2, MontgomeryModulus, MontgomeryFactor, rMod, length);
                r[0] = rMod[0];

                if ((p.Digits[sh-1] & ofs) != 0) {
                    TLInt[] tMulX = new TLInt[1];
                    tMulX[0] = t2;
                    lMult(r[0], m, tMulX);
                    t2 = tMulX[0];
                    TLInt[] rModX = new TLInt[1];
                    rModX[0] = r[0];
                    lbMod(t2, MontgomeryModulus, MontgomeryFactor, rModX, length);
                    r[0] = rModX[0];
                }

                if (k % 32 != 0) {
                    ofs = ofs >>> 1;
                } else {
                    // Crossing into the next lower digit resets the mask to that digit's top bit,
                    // 0x80000000.
                    ofs = (int)(0x80000000 & (long)(0xffffffff & 0xffffffffL));
                    sh--;
                }

                k--;
            }

            // Adds the modulus until the result is no longer negative.
            while (!r[0].Sign) {
                TLInt[] tA = new TLInt[1];
                tA[0] = t2;
                lAdd(r[0], MontgomeryModulus, tA);
                t2 = tA[0];
                TLInt[] rS = new TLInt[1];
                rS[0] = r[0];
                TLInt[] tS = new TLInt[1];
                tS[0] = t2;
                lSwap(rS, tS);
                r[0] = rS[0];
                t2 = tS[0];
            }
            TLInt[] t4 = new TLInt[1];
            t4[0] = t2;
            lDestroy(t4);
            t2 = t4[0];
        } else {
            r[0].Digits[0] = 1;
            r[0].Length = 1;
        }
    }
}
