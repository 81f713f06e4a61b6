package obnorix.Base;
import org.freepascal.rtl.system;

public final class SBMath {

	public static final void lInit(final TLInt[] inst, final long value) {
		final TLInt num = inst[0];

		// Deal with sign
		if (value < 0)
			num.Sign = false;
		else
			num.Sign = true;

		long nval = value;

		if (nval < 0)
			nval = -nval;

		// Fill in
		if (nval > 0xffffffffL) {
			inst[0].Length = 2;
			inst[0].Digits[0] = (int) (nval);
			inst[0].Digits[1] = (int) (nval >>> 32);
		} else {
			inst[0].Length = 1;
			inst[0].Digits[0] = (int) (nval);
		}

		// Clear digits above Length
		final int l1 = inst[0].Length + 1;
		// Keeps every digit at index Length and above zero; 0x300 (768) is the digit capacity used
		// throughout. With Length 2 this clears Digits[2] to Digits[767].
		if (l1 <= 0x300) {
			for (int i = l1; i <= 0x300; i++)
				inst[0].Digits[i - 1] = 0;
		}
	}

	/**
	 * Creates an instance of TLInt with the value 1.
	 *
	 * @param inst Pointer to the big integer to allocate memory for.
	 */
	public static final void lCreate(final TLInt[] inst) {
		inst[0] = null;

		inst[0] = new TLInt();

		// Set default value
		inst[0].Length = 1;
		inst[0].Digits[0] = 1;
		// Every digit but the lowest is zeroed, so the value is exactly 1.
		for (int i = 2; i <= 0x300; i++)
			inst[0].Digits[i - 1] = 0;
		inst[0].Sign = true;
		inst[0].Disposed = false;
	}

	public static final void lGenerate(final TLInt[] inst, final int length) {
		try {
			// Lengths above the 768-digit capacity are rejected before any digit is written.
			if (length > 768) {
				throw new EElMathException("Number too large");
			}
			if (length >= 1) {
				for (int i = 1; i <= length; i++)
					inst[0].Digits[i - 1] = SBRandom.sbRndGenerate(0);
			}

			inst[0].Length = length;
			inst[0].Sign = true;

			// Clear digits above Length
			final int l1 = inst[0].Length + 1;
			if (l1 <= 0x300) {
				for (int i = l1; i <= 0x300; i++)
					inst[0].Digits[i - 1] = 0;
			}
		} catch (Throwable undeclared$) {
			throw rethrow$(undeclared$);
		}
	}

	/**
	 * Disposes of a big integer. Do not use big integers following this call.
	 *
	 * @param inst Pointer to the big integer to dispose of.
	 */
	public static final void lDestroy(final TLInt[] inst) {
		try {
			if (inst[0] == null) {
				return;
			}
			// A null reference returns quietly, but disposing of the same object twice throws.
			if (inst[0].Disposed) {
				throw new EElMathException("Object already disposed of");
			}
			// The digits are wiped before the reference is dropped.
			inst[0].Length = 0;
			for (int i = 1; i <= 0x300; i++)
				inst[0].Digits[i - 1] = 0;

			inst[0].Disposed = true;
			// Clears the caller's reference as well.
			inst[0] = null; // GC
		} catch (Throwable undeclared$) {
			throw rethrow$(undeclared$);
		}
	}

	/**
	 * Converts a decimal digit (0..15) to a hexadecimal one ('0'..'F').
	 *
	 * @param b A digit to convert.
	 * @return The converted hexadecimal digit.
	 */
	public static final char decToHexDigit(final int b) {
		// b must be 0..15; 11 gives 'B'.
		if (b >= 10)
			return system.fpc_char_to_uchar((byte) (0xff & (b - 10 + (byte) ('A'))));
		else
			return system.fpc_char_to_uchar((byte) (0xff & (b + (byte) ('0'))));
	}

	public static final int hexToDecDigit(final char c) {
		// Accepts either case; any other character yields -1.
		final char cu = system.upCase(c);
		if ((cu >= '0') && (cu <= '9'))
			return cu - (byte) ('0');
		else if ((cu >= 'A') && (cu <= 'F'))
			return cu - (byte) ('A') + 10;
		else
			return -1;
	}

