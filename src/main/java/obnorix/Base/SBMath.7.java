package obnorix.Base;
import org.freepascal.rtl.TObject;
import org.freepascal.rtl.system;

public final class SBMath
{

   static int[] SmallPrimes;

   // Remainder of A divided by a single digit, taken from the most significant digit down
   public static final void lModSh(TLInt A, int Digit, int[] Res) throws EElMathException
   {
      if (A.Length > 768)
         throw new EElMathException("Number too large");
      if (Digit == 0)
         throw new EElMathException("Division by zero");
      int i = A.Length;
      long t = A.Digits[i - 1] & 0xffffffffL;
      Res[0] = 0;
      long[] Mod_Renamed = new long[1];
      do
      {
         Mod_Renamed[0] = t;
         setHighInt(Mod_Renamed, (int) system.fpc_mod_qword(
            Digit & 0xffffffffL, t));
         t = Mod_Renamed[0];
         i--;
         if (i > 0)
            setLowInt(Mod_Renamed, A.Digits[i - 1]);
         t = Mod_Renamed[0];
      }
      while (i > 0);
      Res[0] = getHighInt(t);
   }

   public static final void lGenPrime(TLInt A, int BitLen, boolean G,
                                      TSBMathProgressFunc pf, TObject pfExtData, boolean ThrowMathException)
   {
      // Every exception, including the checked EElMathException, leaves through rethrowUnchecked,
      // so this method declares no throws clause.
      try
      {
         final int[] Rm = new int[300];
         TLInt[] p1 = new TLInt[1];
         TLInt[] p2 = new TLInt[1];
         TLInt[] p3 = new TLInt[1];
         TLInt[] p4 = new TLInt[1];
         TSBMathProgressFunc pf_Renamed = new TSBMathProgressFunc();
         pf.fpcDeepCopy(pf_Renamed);
         if (A.Length > 768)
            throw new EElMathException("Number too large");
         lCreate(p1);
         lCreate(p2);
         lCreate(p3);
         lCreate(p4);
         TLInt[] ARef = new TLInt[]{A};
         // The length requested here is BitLen << 2, for example 16 for BitLen 4, whereas
         // lGenPrimeEx derives its length as (BitLen + 7) >>> 3.
         SBRandom.sbRndGenerateLInt(ARef, BitLen << 2);
         A = ARef[0];
         // Setting the low bit makes the candidate odd, and every later step adds 2, so it stays
         // odd.
         A.Digits[0] = A.Digits[0] | 1;
         // The top bit is forced so the candidate keeps its full top digit.
         A.Digits[A.Length - 1] = A.Digits[A.Length - 1] | 0x80000000;
         if (G)
         {
            A.Digits[A.Length - 1] = A.Digits[A.Length - 1] | 0x40000000;
         }
         // residues of the candidate modulo the small primes
         int n = 0;
         do
         {
            n++;
            // Rm[n - 1] holds A mod SmallPrimes[n] for n = 1..300, so SmallPrimes[0] is never used
            // as a sieve prime.
            int[] _r_local_0 = new int[]{Rm[n - 1]};
            lModSh(A, SmallPrimes[n], _r_local_0);
            Rm[n - 1] = _r_local_0[0];
         }
         while (!(300 <= n));
         for (;;)
         {
            n = 1;
            while (Rm[n - 1] != 0 && !(n >= 300))
               n++;
            if (300 <= n)
            {
               // no small factor found: power test with the first small primes as bases
               lSub(A, p4[0], p2);
               n = 1;
               for (;;)
               {
                  p1[0].Digits[0] = SmallPrimes[n];
                  p1[0].Length = 1;
                  try
                  {
                     // If this call throws, defaultExceptionHandler decides whether it is rethrown
                     // as is. Otherwise the result is either a "canceled" exception or a silent
                     // return, depending on ThrowMathException.
                     lmModPower(p1[0], p2[0], A, p3, pf_Renamed, pfExtData, true);
                  }
                  catch (Exception _e)
                  {
                     if (SBBaseClasses.defaultExceptionHandler(_e, ""))
                     {
                        throw _e;
                     }
                     if (ThrowMathException)
                        throw new EElMathException(
                           "Mathematical operation canceled");
                     return;
                  }
                  lTrim(p3);
                  if (!lIsOne(p3[0]))
                     break;
                  n++;
                  // A candidate that reaches here has given 1 for bases SmallPrimes[1] to
                  // SmallPrimes[5], and it is kept.
                  if (!(5 >= n))
                  {
                     lDestroy(p1);
                     lDestroy(p2);
                     lDestroy(p3);
                     lDestroy(p4);
                     return;
                  }
               }
            }
            // step to the next odd candidate and update the residues
            ARef[0] = A;
            lInc(ARef);
            lInc(ARef);
            A = ARef[0];
            n = 0;
            do
            {
               n++;
               // This keeps each residue in [0, prime) without a division. Adding 2 gives less
               // than twice the prime, so one subtraction is enough; for example, residue 4 mod 5
               // becomes 6, then 1.
               Rm[n - 1] = Rm[n - 1] + 2;
               // XOR with 0x80000000 turns the signed comparison into an unsigned one.
               if (!((0x80000000 ^ SmallPrimes[n]) > (0x80000000 ^ Rm[n - 1])))
                  Rm[n - 1] = Rm[n - 1] - SmallPrimes[n];
            }
            while (300 > n);
         }
      }
      catch (Throwable _t)
      {
         throw rethrowUnchecked(_t);
      }
   }

