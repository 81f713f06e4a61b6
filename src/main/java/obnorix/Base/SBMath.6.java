package obnorix.Base;
import org.freepascal.rtl.TObject;
import org.freepascal.rtl.system;

public final class SBMath {

	static int[] SmallPrimes;

	// returns bit number "bit" (1-based) of the number
	final static int lGetBit(TLInt tli, int bit)
	{
		// Bit is 1-based and read as unsigned: digit (bit-1)>>>5, position (bit-1)&31. For
		// example, bit 33 is bit 0 of Digits[1].
		return (tli.Digits[(int)((((bit & 0xffffffffL) - 1L) >>> 5) + 1L) - 1] >>> ((bit - 1) & 31)) & 0x1;
	}

	public final static void lmMul(TLInt a, TLInt b, TLInt modulus, TLInt[] result) throws EElMathException
	{
		// Operands are capped at 768 32-bit digits, which is 24576 bits.
		if (a.Length > 768 || b.Length > 768 || modulus.Length > 768) throw new EElMathException("Number too large");
		TLInt[] d = new TLInt[1];
		lCreate(d);
		TLInt work = d[0];
		TLInt[] d2 = new TLInt[1];
		lCreate(d2);
		TLInt radix = d2[0];
		TLInt[] d3 = new TLInt[1];
		lCreate(d3);
		TLInt inverse = d3[0];
		TLInt acc = result[0];
		work.Digits[0] = modulus.Digits[0];
		TLInt[] radixRef = {radix};
		lInit(radixRef, "100000000");
		TLInt spare = radixRef[0];
		TLInt[] accRef = {acc};
		TLInt[] inverseRef = {inverse};
		lgcd(work, spare, accRef, inverseRef);
		acc = accRef[0];
		TLInt sum = inverseRef[0];
		long mi = 0x100000000L - (sum.Digits[0] & 0xffffffffL) - 1L;
		acc.Digits[0] = 0;
		acc.Length = 1;
		final int count = a.Length;
		if (Integer.compareUnsigned(count, 1) >= 0) {
			int i = 0;
			do {
				i++;
				work.Digits[0] = a.Digits[i - 1];
				work.Length = 1;
				TLInt[] ref1 = {spare};
				lMultSh(work, b.Digits[0], ref1);
				TLInt productA = ref1[0];
				work.Digits[0] = acc.Digits[0];
				TLInt[] ref2 = {sum};
				lAdd(productA, work, ref2);
				TLInt sumA = ref2[0];
				TLInt[] ref3 = {work};
				lMultSh(sumA, (int) mi, ref3);
				TLInt quotient = ref3[0];
				long q = quotient.Digits[0] & 0xffffffffL;
				TLInt[] ref4 = {quotient};
				lMultSh(b, a.Digits[i - 1], ref4);
				TLInt productB = ref4[0];
				TLInt[] ref5 = {productA};
				lMultSh(modulus, (int) q, ref5);
				spare = ref5[0];
				TLInt[] ref6 = {sumA};
				lAdd(acc, productB, ref6);
				sum = ref6[0];
				TLInt[] ref7 = {productB};
				lAdd(sum, spare, ref7);
				work = ref7[0];
				TLInt[] ref8 = {acc};
				lShrNum(work, ref8, 32);
				acc = ref8[0];
			} while (Integer.compareUnsigned(count, i) > 0);
		}

		while (lGreater(acc, modulus)) {
			TLInt[] diff = {work};
			lSub(acc, modulus, diff);
			TLInt[] first = {diff[0]};
			TLInt[] second = {acc};
			lSwap(first, second);
			work = first[0];
			acc = second[0];
		}

		result[0] = acc;
		lDestroy(new TLInt[]{work});
		lDestroy(new TLInt[]{spare});
		lDestroy(new TLInt[]{sum});
	}