	public static final String decToHex(final int digits) {
		final char[] ascii = new char[8];
		// Always eight characters, most significant nibble first: 0x1A gives "0000001A".
		ascii[7] = decToHexDigit(0xf & digits);
		ascii[6] = decToHexDigit(0xf & (digits >>> 4));
		ascii[5] = decToHexDigit(0xf & (digits >>> 8));
		ascii[4] = decToHexDigit(0xf & (digits >>> 12));
		ascii[3] = decToHexDigit(0xf & (digits >>> 16));
		ascii[2] = decToHexDigit(0xf & (digits >>> 20));
		ascii[1] = decToHexDigit(0xf & (digits >>> 24));
		ascii[0] = decToHexDigit(0xf & (digits >>> 28));
		return new String(ascii);
	}

	/**
	 * Converts a big integer to its string representation in hexadecimal format.
	 *
	 * @param s Big integer to convert.
	 * @return A string value read from the big integer.
	 */
	public static final String lToStr(final TLInt s) {
		try {
			if (s.Length > 0x300)
				throw new EElMathException("Number too large");

			String t;
			// Sign false means negative.
			if (s.Sign == false)
				t = "-";
			else
				t = "";
			final int l = s.Length;
			if (l >= 1) {
				// Highest digit first, eight hex characters per digit, so Digits {5, 1} gives
				// "0000000100000005". Length 0 gives "" or "-".
				for (int i = l; i >= 1; i--)
					t = t + SBMath.decToHex(s.Digits[i - 1]);
			}
			return t;
		} catch (Throwable undeclared$) {
			throw rethrow$(undeclared$);
		}
	}

	/**
	 * Converts a big integer to its string representation in base64 format.
	 *
	 * @param s Big integer to convert.
	 * @return A base64 value read from the big integer.
	 */
	public static final String lToBase64(final TLInt s)
			throws EElMathException {
		final int l = SBMath.lLength(s);
		byte[] t = new byte[0];
		byte[] result = new byte[0];

		if (l > 0x300)
			throw new EElMathException("Number too large");

		try {
			// Reading in value
			final byte[][] tB1 = new byte[1][];
			system.fpc_initialize_array_dynarr(tB1, 0);
			tB1[0] = t;
			SBMath.lIntToPointer(s, tB1);
			t = tB1[0];

			// Encoding; the first call only determines the output length
			int outlen = 0;
			final byte[][] tB = new byte[1][];
			system.fpc_initialize_array_dynarr(tB, 0);
			tB[0] = result;
			result = new byte[0];
			final int fakelen[] = {
					outlen
			};
			// The first call gets a zero length only to learn the needed size in fakelen; the
			// buffer is then allocated and the encoding repeated.
			SBEncoding.base64Encode(t, tB, fakelen, false);
			result = tB[0];
			outlen = fakelen[0];
			result = SBBufferUtils.newByteArray(outlen);
			final int fakelen1[] = {
					outlen
			};
			final byte[][] tB2 = new byte[1][];
			system.fpc_initialize_array_dynarr(tB2, 0);
			tB2[0] = result;
			SBEncoding.base64Encode(t, tB2, fakelen1, false);
			result = tB2[0];
			// Trims to the length reported by the second call.
			result = (byte[]) system.fpc_setlength_dynarr_generic(result,
					new byte[fakelen1[0]], false, true);

			// Sending out the result
			return SBUtils.stringOfBytes(result);
		} finally {
			final byte[][] tB3 = new byte[1][];
			system.fpc_initialize_array_dynarr(tB3, 0);
			tB3[0] = t;
			SBUtils.releaseArray(tB3);
			t = tB3[0];

			final byte[][] tB4 = new byte[1][];
			system.fpc_initialize_array_dynarr(tB4, 0);
			tB4[0] = result;
			SBUtils.releaseArray(tB4);
			result = tB4[0];
		}
	}

