package obnorix.Base;

public final class SBMath {
  /**
   * Parses hex, least significant digit first: "1A2B3C4D5" gives Digits[0] = 0xA2B3C4D5, Digits[1]
   * = 0x1, Length 2. Digits above Length are not cleared.
   */
  public static final void lInit(TLInt[] tli, String str) {
    try {
    int i = 0;
    int j = 0;
    short[] word0Array = new short[8];
    String s = str;
    int l = 1;
    int word0 = 0;
    boolean sign = true;
    if ((str == null ? 0 : str.length()) != 0) {
        sign = (str.charAt(0) != (char)((short)'-'));
        if (!sign) s = SBStrUtils.stringSubstring(str, 2);
        j = s == null ? 0 : s.length();
        l = 1;
        // eight hex characters per digit, read from the end of the string
        while (j - word0 >= 1) {
            word0Array[0] = 0;
            word0Array[1] = 0;
            word0Array[2] = 0;
            word0Array[3] = 0;
            word0Array[4] = 0;
            word0Array[5] = 0;
            word0Array[6] = 0;
            word0Array[7] = 0;
            word0Array[0] = (short)hexToDecDigit(s.charAt(j - word0 - 1));
            if (j - word0 > 1) word0Array[1] = (short)hexToDecDigit(s.charAt(j - word0 - 2));
            if (j - word0 > 2) word0Array[2] = (short)hexToDecDigit(s.charAt(j - word0 - 3));
            if (j - word0 > 3) word0Array[3] = (short)hexToDecDigit(s.charAt(j - word0 - 4));
            if (j - word0 > 4) word0Array[4] = (short)hexToDecDigit(s.charAt(j - word0 - 5));
            if (j - word0 > 5) word0Array[5] = (short)hexToDecDigit(s.charAt(j - word0 - 6));
            if (j - word0 > 6) word0Array[6] = (short)hexToDecDigit(s.charAt(j - word0 - 7));
            if (j - word0 > 7) word0Array[7] = (short)hexToDecDigit(s.charAt(j - word0 - 8));

            // The check runs before storing, which caps input at 768 digits, i.e. 6144 hex
            // characters.
            if (l > 768) throw new EElMathException("Number too large");
            i = ((word0Array[1] & 0xffff & 0xffff) << 4) +
                (word0Array[0] & 0xffff & 0xffff) +
                ((word0Array[2] & 0xffff & 0xffff) << 8) +
                ((word0Array[3] & 0xffff & 0xffff) << 0xC) +
                ((word0Array[4] & 0xffff & 0xffff) << 0x10) +
                ((word0Array[5] & 0xffff & 0xffff) << 0x14) +
                ((word0Array[6] & 0xffff & 0xffff) << 0x18) +
                ((word0Array[7] & 0xffff & 0xffff) << 0x1C);
            tli[0].Digits[l - 1] = i;
            word0 += 8;l++;
        }

        tli[0].Length = l - 1;
        tli[0].Sign = sign;
    } else {
        tli[0].Digits[0] = 0;
        tli[0].Length = 1;
        tli[0].Sign = true;
    }
    } catch (Throwable thrown) {
      throw rethrow$(thrown);
    }
  }
  public static final void lInit(TLInt[] tli, int i) {
    tli[0].Length = 1;
    // i is stored as one unsigned digit, so a negative i gives a large positive value.
    tli[0].Digits[0] = i;
    tli[0].Sign = true;
    int i0 = 1;
    do { i0 += 1; tli[0].Digits[i0 - 1] = 0; } while (768 > i0);
  }
  public static final void lSub(TLInt tli, int i, TLInt[] tlis) {
    try {
    TLInt calcbuf = tli;
    int i0 = i;
    TLInt tlis0 = tlis[0];
    TLInt sum = tlis0;
    int firstnull = 2;
    if (calcbuf.Length > 768) throw new EElMathException("Number too large");
    tlis0.Length = calcbuf.Length;
    // An empty input leaves the result with Length 0 and its digits as they were.
    if (calcbuf.Length == 0) return;
    // XOR with 0x80000000 on both sides turns a signed int comparison into an unsigned comparison
    // of 32-bit digits. The same idiom is used throughout this class.
    if ((calcbuf.Digits[0] ^ 0x80000000) < (i ^ 0x80000000)) {
      // borrow from the next non-zero digit
      sum.Digits[0] = -1 -i0 + calcbuf.Digits[0] +1;
      for (firstnull = 2;(firstnull ^ 0x80000000) <= (calcbuf.Length ^ 0x80000000); firstnull++) {
        if (calcbuf.Digits[firstnull - 1] != 0) break;
        sum.Digits[firstnull - 1] = -1;
      }
      if ((calcbuf.Length ^ 0x80000000) >= (firstnull ^ 0x80000000)) {
        sum.Digits[firstnull - 1] = calcbuf.Digits[firstnull - 1] - 1;
        // If the decremented digit was the top one and became zero, the result is one digit
        // shorter.
        if ((firstnull ^ 0x80000000) == (calcbuf.Length ^ 0x80000000) && sum.Digits[firstnull - 1] == 0) sum.Length--;
        firstnull += 1;
      }
    } else {
      sum.Digits[0] = calcbuf.Digits[0] - i0;
    }
    // firstnull marks the first digit not yet written, and higher digits are copied unchanged. The
    // result's Sign is never touched.
    for (int j = firstnull - 1;(j ^ 0x80000000) < (calcbuf.Length ^ 0x80000000); ) {
      j++;
      sum.Digits[j - 1] = calcbuf.Digits[j - 1];
    }
    } catch (Throwable thrown) {
      throw rethrow$(thrown);
    }
  }
  public static final void lSub(TLInt tli, TLInt tli2, TLInt[] tlis) {
    try {
    TLInt calcbuf1 = tli;
    TLInt calcbuf2 = tli2;
    TLInt tlis0 = tlis[0];
    TLInt adder = tlis0;
    TLInt sum = tlis0;
    if ((calcbuf1.Length > 768) || (calcbuf2.Length > 768)) throw new EElMathException("Number too large");
    // Operand signs are set to true for the call and restored afterwards. -a - b is computed as
    // -(|a| + |b|).
    if ((!calcbuf1.Sign) && calcbuf2.Sign) {
      calcbuf1.Sign = true;
      TLInt[] adder1 = new TLInt[1];
      adder1[0] = adder;
      lAdd(calcbuf1, calcbuf2, adder1);
      tlis0 = adder1[0];
      tlis[0] = tlis0;
      calcbuf1.Sign = false;
      tlis0.Sign = false;
    } else {
      // a - (-b) is computed as a + |b|, with a positive result.
      if ((!calcbuf2.Sign) && calcbuf1.Sign) {
        calcbuf2.Sign = true;
        TLInt[] adder1 = new TLInt[1];
        adder1[0] = adder;
        lAdd(calcbuf1, calcbuf2, adder1);
        tlis0 = adder1[0];
        tlis[0] = tlis0;
        calcbuf2.Sign = false;
        tlis0.Sign = true;
      } else
        if ((!calcbuf2.Sign) && (!calcbuf1.Sign)) {
          calcbuf1.Sign = true;
          calcbuf2.Sign = true;
          TLInt[] adder1 = new TLInt[1];
          adder1[0] = adder;
          lSub(calcbuf2, calcbuf1, adder1);
          tlis0 = adder1[0];
          tlis[0] = tlis0;
          // When the result is one of the operands, its new sign must stay, so only operands that
          // are not the result get their negative sign back.
          if (tlis0 != calcbuf2) calcbuf2.Sign = false;
          if (tlis0 != calcbuf1) calcbuf1.Sign = false;
        } else {
          boolean b1 = lGreater(calcbuf2, calcbuf1);
          // Here both are positive and a >= b in magnitude, so a has at least as many digits and
          // b's missing digits count as zero.
          if (!b1) {
            sum = tlis0;
            int carry = 0;
            int i = 0;
            if (calcbuf1.Length >= 1) {
              i = 0;
              do {
                i++;
                int op2 = calcbuf2.Length >= i ? calcbuf2.Digits[i - 1] : 0;
                long op1 = calcbuf1.Digits[i - 1] & 0xffffffffL;
                long sub = op2 & 0xffffffffL;
                long neg = op1 - sub - carry;
                if (op1 >= sub + carry) {
                  sum.Digits[i - 1] = (int) neg;
                  carry = 0;
                } else {
                  // The digits are widened to unsigned 64-bit values, and on underflow adding 2^32
                  // gives the wrapped digit. For example, 0 - 1 stores 0xFFFFFFFF and carries a
                  // borrow of 1.
                  sum.Digits[i - 1] = (int) (neg + 4294967296L);
                  carry = 1;
                }
              } while (calcbuf1.Length > i);
            }
            sum.Length = calcbuf1.Length;
            // Leading zero digits are dropped but at least one is kept, so zero has Length 1.
            for (;;) {
              if ((sum.Digits[sum.Length - 1] == 0) && (sum.Length > 1)) sum.Length--;
              else break;
            }
            sum.Sign = true;
          } else {
            {
              TLInt[] adder1 = new TLInt[1];
              adder1[0] = adder;
              lSub(calcbuf2, calcbuf1, adder1);
              tlis0 = adder1[0];
            }
            // b > a, so the result is -(b - a).
            tlis0.Sign = false;
          }
          if ((!calcbuf1.Sign) && (!calcbuf2.Sign)) tlis0.Sign = !tlis0.Sign;
        }
    }
    } catch (Throwable thrown) {
      throw rethrow$(thrown);
    }
  }
  public static final boolean lGreater(TLInt r, TLInt r2) {
    try {
    TLInt calcbuf1 = r;
    TLInt calcbuf2 = r2;
    int op1 = 0;
    // Compares magnitudes only, ignoring Sign, and equal values give false. Differing lengths
    // decide directly, so leading zero digits must already be trimmed.
    if (r.Length > 768 || r2.Length > 768) throw new EElMathException("Number too large");
    if (calcbuf2.Length == calcbuf1.Length) {
      for (int i = calcbuf1.Length;;) {
        op1 = i;
        if (calcbuf2.Digits[op1 - 1] != calcbuf1.Digits[op1 - 1] || (1 ^ 0x80000000) == (op1 ^ 0x80000000)) {
          if ((calcbuf2.Digits[op1 - 1] ^ 0x80000000) < (calcbuf1.Digits[op1 - 1] ^ 0x80000000)) return true;
          break;
        } else i = op1 - 1;
      }
    } else {
      if (calcbuf2.Length - calcbuf1.Length >= 0) return false;
      return true;
    }
    return false;
    } catch (Throwable thrown) {
      throw rethrow$(thrown);
    }
  }
  public static final boolean lEqual(TLInt r, TLInt r2) {
    try {
    TLInt calcbuf1 = r;
    TLInt calcbuf2 = r2;
    int op1 = 0;
    if (calcbuf1.Length > 768 || (calcbuf2.Length > 768)) throw new EElMathException("Number too large");
    // Untrimmed numbers of different length compare unequal. Signs may differ only when both
    // values are zero.
    if ((calcbuf2.Length != calcbuf1.Length) || ((calcbuf2.Sign ^ calcbuf1.Sign) && !(lNull(calcbuf1) && lNull(calcbuf2)))) return false;
    if (calcbuf1.Length >= 1) {
      op1 = 0;
      do {
        op1++;
        if (calcbuf2.Digits[op1 - 1] != calcbuf1.Digits[op1 - 1]) return false;
      } while ((calcbuf1.Length ^ 0x80000000) > (op1 ^ 0x80000000));
    }
    return true;
    } catch (Throwable thrown) {
      throw rethrow$(thrown);
    }
  }
  /**
   * Compares magnitudes and ignores Sign. With unequal lengths the result is the length difference
   * rather than -1 or 1, so only its sign is meaningful.
   */
  public static final int lCompare(TLInt r, TLInt r2) throws EElMathException {
    TLInt calcbuf1 = r;
    TLInt calcbuf2 = r2;
    int op1 = 0;
    if (calcbuf1.Length > 768 || (calcbuf2.Length > 768)) throw new EElMathException("Number too large");
    if (calcbuf2.Length != calcbuf1.Length) return calcbuf1.Length - calcbuf2.Length;
    for (int i = calcbuf1.Length;;) {
      op1 = i;
      if (calcbuf2.Digits[op1 - 1] == calcbuf1.Digits[op1 - 1] && op1 > 1) {
        i = op1 - 1;
      } else {
        if (!(calcbuf2.Digits[op1 - 1] != calcbuf1.Digits[op1 - 1])) return 0;
        if ((calcbuf2.Digits[op1 - 1] ^ 0x80000000) < (calcbuf1.Digits[op1 - 1] ^ 0x80000000)) return 1;
        else return -1;
      }
    }
  }