	public final static void lMultSh(TLInt source, int multiplier, TLInt[] result)
	{
		try {
			long product;
			int carry;
			if (source.Length > 768) throw new EElMathException("Number too large");
			int count = source.Length;
			carry = 0;
			if (count >= 1) {
				int i = 0;
				do {
					i++;
					// The worst case (2^32-1)^2 + (2^32-1) = 2^64 - 2^32 still fits an unsigned
					// 64-bit value, so the unsigned compare below is exact.
					product = (carry & 0xffffffffL) + (multiplier & 0xffffffffL) * (source.Digits[i - 1] & 0xffffffffL);
					if (Long.compareUnsigned(product, 0xffffffffL) <= 0) {
						carry = 0;
					} else {
						carry = (int) (product >>> 32);
						product &= 0xffffffffL;
					}
					result[0].Digits[i - 1] = (int) product;
				} while (count > i);
			}
			if (carry == 0) result[0].Length = source.Length;
			else {
				// A final carry needs one more digit, so a full 768-digit source cannot take one.
				if (source.Length >= 768) throw new EElMathException("Number too large");
				result[0].Digits[source.Length + 1 - 1] = carry;
				result[0].Length = source.Length + 1;
			}

			int t = result[0].Length;

			// drop leading zero digits, keeping at least one
			while (result[0].Digits[t - 1] == 0 && t > 1) t = t - 1;
			result[0].Length = t;
		} catch (Throwable thrown) {
			throw rethrow$(thrown);
		}
	}

	public final static void lDivSh(TLInt source, int divisor, TLInt[] quotient, TLInt[] remainder)
	{
		try {
			long l;
			if (source.Length > 768) throw new EElMathException("Number too large");
			if (divisor == 0) throw new EElMathException("Division by zero");
			quotient[0].Length = source.Length;
			l = 0;
			int count = source.Length;
			if (count >= 1) {
				// Digits go from most to least significant. The running remainder l stays below
				// the divisor, so (l<<32)+digit fits 64 bits and each quotient digit fits 32 bits.
				int i = count + 1;
				do {
					i--;
					long dividend = (l << 32) + (source.Digits[i - 1] & 0xffffffffL);
					long divisorValue = divisor & 0xffffffffL;
					quotient[0].Digits[i - 1] = (int) system.fpc_div_qword(divisorValue, dividend);
					l = system.fpc_mod_qword(divisorValue, dividend);
				} while (i > 1);
			}
			TLInt[] temp_ = {quotient[0]};
			lTrim(temp_);
			quotient[0] = temp_[0];
			// The remainder is always a single digit.
			remainder[0].Digits[0] = (int) l;
			remainder[0].Length = 1;
		} catch (Throwable thrown) {
			throw rethrow$(thrown);
		}
	}