	/**
	 * Computes result = (data ** power) % m.
	 *
	 * @param data Input value for exponential-modular exponentiation.
	 * @param power Exponent for exponential-modular exponentiation.
	 * @param m Modulus for exponential-modular exponentiation.
	 * @param result Result of exponential-modular exponentiation.
	 */
	public static final void lModPower(final TLInt data, final TLInt power,
			final TLInt m, final TLInt[] result) throws EElMathException {
		// Validate parameters
		if (data.Length > 0x300)
			throw new EElMathException("Number too large");

		if (power.Length > 0x300)
			throw new EElMathException("Number too large");

		if (m.Length > 0x300)
			throw new EElMathException("Number too large");

		// Catch division by zero
		if (lNull(m))
			throw new EElMathException("Division by zero");

		// Creating temp instances
		final TLInt[] b1 = new TLInt[1];
		SBMath.lCreate(b1);
		TLInt result1 = b1[0];

		final TLInt[] b2 = new TLInt[1];
		SBMath.lCreate(b2);
		TLInt t = b2[0];

		// Special case for power=1
		if ((power.Length == 1) && (power.Digits[0] == 1)) {
			final TLInt[] sb1 = {
					result[0]
			};
			SBMath.lMod(data, m, sb1);
			result[0] = sb1[0];
			final TLInt[] sb2 = {
					result1
			};
			SBMath.lDestroy(sb2);
			result1 = sb2[0];

			final TLInt[] sb3 = {
					t
			};
			SBMath.lDestroy(sb3);
			t = sb3[0];

			return;
		}

		// Creating temp instances
		final TLInt[] b3 = new TLInt[1];
		SBMath.lCreate(b3);
		final TLInt pws = b3[0];

		final TLInt[] b4 = new TLInt[1];
		SBMath.lCreate(b4);
		TLInt dws = b4[0];

		TLInt pw;

		// Assigning power to temporary var pws as div 2 is executed
		// over it
		final TLInt[] sb4 = {
				pws
		};
		// Halving works on this copy, so the caller's power keeps its value.
		lCopy(sb4, power);
		pw = sb4[0];

		// Special case of power is odd
		if (!lIsEven(pw)) {
			// Get previous even value
			final TLInt[] sb5 = {
					pw
			};
			lDec(sb5);
			pw = sb5[0];

			// Divide power by two
			final TLInt[] sb6 = {
					pw
			};
			lShr(sb6);
			pw = sb6[0];

			// Recursively solve power
			final TLInt[] sb7 = {
					result1
			};
			lModPower(data, pw, m, sb7);
			result1 = sb7[0];
			// Multiply previous solution with itself
			final TLInt[] sb8 = {
					dws
			};
			lMult(result1, result1, sb8);
			dws = sb8[0];

			// Divide m to return modulus
			final TLInt[] sb9 = {
					t
			};
			// Reducing after every product keeps the operands of the next multiplication below m.
			lMod(dws, m, sb9);
			t = sb9[0];

			// Multiply result with Data
			final TLInt[] sb10 = {
					result1
			};
			lMult(t, data, sb10);
			result1 = sb10[0];

			// Divide m to return modulus
			final TLInt[] sb11 = {
					result[0]
			};
			lMod(result1, m, sb11);
			result[0] = sb11[0];
		} else {
			// Divide power by two
			final TLInt[] sb25Aad = {
					pw
			};
			lShr(sb25Aad);
			pw = sb25Aad[0];

			// Recursively solve power
			final TLInt[] sb12 = {
					result1
			};
			lModPower(data, pw, m, sb12);
			result1 = sb12[0];

			// Multiply by self
			final TLInt[] sb13 = {
					t
			};
			lMult(result1, result1, sb13);
			t = sb13[0];

			final TLInt[] sb14 = {
					result[0]
			};
			lMod(t, m, sb14);
			result[0] = sb14[0];
		}

		final TLInt[] sb15 = {
				pw
		};
		lDestroy(sb15);
		pw = sb15[0];

		final TLInt[] sb16 = {
				result1
		};
		lDestroy(sb16);
		result1 = sb16[0];

		final TLInt[] sb17 = {
				t
		};
		lDestroy(sb17);
		t = sb17[0];

		final TLInt[] sb18 = {
				dws
		};
		lDestroy(sb18);
		dws = sb18[0];
	}