  public static final boolean lNull(TLInt tli) {
    try {
    TLInt calcBuf = tli;
    int i = 0;
    boolean b = true;
    // Length 0 and a single zero digit both count as zero. Longer numbers are zero only if every
    // digit is zero.
    if (calcBuf.Length < 1 || calcBuf.Length == 1 && calcBuf.Digits[0] == 0) return b;
    if (tli.Length > 768) throw new EElMathException("Number too large");
    b = true;
    if (calcBuf.Length >= 1) {
      i = 0;
      do {
        i++;
        if (calcBuf.Digits[i - 1] != 0) b = false;
      } while ((calcBuf.Length ^ 0x80000000) > (i ^ 0x80000000));
    }
    return b;
    } catch (Throwable thrown) {
      throw rethrow$(thrown);
    }
  }
  public static final boolean lIsEven(TLInt r) {
    TLInt calcbuf = r;
    // Length 0 is zero and counts as even, while lIsOdd returns false for it. Only the lowest bit
    // is read.
    return (calcbuf.Length == 0 || ((calcbuf.Digits[0] & 1) == 0));
  }
  public static final boolean lIsOdd(TLInt r) {
    TLInt calcbuf = r;
    return (calcbuf.Length > 0 && ((calcbuf.Digits[0] & 1) == 1));
  }
  public static final boolean lIsOne(TLInt r) {
    try {
    TLInt calcbuf = r;
    int op1 = 0;
    boolean b = false;
    if (calcbuf.Length == 0) return b;
    // Sign is not checked, so -1 also counts. Zero digits above a 1 are allowed.
    if (calcbuf.Length == 1) return calcbuf.Digits[0] == 1;
    b = (calcbuf.Digits[0] == 1);
    if (calcbuf.Length > 768) throw new EElMathException("Number too large");
    if (b && calcbuf.Length >= 2) {
      op1 = 1;
      do {
        op1++;
        if (calcbuf.Digits[op1 - 1] != 0) return false;
      } while ((calcbuf.Length ^ 0x80000000) > (op1 ^ 0x80000000));
    }
    return b;
    } catch (Throwable thrown) {
      throw rethrow$(thrown);
    }
  }