	final static void lmMontgomeryMul(TLInt a, TLInt b, TLInt modulus, TLInt[] result, int mInv, int len) throws EElMathException
	{
		// Exactly len digits of a, b and modulus are read, so shorter operands must be zero-padded
		// to len by the caller.
		if (a.Length > 768 || b.Length > 768 || modulus.Length > 768 || len >= 768) throw new EElMathException("Number too large");
		if (lNull(modulus)) throw new EElMathException("Division by zero");
		// The accumulator uses len+1 digits; the extra top digit takes the final carry of each
		// row.
		int top = len + 1;
		if (top >= 1) {
			int i = 0;
			do {
				i++;
				result[0].Digits[i - 1] = 0;
			} while (top > i);
		}
		int b0 = b.Digits[0];
		if (len >= 1) {
			int i = 0;
			do {
				i++;
				int ai = a.Digits[i - 1];
				// multiplier that clears the lowest digit of the accumulator
				int u = mInv * (result[0].Digits[0] + ai * b0);
				long aiU = ai & 0xffffffffL;
				long uU = u & 0xffffffffL;
				long p1 = (b.Digits[0] & 0xffffffffL) * aiU;
				long p2 = (modulus.Digits[0] & 0xffffffffL) * uU;
				long s = (p1 & 0xffffffffL) + (p2 & 0xffffffffL) + (result[0].Digits[0] & 0xffffffffL);
				// Three high halves can sum past 2^32, so the carry is kept as two words, carryLo
				// and carryHi.
				long c = (p2 >>> 32) + ((s >>> 32) + (p1 >>> 32));
				int carryLo = (int) c;
				int carryHi = (int) (c >>> 32);
				if (len >= 2) {
					int j = 1;
					do {
						j++;
						long q1 = (b.Digits[j - 1] & 0xffffffffL) * aiU;
						long q2 = (modulus.Digits[j - 1] & 0xffffffffL) * uU;
						long t = (carryLo & 0xffffffffL)
								+ ((q1 & 0xffffffffL) + (q2 & 0xffffffffL) + (result[0].Digits[j - 1] & 0xffffffffL));
						// Writing to j-2 shifts the accumulator down one digit per row, dividing
						// by 2^32.
						result[0].Digits[j - 2] = (int) t;
						long nc = (carryHi & 0xffffffffL) + ((q2 >>> 32) + ((t >>> 32) + (q1 >>> 32)));
						carryLo = (int) nc;
						carryHi = (int) (nc >>> 32);
					} while (len > j);
				}
				long last = (carryLo & 0xffffffffL) + (result[0].Digits[top - 1] & 0xffffffffL);
				result[0].Digits[len - 1] = (int) last;
				result[0].Digits[top - 1] = (int) ((last >>> 32) + (carryHi & 0xffffffffL));
			} while (len > i);
		}
		result[0].Length = top;
		TLInt[] temp_ = {result[0]};
		lTrim(temp_);
		result[0] = temp_[0];
		if (lGreater(result[0], modulus)) {
			TLInt temp_3 = result[0];
			TLInt[] temp_2 = {temp_3};
			lSub(temp_3, modulus, temp_2);
			result[0] = temp_2[0];
		}
		// Length is forced to len so the next Montgomery call reads a full len-digit operand;
		// leading zeros may remain.
		result[0].Length = len;
	}