	/**
	 * Calculates the greatest common divisor of two big integers.
	 *
	 * @param a First big integer.
	 * @param b Second big integer.
	 * @param dc Greatest common divisor of a & b.
	 * @param b1 Modulus inverse, such as a*b1 mod b = 1.
	 */
	public static final void lgcd(TLInt a, TLInt b, final TLInt[] dc,
			final TLInt[] b1) {
		try {
			// Validate parameters
			if (b.Length > 0x300)
				throw new EElMathException("Number too large");

			if (a.Length > 0x300)
				throw new EElMathException("Number too large");

			// Catch division by zero
			if (lNull(b) || lNull(a))
				throw new EElMathException("Division by zero");

			// Initialize

			final TLInt[] b2 = new TLInt[1];
			SBMath.lCreate(b2);
			TLInt u = b2[0];

			final TLInt[] b3 = new TLInt[1];
			SBMath.lCreate(b3);
			TLInt v = b3[0];

			final TLInt[] b4 = new TLInt[1];
			SBMath.lCreate(b4);
			TLInt uc = b4[0];

			final TLInt[] b5 = new TLInt[1];
			SBMath.lCreate(b5);
			TLInt vc = b5[0];

			// s1 keeps the value 1 set by lCreate
			final TLInt[] b6 = new TLInt[1];
			SBMath.lCreate(b6);
			TLInt s1 = b6[0];

			final TLInt[] b7 = new TLInt[1];
			SBMath.lCreate(b7);
			TLInt s2 = b7[0];

			final TLInt[] b8 = new TLInt[1];
			SBMath.lCreate(b8);
			TLInt t1 = b8[0];

			final TLInt[] b9 = new TLInt[1];
			SBMath.lCreate(b9);
			TLInt tmp = b9[0];

			final TLInt[] b10 = new TLInt[1];
			SBMath.lCreate(b10);
			TLInt g = b10[0];

			final TLInt[] b11 = new TLInt[1];
			SBMath.lCreate(b11);
			final TLInt one = b11[0];

			// Make duplicate variables
			final TLInt[] sb1 = {
					u
			};
			lCopy(sb1, b);
			u = sb1[0];

			final TLInt[] sb2 = {
					v
			};
			lCopy(sb2, a);
			v = sb2[0];

			g.Length = 1;
			g.Digits[0] = 1;

			// Remove common factors of two, collecting them in g
			while (lIsEven(u) && lIsEven(v)) {
				final TLInt[] sb3 = {
						u
				};
				lShr(sb3);
				u = sb3[0];

				final TLInt[] sb4 = {
						v
				};
				lShr(sb4);
				v = sb4[0];

				final TLInt[] sb5 = {
						g
				};
				lShl(sb5);
				g = sb5[0];
			}

			// Binary extended algorithm, keeping s1*u + s2*v = uc and
			// t1*u + t2*v = vc
			final TLInt[] sb6 = {
					uc
			};
			lCopy(sb6, u);
			uc = sb6[0];

			final TLInt[] sb7 = {
					vc
			};
			lCopy(sb7, v);
			vc = sb7[0];

			final TLInt[] sb8 = {
					s2
			};
			lZero(sb8);
			s2 = sb8[0];

			final TLInt[] sb9 = {
					t1
			};
			lZero(sb9);
			t1 = sb9[0];

			one.Length = 1;
			one.Digits[0] = 1;

			TLInt t2 = one;

			// Each pass halves uc and vc down to odd values, then subtracts the smaller from the
			// larger and updates that value's coefficient pair the same way, so both identities
			// still hold. The loop stops once uc reaches zero, leaving the reduced divisor in vc.
			for (;;) {
				while (lIsEven(uc)) {
					final TLInt[] sb10 = {
							uc
					};
					lShr(sb10);
					uc = sb10[0];

					// Adding v to s1 and subtracting u from s2 leaves s1*u + s2*v unchanged (v*u -
					// u*v = 0), so the pair can then be halved along with uc.
					if (!lIsEven(s1) || !lIsEven(s2)) {
						final TLInt[] sb11 = {
								tmp
						};
						// The sum goes into tmp and is swapped into s1, so the old s1 object
						// becomes the next scratch value.
						lAdd(s1, v, sb11);
						final TLInt[] sb12 = {
								s1
						};
						final TLInt[] sb13 = {
								sb11[0]
						};
						lSwap(sb12, sb13);
						s1 = sb12[0];
						tmp = sb13[0];

						final TLInt[] sb14 = {
								s1
						};
						lShr(sb14);
						s1 = sb14[0];

						final TLInt[] sb15 = {
								tmp
						};
						lSub(s2, u, sb15);
						final TLInt[] sb16 = {
								s2
						};
						final TLInt[] sb17 = {
								sb15[0]
						};
						lSwap(sb16, sb17);
						s2 = sb16[0];
						tmp = sb17[0];

						final TLInt[] sb18 = {
								s2
						};
						lShr(sb18);
						s2 = sb18[0];

					} else {
						final TLInt[] sb19 = {
								s1
						};
						lShr(sb19);
						s1 = sb19[0];

						final TLInt[] sb20 = {
								s2
						};
						lShr(sb20);
						s2 = sb20[0];

					}
				}

				while (lIsEven(vc)) {
					final TLInt[] sb21 = {
							vc
					};
					lShr(sb21);
					vc = sb21[0];

					// Same adjustment for the pair tied to vc: t1 gains v and t2 loses u, so t1*u
					// + t2*v is unchanged.
					if (!lIsEven(t1) || !lIsEven(t2)) {
						final TLInt[] sb22 = {
								tmp
						};
						lAdd(t1, v, sb22);
						final TLInt[] sb23 = {
								t1
						};
						final TLInt[] sb24 = {
								sb22[0]
						};
						lSwap(sb23, sb24);
						t1 = sb23[0];
						tmp = sb24[0];

						final TLInt[] sb25 = {
								t1
						};
						lShr(sb25);
						t1 = sb25[0];

						final TLInt[] sb26 = {
								tmp
						};
						lSub(t2, u, sb26);
						final TLInt[] sb27 = {
								t2
						};
						final TLInt[] sb28 = {
								sb26[0]
						};
						lSwap(sb27, sb28);
						t2 = sb27[0];
						tmp = sb28[0];

						final TLInt[] sb29 = {
								t2
						};
						lShr(sb29);
						t2 = sb29[0];

					} else {
						final TLInt[] sb30 = {
								t1
						};
						lShr(sb30);
						t1 = sb30[0];

						final TLInt[] sb31 = {
								t2
						};
						lShr(sb31);
						t2 = sb31[0];

					}
				}

				// Here uc >= vc, so uc - vc is never negative; s1 and s2 lose t1 and t2 so the
				// identity for uc still holds.
				if (!lGreater(vc, uc)) {
					final TLInt[] sb32 = {
							uc
					};
					lSub(uc, vc, sb32);
					uc = sb32[0];

					final TLInt[] sb33 = {
							tmp
					};
					lSub(s1, t1, sb33);
					final TLInt[] sb34 = {
							s1
					};
					final TLInt[] sb35 = {
							sb33[0]
					};
					SBMath.lSwap(sb34, sb35);
					s1 = sb34[0];
					tmp = sb35[0];

					final TLInt[] sb36 = {
							tmp
					};
					lSub(s2, t2, sb36);
					final TLInt[] sb37 = {
							s2
					};
					final TLInt[] sb38 = {
							sb36[0]
					};
					SBMath.lSwap(sb37, sb38);
					s2 = sb37[0];
					tmp = sb38[0];

				} else {
					final TLInt[] sb39 = {
							vc
					};
					SBMath.lSub(vc, uc, sb39);
					vc = sb39[0];

					final TLInt[] sb40 = {
							tmp
					};
					SBMath.lSub(t1, s1, sb40);
					final TLInt[] sb41 = {
							t1
					};
					final TLInt[] sb42 = {
							sb40[0]
					};
					SBMath.lSwap(sb41, sb42);
					t1 = sb41[0];
					tmp = sb42[0];

					final TLInt[] sb43 = {
							tmp
					};
					SBMath.lSub(t2, s2, sb43);
					final TLInt[] sb44 = {
							t2
					};
					final TLInt[] sb45 = {
							sb43[0]
					};
					SBMath.lSwap(sb44, sb45);
					t2 = sb44[0];
					tmp = sb45[0];
				}

				if (lNull(uc))
					break;
			}

			// The divisor is g * vc
			final TLInt[] sb46 = {
					tmp
			};
			SBMath.lMult(g, vc, sb46);
			final TLInt[] sb47 = {
					g
			};
			final TLInt[] sb48 = {
					sb46[0]
			};
			SBMath.lSwap(sb47, sb48);
			g = sb47[0];
			tmp = sb48[0];

			// Make the coefficient non-negative
			while (lIsNegative(t2)) {
				final TLInt[] sb49 = {
						tmp
				};
				SBMath.lAdd(t2, b, sb49);
				final TLInt[] sb50 = {
						sb49[0]
				};
				final TLInt[] sb51 = {
						t2
				};
				SBMath.lSwap(sb50, sb51);
				tmp = sb50[0];
				t2 = sb51[0];
			}

			final TLInt t3;
			if (t2 != one)
				t3 = t2;
			else
				t3 = one;

			final TLInt[] sb52 = {
					dc[0]
			};
			SBMath.lCopy(sb52, g);
			dc[0] = sb52[0];

			final TLInt[] sb53 = {
					b1[0]
			};
			SBMath.lCopy(sb53, t3);
			b1[0] = sb53[0];
		} catch (Throwable undeclared$) {
			throw rethrow$(undeclared$);
		}
	}

}