   public static final void lGenPrimeEx(TLInt A, int BitLen, boolean G,
                                        TSBMathProgressFunc pf, TObject pfExtData, boolean ThrowMathException)
   {
      try
      {
         TLInt[] p1 = new TLInt[1];
         TLInt[] p2 = new TLInt[1];
         TLInt[] p3 = new TLInt[1];
         TSBMathProgressFunc pf_Renamed = new TSBMathProgressFunc();
         pf.fpcDeepCopy(pf_Renamed);
         TLInt result = A;
         if (A.Length > 768)
            throw new EElMathException("Number too large");
         int[] Rm = new int[2048];
         lCreate(p1);
         lCreate(p2);
         lCreate(p3);
         {
            // mask clearing the bits above BitLen in the top digit
            int maskmash = 0xffffffff;
            // The BitLen % 32 <= 31 part always holds. A remainder of 0 means the top digit is
            // full, so the mask stays all ones.
            if ((BitLen % 32 > 0) && (BitLen % 32 <= 31))
            {
               maskmash = 0xffffffff;
               {
                  int i = 32;
                  // This clears bits 31 down to r = BitLen % 32 and keeps bits 0 to r-1. For
                  // BitLen 100, r is 4, so bits 0 to 3 are kept, and 3 * 32 + 4 = 100.
                  do
                  {
                     i--;
                     maskmash = maskmash ^ (1 << i);
                  }
                  while (!(BitLen % 32 >= i));
               }
            }
            try
            {
               int n;
               int tries;
               while (true)
               {
                  TLInt[] _rnd_local_0 = new TLInt[]{result};
                  // The length is a byte count rounded up from bits, for example 13 bytes for 100
                  // bits.
                  SBRandom.sbRndGenerateLInt(_rnd_local_0,
                                             (BitLen + 7) >>> 3);
                  result = _rnd_local_0[0];
                  result.Digits[result.Length - 1] = result.Digits[result.Length - 1] & maskmash;
                  result.Digits[0] = result.Digits[0] | 1;
                  // This sets bit (31 + r) % 32, which is the top bit of a BitLen-bit number: bit
                  // 3 for BitLen 100, or bit 31 when r is 0.
                  result.Digits[result.Length - 1] = result.Digits[result.Length -
                     1] | (1 << (31 + BitLen % 32) % 32);
                  if (G)
                  {
                     // When r is 1, the top digit holds a single bit, so the second flag goes into
                     // the digit below it.
                     if (!(BitLen % 32 == 1))
                     {
                        result.Digits[result.Length - 1] = result.Digits[result
                           .Length - 1] | (1 << (30 + BitLen % 32) % 32);
                     }
                     else
                     {
                        result.Digits[result.Length - 1 - 1] = result.Digits[result.Length -
                           1 - 1] | 0x40000000;
                     }
                  }
                  n = 0;
                  do
                  {
                     n++;
                     {
                        // Here Rm is indexed by n directly over 1..2047, so SmallPrimes needs at
                        // least 2048 entries, and Rm[0] is unused.
                        int[] _r_local_0 = new int[]{Rm[n]};
                        lModSh(result, SmallPrimes[n], _r_local_0);
                        Rm[n] = _r_local_0[0];
                     }
                  }
                  while (2047 > n);
                  tries = 0;
                  while (true)
                  {
                     tries++;
                     n = 1;
                     while (Rm[n] != 0 && !(n >= 2047))
                        n++;
                     // Cancellation is polled on every step of 2, not only before the Rabin-Miller
                     // rounds.
                     if (mathOperationCanceled(pf_Renamed, pfExtData))
                     {
                        if (ThrowMathException)
                           throw new EElMathException(
                              "Mathematical operation canceled");
                        return;
                     }
                     if (2047 <= n)
                     {
                        n = 1;
                        while (5 >= n)
                        {
                           boolean passed;
                           try
                           {
                              passed = lRabinMillerPrimeTest(result,
                                                             pf_Renamed, pfExtData, true);
                           }
                           catch (Exception _e)
                           {
                              if (SBBaseClasses.defaultExceptionHandler(_e, ""))
                              {
                                 throw _e;
                              }
                              if (ThrowMathException)
                                 throw new EElMathException(
                                    "Mathematical operation canceled");
                              return;
                           }
                           if (!passed)
                              break;
                           n++;
                        }
                        // n > 5 means all five Rabin-Miller rounds passed.
                        if (n > 5)
                           return;
                     }
                     TLInt[] _add_local_0 = new TLInt[]{result};
                     lAdd(result, 2, _add_local_0);
                     result = _add_local_0[0];
                     n = 0;
                     do
                     {
                        n++;
                        Rm[n] = Rm[n] + 2;
                        if (!((0x80000000 ^ SmallPrimes[n]) > (0x80000000 ^ Rm[n])))
                           Rm[n] = Rm[n] - SmallPrimes[n];
                     }
                     while (2047 > n);
                     // too many steps: start over with a new random candidate
                     if (tries >= 10000)
                        break;
                  }
               }
            }
            finally
            {
               lDestroy(p1);
               lDestroy(p2);
               lDestroy(p3);
            }
         }
      }
      catch (Throwable _t)
      {
         throw rethrowUnchecked(_t);
      }
   }