	public final static void lmModPower(TLInt base, TLInt exponent, TLInt modulus, TLInt[] result, TSBMathProgressFunc cb, TObject ctx, boolean throwAbort)
	{
		try {
			TSBMathProgressFunc cb2 = new TSBMathProgressFunc();
			cb.fpcDeepCopy(cb2);

			if (base.Length > 768 || exponent.Length > 768 ||
					modulus.Length > 768) throw new EElMathException("Number too large");
			if (lNull(modulus)) throw new EElMathException("Division by zero");

			TLInt[] tmpVar1 = new TLInt[1];
			lCreate(tmpVar1);
			TLInt radix = tmpVar1[0];

			TLInt[] tmpVar2 = new TLInt[1];
			lCreate(tmpVar2);
			TLInt work = tmpVar2[0];

			TLInt[] tmpVar3 = new TLInt[1];
			lCreate(tmpVar3);
			TLInt inverse = tmpVar3[0];

			TLInt[] tmpVar4 = new TLInt[1];
			lCreate(tmpVar4);
			TLInt spare = tmpVar4[0];

			// Only odd moduli are handled here. For an even modulus, result[0] is left as passed.
			if (!lIsEven(modulus)) {

				// radix = 2^32
				radix.Length = 2;
				radix.Digits[0] = 0;
				radix.Digits[1] = 1;

				work.Digits[0] = modulus.Digits[0];
				TLInt[] spareRef = {spare};
				TLInt[] inverseRef = {inverse};
				lgcd(work, radix, spareRef, inverseRef);
				spare = spareRef[0];
				inverse = inverseRef[0];

				// -1 - x + 1 wraps to -x mod 2^32, the negated inverse that lmMontgomeryMul
				// expects.
				int Ki = -1 - inverse.Digits[0] + 1;
				int k = modulus.Length;

				// radix = 2^(32*k)
				radix.Length = k + 1;
				radix.Digits[radix.Length - 1] = 1;
				if (k >= 1) {
					int i = 0;
					do {
						i++;
						radix.Digits[i - 1] = 0;
					} while (k > i);
				}
				// Zero-pads the caller's base digits up to k, because Montgomery multiplication
				// reads k digits of each operand.
				int start = base.Length + 1;
				if (k >= start) {
					int i = start - 1;
					do {
						i++;
						base.Digits[i - 1] = 0;
					} while (k > i);
				}

				TLInt[] workRef = {work};
				lModEx(radix, modulus, workRef);
				TLInt rModN = workRef[0];

				TLInt[] productRef = {inverse};
				lMult(rModN, base, productRef);
				TLInt product = productRef[0];

				// base in Montgomery form
				TLInt[] montRef = {spare};
				lModEx(product, modulus, montRef);
				TLInt montBase = montRef[0];
				start = montBase.Length + 1;
				if (k >= start) {
					int i = start - 1;
					do {
						i++;
						montBase.Digits[i - 1] = 0;
					} while (k > i);
				}
				montBase.Length = k;

				TLInt[] accRef = {rModN};
				lCopy(accRef, montBase);
				TLInt acc = accRef[0];

				// This is left-to-right square-and-multiply. The top bit is already in acc
				// (montBase), so bits top..1 remain. For exponent 5 (101b): B, then B^2, then
				// B^4*B = B^5.
				int top = lBitCount(exponent) - 1;
				if (top >= 1) {
					int i = top + 1;
					do {
						i--;
						// Cancellation is checked once per exponent bit. Without throwAbort it
						// returns with result[0] untouched.
						if (mathOperationCanceled(cb2, ctx)) {
							if (throwAbort) throw new EElMathException("Mathematical operation canceled");
							return;
						}
						TLInt[] squareRef = {product};
						lmMontgomeryMul(acc, acc, modulus, squareRef, Ki, k);
						product = squareRef[0];
						// Swapping instead of copying moves the square into acc and leaves product
						// free as scratch.
						if (lGetBit(exponent, i) != 1) {
							TLInt[] first = {acc};
							TLInt[] second = {product};
							lSwap(first, second);
							acc = first[0];
							product = second[0];
						} else {
							TLInt[] mulRef = {acc};
							lmMontgomeryMul(product, montBase, modulus, mulRef, Ki, k);
							acc = mulRef[0];
						}
					} while (i > 1);
				}

				// convert back from Montgomery form by multiplying with 1
				product.Length = 1;
				product.Digits[0] = 1;
				if (k >= 2) {
					int i = 1;
					do {
						i++;
						product.Digits[i - 1] = 0;
					} while (k > i);
				}

				TLInt[] resultRef = {result[0]};
				lmMontgomeryMul(acc, product, modulus, resultRef, Ki, k);
				result[0] = resultRef[0];
				TLInt[] trimRef = {result[0]};
				lTrim(trimRef);
				result[0] = trimRef[0];

				lDestroy(new TLInt[]{radix});
				lDestroy(new TLInt[]{acc});
				lDestroy(new TLInt[]{product});
				lDestroy(new TLInt[]{montBase});
			}
		} catch (Throwable thrown) {
			throw rethrow$(thrown);
		}
	}


	public final static boolean lIsPrime(TLInt value, TSBMathProgressFunc cb, TObject ctx, boolean throwAbort)
	{
		try {
			TSBMathProgressFunc cb2 = new TSBMathProgressFunc();
			cb.fpcDeepCopy(cb2);
			if (value.Length > 768) throw new EElMathException("Number too large");
			boolean result;
			int j, td;
			int i = -1;
			result = false;

			// trial division by the first 512 small primes
			td = 0;
			// SmallPrimes must hold at least 512 entries.
			do {
				i++;
				int[] tdRef = {td};
				lModSh(value, SmallPrimes[i], tdRef);
				td = tdRef[0];
				if (td == 0) return result;
			} while (i < 511);

			j = 0;
			while (true) {
				j++;
				try {
					// Passing true makes cancellation inside a round surface as an exception,
					// which the handler below maps to throwAbort or a false result.
					if (!lRabinMillerPrimeTest(value, cb2, ctx, true)) return result;
					// Runs 8 independent Rabin-Miller rounds, each with a fresh random witness.
					if (8 <= j) return true;
				} catch (Exception e) {
					if (SBBaseClasses.defaultExceptionHandler(e, "")) throw e;
					if (throwAbort) throw new EElMathException("Mathematical operation canceled");
					return result;
				}
			}
		} catch (Throwable thrown) {
			throw rethrow$(thrown);
		}
	}