  public static final boolean lIsNegative(TLInt r) {
    // Sign false means negative, so a zero carrying Sign false is reported as negative.
    return (!r.Sign);
  }

  public static final void lZero(TLInt[] tlis) {
    TLInt calcbuf = tlis[0];
    int i = 0;
    // All 768 digits are cleared and Sign is left as it was, so Digits must hold at least 768
    // entries.
    calcbuf.Digits[0] = 0;
    calcbuf.Length = 1;
    i = 1;
    do {
      i++;
      calcbuf.Digits[i - 1] = 0;
    } while ((768 ^ 0x80000000) > (i ^ 0x80000000));
  }

  public static final void lCopy(TLInt[] tlis, TLInt r) {
    try {
    TLInt calcbuf = tlis[0];
    TLInt sour = r;
    int i = 0;
    if (sour.Length > 768) throw new EElMathException("Number too large");
    if (sour.Length >= 1) {
      i = 0;
      do {
        i++;
        calcbuf.Digits[i - 1] = sour.Digits[i - 1];
      } while ((sour.Length ^ 0x80000000) > (i ^ 0x80000000));
    }
    calcbuf.Length = sour.Length;
    calcbuf.Sign = sour.Sign;
    // Digits above the copied length are zeroed up to 768, unless the source already fills all
    // 768.
    if ((calcbuf.Length + 1 ^ 0x80000000) > (768 ^ 0x80000000)) return;
    i = calcbuf.Length;
    do {
      i++;
      calcbuf.Digits[i - 1] = 0;
    } while ((768 ^ 0x80000000) > (i ^ 0x80000000));
    } catch (Throwable thrown) {
      throw rethrow$(thrown);
    }
  }
  public static final void lCopy2(TLInt r, TLInt r2) {
    {
      TLInt[] calcbuf = new TLInt[1];
      calcbuf[0] = r;
      lCopy(calcbuf, r2);
    }
  }