   public static final boolean lBitIsSet(TLInt A, int N)
   {
      // A negative N gives false. Otherwise bit N is bit N & 31 of digit N >>> 5; for example, N =
      // 37 is bit 5 of digit 1.
      return N >= 0 && (A.Digits[N >>> 5] & 1 <<
             (N & 31)) != 0;
   }

   public static final void lSetBit(TLInt[] A2, int N,
                                    boolean Value)
   {
      try
      {
         // The digit index must stay below 768, so N must be below 24576.
         if (!(A2[0].Length > 768) &&
                !((N >>> 5) >= 768))
         {
            if (!Value)
            {
               {
                  int _and_local_0 = ~(1 << (N & 31)) &
                  A2[0].Digits[N >>> 5];
                  A2[0].Digits[N >>> 5] = _and_local_0;
               }
            }
            else
            {
               {
                  int _or_local_0 = 1 << (N & 31) |
                                    A2[0].Digits[N >>> 5];
                  A2[0].Digits[N >>> 5] = _or_local_0;
               }
            }
            // Length grows to cover the touched digit even when a bit is cleared, which can leave
            // zero top digits.
            if (A2[0].Length < (N >>> 5) + 1)
               A2[0].Length = (N >>> 5) + 1;
            return;
         }
         throw new EElMathException("Number too large");
      }
      catch (Throwable _t)
      {
         throw rethrowUnchecked(_t);
      }
   }