	public final static boolean lRabinMillerPrimeTest(TLInt p, TSBMathProgressFunc f, TObject o, boolean res) throws EElMathException
	{
		TLInt p_sub1, q, d, a, y;
		int j, k, r;
		boolean result;
		TSBMathProgressFunc cb = new TSBMathProgressFunc();
		f.fpcDeepCopy(cb);
		if (p.Length > 768) throw new EElMathException("Number too large");
		result = true;
		TLInt[] tmpVar1 = new TLInt[1];
		lCreate(tmpVar1);
		p_sub1 = tmpVar1[0];
		TLInt[] tmpVar2 = new TLInt[1];
		lCreate(tmpVar2);
		d = tmpVar2[0];
		TLInt[] tmpVar3 = new TLInt[1];
		lCreate(tmpVar3);
		q = tmpVar3[0];
		TLInt[] tmpVar4 = new TLInt[1];
		lCreate(tmpVar4);
		a = tmpVar4[0];

		TLInt[] subRef = {p_sub1};
		lSub(p, d, subRef);
		p_sub1 = subRef[0];
		TLInt[] copyRef = {q};
		lCopy(copyRef, p_sub1);
		q = copyRef[0];

		// write p - 1 as q * 2^r with q odd
		r = 0;
		while (lIsEven(q)) {
			TLInt[] shifted = {d};
			lShrNum(q, shifted, 1);
			TLInt[] first = {shifted[0]};
			TLInt[] second = {q};
			lSwap(first, second);
			d = first[0];
			q = second[0];
			r++;
		}

		// pick a random witness
		j = lLength(p);
		if (j <= 1) {
			// For a single-digit p, a zero witness is replaced by p-1.
			int rnd = SBRandom.sbRndGenerate(p.Digits[0] - 1);
			a.Digits[0] = p.Digits[0] - rnd - 1;
			if (a.Digits[0] == 0) a.Digits[0] = p.Digits[0] - 1;
		} else {
			TLInt[] genRef = {a};
			// The witness is generated one length unit shorter than p, so it stays below p.
			lGenerate(genRef, j - 1);
			a = genRef[0];
		}

		try {
			TLInt[] powRef = {d};
			lmModPower(a, q, p, powRef, cb, o, true);
			y = powRef[0];
		} catch (Exception e) {
			if (SBBaseClasses.defaultExceptionHandler(e, "")) throw e;
			lDestroy(new TLInt[]{a});
			lDestroy(new TLInt[]{q});
			lDestroy(new TLInt[]{d});
			lDestroy(new TLInt[]{p_sub1});
			// res selects whether cancellation throws or returns false.
			if (res) throw new EElMathException("Mathematical operation canceled");
			return false;
		}

		// y = a^q mod p. A value of 1 or p-1 passes at once; otherwise y is squared up to r-1
		// times looking for p-1.
		if (!lIsOne(y) && !lEqual(y, p_sub1)) {
			k = 0;
			while (true) {
				if (Integer.compareUnsigned(r, k) <= 0) {
					lDestroy(new TLInt[]{p_sub1});
					lDestroy(new TLInt[]{y});
					lDestroy(new TLInt[]{q});
					lDestroy(new TLInt[]{a});
					return false;
				}
				k++;
				if (Integer.compareUnsigned(r, k) <= 0 || lEqual(y, p_sub1)) {
					if (!lEqual(y, p_sub1)) continue;
					lDestroy(new TLInt[]{a});
					lDestroy(new TLInt[]{q});
					lDestroy(new TLInt[]{y});
					lDestroy(new TLInt[]{p_sub1});
					return result;
				}
				TLInt[] squareRef = {q};
				lMult(y, y, squareRef);
				q = squareRef[0];
				TLInt[] modRef = {y};
				lModEx(q, p, modRef);
				y = modRef[0];
			}
		}
		lDestroy(new TLInt[]{a});
		lDestroy(new TLInt[]{q});
		lDestroy(new TLInt[]{y});
		lDestroy(new TLInt[]{p_sub1});
		return result;
	}

}