  /**
   * Shifts by whole digits, i.e. multiplies by 2^(32*shift). Digits move top down so each is read
   * before being overwritten: [5, 7] with shift 1 becomes [0, 5, 7].
   */
  public static final void lShiftLeft(TLInt[] tlis, int shift) {
    try {
    TLInt calcbuf = tlis[0];
    int i = 0;
    if (calcbuf.Length + shift > 768) throw new EElMathException("Number too large");
    i = calcbuf.Length;
    if (!((i ^ 0x80000000) < (1 ^ 0x80000000))) {
      i++;
      do {
        i--;
        calcbuf.Digits[shift + i - 1] = calcbuf.Digits[i - 1];
      } while (!((i ^ 0x80000000) <= (1 ^ 0x80000000)));
    }
    if ((shift ^ 0x80000000) >= (1 ^ 0x80000000)) {
      i = 0;
      do {
        i++;
        calcbuf.Digits[i - 1] = 0;
      } while ((shift ^ 0x80000000) > (i ^ 0x80000000));
    }
    calcbuf.Length += shift;
    } catch (Throwable thrown) {
      throw rethrow$(thrown);
    }
  }
  /**
   * Unlike lSub, this trims zero to Length 0, which lNull and lIsEven still treat as zero.
   */
  public static final void lTrim(TLInt[] tlis) {
    try {
    TLInt calcbuf = tlis[0];
    if (calcbuf.Length > 768) throw new EElMathException("Number too large");
    while (calcbuf.Length > 0) {
      if (calcbuf.Digits[calcbuf.Length - 1] == 0) calcbuf.Length--;
      else break;
    }
    } catch (Throwable thrown) {
      throw rethrow$(thrown);
    }
  }
  public static final void lMult(TLInt tli, TLInt tli2, TLInt[] tlis) {
    try {
    TLInt calcbuf1 = tli;
    TLInt calcbuf2 = tli2;
    int i = 0;
    int k = 0;
    TLInt mult = null;
    TLInt buf1 = null;
    TLInt buf2 = null;
    TLInt sumbuf = null;

    if (calcbuf1.Length > 768 || calcbuf2.Length > 768) throw new EElMathException("Number too large");
    if (lNull(calcbuf1) || lNull(calcbuf2)) {
      {
        TLInt[] adder = new TLInt[1];
        adder[0] = tlis[0];
        lZero(adder);
        tlis[0] = adder[0];
      }
    } else {
      // Puts the larger magnitude first so the loop runs over the smaller number's digits. The
      // recursive call then takes the else branch.
      if (lGreater(calcbuf2, calcbuf1)) {
        TLInt[] adder = new TLInt[1];
        adder[0] = tlis[0];
        lMult(calcbuf2, calcbuf1, adder);
        mult = adder[0];
        tlis[0] = mult;
      } else {
        // schoolbook multiplication: one shifted partial product per digit of the smaller number
        {
          TLInt[] adder = new TLInt[1];
          lCreate(adder);
          buf1 = adder[0];
        }
        {
          TLInt[] adder = new TLInt[1];
          lCreate(adder);
          buf2 = adder[0];
        }
        {
          TLInt[] adder = new TLInt[1];
          adder[0] = tlis[0];
          // The result object is zeroed before the operands are read, so it must not be one of
          // them.
          lZero(adder);
          mult = adder[0];
        }
        {
          TLInt[] adder = new TLInt[1];
          adder[0] = buf1;
          lZero(adder);
          buf1 = adder[0];
        }
        {
          TLInt[] adder = new TLInt[1];
          adder[0] = buf2;
          lZero(adder);
          sumbuf = adder[0];
        }
        i = 0;
        if (calcbuf2.Length >= 1) {
          do {
            i++;
            k = calcbuf2.Digits[i - 1];
            {
              TLInt[] adder = new TLInt[1];
              adder[0] = buf1;
              lMultSh(calcbuf1, k, adder);
              buf1 = adder[0];
            }
            {
              TLInt[] adder = new TLInt[1];
              adder[0] = buf1;
              lShiftLeft(adder, i - 1);
              buf1 = adder[0];
            }
            TLInt[] adder = new TLInt[1];
            adder[0] = sumbuf;
            lAdd(mult, buf1, adder);
            // mult and sumbuf alternate between the caller's object and buf2, so lAdd never writes
            // into one of its own inputs.
            TLInt[] swapper1 = {mult};
            TLInt[] swapper2 = {adder[0]};
            lSwap(swapper1, swapper2);
            mult = swapper1[0];
            sumbuf = swapper2[0];
          } while ((calcbuf2.Length ^ 0x80000000) > (i ^ 0x80000000));
        }
        tlis[0] = mult;
        // After an odd number of digits the sum lies in buf2. It is copied into the caller's
        // object and swapped back, so tlis[0] keeps its identity and buf2 is the object released.
        if (sumbuf != buf2) {
          TLInt[] tliarray = new TLInt[1];
          tliarray[0] = sumbuf;
          lCopy(tliarray, mult);
          TLInt[] swapper1 = {tliarray[0]};
          TLInt[] swapper2 = {mult};
          lSwap(swapper1, swapper2);
          sumbuf = swapper1[0];
          mult = swapper2[0];
          tlis[0] = mult;
        }
        {
          TLInt[] adder = new TLInt[1];
          adder[0] = sumbuf;
          lDestroy(adder);
        }
      }
      // Positive when the signs match.
      if (!(calcbuf2.Sign ^ calcbuf1.Sign)) mult.Sign = true;
      else mult.Sign = false;
      {
        TLInt[] adder = new TLInt[1];
        adder[0] = mult;
        lTrim(adder);
        mult = adder[0];
      }
    }
    } catch (Throwable thrown) {
      throw rethrow$(thrown);
    }
  }
  /**
   * Bit length of the magnitude, skipping leading zero digits. Length 2 with Digits[1] = 5 gives
   * 32 + 3 = 35, and zero gives 0.
   */
  public static final int lBitCount(TLInt r) {
    try {
    int len = 0;
    int i = 0;
    int bc = 0;
    if (r.Length > 768) throw new EElMathException("Number too large");
    len = r.Length;
    while ((len ^ 0x80000000) > (1 ^ 0x80000000) && r.Digits[len - 1] == 0) {
      len--;
    }
    i = r.Digits[len - 1];
    bc = (int)(((len & 0xffffffffL) - 1L) << 5);
    while ((i ^ 0x80000000) > (0 ^ 0x80000000)) {
      bc++;
      // A logical shift, so a digit with its top bit set ends after 32 steps.
      i = i >>> 1;
    }
    return bc;
    } catch (Throwable thrown) {
      throw rethrow$(thrown);
    }
  }
  public static final int lLength(TLInt r) {
    return r.Length;
  }
  public static final void lDivMod(TLInt r, TLInt r2, TLInt[] tlis, TLInt[] tlis2) {
    try {
    TLInt n1 = r;
    TLInt n2 = r2;
    TLInt q = tlis[0];
    TLInt r_ = tlis2[0];
    int i = 0;
    int s = 0;
    int t = 0;
    int bc = 0;
    TLInt f = null;
    TLInt g = null;
    TLInt h = null;
    TLInt rem = null;
    int j = 0;
    if (n1.Length > 768 || n2.Length > 768) throw new EElMathException("Number too large");
    if (lNull(n2)) throw new EElMathException("Division by zero");
    {
      TLInt[] adder = new TLInt[1];
      lCreate(adder);
      f = adder[0];
    }
    {
      TLInt[] adder = new TLInt[1];
      lCreate(adder);
      g = adder[0];
    }
    {
      TLInt[] adder = new TLInt[1];
      adder[0] = q;
      lZero(adder);
      h = adder[0];
    }
    {
      TLInt[] adder = new TLInt[1];
      adder[0] = r_;
      lCopy(adder, n1);
      rem = adder[0];
    }

    // t is the highest quotient bit that can be set, clamped to 0 when the divisor is longer.
    t = -lBitCount(n2) + lBitCount(n1);
    if (t < 0) t = 0;
    // % binds tighter than <<, so this is 1 << (t % 32), the mask of quotient bit t within its
    // digit. For t = 40, bc = 1 << 8 and i = 2, which is bit 8 of Digits[1].
    bc = 1 << (t) % 32;
    i = (t >>> 5) + 1;
    j = 0;
    if ((i ^ 0x80000000) >= (1 ^ 0x80000000)) {
      j = 0;
      do {
        j++;
        h.Digits[j - 1] = 0;
      } while ((i ^ 0x80000000) > (j ^ 0x80000000));
    }
    // The quotient length is fixed from t before any subtraction and is not trimmed, so its top
    // digit may be zero.
    h.Length = i;
    // shift-and-subtract, one quotient bit per step from the highest bit down
    for (s = t; s >= 0; s--) {
      {
        TLInt[] adder = new TLInt[1];
        adder[0] = f;
        lShlNum(n2, adder, s);
        f = adder[0];
      }
      // If the shifted divisor fits in the remainder, the quotient bit is set and the divisor is
      // subtracted.
      if (!lGreater(f, rem)) {
        h.Digits[i - 1] = (h.Digits[i - 1] | bc);
        TLInt[] adder = new TLInt[1];
        adder[0] = g;
        lSub(rem, f, adder);
        TLInt[] swapper1 = {adder[0]};
        TLInt[] swapper2 = {rem};
        lSwap(swapper1, swapper2);
        g = swapper1[0];
        rem = swapper2[0];
      }
      bc = (bc >>> 1);
      if (bc == 0) {
        i--;
        // The mask has left this digit, so the next lower digit continues from its top bit.
        bc = 0x80000000;
      }
    }
    // After the swaps the remainder may sit in a different object than the one passed in, and the
    // passed-in object may be the g released below, so callers must read tlis2[0] again.
    if (tlis2[0] != rem) tlis2[0] = rem;
    {
      TLInt[] adder = new TLInt[1];
      adder[0] = f;
      lDestroy(adder);
    }
    {
      TLInt[] adder = new TLInt[1];
      adder[0] = g;
      lDestroy(adder);
    }
    } catch (Throwable thrown) {
      throw rethrow$(thrown);
    }
  }
}