   public static final void lEnableFirstBit(TLInt[] A2)
   {
      if (A2[0].Length != 0)
      {
         {
            int _or_local_1 = 1 | A2[0].Digits[0];
            A2[0].Digits[0] = _or_local_1;
         }
      }
      else
      {
         // An empty number becomes 1.
         A2[0].Digits[0] = 1;
         A2[0].Length = 1;
      }
   }

   public static final void lDisableFirstBit(TLInt[] A2)
   {
      // On an empty number this does nothing. Length is never reduced, so a value of 1 becomes 0
      // with Length 1.
      if (A2[0].Length > 0)
      {
         {
            int _and_local_1 = 0xfffffffe & A2[0].Digits[0];
            A2[0].Digits[0] = _and_local_1;
         }
      }
   }

   public static final void lBitTruncate(TLInt[] A,
                                         int BitCount)
   {
      TLInt A0 = A[0];
      // This only acts when the number already spans ceil(BitCount / 32) digits; otherwise it is
      // left unchanged.
      if ((BitCount + 31) >>> 5 <= A0.Length)
      {
         if (A[0].Length >= ((BitCount + 31) >>> 5) + 1)
         {
            int n = ((BitCount + 31) >>> 5);
            do
            {
               n++;
               A[0].Digits[n - 1] = 0;
            }
            while (!(A[0].Length <= n));
         }
         A[0].Length = ((BitCount + 31) >>> 5);
         {
            // This clears bits from the top of the new length down to BitCount inclusive. For
            // BitCount 40, bits 63 to 40 are cleared; for a multiple of 32, nothing is cleared.
            int i = (A[0].Length << 5) - 1;
            if (BitCount <= i)
            {
               i++;
               do
               {
                  i--;
                  TLInt[] _bit_local_0 = new TLInt[]{A[0]};
                  lSetBit(_bit_local_0, i, false);
                  A[0] = _bit_local_0[0];
               }
               while (!(BitCount >= i));
            }
         }
      }
   }

   public static final void lModEx(TLInt a, TLInt p2, TLInt[] res)
   {
      try
      {
         if (a.Length > 768 ||
                p2.Length > 768)
            throw new EElMathException("Number too large");
         if (lNull(p2))
            throw new EElMathException("Division by zero");
         int l1, l2, i;
         boolean tmp;
         l1 = lBitCount(a);
         l2 = lBitCount(p2);
         if (l1 < l2)
            i = 1;
         else if (l1 > l2)
            i = -1;
         else
            i = lCompare(p2, a);
         if (i > 0)
            lCopy(res, a);
         else if (i == 0)
         {
            lZero(res);
         }
         else
         {
            // With equal bit counts and a > p2, a is less than 2 * p2, so one subtraction gives
            // the remainder.
            if (l2 == l1)
            {
               lSub(a, p2, res);
            }
            else
            {
               // bitwise long division keeping only the remainder
               TLInt[] na = new TLInt[1];
               lCreate(na);
               lZero(res);
               int shift = l1 - l2;
               int k;
               // This preloads bits l1 down to shift + 2, which is l2 - 1 bits and so always less
               // than p2. For l1 = 10 and l2 = 4, bits 10 to 8 are preloaded, then bits 7 to 1 are
               // brought down one per step.
               if (shift + 2 <= l1)
               {
                  k = l1 + 1;
                  do
                  {
                     k--;
                     TLInt[] _sh_local_0 = new TLInt[]{res[0]};
                     lShl(_sh_local_0);
                     res[0] = _sh_local_0[0];
                     res[0].Digits[0] = res[0].Digits[0] |
                                        lGetBit(a, k);
                  }
                  while (shift + 2 < k);
               }
               // tmp is true while the running remainder is in na rather than in res. Each
               // subtraction writes into the other buffer, which avoids a copy per step.
               tmp = false;
               if (shift + 1 >= 1)
               {
                  k = shift + 2;
                  do
                  {
                     k--;
                     if (!tmp)
                     {
                        TLInt[] _sh_local_1 = new TLInt[]{res[0]};
                        lShl(_sh_local_1);
                        res[0] = _sh_local_1[0];
                        res[0].Digits[0] = res[0].Digits[0] |
                                           lGetBit(a, k);
                        i = lCompare(res[0], p2);
                        if (i <= 0)
                        {
                           if (i == 0)
                           {
                              lZero(res);
                           }
                        }
                        else
                        {
                           tmp = true;
                           lSub(res[0], p2, na);
                        }
                     }
                     else
                     {
                        TLInt[] _sh_local_2 = new TLInt[]{na[0]};
                        lShl(_sh_local_2);
                        na[0] = _sh_local_2[0];
                        na[0].Digits[0] = na[0].Digits[0] |
                                          lGetBit(a, k);
                        i = lCompare(na[0], p2);
                        if (i <= 0)
                        {
                           if (i == 0)
                           {
                              lZero(res);
                              tmp = false;
                           }
                        }
                        else
                        {
                           tmp = false;
                           lSub(na[0], p2, res);
                        }
                     }
                  }
                  while (k > 1);
               }
               // When the last remainder landed in na, it is moved back into res.
               if (tmp)
               {
                  lCopy(res, na[0]);
               }
               lDestroy(na);
            }
         }
      }
      catch (Throwable _t)
      {
         throw rethrowUnchecked(_t);
      }
   }

   public static final boolean mathOperationCanceled(TSBMathProgressFunc PF, TObject PFData)
   {
      TSBMathProgressFunc pf = new TSBMathProgressFunc();
      PF.fpcDeepCopy(pf);
      // With no callback set, the operation is never canceled; with one set, a false return means
      // cancel.
      return pf.method.code != null && !pf.invoke(PFData);
   }

   public static final byte[] javaIntToSBBInt(byte[] buf)
   {
      byte[] result = new byte[0];
      // Both null and empty input throw IllegalArgumentException.
      if ((buf != null ? buf.length : 0) == 0)
         throw new IllegalArgumentException();
      // This drops one leading zero byte unless it is the only byte. For example, {0x00, 0x80}
      // becomes {0x80}, while {0x00} is kept as a copy.
      if ((buf != null ? buf.length : 0) != 1 &&
             ((buf[0] & 0xff) & 0xff) == 0)
      {
         result = (byte[]) system.fpc_setlength_dynarr_generic(
            result, new byte[(buf != null ? buf.length : 0) - 1],
            false, true);
         SBBufferUtils.sbMove(buf, 1, result, 0, result != null ? result.length : 0);
      }
      else
         result = SBBufferUtils.cloneArray(buf);
      return result;
   }

   public static final byte[] sbbIntToJavaInt(byte[] buf)
   {
      byte[] result = new byte[0];
      if ((buf != null ? buf.length : 0) == 0)
         throw new IllegalArgumentException();
      // A zero byte is prepended whenever the first byte is nonzero, not only when its high bit is
      // set. For example, {0x01} becomes {0x00, 0x01}, so the result always starts with 0.
      if (((buf[0] & 0xff) & 0xff) != 0)
      {
         result = (byte[]) system.fpc_setlength_dynarr_generic(
            result, new byte[(buf != null ? buf.length : 0) + 1],
            false, true);
         result[0] = (byte)0;
         SBBufferUtils.sbMove(buf, 0, result, 1, buf != null ? buf.length : 0);
      }
      else
         result = SBBufferUtils.cloneArray(buf);
      return result;
   }

    public static final int getHighInt(final long value){
        // For example, 0x0000000500000007L gives 5 here and 7 from getLowInt.
        return (int) (value>>>32);
    }

    public static final int getLowInt(final long value){
        return (int) (value);
    }

   // Rethrows any throwable without declaring it
   @SuppressWarnings("unchecked")
   private static <T extends Throwable> RuntimeException rethrowUnchecked(Throwable thrown) throws T
   {
      // This never returns. The RuntimeException return type only lets callers write "throw
      // rethrowUnchecked(t)" so the compiler sees that the path ends there.
      throw (T) thrown;
   }

}
