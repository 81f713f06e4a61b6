/*
 * Fixed-capacity big-integer arithmetic on TLInt values: Digits holds 32-bit words, least
 * significant first, Length counts those in use, Sign is true for non-negative, and storage ends
 * at MAXDIGIT words. Results come back through one-element arrays, and several methods swap
 * objects between those slots and scratch numbers, so callers read the slot back after each call.
 * Conversions, shifts, addition, subtraction and comparison support multiplication, division and
 * remainders. These in turn support three modular-exponentiation paths (recursive, reduction with
 * lbm and lbMod, Montgomery) and the prime tests and generators that use SmallPrimes from the
 * static initializer. Many routines expect digits above Length to be zero.
 */
package obnorix.Base;

import org.freepascal.rtl.FpcPointerThreadVar;
import org.freepascal.rtl.system;
import org.freepascal.rtl.TObject;


public final class SBMath {

    public static final String sDivisionByZero = "Division by zero";

    /**
     * Digit capacity: every routine rejects a Length above it, and 768 words hold 24576 bits.
     * Clearing loops write up to Digits[MAXDIGIT - 1].
     */
    public static final short MAXDIGIT = 768;

    public static final String sNumberTooLarge = "Number too large";

	public static final byte RandKeyLength = 2;

	static final String SMathOperationCanceled = "Mathematical operation canceled";

    static final short SmallPrimesCount = 2048;

    /**
     * Filled once by the static initializer with the first 2048 primes in ascending order, so
     * SmallPrimes[0] is 2. lIsPrime divides by entries 0 to 511. lGenPrime keeps residues for
     * entries 1 to 300 and lGenPrimeEx for entries 1 to 2047, skipping 2 because their candidates
     * are odd.
     */
    static int[] SmallPrimes = new int[SmallPrimesCount];

    /**
     * Upper-case hex digit characters as bytes, indexed by nibble value in pointerToLInt; nibble
     * 11 selects 'B'.
     */
    static byte[] HexSyms = new byte[16];

    // Per-thread temporaries
    static FpcPointerThreadVar Q1, R1, R2;

    static {
       
    	// The first 2048 primes from 2, each as two chars (high, low); all are below 65536.
    	StringBuilder primes = new StringBuilder();
    	// Runs n upward until 2048 pairs of characters have been collected, one pair per prime
    	// found.
    	for (int n = 2; primes.length() < 2 * SmallPrimesCount; n++) {
    		// Trial division: d rises from 2 until it divides n or its square passes n, so n is
    		// prime exactly when the loop ended on the square bound. For n = 9 the loop stops at d
    		// = 3 with 9 = d * d, and 9 is skipped; for n = 2 it stops at once because 4 > 2.
    		int d = 2;
    		while (d * d <= n && n % d != 0)
    			d++;
    		if (d * d > n)
    			primes.append('\0').append((char) n);
    	}
    	// The collected string is handed to fpc_tcon_cardinal_array_from_string, with
    	// SmallPrimesCount entries of SmallPrimes requested from it.
    	system.fpc_tcon_cardinal_array_from_string(
    			primes.toString(),
    			SmallPrimes, 0, SmallPrimesCount);
    	
    	system.fpc_tcon_byte_array_from_string(
    			"0123456789ABCDEF", HexSyms, 0, 0x10);

		// Each thread-variable holder is created once here. lbMod lazily puts one TLInt per thread
		// into each holder and reuses it on later calls from that thread.
		Q1 = new FpcPointerThreadVar();
		R1 = new FpcPointerThreadVar();
		R2 = new FpcPointerThreadVar();
    }

    /**
     * Reads the whole array; a null table gives length 0. The four-argument form copies the bytes
     * before conversion.
     */
    public static final void pointerToLInt(TLInt[] num, byte[] table) {
        pointerToLInt(num, table, 0, table != null ? table.length : 0);
    }

    /**
     * Builds num[0] from big-endian bytes by turning them into a hex string and parsing it with
     * lInit, so the most significant byte comes first in table. num[0] receives a new object from
     * lCreate; the caller's earlier object is not modified. Leading zero bytes are dropped first,
     * and an all-zero or empty table gives zero with Length 1.
     */
    public static final void pointerToLInt(TLInt[] num, byte[] table, int size) {
        // The catch rethrows the same throwable unchanged through rethrow$, so EElMathException
        // leaves the method without a throws clause; the same wrapper recurs throughout the class.
        try {
            final byte[] symbols = HexSyms;
            int i;
            int j;
            // Number of whole 32-bit words in size bytes, checked against MAXDIGIT before anything
            // is allocated. The Length set from it is overwritten when lInit parses the string.
            final int hdsz = size >>> 2;

            if (hdsz > MAXDIGIT) {
                throw new EElMathException("Number too large");
            }

            TLInt[] tempNum = new TLInt[1];
            lCreate(tempNum);
            num[0] = tempNum[0];
            num[0].Length = hdsz;

            /* remove leading zeros */
            i = 0;
            while ((i < size) && (table[i] == 0)) i++;

            /* hex string conversion */
            char[] hexval = (char[]) system.fpc_setlength_dynarr_generic(new char[0], new char[((size - i) << 1)], false, true);

            // Each byte becomes two characters, high nibble first, so the bytes {0x01, 0xAB} left
            // after the skipped zeros give "01AB", which lInit reads as 0x000001AB.
            for (j = i; j < size; j++) {
                hexval[(j - i) << 1] = (char) (symbols[(table[j] & 0xFF) >>> 4] & 0xFF);
                hexval[((j - i) << 1) + 1] = (char) (symbols[(table[j] & 0xF)] & 0xFF);
            }

            TLInt[] tempNum1 = new TLInt[1];
            tempNum1[0] = num[0];
            lInit(tempNum1, new String(hexval));
            num[0] = tempNum1[0];
        } catch (Throwable e) {
            throw rethrow$(e);
        }
    }

    /**
     * Copies len bytes from ptr starting at startIndex into a fresh array and converts that copy.
     */
    public static final void pointerToLInt(TLInt[] num, byte[] ptr, int startIndex, int len) {
        byte[] tempPtr = (byte[]) system.fpc_setlength_dynarr_generic(new byte[0], new byte[len], false, true);
        SBBufferUtils.sbMove(ptr, startIndex, tempPtr, 0, len);

        TLInt[] tempNum = new TLInt[1];
        tempNum[0] = num[0];
        pointerToLInt(tempNum, tempPtr, tempPtr != null ? tempPtr.length : 0);
        num[0] = tempNum[0];
    }

    /**
     * Writes the magnitude of num as big-endian bytes with all leading zero bytes removed.
     * szPtr[0] is the capacity of dataPtr[0] on entry and the number of bytes written on return.
     * Zero writes nothing and returns 0, and a value needing more bytes than the capacity throws.
     * For 0x1AB, the four bytes 00 00 01 AB shrink to 01 AB and szPtr[0] becomes 2.
     */
    public static final void lIntToPointerTrunc(final TLInt num, final byte[][] dataPtr, final int[] szPtr) {
        try {
            byte[] buf = new byte[0];
            int sz;
            int i;

            // Four bytes per digit; the lIntToPointer call below resizes the buffer and reports
            // the actual length in sz1.
            sz = lLength(num) << 2;
            buf = (byte[]) system.fpc_setlength_dynarr_generic(buf, new byte[sz], false, true);
            byte[][] buf1 = new byte[][] {null};
            system.fpc_initialize_array_dynarr(buf1, 0);
            buf1[0] = buf;
            final int[] sz1 = new int[] {sz};
            lIntToPointer(num, buf1, sz1);
            buf = buf1[0];
            sz = sz1[0];
            i = 0;
            while ((i < sz) && (buf[i] == 0)) i++;
    
            if (sz <= i) {
                szPtr[0] = 0;
            } else {
                if (sz - i > szPtr[0]) {
                    throw new EElMathException("Output buffer too small");
                }
    
                szPtr[0] = sz - i;
                SBBufferUtils.sbMove(buf, i, dataPtr[0], 0, szPtr[0]);
            }
        } catch (Throwable e) {
            throw rethrow$(e);
        }
    }

    /**
     * Writes the magnitude into ptr[0], resized to exactly four bytes per digit, each digit
     * big-endian. Leading zero bytes of the top digit are kept and the sign is not written. A
     * Length of 0 yields an empty array. For digits {0x1AB, 0x2} the output is 00 00 00 02 00 00
     * 01 AB.
     */
    public static final void lIntToPointer(TLInt num, byte[][] ptr) {
        int i;
        int sz;

        sz = num.Length << 2;
        ptr[0] = (byte[]) system.fpc_setlength_dynarr_generic(ptr[0], new byte[sz], false, true);

        // most significant digit first (big-endian)
        if (num.Length >= 1) {
            // i counts down from Length to 1, and digit i - 1 lands at byte offset (Length - i) *
            // 4, so the top digit fills bytes 0 to 3.
            i = num.Length + 1;
            do {
                i--;

                ptr[0][(num.Length - i) << 2] = (byte) ((num.Digits[i - 1] >>> 24) & 0xFF);
                ptr[0][((num.Length - i) << 2) + 1] = (byte) ((num.Digits[i - 1] >>> 16) & 0xFF);
                ptr[0][((num.Length - i) << 2) + 2] = (byte) ((num.Digits[i - 1] >>> 8) & 0xFF);
                ptr[0][((num.Length - i) << 2) + 3] = (byte) ((num.Digits[i - 1]) & 0xFF);
            } while (i != 1);
        }
    }

    /**
     * Same conversion, also reporting the array length in size[0]; any value already in size[0] is
     * ignored.
     */
    public static final void lIntToPointer(TLInt num, byte[][] ptr, int[] size) {
        byte[][] temp = new byte[][] {null};
        system.fpc_initialize_array_dynarr(temp, 0);
        temp[0] = ptr[0];
        lIntToPointer(num, temp);
        ptr[0] = temp[0];
        size[0] = ptr[0] != null ? ptr[0].length : 0;
    }

    /**
     * Copies the bytes into ptr[0] starting at startIndex only when they fit in size[0]. Either
     * way size[0] ends as the required byte count, so a first call with size[0] = 0 returns false
     * for any nonzero Length and reports how much room to provide. Nothing is copied on false.
     */
    public static final boolean lIntToPointer(TLInt num, byte[][] ptr, int startIndex, int[] size) {
        boolean result;

        byte[] buf = SBUtils.emptyArray();

        byte[][] buf1 = new byte[][] {null};
        system.fpc_initialize_array_dynarr(buf1, 0);
        buf1[0] = buf;
        lIntToPointer(num, buf1);
        buf = buf1[0];
        if ((buf != null ? buf.length : 0) > size[0]) {
            size[0] = buf != null ? buf.length : 0;
            result = false;
        } else {
            size[0] = buf != null ? buf.length : 0;
            SBBufferUtils.sbMove(buf, 0, ptr[0], startIndex, buf != null ? buf.length : 0);
            result = true;
        }
        return result;
    }

    /**
     * Converts to bytes as lIntToPointer does, so the top digit's leading zero bytes are included,
     * and passes them to SBBufferUtils.binaryToString. The byte buffer is released afterwards
     * through SBUtils.releaseArray.
     */
    public static final String lIntToHex(TLInt num) {
        byte[] buf = new byte[0];
        int sz = lLength(num) << 2;
        buf = (byte[]) system.fpc_setlength_dynarr_generic(buf, new byte[sz], false, true);
        byte[][] buf1 = new byte[][] {null};
        system.fpc_initialize_array_dynarr(buf1, 0);
        buf1[0] = buf;
        int[] sz1 = new int[] {sz};
        lIntToPointer(num, buf1, sz1);
        buf = buf1[0];
        String result = SBBufferUtils.binaryToString(buf, 0, sz1[0]);
        byte[][] buf2 = new byte[][] {null};
        system.fpc_initialize_array_dynarr(buf2, 0);
        buf2[0] = buf;
        SBUtils.releaseArray(buf2);
        return result;
    }

    /**
     * Replaces the upper 32 bits of value[0] and keeps the lower 32; for 0x0000000100000002 and
     * high 5 the result is 0x0000000500000002. lModSh uses it to put a running remainder above the
     * next digit.
     */
    public static final void setHighInt(long[] value, int high) {
        value[0] = (high & 0xFFFFFFFFL) << 32 | 0xFFFFFFFFL & value[0];
    }

    /**
     * Replaces the lower 32 bits of value[0]. Masking low with 0xFFFFFFFFL matters: a negative int
     * would otherwise sign-extend and set every upper bit in the OR.
     */
    public static final void setLowInt(long[] value, int low) {
        value[0] = value[0] & ~0xFFFFFFFFL | low & 0xFFFFFFFFL;
    }

    /**
     * Shifts the magnitude left by one bit in place. Length must stay below MAXDIGIT because
     * Digits[Length] is written to take the bit carried out of the top digit.
     */
    public static final void lShl(TLInt[] num) {
        try {
            int i;

            if (num[0].Length >= MAXDIGIT) {
                throw new EElMathException("Number too large");
            }

            // Clearing the slot above the top digit lets the loop treat it as a zero digit that
            // only receives the carried bit.
            num[0].Digits[num[0].Length] = 0;
            // Runs from the top down so that each step still reads the unshifted digit below it.
            // For Length 1 and 0x80000001, Digits[1] becomes 1 and Digits[0] becomes 2, and Length
            // grows to 2.
            for (i = num[0].Length + 1; i >= 2; i--) {
                num[0].Digits[i - 1] = (num[0].Digits[i - 2] >>> 31) | (num[0].Digits[i - 1] << 1);
            }
            num[0].Digits[0] = num[0].Digits[0] << 1;

            if (num[0].Digits[num[0].Length] != 0) {
                num[0].Length++;
            }
        } catch (Throwable e) {
            throw rethrow$(e);
        }
    }

    /**
     * Shifts left by shift bits in place, split into whole words and the remaining 0 to 31 bits; a
     * shift of 0 does nothing. The top digit after shifting sits at index Length + words, so
     * Length + words must stay below MAXDIGIT.
     */
    public static final void lShlEx(TLInt[] num, int shift) {
        try {
            int i;
            int words;
            int bits;
            int rest;

            if (shift != 0) {
                words = shift >>> 5;
                bits = shift & 0x1F;

                if (num[0].Length + words >= MAXDIGIT) {
                    throw new EElMathException("Number too large");
                }

                // With a partial word, the bits pushed out of the top digit go into a new digit at
                // Length + words, and each destination digit combines two source digits. Shifting
                // 0xF0000001 by 36 (one word, four bits) gives Digits {0, 0x10, 0xF} and Length 3.
                if (bits != 0) {
                    rest = 32 - bits;
                    num[0].Digits[num[0].Length + words] = num[0].Digits[num[0].Length - 1] >>> rest;
                    // Destinations lie above their sources, so copying from the top down never
                    // overwrites a digit before it is read; the same holds in the whole-word
                    // branch.
                    for (i = num[0].Length; i >= 2; i--) {
                        num[0].Digits[i + words - 1] = (num[0].Digits[i - 1] << bits) | (num[0].Digits[i - 2] >>> rest);
                    }
                    num[0].Digits[words] = num[0].Digits[0] << bits;
                    for (i = words; i >= 1; i--) {
                        num[0].Digits[i - 1] = 0;
                    }

                    // Length gains the extra digit only when bits actually spilled out of the old
                    // top digit.
                    if (num[0].Digits[num[0].Length + words] == 0) {
                        num[0].Length += words;
                    } else {
                        num[0].Length = num[0].Length + words + 1;
                    }
                } else {
                    for (i = num[0].Length; i >= 1; i--) {
                        num[0].Digits[i + words - 1] = num[0].Digits[i - 1];
                    }
                    for (i = words; i >= 1; i--) {
                        num[0].Digits[i - 1] = 0;
                    }
                    num[0].Length += words;
                }
            }
        } catch (Throwable e) {
            throw rethrow$(e);
        }
    }

    /**
     * Writes src shifted left by shift bits into dest[0], leaving src unchanged, by moving one bit
     * at a time from a copy. Each source bit at position bitPos lands at bit bitPos + shift,
     * expressed here as a 1-based digit index and an offset. The cost grows with the bit length of
     * src, a zero src leaves dest with Length 0 after lTrim, and dest's Sign is not set.
     */
    public static final void lShlNum(TLInt src, TLInt[] dest, int shift) {
        try {
            int i;
            int words = shift >>> 5;
            int bits = shift % 32;
            int count;
            int bitPos;
            int bit;
            int index;
            int offset;

            if (src.Length + words + 1 > MAXDIGIT) {
                throw new EElMathException("Number too large");
            }

            TLInt[] tempRef = new TLInt[1];
            lCreate(tempRef);
            TLInt[] copyRef = {tempRef[0]};
            lCopy(copyRef, src);
            TLInt temp = copyRef[0];
            TLInt res = dest[0];

            // Clears every dest digit the result can reach, Length + words + 1 of them, because
            // bits are ORed in rather than stored.
            count = src.Length + words + 1;
            for (i = 1; i <= count; i++) {
                res.Digits[i - 1] = 0;
            }

            // move the source bit by bit to its shifted position
            bitPos = 0;
            while (!lNull(temp)) {
                bit = temp.Digits[0] & 1;
                // For src 3 and shift 33 (words 1, bits 1), bit 0 goes to index 2 at offset 1 and
                // bit 1 to index 2 at offset 2, so Digits[1] becomes 6, which is 3 shifted by 33.
                index = (bitPos >>> 5) + words + 1;
                offset = (bitPos & 0x1F) + bits;
                // An offset of 32 or more belongs to the next digit up.
                if (offset >= 32) {
                    offset -= 32;
                    index++;
                }
                res.Digits[index - 1] = (bit << offset) | res.Digits[index - 1];
                TLInt[] shrRef = {temp};
                lShr(shrRef);
                temp = shrRef[0];
                bitPos++;
            }

            // Starts from the largest possible length and lets lTrim remove empty top digits.
            res.Length = words + src.Length + 1;
            TLInt[] trimRef = {res};
            lTrim(trimRef);
            TLInt[] destroyRef = {temp};
            lDestroy(destroyRef);
        } catch (Throwable e) {
            throw rethrow$(e);
        }
    }

    /**
     * Halves the magnitude in place by shifting right one bit. Length must be below MAXDIGIT
     * because Digits[Length] is zeroed so the top digit shifts in a zero bit.
     */
    public static final void lShr(TLInt[] num) {
        try {
            int i;
            int len;

            if (num[0].Length >= MAXDIGIT) {
                throw new EElMathException("Number too large");
            }

            num[0].Digits[num[0].Length] = 0;
            len = num[0].Length;
            // Runs upward: each digit takes its own upper 31 bits plus the low bit of the next
            // digit, which has not been shifted yet. For Digits {0, 1} the result is {0x80000000,
            // 0}.
            for (i = 1; i <= len; i++) {
                num[0].Digits[i - 1] = (num[0].Digits[i] << 31) | (num[0].Digits[i - 1] >>> 1);
            }

            // A one-bit shift can empty only the top digit, so at most one digit is dropped, and
            // Length never falls below 1.
            if (num[0].Digits[num[0].Length - 1] == 0 && num[0].Length > 1) {
                num[0].Length--;
            }
        } catch (Throwable e) {
            throw rethrow$(e);
        }
    }

    /**
     * Shifts right by shift bits in place. When every digit is shifted out the value becomes zero
     * with Length 1. Length must be below MAXDIGIT.
     */
    public static final void lShrEx(TLInt[] num, int shift) {
        try {
            int i;
            int count;
            int words;
            int bits;

            if (shift != 0) {
                if (num[0].Length >= MAXDIGIT) {
                    throw new EElMathException("Number too large");
                }

                words = shift >>> 5;
                bits = shift & 0x1F;

                if (num[0].Length > words) {
                    if (bits != 0) {
                        // Each result digit joins the upper part of one source digit with the low
                        // bits of the next, working from the bottom up, since destinations lie at
                        // or below their sources. For Digits {0, 0x10} and shift 36 (one word,
                        // four bits) this leaves Digits[0] = 1 and Length 1.
                        count = num[0].Length - words - 1;
                        for (i = 1; i <= count; i++) {
                            num[0].Digits[i - 1] = (num[0].Digits[i + words] << (32 - bits)) | (num[0].Digits[i + words - 1] >>> bits);
                        }
                        num[0].Digits[num[0].Length - words - 1] = num[0].Digits[num[0].Length - 1] >>> bits;

                        // Length drops by words, or by words + 1 when the top digit has become
                        // empty and is not the only one left.
                        if (num[0].Digits[num[0].Length - words - 1] != 0 || num[0].Length - words == 1) {
                            num[0].Length -= words;
                        } else {
                            num[0].Length = num[0].Length - words - 1;
                        }
                    } else {
                        // Whole-word shift: digits move down by words and Length shrinks by the
                        // same amount; no trimming happens here.
                        count = num[0].Length - words;
                        for (i = 1; i <= count; i++) {
                            num[0].Digits[i - 1] = num[0].Digits[i + words - 1];
                        }
                        num[0].Length -= words;
                    }
                } else {
                    num[0].Length = 1;
                    num[0].Digits[0] = 0;
                }
            }
        } catch (Throwable e) {
            throw rethrow$(e);
        }
    }

    /**
     * Writes src shifted right by shift bits into dest[0]. src's value is kept, though
     * Digits[src.Length] is set to 0 because the last result digit reads it as its upper
     * neighbour. For shift 32 the lowest digit is dropped, so {a, b, c} becomes {b, c}, which is
     * how lmMul divides by 2^32.
     */
    public static final void lShrNum(TLInt src, TLInt[] dest, int shift) {
        try {
            int i;
            int words;
            int bits;
            int count;

            if (src.Length >= MAXDIGIT) {
                throw new EElMathException("Number too large");
            }

            src.Digits[src.Length] = 0;
            words = shift >>> 5;
            // the digit count is compared as an unsigned value, so it stops at 0
            count = Math.max(src.Length - words, 0);
            for (i = 1; Integer.compareUnsigned(count, i) >= 0; i++) {
                bits = shift & 0x1F;
                // The mask keeps only the low bits of the upper neighbour. When bits is 0 the mask
                // is 0, which matters because Java reduces the shift count 32 - bits to 0 and
                // would otherwise OR the whole neighbour in unshifted.
                dest[0].Digits[i - 1] = ((src.Digits[i + words] & ((1 << bits) - 1)) << (32 - bits)) | (src.Digits[i + words - 1] >>> bits);
            }

            // shift / 32 equals words for a non-negative shift. If no digits remain the result is
            // a single zero digit; otherwise empty top digits are trimmed below, keeping at least
            // one.
            dest[0].Length = src.Length - shift / 32;
            if (dest[0].Length < 1) {
                dest[0].Length = 1;
                dest[0].Digits[0] = 0;
            }
            while (dest[0].Length > 1 && dest[0].Digits[dest[0].Length - 1] == 0) {
                dest[0].Length--;
            }
        } catch (Throwable e) {
            throw rethrow$(e);
        }
    }

    /**
     * Subtracts one in place, relying on lCreate to give a fresh TLInt the value 1; lSub writes
     * the result into the same object it reads.
     */
    public static final void lDec(TLInt[] num) {
        TLInt[] deltaRef = new TLInt[1];
        lCreate(deltaRef);
        TLInt delta = deltaRef[0];
        TLInt[] resultRef = {num[0]};
        lSub(num[0], delta, resultRef);
        num[0] = resultRef[0];
        TLInt[] destroyRef = {delta};
        lDestroy(destroyRef);
    }

    /**
     * Adds one in place the same way, with lAdd writing into the object it reads.
     */
    public static final void lInc(TLInt[] num) {
        TLInt[] deltaRef = new TLInt[1];
        lCreate(deltaRef);
        TLInt delta = deltaRef[0];
        TLInt[] resultRef = {num[0]};
        lAdd(num[0], delta, resultRef);
        num[0] = resultRef[0];
        TLInt[] destroyRef = {delta};
        lDestroy(destroyRef);
    }

    /**
     * Adds the unsigned 32-bit value to the magnitude of num, writing into res[0], which may be
     * num itself. Sign is neither read nor set. Length 0 leaves res with Length 0 and no digits
     * written.
     */
    public static final void lAdd(TLInt num, int value, TLInt[] res) {
        try {
            int i;
            int j;

            if (num.Length > MAXDIGIT) {
                throw new EElMathException("Number too large");
            }

            res[0].Length = num.Length;
            if (num.Length != 0) {
                // room is how far the low digit can grow before passing 0xFFFFFFFF, so room < low
                // means value + low overflows one digit. Value 1 and low 0xFFFFFFFF give room
                // 0xFFFFFFFE, so a carry follows.
                long room = 0xFFFFFFFFL - (value & 0xFFFFFFFFL);
                long low = num.Digits[0] & 0xFFFFFFFFL;
                i = 2;
                if (room < low) {
                    // the lowest digit overflows, propagate the carry
                    res[0].Digits[0] = value + num.Digits[0];
                    // All-ones digits become zero while the carry moves up, and the first other
                    // digit takes the +1. For {0xFFFFFFFF, 0xFFFFFFFF} plus 1 both digits clear,
                    // the loop runs past Length, and a new top digit 1 gives Length 3.
                    for (; i <= num.Length; i++) {
                        if (num.Digits[i - 1] != -1) {
                            break;
                        }
                        res[0].Digits[i - 1] = 0;
                    }

                    if (num.Length < i) {
                        if (res[0].Length >= MAXDIGIT) {
                            throw new EElMathException("Number too large");
                        }
                        res[0].Digits[i - 1] = 1;
                        res[0].Length++;
                    } else {
                        res[0].Digits[i - 1] = num.Digits[i - 1] + 1;
                        i++;
                    }
                } else {
                    res[0].Digits[0] = value + num.Digits[0];
                }

                // Digits above the carry are copied unchanged; when res is num this copies each
                // digit onto itself.
                for (j = i; j <= num.Length; j++) {
                    res[0].Digits[j - 1] = num.Digits[j - 1];
                }
            }
        } catch (Throwable e) {
            throw rethrow$(e);
        }
    }

    /**
     * Signed addition into res[0]. Mixed signs become a magnitude subtraction by flipping the
     * negative operand's Sign for the duration of lSub; the flag is restored afterwards except
     * when res is that operand, because res then carries the sign lSub chose. Equal signs add
     * magnitudes and keep the shared sign.
     */
    public static final void lAdd(TLInt a, TLInt b, TLInt[] res) {
        try {
            int i;
            int carry = 0;
            long digit;

            if (a.Length > MAXDIGIT || b.Length > MAXDIGIT) {
                throw new EElMathException("Number too large");
            }

            if (!b.Sign && a.Sign) {
                b.Sign = true;
                TLInt[] resultRef = {res[0]};
                lSub(a, b, resultRef);
                res[0] = resultRef[0];
                if (res[0] != b) {
                    b.Sign = false;
                }
            } else if (!a.Sign && b.Sign) {
                a.Sign = true;
                TLInt[] resultRef = {res[0]};
                lSub(b, a, resultRef);
                res[0] = resultRef[0];
                if (res[0] != a) {
                    a.Sign = false;
                }
            } else {
                TLInt sum = res[0];
                // Magnitude addition needs a at least as long as b; otherwise the call repeats
                // with the operands swapped.
                if (b.Length <= a.Length) {
                    // Both signs are read before sum.Sign is set, because sum may be a or b and
                    // setting it would lose the original flag.
                    boolean bothCleared = !a.Sign && !b.Sign;
                    sum.Sign = true;

                    for (i = 1; i <= b.Length; i++) {
                        // Digits are widened to unsigned longs so a + b + carry, at most 2^33 - 1,
                        // cannot overflow; anything above 0xFFFFFFFF leaves one digit and a carry
                        // of 1. 0xFFFFFFFF + 1 gives digit 0 and carry 1.
                        digit = (a.Digits[i - 1] & 0xFFFFFFFFL) + (b.Digits[i - 1] & 0xFFFFFFFFL) + carry;
                        if (digit <= 0xFFFFFFFFL) {
                            carry = 0;
                        } else {
                            digit -= 4294967296L;
                            carry = 1;
                        }
                        sum.Digits[i - 1] = (int) digit;
                    }

                    for (i = b.Length + 1; i <= a.Length; i++) {
                        digit = carry + (a.Digits[i - 1] & 0xFFFFFFFFL);
                        if (digit <= 0xFFFFFFFFL) {
                            carry = 0;
                        } else {
                            digit -= 4294967296L;
                            carry = 1;
                        }
                        sum.Digits[i - 1] = (int) digit;
                    }

                    if (carry <= 0) {
                        sum.Length = a.Length;
                    } else {
                        // A final carry needs one more digit, so a must be shorter than MAXDIGIT.
                        if (a.Length >= MAXDIGIT) {
                            throw new EElMathException("Number too large");
                        }
                        sum.Digits[a.Length] = 1;
                        sum.Length = a.Length + 1;
                    }

                    if (bothCleared) {
                        sum.Sign = false;
                    }
                } else {
                    TLInt[] resultRef = {sum};
                    lAdd(b, a, resultRef);
                }
            }
        } catch (Throwable e) {
            throw rethrow$(e);
        }
    }

  /**
   * Parses a hex string, optionally starting with '-', into tli[0], filling digits from the end of
   * the string so the last eight characters form Digits[0]. Characters are expected to be hex
   * digits as read by hexToDecDigit. A null or empty string gives zero with Length 1. Leading zero
   * characters produce zero top digits that stay counted in Length, and digits above Length are
   * not cleared.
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
        // For a leading '-', Sign becomes false and the text returned by stringSubstring(str, 2)
        // is parsed as the magnitude.
        sign = (str.charAt(0) != '-');
        if (!sign) s = SBStrUtils.stringSubstring(str, 2);
        j = s == null ? 0 : s.length();
        l = 1;
        // eight hex characters per digit, read from the end of the string
        while (j - word0 >= 1) {
            // word0 counts characters already consumed, and positions before the start of the
            // string stay zero nibbles. "1ABCDEF01" gives Digits[0] = 0xABCDEF01 on the first pass
            // and Digits[1] = 1 on the second.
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

            // l is the 1-based index of the digit about to be written, checked against capacity
            // before the store.
            if (l > MAXDIGIT) throw new EElMathException("Number too large");
            // word0Array[0] is the lowest nibble, taken from the rightmost character of the group,
            // and each next entry sits four bits higher.
            i = ((word0Array[1] & 0xffff) << 4) +
                (word0Array[0] & 0xffff) +
                ((word0Array[2] & 0xffff) << 8) +
                ((word0Array[3] & 0xffff) << 0xC) +
                ((word0Array[4] & 0xffff) << 0x10) +
                ((word0Array[5] & 0xffff) << 0x14) +
                ((word0Array[6] & 0xffff) << 0x18) +
                ((word0Array[7] & 0xffff) << 0x1C);
            tli[0].Digits[l - 1] = i;
            word0 += 8;l++;
        }

        // l has moved one past the last digit written.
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

  /**
   * Sets a one-digit value whose 32 bits are read as unsigned, so -1 gives 0xFFFFFFFF with Sign
   * true, then clears Digits[1] through Digits[MAXDIGIT - 1].
   */
  public static final void lInit(TLInt[] tli, int i) {
    tli[0].Length = 1;
    tli[0].Digits[0] = i;
    tli[0].Sign = true;
    int i0 = 1;
    do { i0 += 1; tli[0].Digits[i0 - 1] = 0; } while (MAXDIGIT > i0);
  }

  /**
   * Subtracts the unsigned 32-bit value i from the magnitude of tli into tlis[0], which may be
   * tli. Sign is untouched, and Length 0 returns at once with Length 0. XOR with 0x80000000 turns
   * the signed comparisons here into unsigned ones.
   */
  public static final void lSub(TLInt tli, int i, TLInt[] tlis) {
    try {
    TLInt calcbuf = tli;
    int i0 = i;
    TLInt tlis0 = tlis[0];
    TLInt sum = tlis0;
    int firstnull = 2;
    if (calcbuf.Length > MAXDIGIT) throw new EElMathException("Number too large");
    tlis0.Length = calcbuf.Length;
    if (calcbuf.Length == 0) return;
    // A borrow is needed when the low digit is below i; the low digit then wraps modulo 2^32.
    if ((calcbuf.Digits[0] ^ 0x80000000) < (i ^ 0x80000000)) {
      // borrow from the next non-zero digit
      sum.Digits[0] = -1 -i0 + calcbuf.Digits[0] +1;
      // Zero digits become 0xFFFFFFFF until the first nonzero one, which gives up one. For {0, 0,
      // 1} minus 1 this yields {0xFFFFFFFF, 0xFFFFFFFF, 0}, and because the decremented digit was
      // the top one and is now zero, Length drops to 2.
      for (firstnull = 2;(firstnull ^ 0x80000000) <= (calcbuf.Length ^ 0x80000000); firstnull++) {
        if (calcbuf.Digits[firstnull - 1] != 0) break;
        sum.Digits[firstnull - 1] = -1;
      }
      if ((calcbuf.Length ^ 0x80000000) >= (firstnull ^ 0x80000000)) {
        sum.Digits[firstnull - 1] = calcbuf.Digits[firstnull - 1] - 1;
        if ((firstnull ^ 0x80000000) == (calcbuf.Length ^ 0x80000000) && sum.Digits[firstnull - 1] == 0) sum.Length--;
        firstnull += 1;
      }
    } else {
      sum.Digits[0] = calcbuf.Digits[0] - i0;
    }
    // Copies the digits the borrow did not reach; firstnull has been moved past the last digit
    // already written.
    for (int j = firstnull - 1;(j ^ 0x80000000) < (calcbuf.Length ^ 0x80000000); ) {
      j++;
      sum.Digits[j - 1] = calcbuf.Digits[j - 1];
    }
    } catch (Throwable thrown) {
      throw rethrow$(thrown);
    }
  }

  /**
   * Signed subtraction tli - tli2 into tlis[0]. Sign combinations reduce to a magnitude addition
   * or a magnitude subtraction; operands are flipped positive for the inner call and restored
   * afterwards, except when the result object is that operand. With both non-negative, if tli2 is
   * larger the call repeats as tli2 - tli and marks the result negative, so the digit loop always
   * has a minuend at least as large as the subtrahend.
   */
  public static final void lSub(TLInt tli, TLInt tli2, TLInt[] tlis) {
    try {
    TLInt calcbuf1 = tli;
    TLInt calcbuf2 = tli2;
    TLInt tlis0 = tlis[0];
    TLInt adder = tlis0;
    TLInt sum = tlis0;
    if ((calcbuf1.Length > MAXDIGIT) || (calcbuf2.Length > MAXDIGIT)) throw new EElMathException("Number too large");
    // Negative minus non-negative is -(|tli| + tli2).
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
      // Non-negative minus negative is tli + |tli2|, which is non-negative.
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
          if (tlis0 != calcbuf2) calcbuf2.Sign = false;
          if (tlis0 != calcbuf1) calcbuf1.Sign = false;
        } else {
          boolean b1 = lGreater(calcbuf2, calcbuf1);
          if (!b1) {
            sum = tlis0;
            int carry = 0;
            int i = 0;
            if (calcbuf1.Length >= 1) {
              i = 0;
              do {
                i++;
                // tli2 may be shorter, and its missing digits count as zero. Values are compared
                // as unsigned longs, and a short digit borrows 2^32. For {0, 1} minus {1}, the low
                // digit gives 0xFFFFFFFF with a borrow, the next gives 0, and trimming leaves
                // Length 1 with 0xFFFFFFFF.
                int op2 = calcbuf2.Length >= i ? calcbuf2.Digits[i - 1] : 0;
                long op1 = calcbuf1.Digits[i - 1] & 0xffffffffL;
                long sub = op2 & 0xffffffffL;
                long neg = op1 - sub - carry;
                if (op1 >= sub + carry) {
                  sum.Digits[i - 1] = (int) neg;
                  carry = 0;
                } else {
                  sum.Digits[i - 1] = (int) (neg + 4294967296L);
                  carry = 1;
                }
              } while (calcbuf1.Length > i);
            }
            sum.Length = calcbuf1.Length;
            // Drops top zero digits but keeps at least one, so an equal pair gives zero with
            // Length 1 and Sign true.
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
            tlis0.Sign = false;
          }
          if ((!calcbuf1.Sign) && (!calcbuf2.Sign)) tlis0.Sign = !tlis0.Sign;
        }
    }
    } catch (Throwable thrown) {
      throw rethrow$(thrown);
    }
  }

  /**
   * True when the magnitude of r is strictly greater than that of r2; signs are ignored and equal
   * values give false. Lengths are compared first, so the answer matches the values only for
   * operands without top zero digits.
   */
  public static final boolean lGreater(TLInt r, TLInt r2) {
    try {
    TLInt calcbuf1 = r;
    TLInt calcbuf2 = r2;
    int op1 = 0;
    if (r.Length > MAXDIGIT || r2.Length > MAXDIGIT) throw new EElMathException("Number too large");
    if (calcbuf2.Length == calcbuf1.Length) {
      for (int i = calcbuf1.Length;;) {
        op1 = i;
        // Scans from the top digit for the first difference, or stops at digit 1; digits are
        // compared unsigned by flipping their sign bit.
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

  /**
   * Equal lengths and digits, with signs that match or a zero on both sides, so a zero marked
   * negative equals an ordinary zero. Two operands of Length 0 are equal.
   */
  public static final boolean lEqual(TLInt r, TLInt r2) {
    try {
    TLInt calcbuf1 = r;
    TLInt calcbuf2 = r2;
    int op1 = 0;
    if (calcbuf1.Length > MAXDIGIT || (calcbuf2.Length > MAXDIGIT)) throw new EElMathException("Number too large");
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
   * Compares magnitudes and ignores Sign. Different lengths return their difference, positive when
   * r is longer. With equal lengths the first differing digit from the top, compared unsigned,
   * gives 1 or -1, and identical digits give 0.
   */
  public static final int lCompare(TLInt r, TLInt r2) throws EElMathException {
    TLInt calcbuf1 = r;
    TLInt calcbuf2 = r2;
    int op1 = 0;
    if (calcbuf1.Length > MAXDIGIT || (calcbuf2.Length > MAXDIGIT)) throw new EElMathException("Number too large");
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

  /**
   * True when Length is below 1 or every digit up to Length is zero; Sign is ignored. The common
   * forms, Length 0 or a single zero digit, return before the capacity check and the scan, and the
   * scan handles untrimmed zeros such as {0, 0}.
   */
  public static final boolean lNull(TLInt tli) {
    try {
    TLInt calcBuf = tli;
    int i = 0;
    boolean b = true;
    if (calcBuf.Length < 1 || calcBuf.Length == 1 && calcBuf.Digits[0] == 0) return b;
    if (tli.Length > MAXDIGIT) throw new EElMathException("Number too large");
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

  /**
   * Length 0 is treated as even; otherwise only bit 0 of Digits[0] decides.
   */
  public static final boolean lIsEven(TLInt r) {
    TLInt calcbuf = r;
    return (calcbuf.Length == 0 || ((calcbuf.Digits[0] & 1) == 0));
  }

  /**
   * False for Length 0, otherwise bit 0 of Digits[0].
   */
  public static final boolean lIsOdd(TLInt r) {
    TLInt calcbuf = r;
    return (calcbuf.Length > 0 && ((calcbuf.Digits[0] & 1) == 1));
  }

  /**
   * True when the magnitude is one, tolerating top zero digits such as {1, 0}; Sign is ignored and
   * Length 0 gives false.
   */
  public static final boolean lIsOne(TLInt r) {
    try {
    TLInt calcbuf = r;
    int op1 = 0;
    boolean b = false;
    if (calcbuf.Length == 0) return b;
    if (calcbuf.Length == 1) return calcbuf.Digits[0] == 1;
    b = (calcbuf.Digits[0] == 1);
    if (calcbuf.Length > MAXDIGIT) throw new EElMathException("Number too large");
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

  /**
   * Reads only the Sign flag, so a zero whose flag is false counts as negative here, while lEqual
   * treats it as zero.
   */
  public static final boolean lIsNegative(TLInt r) {
    return (!r.Sign);
  }

  /**
   * Sets the value to zero with Length 1 and clears Digits[1] through Digits[MAXDIGIT - 1]. Sign
   * is left as it was, so a negative flag survives.
   */
  public static final void lZero(TLInt[] tlis) {
    TLInt calcbuf = tlis[0];
    int i = 0;
    calcbuf.Digits[0] = 0;
    calcbuf.Length = 1;
    i = 1;
    do {
      i++;
      calcbuf.Digits[i - 1] = 0;
    } while ((MAXDIGIT ^ 0x80000000) > (i ^ 0x80000000));
  }

  /**
   * Copies Length, Sign and the used digits of r into tlis[0] and clears every digit above Length,
   * restoring the zero-above-Length layout even if the target held a longer value. The target
   * keeps its own object.
   */
  public static final void lCopy(TLInt[] tlis, TLInt r) {
    try {
    TLInt calcbuf = tlis[0];
    TLInt sour = r;
    int i = 0;
    if (sour.Length > MAXDIGIT) throw new EElMathException("Number too large");
    if (sour.Length >= 1) {
      i = 0;
      do {
        i++;
        calcbuf.Digits[i - 1] = sour.Digits[i - 1];
      } while ((sour.Length ^ 0x80000000) > (i ^ 0x80000000));
    }
    calcbuf.Length = sour.Length;
    calcbuf.Sign = sour.Sign;
    // When Length is MAXDIGIT nothing lies above it to clear.
    if ((calcbuf.Length + 1 ^ 0x80000000) > (MAXDIGIT ^ 0x80000000)) return;
    i = calcbuf.Length;
    do {
      i++;
      calcbuf.Digits[i - 1] = 0;
    } while ((MAXDIGIT ^ 0x80000000) > (i ^ 0x80000000));
    } catch (Throwable thrown) {
      throw rethrow$(thrown);
    }
  }

  /**
   * Target comes first: r receives a copy of r2.
   */
  public static final void lCopy2(TLInt r, TLInt r2) {
    {
      TLInt[] calcbuf = new TLInt[1];
      calcbuf[0] = r;
      lCopy(calcbuf, r2);
    }
  }

  /**
   * Multiplies by 2^(32 * shift) in place by moving digits up shift places and zero-filling the
   * bottom; {5, 7} with shift 2 becomes {0, 0, 5, 7} with Length 4. Moving from the top down keeps
   * unread digits intact. Length + shift must not exceed MAXDIGIT.
   */
  public static final void lShiftLeft(TLInt[] tlis, int shift) {
    try {
    TLInt calcbuf = tlis[0];
    int i = 0;
    if (calcbuf.Length + shift > MAXDIGIT) throw new EElMathException("Number too large");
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
   * Removes top zero digits; a zero value ends with Length 0, not 1.
   */
  public static final void lTrim(TLInt[] tlis) {
    try {
    TLInt calcbuf = tlis[0];
    if (calcbuf.Length > MAXDIGIT) throw new EElMathException("Number too large");
    while (calcbuf.Length > 0) {
      if (calcbuf.Digits[calcbuf.Length - 1] == 0) calcbuf.Length--;
      else break;
    }
    } catch (Throwable thrown) {
      throw rethrow$(thrown);
    }
  }

  /**
   * Signed product of tli and tli2 into tlis[0]. The result object is zeroed before the operands
   * are read, so it must not be one of them. For nonzero operands the sign is positive when the
   * signs match and negative otherwise, and the product is trimmed.
   */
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

    if (calcbuf1.Length > MAXDIGIT || calcbuf2.Length > MAXDIGIT) throw new EElMathException("Number too large");
    if (lNull(calcbuf1) || lNull(calcbuf2)) {
      {
        TLInt[] adder = new TLInt[1];
        adder[0] = tlis[0];
        lZero(adder);
        tlis[0] = adder[0];
      }
    } else {
      // Recurses with the operands swapped so that tli2, whose digits drive the loop, is the
      // smaller magnitude.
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
          // Each pass adds tli times one digit of tli2, shifted up i - 1 digits, to the running
          // sum. lAdd writes into the spare object and lSwap makes it the new sum, so mult and
          // sumbuf alternate between the caller's object and buf2.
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
            TLInt[] swapper1 = {mult};
            TLInt[] swapper2 = {adder[0]};
            lSwap(swapper1, swapper2);
            mult = swapper1[0];
            sumbuf = swapper2[0];
          } while ((calcbuf2.Length ^ 0x80000000) > (i ^ 0x80000000));
        }
        // After an odd number of passes the sum sits in buf2; it is then copied into the caller's
        // object and swapped back, so tlis[0] ends as the object passed in and buf2 is the one
        // destroyed.
        tlis[0] = mult;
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
   * Number of significant bits: top zero digits are skipped (keeping at least one), then the count
   * is (digits - 1) * 32 plus the bit length of the top digit. Digits {x, 5} give 32 + 3 = 35, and
   * a zero value gives 0.
   */
  public static final int lBitCount(TLInt r) {
    try {
    int len = 0;
    int i = 0;
    int bc = 0;
    if (r.Length > MAXDIGIT) throw new EElMathException("Number too large");
    len = r.Length;
    while ((len ^ 0x80000000) > (1 ^ 0x80000000) && r.Digits[len - 1] == 0) {
      len--;
    }
    i = r.Digits[len - 1];
    bc = (int)(((len & 0xffffffffL) - 1L) << 5);
    // Unsigned test, so a top digit with bit 31 set still counts all 32 bits.
    while ((i ^ 0x80000000) > (0 ^ 0x80000000)) {
      bc++;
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

  /**
   * Divides the magnitude of r by that of r2, leaving the quotient in tlis[0] and the remainder in
   * tlis2[0]; signs are ignored and a zero divisor throws. The quotient object is the one passed
   * in, zeroed and rebuilt, with Length t / 32 + 1 and no trimming. The remainder can come back in
   * a different object, and the one first passed may be destroyed as scratch, so read tlis2[0]
   * afterwards.
   */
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
    if (n1.Length > MAXDIGIT || n2.Length > MAXDIGIT) throw new EElMathException("Number too large");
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

    // t is the largest shift worth testing, since r2 shifted by t + 1 already has more bits than
    // r; a shorter dividend gives t = 0 and a single comparison. bc is the quotient bit for shift
    // t inside digit i.
    t = -lBitCount(n2) + lBitCount(n1);
    if (t < 0) t = 0;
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
    h.Length = i;
    // shift-and-subtract, one quotient bit per step from the highest bit down
    for (s = t; s >= 0; s--) {
      {
        TLInt[] adder = new TLInt[1];
        adder[0] = f;
        lShlNum(n2, adder, s);
        f = adder[0];
      }
      // When r2 shifted by s fits, that quotient bit is set and the remainder reduced; lSub writes
      // into g and the swap makes g the remainder. For 13 / 3: t = 2, shift 2 gives 12, bit 2 is
      // set and the remainder becomes 1; shifts 1 and 0 do not fit, so the quotient is 4 and the
      // remainder 1.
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
      // Moves to the next lower quotient bit; after bit 0 of a digit the mask wraps to bit 31 of
      // the digit below.
      bc = (bc >>> 1);
      if (bc == 0) {
        i--;
        bc = 0x80000000;
      }
    }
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

	/**
	 * Stores the sign of value and its magnitude in one or two digits, so -5 gives Sign false and
	 * Digits[0] = 5 with Length 1.
	 */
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
		// Keeps every digit at index Length and above zero; MAXDIGIT (768) is the digit capacity used
		// throughout. With Length 2 this clears Digits[2] to Digits[767].
		if (l1 <= MAXDIGIT) {
			for (int i = l1; i <= MAXDIGIT; i++)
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
		// Other routines depend on this starting value of 1: lInc and lDec use a fresh TLInt as
		// the constant one, lModPower returns it for a zero exponent, and lRabinMillerPrimeTest
		// subtracts it to form p - 1.
		inst[0].Digits[0] = 1;
		for (int i = 2; i <= MAXDIGIT; i++)
			inst[0].Digits[i - 1] = 0;
		inst[0].Sign = true;
		inst[0].Disposed = false;
	}

	/**
	 * Fills the low length digits with values from SBRandom.sbRndGenerate(0) and clears the rest.
	 * Sign becomes true and the top digit is not forced nonzero, so Length may count a zero top
	 * digit. length 0 gives Length 0.
	 */
	public static final void lGenerate(final TLInt[] inst, final int length) {
		try {
			if (length > MAXDIGIT) {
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
			if (l1 <= MAXDIGIT) {
				for (int i = l1; i <= MAXDIGIT; i++)
					inst[0].Digits[i - 1] = 0;
			}
		} catch (Throwable thrown) {
			throw rethrow$(thrown);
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
			// An object already flagged Disposed throws here, so each TLInt may be destroyed once;
			// a null slot returned above without error.
			if (inst[0].Disposed) {
				throw new EElMathException("Object already disposed of");
			}
			// Digits are wiped before release. Only the slot in the given array is cleared, so any
			// other reference still points to the wiped object with Disposed set.
			inst[0].Length = 0;
			for (int i = 1; i <= MAXDIGIT; i++)
				inst[0].Digits[i - 1] = 0;

			inst[0].Disposed = true;
			inst[0] = null; // GC
		} catch (Throwable thrown) {
			throw rethrow$(thrown);
		}
	}

	/**
	 * Converts a decimal digit (0..15) to a hexadecimal one ('0'..'F').
	 *
	 * @param b A digit to convert.
	 * @return The converted hexadecimal digit.
	 */
	public static final char decToHexDigit(final int b) {
		// Values from 10 map onto 'A' upward and lower ones onto '0' upward, so 11 gives 'B';
		// input is expected in 0 to 15.
		if (b >= 10)
			return system.fpc_char_to_uchar((byte) (0xff & (b - 10 + (byte) ('A'))));
		else
			return system.fpc_char_to_uchar((byte) (0xff & (b + (byte) ('0'))));
	}

	/**
	 * Case-insensitive: 'c' and 'C' both give 12, and any non-hex character gives -1.
	 */
	public static final int hexToDecDigit(final char c) {
		final char cu = system.upCase(c);
		if ((cu >= '0') && (cu <= '9'))
			return cu - (byte) ('0');
		else if ((cu >= 'A') && (cu <= 'F'))
			return cu - (byte) ('A') + 10;
		else
			return -1;
	}

	/**
	 * Always eight upper-case characters, most significant nibble first and zero-padded, so 0x1AB
	 * gives "000001AB".
	 */
	public static final String decToHex(final int digits) {
		final char[] ascii = new char[8];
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
			if (s.Length > MAXDIGIT)
				throw new EElMathException("Number too large");

			String t;
			if (s.Sign == false)
				t = "-";
			else
				t = "";
			// Each digit, from the top down, adds eight characters with zero padding, so the
			// output has 8 * Length characters plus an optional '-' and keeps leading zeros; this
			// is the layout lInit(TLInt[], String) reads back.
			final int l = s.Length;
			if (l >= 1) {
				for (int i = l; i >= 1; i--)
					t = t + SBMath.decToHex(s.Digits[i - 1]);
			}
			return t;
		} catch (Throwable thrown) {
			throw rethrow$(thrown);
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

		if (l > MAXDIGIT)
			throw new EElMathException("Number too large");

		try {
			// Reading in value
			final byte[][] tB1 = new byte[1][];
			system.fpc_initialize_array_dynarr(tB1, 0);
			tB1[0] = t;
			// Bytes come from lIntToPointer, four per digit with the most significant first and no
			// sign, so the encoding covers the magnitude only.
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
			SBEncoding.base64Encode(t, tB, fakelen, false);
			result = tB[0];
			outlen = fakelen[0];
			// The second call encodes into a buffer of the size just learned, and the result is
			// cut to the length that call reports.
			result = SBBufferUtils.newByteArray(outlen);
			final int fakelen1[] = {
					outlen
			};
			final byte[][] tB2 = new byte[1][];
			system.fpc_initialize_array_dynarr(tB2, 0);
			tB2[0] = result;
			SBEncoding.base64Encode(t, tB2, fakelen1, false);
			result = tB2[0];
			result = (byte[]) system.fpc_setlength_dynarr_generic(result,
					new byte[fakelen1[0]], false, true);

			// Sending out the result
			return SBUtils.stringOfBytes(result);
		} finally {
			// The finally block releases both byte buffers through SBUtils.releaseArray whether
			// encoding succeeded or threw.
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
		if (data.Length > MAXDIGIT)
			throw new EElMathException("Number too large");

		if (power.Length > MAXDIGIT)
			throw new EElMathException("Number too large");

		if (m.Length > MAXDIGIT)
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

		// Special case for power=1, and for power=0, where result1 still holds the 1 from lCreate
		if (lNull(power) || ((power.Length == 1) && (power.Digits[0] == 1))) {
			final TLInt[] sb1 = {
					result[0]
			};
			// For power 0 the result is 1 mod m, taken from the untouched result1; for power 1 it
			// is data mod m.
			SBMath.lMod(lNull(power) ? result1 : data, m, sb1);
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
		lCopy(sb4, power);
		pw = sb4[0];

		// Special case of power is odd
		if (!lIsEven(pw)) {
			// Get previous even value
			final TLInt[] sb5 = {
					pw
			};
			// An odd power p is handled as data times (data^((p - 1) / 2))^2: decrement, halve,
			// recurse, square, reduce, multiply by data, reduce. For 3^5 mod 7 the recursion
			// yields 3^2 mod 7 = 2, squaring gives 4, times 3 gives 12, and the result is 5.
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
			final TLInt[] halfRef = {
					pw
			};
			// An even power recurses on half of itself and squares the result, so the recursion
			// depth equals the bit length of power.
			lShr(halfRef);
			pw = halfRef[0];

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

		// pw is the copy made in pws, so destroying it leaves the caller's power intact.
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
			if (b.Length > MAXDIGIT)
				throw new EElMathException("Number too large");

			if (a.Length > MAXDIGIT)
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

			// t2 starts as the object holding 1, so with s1 = 1, s2 = 0 and t1 = 0 the invariants
			// hold at the start: uc = 1 * u + 0 * v and vc = 0 * u + 1 * v.
			TLInt t2 = one;

			for (;;) {
				// Halving uc also halves its coefficients. When either is odd, v is first added to
				// s1 and u subtracted from s2, which leaves s1 * u + s2 * v unchanged before both
				// are halved.
				while (lIsEven(uc)) {
					final TLInt[] sb10 = {
							uc
					};
					lShr(sb10);
					uc = sb10[0];

					if (!lIsEven(s1) || !lIsEven(s2)) {
						final TLInt[] sb11 = {
								tmp
						};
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

				// The same step for vc with its coefficients t1 and t2.
				while (lIsEven(vc)) {
					final TLInt[] sb21 = {
							vc
					};
					lShr(sb21);
					vc = sb21[0];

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

				// The smaller of uc and vc is subtracted from the larger, along with the matching
				// coefficients, until uc reaches zero; vc then holds the greatest common divisor
				// of u and v.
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
			// Multiplying by g restores the factors of two removed at the start.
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
				// Adding b repeatedly makes t2 non-negative while keeping it congruent modulo b.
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

			// Results are copied into dc[0] and b1[0], so the caller's objects keep their
			// identity.
			final TLInt[] sb52 = {
					dc[0]
			};
			SBMath.lCopy(sb52, g);
			dc[0] = sb52[0];

			final TLInt[] sb53 = {
					b1[0]
			};
			SBMath.lCopy(sb53, t2);
			b1[0] = sb53[0];
		} catch (Throwable thrown) {
			throw rethrow$(thrown);
		}
	}

    /**
     * Exchanges the objects in two slots without copying digits; many routines use it to turn a
     * scratch result into the live value.
     */
    public static final void lSwap(TLInt[] A, TLInt[] B) {
        TLInt x = A[0];
        A[0] = B[0];
        B[0] = x;
    }

    /**
     * Computes R[0] = B * G mod N bit by bit. Each bit of B, from the lowest, adds G to the
     * accumulator w when set, adds N when w is odd, then halves w, building B * G / 2^t mod N for
     * t bits; t doublings with reduction afterwards remove the 2^-t factor. Adding N makes w even
     * only when N is odd.
     */
    public static final void lMontgomery(TLInt B, TLInt G, TLInt N, TLInt[] R) throws EElMathException {
        if (B.Length > MAXDIGIT || G.Length > MAXDIGIT || N.Length > MAXDIGIT)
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
        lCopy(b, B);
        n2 = b[0];
        TLInt[] zp = new TLInt[1];
        zp[0] = w2;
        lZero(zp);
        w2 = zp[0];
        int iterations = 0;
        while (!lNull(n2)) {
            iterations++;
            // For B = 3, G = 4, N = 5: w goes 4 then 2, then 6 then 3, with t = 2. Doubling 3
            // gives 6, reduced to 1, then 2, which is 12 mod 5.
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
        // Undoes the halvings: t doublings, each followed by one subtraction of N when the value
        // exceeds it.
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

        // Swaps in the doubling loop may have left the caller's original R object in nt2, where it
        // is destroyed; R[0] holds the result.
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
     * Reduces A modulo B by subtraction alone, leaving the result in R. A value of R that is smaller
     * than B at the start is returned as copied from A.
     */
    public static final void lMod(TLInt A, TLInt B, TLInt[] R) throws EElMathException {
        if ((A.Length > MAXDIGIT) || (B.Length > MAXDIGIT))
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

        // Only a value not below B needs reduction; otherwise R already holds the copy of A.
        if (!lGreater(B, R[0])) {
            TLInt[] hac = new TLInt[1];
            hac[0] = ha2;
            lCopy(hac, Dc2);
            ha2 = hac[0];

            // Builds consecutive Fibonacci multiples of B (B, B, 2B, 3B, 5B and so on) in Dc and
            // ha until ha reaches R; each pass adds the pair and swaps so that ha is the larger.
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
            // Walks the pairs back down, subtracting Dc from R whenever R exceeds it and zeroing R
            // on a match. For A = 10 and B = 3 the build stops at 9 and 15, 10 - 9 leaves 1, and
            // no smaller multiple fits, so R is 1. The loop ends once Dc exceeds ha, after the
            // pair has run down past zero.
            do {

                if (lGreater(R[0], Dc2)) {
                    TLInt[] dc4 = new TLInt[1];
                    dc4[0] = hp2;
                    // The difference goes into hp and is swapped into R[0], so R[0] can end as a
                    // different object and the caller's original may be destroyed with hp below.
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
                // hp = larger - smaller steps one Fibonacci term back; the swap moves it into Dc
                // while ha keeps the middle term.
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
     * Computes Dest = A + 2^(32 * power) by adding 1 at digit index power, and works in place when
     * Dest is A. The digits below power are copied as they are, including zeros above A.Length.
     * For A = 5 and power 2 the result is {5, 0, 1} with Length 3.
     */
    public static final void lbAddPowB(TLInt A, TLInt Dest, int power) throws EElMathException {
        // power is compared as an unsigned value
        if ((A.Length > MAXDIGIT) || (Integer.compareUnsigned(power, MAXDIGIT) >= 0))
            throw new EElMathException("Number too large");

        int length = A.Length;
        int i;
        for (i = 1; i <= power; ++i) {
            Dest.Digits[i-1] = A.Digits[i-1];
        }

        long[] carry = new long[1];
        carry[0] = 0;
        // The pending carry lives in the upper half of a long; starting it at 1 is the added power
        // of two, and each step adds it to one digit and keeps the next carry in the upper half.
        setHighInt(carry, 1);
        for (; Integer.compareUnsigned(length, i) >= 0; ++i) {
            carry[0] = (A.Digits[i-1] & 0xffffffffL) + getHighInt(carry[0]);
            Dest.Digits[i-1] = getLowInt(carry[0]);
        }

        Dest.Length = length;
        // A carry out of the top digit becomes a new top digit.
        if (power < length && getHighInt(carry[0]) != 0) {
            Dest.Digits[length] = 1;
            Dest.Length = length + 1;
        }
        // With power at or beyond A.Length, zero digits up to power are appended and the 1 becomes
        // the new top digit.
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
     * Writes floor(2^(64k) / N) into MontgomeryFactor, where k = ceil(ResultSize / 32) is the
     * modulus size in digits; lbMod uses this factor to estimate quotients. With ResultSize 64, k
     * is 2 and the factor is floor(2^128 / N). The remainder of the division is discarded.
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
        // lZero is needed because lCreate starts at 1; lbAddPowB then turns zero into exactly
        // 2^(64k).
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
     * Computes Dest = floor(A / 2^(32 * basis)) by dropping the low basis digits; copying in
     * increasing order keeps it valid when Dest is A. A of Length 5 with basis 2 keeps digits 2 to
     * 4 as Length 3. The result is not trimmed.
     */
    public static final void lbDivPowB(TLInt A, TLInt Dest, int basis) throws EElMathException {
        if (A.Length > MAXDIGIT)
            throw new EElMathException("Number too large");

        // A shorter than basis digits gives zero (Length 0).
        int count = Math.max(A.Length - basis, 0);
        // count is compared as an unsigned value
        for (int i = 1; Integer.compareUnsigned(i, count) <= 0; ++i) {
            Dest.Digits[i-1] = A.Digits[i+basis-1];
        }
        Dest.Length = count;
    }

    /**
     * Computes Dest = A mod 2^(32 * basis) by keeping the low min(basis, A.Length) digits, without
     * trimming, so a kept zero top digit stays counted.
     */
    public static final void lbModPowB(TLInt A, TLInt Dest, int basis) throws EElMathException {
        if (A.Length > MAXDIGIT)
            throw new EElMathException("Number too large");
        int count = (int)SBUtils.min(basis & 0xffffffffL, A.Length);
        for (int i = 1; i <= count; ++i) {
            Dest.Digits[i-1] = A.Digits[i-1];
        }
        // count, not basis: when Dest is A, A.Length is overwritten here.
        Dest.Length = count;
        if (A.Length < Dest.Length) {
            Dest.Length = A.Length;
        }
    }

    /**
     * Multiplies only within a band of digit positions from lowBound to highBound. highBound is
     * capped at the combined operand length. A's digits 1..highBound-lowBound are multiplied by
     * B's digits 1..highBound, which covers every partial product below highBound for the
     * operands lbMod passes.
     */
    public static final void lbMul(TLInt A, TLInt B, TLInt R, int lowBound, int highBound) throws EElMathException {
        if ((A.Length > MAXDIGIT) || (B.Length > MAXDIGIT))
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
        int start = (int)(SBUtils.min(SBUtils.min(A.Length, B.Length), res.Length) + 1L);
        // Digits above each Length are cleared because the band loops read positions past the
        // operands' lengths and must find zeros there; only digits above Length are written, so A
        // and B keep their values.
        for (int i = start; Integer.compareUnsigned(i, MAXDIGIT) <= 0; ++i) {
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

        A.Digits[(A.Length+1)-1] = 0;
        B.Digits[(B.Length+1)-1] = 0;
        res.Digits[(res.Length+1)-1] = 0;

        // A nonzero lowBound is lowered by one before it sets the outer loop's range.
        if (lowBound != 0) {
            lowBound--;
        }

        int last = highBound - 1;
        // the bounds are compared as unsigned values
        if (Integer.compareUnsigned(last, lowBound) >= 0) {
            int ia = 1;
            int ibStart = 1;
            int outer = lowBound - 1;
            do {
                outer++;
                // Digit ia of A times digit ib of B is added at 1-based position ia + ib - 1, the
                // usual schoolbook alignment; zero digits are skipped.
                if ((A.Digits[ia-1]) != 0) {
                    int inner = -1;
                    int pos = ibStart;
                    int ib = 1;
                    do {
                        inner++;
                        if ((B.Digits[ib-1]) != 0) {
                            long i64 = (A.Digits[ia-1] & 0xffffffffL) * (B.Digits[ib-1] & 0xffffffffL);
                            long low = getLowInt(i64) & 0xffffffffL;
                            long carry = (res.Digits[pos-1] & 0xffffffffL) + low;
                            res.Digits[pos-1] = getLowInt(carry);
                            // The high half of a 32-by-32-bit product is at most 0xFFFFFFFE, so
                            // adding the 0-or-1 carry from the low-half sum still fits one digit;
                            // the mask removes the sign extension of getHighInt.
                            carry = getHighInt(carry) + getHighInt(i64) & 0xffffffffL;
                            int i = pos;

                            // The carry ripples upward through res until it is absorbed.
                            while (carry != 0) {
                                i++;
                                long sum = carry + (res.Digits[i-1] & 0xffffffffL);
                                res.Digits[i-1] = getLowInt(sum);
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
        // The length is first set to twice highBound, then capped at la+lb+1. lTrim then removes
        // leading zero digits.
        res.Length = (int)((a+1) << 1);

        if (la+lb+1 < res.Length) {
            res.Length = la+lb+1;
        }

        TLInt[] ri = new TLInt[1];
        ri[0] = res;
        lTrim(ri);
    }

    /**
     * Reduces A modulo B using MontgomeryFactor from lbm, with k = ceil(argResultSize / 32)
     * digits. It estimates q = floor(floor(A / 2^(32(k-1))) * factor / 2^(32(k+1))), forms A - q *
     * B modulo 2^(32(k+1)), then subtracts B while the result is at least B. Scratch numbers live
     * in the per-thread slots Q1, R1 and R2.
     */
    public static final void lbMod(TLInt A, TLInt B, TLInt MontgomeryFactor, TLInt[] R, int argResultSize) throws EElMathException {
        if ((A.Length > MAXDIGIT) || (B.Length > MAXDIGIT) || (MontgomeryFactor.Length > MAXDIGIT))
            throw new EElMathException("Number too large");

        int k = (int)((((argResultSize + 32) & 0xffffffffL) - 1L) >>> 5);
        // Slots are filled once per thread and reused, so a later call on the same thread
        // overwrites whatever they hold.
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

        // R1 = floor(A / 2^(32(k-1))).
        lbDivPowB(A, (TLInt)R1.getReadWriteReference()[0], k-1);

        TLInt rA = (TLInt)R1.getReadWriteReference()[0];
        TLInt q = (TLInt)Q1.getReadWriteReference()[0];
        // Only the digits from k + 1 upward matter because the next step discards everything below
        // 2^(32(k+1)), so lbMul skips the low band.
        lbMul(rA, MontgomeryFactor, q, k+1, MAXDIGIT);
        lbDivPowB((TLInt)Q1.getReadWriteReference()[0], (TLInt)Q1.getReadWriteReference()[0], k+1);
        // R1 = A mod 2^(32(k+1)) and R2 = q * B mod 2^(32(k+1)), so their difference is A - q * B
        // modulo that power.
        lbModPowB(A, (TLInt)R1.getReadWriteReference()[0], k+1);
        lbMul((TLInt)Q1.getReadWriteReference()[0], B, (TLInt)R2.getReadWriteReference()[0], 0, k+1);
        lbModPowB((TLInt)R2.getReadWriteReference()[0], (TLInt)R2.getReadWriteReference()[0], k+1);

        TLInt r1 = (TLInt)R1.getReadWriteReference()[0];
        TLInt r2 = (TLInt)R2.getReadWriteReference()[0];
        TLInt[] rr1 = new TLInt[1];
        rr1[0] = R[0];
        lSub(r1, r2, rr1);
        R[0] = rr1[0];
        // Sign is false when the difference is negative; then b^(k+1) is added to r1 and the
        // subtraction redone.
        if (!R[0].Sign) {
            lbAddPowB(r1, r1, k+1);
            lSub(r1, r2, rr1);
            R[0] = rr1[0];
        }

        // The first subtraction of B goes into Q1, and a non-negative difference is swapped into
        // R[0]. From here R[0] and the Q1 slot trade objects on every successful subtraction, so
        // the object the caller passed can end up in the per-thread slot and be reused by later
        // calls on this thread; callers must take the result from R[0].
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

        // Keeps subtracting B until the difference turns negative; an exact match leaves zero in
        // R[0].
        while (((TLInt)Q1.getReadWriteReference()[0]).Sign) {
            Object[] qLoopRef = Q1.getReadWriteReference();
            TLInt[] r8 = new TLInt[1];
            r8[0] = (TLInt)qLoopRef[0];
            lSub(R[0], B, r8);
            qLoopRef[0] = r8[0];
            if (!r8[0].Sign) break;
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
     * Computes r[0] = m^p mod MontgomeryModulus by scanning the bits of p from the top: r starts
     * as m for the top bit, and each later bit squares r and, when set, multiplies by m, each
     * product reduced by lbMod. lbm first overwrites MontgomeryFactor with the factor for this
     * modulus. p = 0 gives 1. For p = 5 (binary 101), r runs m, m^2, m^4, m^5.
     */
    public static final void lbPowMod(TLInt m, TLInt p, TLInt MontgomeryModulus, TLInt[] r, TLInt MontgomeryFactor) throws EElMathException {
        if ((m.Length > MAXDIGIT) || (MontgomeryModulus.Length > MAXDIGIT) || (p.Length > MAXDIGIT))
            throw new EElMathException("Number too large");

        TLInt[] t = new TLInt[1];
        lCreate(t);
        TLInt t2 = t[0];
        int l = lBitCount(p) - 1;

        if (l >= 0) {
            int k = l - 1;
            // k is the 0-based index of the next bit, sh its 1-based digit and ofs its mask within
            // that digit; bit 32, for example, is sh 2 with ofs 1.
            int sh = (k >>> 5) + 1;
            int ofs = 1 << (k % 32);
            TLInt[] t3 = new TLInt[1];
            t3[0] = r[0];
            lCopy(t3, m);
            r[0] = t3[0];
            int length = lBitCount(MontgomeryModulus);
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

                // After bit 0 of a digit the mask wraps to bit 31 of the digit below.
                if (k % 32 != 0) {
                    ofs = ofs >>> 1;
                } else {
                    ofs = 0x80000000;
                    sh--;
                }

                k--;
            }

            // Adds the modulus until r is non-negative.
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

	// returns bit number "bit" (1-based) of the number
	final static int lGetBit(TLInt tli, int bit)
	{
		// Bit 33 reads bit 0 of Digits[1].
		return (tli.Digits[(int)((((bit & 0xffffffffL) - 1L) >>> 5) + 1L) - 1] >>> ((bit - 1) & 31)) & 0x1;
	}

	/**
	 * Montgomery multiplication one digit of a at a time: the result is a * b * 2^(-32n) mod
	 * modulus with n = a.Length, after a final subtraction loop. The inverse of the modulus's low
	 * digit modulo 2^32 comes from lgcd, so that digit must be odd.
	 */
	public final static void lmMul(TLInt a, TLInt b, TLInt modulus, TLInt[] result) throws EElMathException
	{
		if (a.Length > MAXDIGIT || b.Length > MAXDIGIT || modulus.Length > MAXDIGIT) throw new EElMathException("Number too large");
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
		// mi is the negated inverse modulo 2^32; multiplying the low digit of acc + a_i * b by it
		// gives the q that makes acc + a_i * b + q * modulus divisible by 2^32.
		long mi = 0x100000000L - (sum.Digits[0] & 0xffffffffL);
		acc.Digits[0] = 0;
		acc.Length = 1;
		final int count = a.Length;
		// Each pass computes acc = (acc + a_i * b + q * modulus) / 2^32, with lShrNum dropping the
		// zero low digit. Four objects rotate through the named references, each lMultSh and lAdd
		// writing into one that is no longer needed.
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

		// Subtracts the modulus while acc exceeds it. The swap can leave the caller's original
		// result object in work, where it is destroyed, so read result[0].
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

	/**
	 * Multiplies the magnitude by an unsigned 32-bit multiplier into result[0], which may be
	 * source because each digit is read before the same index is written. Sign is not set. Each
	 * step fits in 64 bits, since (2^32 - 1)^2 + (2^32 - 1) is below 2^64, but can pass 2^63,
	 * hence the unsigned compare and shift.
	 */
	public final static void lMultSh(TLInt source, int multiplier, TLInt[] result)
	{
		try {
			long product;
			int carry;
			if (source.Length > MAXDIGIT) throw new EElMathException("Number too large");
			int count = source.Length;
			carry = 0;
			if (count >= 1) {
				int i = 0;
				do {
					i++;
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
				// A final carry needs one more digit of room.
				if (source.Length >= MAXDIGIT) throw new EElMathException("Number too large");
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

	/**
	 * Divides the magnitude by an unsigned 32-bit divisor from the top digit down, carrying each
	 * remainder into the next step as the upper half of a 64-bit dividend, which can pass 2^63 and
	 * so goes through the unsigned fpc_div_qword and fpc_mod_qword with the divisor first. The
	 * quotient is trimmed, so a zero quotient has Length 0, and the remainder is one digit. {0, 1}
	 * divided by 3 gives quotient 0x55555555 and remainder 1.
	 */
	public final static void lDivSh(TLInt source, int divisor, TLInt[] quotient, TLInt[] remainder)
	{
		try {
			long l;
			if (source.Length > MAXDIGIT) throw new EElMathException("Number too large");
			if (divisor == 0) throw new EElMathException("Division by zero");
			quotient[0].Length = source.Length;
			l = 0;
			int count = source.Length;
			if (count >= 1) {
				int i = count + 1;
				do {
					i--;
					long dividend = (l << 32) + (source.Digits[i - 1] & 0xffffffffL);
					long divisorValue = divisor & 0xffffffffL;
					quotient[0].Digits[i - 1] = (int) system.fpc_div_qword(divisorValue, dividend);
					l = system.fpc_mod_qword(divisorValue, dividend);
				} while (i > 1);
			}
			TLInt[] trimRef = {quotient[0]};
			lTrim(trimRef);
			quotient[0] = trimRef[0];
			remainder[0].Digits[0] = (int) l;
			remainder[0].Length = 1;
		} catch (Throwable thrown) {
			throw rethrow$(thrown);
		}
	}

	/**
	 * Montgomery product over exactly len digits: result[0] = a * b * 2^(-32 len) mod modulus,
	 * given mInv as the negated inverse of the modulus's low digit modulo 2^32. Operands are read
	 * as len-digit numbers, and the result is cleared first, so it must not be a or b.
	 */
	final static void lmMontgomeryMul(TLInt a, TLInt b, TLInt modulus, TLInt[] result, int mInv, int len) throws EElMathException
	{
		if (a.Length > MAXDIGIT || b.Length > MAXDIGIT || modulus.Length > MAXDIGIT || len >= MAXDIGIT) throw new EElMathException("Number too large");
		if (lNull(modulus)) throw new EElMathException("Division by zero");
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
				// u was computed in int arithmetic, which wraps modulo 2^32 as required. By that
				// choice the low word of s is zero and only its carry is kept, which performs the
				// division by 2^32.
				long aiU = ai & 0xffffffffL;
				long uU = u & 0xffffffffL;
				long p1 = (b.Digits[0] & 0xffffffffL) * aiU;
				long p2 = (modulus.Digits[0] & 0xffffffffL) * uU;
				long s = (p1 & 0xffffffffL) + (p2 & 0xffffffffL) + (result[0].Digits[0] & 0xffffffffL);
				// Three 32-bit halves plus carries can exceed 2^32, so the carry is kept as two
				// words.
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
						// Each new word is stored one position lower, shifting the accumulator
						// down a digit as it is built.
						result[0].Digits[j - 2] = (int) t;
						long nc = (carryHi & 0xffffffffL) + ((q2 >>> 32) + ((t >>> 32) + (q1 >>> 32)));
						carryLo = (int) nc;
						carryHi = (int) (nc >>> 32);
					} while (len > j);
				}
				// The top carry lands in the extra digit at index len.
				long last = (carryLo & 0xffffffffL) + (result[0].Digits[top - 1] & 0xffffffffL);
				result[0].Digits[len - 1] = (int) last;
				result[0].Digits[top - 1] = (int) ((last >>> 32) + (carryHi & 0xffffffffL));
			} while (len > i);
		}
		result[0].Length = top;
		TLInt[] trimRef = {result[0]};
		lTrim(trimRef);
		result[0] = trimRef[0];
		if (lGreater(result[0], modulus)) {
			TLInt[] diffRef = {result[0]};
			lSub(result[0], modulus, diffRef);
			result[0] = diffRef[0];
		}
		// Forcing Length to len keeps the len-digit layout for the next multiplication, counting
		// any top zero digits.
		result[0].Length = len;
	}

	/**
	 * Computes base^exponent mod modulus with Montgomery multiplication over k = modulus.Length
	 * digits. Only an odd modulus is handled; for an even one result is left unwritten. The
	 * progress callback is polled once per exponent bit below the top; on cancellation the method
	 * throws if throwAbort is set and otherwise returns without a result. base's digits from index
	 * base.Length to k - 1 are cleared to pad it to k digits.
	 */
	public final static void lmModPower(TLInt base, TLInt exponent, TLInt modulus, TLInt[] result, TSBMathProgressFunc cb, TObject ctx, boolean throwAbort)
	{
		try {
			TSBMathProgressFunc cb2 = new TSBMathProgressFunc();
			cb.fpcDeepCopy(cb2);

			if (base.Length > MAXDIGIT || exponent.Length > MAXDIGIT ||
					modulus.Length > MAXDIGIT) throw new EElMathException("Number too large");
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

				// Ki is the negated inverse of the modulus's low digit modulo 2^32, the mInv
				// lmMontgomeryMul expects.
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
				int start = base.Length + 1;
				if (k >= start) {
					int i = start - 1;
					do {
						i++;
						base.Digits[i - 1] = 0;
					} while (k > i);
				}

				// rModN = 2^(32k) mod N is 1 in Montgomery form, and base * 2^(32k) mod N below is
				// base in Montgomery form.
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

				// For exponent 0, acc stays R mod N, which is 1 in Montgomery form.
				TLInt[] accRef = {rModN};
				if (!lNull(exponent)) lCopy(accRef, montBase);
				TLInt acc = accRef[0];

				// Bits are numbered from 1, and the top bit is already in acc, so the loop covers
				// bits top down to 1. For exponent 5 (bits 3, 2, 1 being 1, 0, 1), i = 2 squares
				// only and i = 1 squares and multiplies, taking b to b^2 and then b^5.
				int top = lBitCount(exponent) - 1;
				if (top >= 1) {
					int i = top + 1;
					do {
						i--;
						if (mathOperationCanceled(cb2, ctx)) {
							if (throwAbort) throw new EElMathException("Mathematical operation canceled");
							return;
						}
						TLInt[] squareRef = {product};
						lmMontgomeryMul(acc, acc, modulus, squareRef, Ki, k);
						product = squareRef[0];
						// For a clear bit the squared value simply becomes acc by swapping
						// objects.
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

	/**
	 * A zero remainder in the trial division returns false; otherwise value must pass eight
	 * Rabin-Miller rounds, each with a new random witness, to return true. Cancellation inside a
	 * round throws when throwAbort is set and returns false otherwise; exceptions for which
	 * SBBaseClasses.defaultExceptionHandler returns true are rethrown as they are.
	 */
	public final static boolean lIsPrime(TLInt value, TSBMathProgressFunc cb, TObject ctx, boolean throwAbort)
	{
		try {
			TSBMathProgressFunc cb2 = new TSBMathProgressFunc();
			cb.fpcDeepCopy(cb2);
			if (value.Length > MAXDIGIT) throw new EElMathException("Number too large");
			boolean result;
			int j, td;
			int i = -1;
			result = false;

			// trial division by the first 512 small primes
			td = 0;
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
					if (!lRabinMillerPrimeTest(value, cb2, ctx, true)) return result;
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

	/**
	 * One Rabin-Miller round: writes p - 1 as q * 2^r with q odd, picks a random witness a, and
	 * computes y = a^q mod p with lmModPower. p passes if y is 1 or p - 1, or if squaring y up to
	 * r - 1 times reaches p - 1; otherwise false is returned. Cancellation during the power throws
	 * or returns false, following throwAbort.
	 */
	public final static boolean lRabinMillerPrimeTest(TLInt p, TSBMathProgressFunc cb, TObject ctx, boolean throwAbort) throws EElMathException
	{
		TLInt p_sub1, q, d, a, y;
		int j, k, r;
		boolean result;
		TSBMathProgressFunc cb2 = new TSBMathProgressFunc();
		cb.fpcDeepCopy(cb2);
		if (p.Length > MAXDIGIT) throw new EElMathException("Number too large");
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
		// d still holds 1 from lCreate, so this forms p - 1.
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
		// A one-digit p takes a = p - 1 - rnd, using p - 1 when that comes out 0; a longer p takes
		// a random value one digit shorter, so a has fewer digits than p.
		if (j <= 1) {
			int rnd = SBRandom.sbRndGenerate(p.Digits[0] - 1);
			a.Digits[0] = p.Digits[0] - rnd - 1;
			if (a.Digits[0] == 0) a.Digits[0] = p.Digits[0] - 1;
		} else {
			TLInt[] genRef = {a};
			lGenerate(genRef, j - 1);
			a = genRef[0];
		}

		try {
			TLInt[] powRef = {d};
			lmModPower(a, q, p, powRef, cb2, ctx, true);
			y = powRef[0];
		} catch (Exception e) {
			if (SBBaseClasses.defaultExceptionHandler(e, "")) throw e;
			lDestroy(new TLInt[]{a});
			lDestroy(new TLInt[]{q});
			lDestroy(new TLInt[]{d});
			lDestroy(new TLInt[]{p_sub1});
			// throwAbort selects whether cancellation throws or returns false.
			if (throwAbort) throw new EElMathException("Mathematical operation canceled");
			return false;
		}

		// k counts squarings. With r = 3, y is squared at most twice and checked against p - 1
		// after each square, and reaching k = r without a match returns false.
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

   // Remainder of A divided by a single digit, taken from the most significant digit down
   public static final void lModSh(TLInt A, int Digit, int[] Res) throws EElMathException
   {
      if (A.Length > MAXDIGIT)
         throw new EElMathException("Number too large");
      if (Digit == 0)
         throw new EElMathException("Division by zero");
      int i = A.Length;
      long t = A.Digits[i - 1] & 0xffffffffL;
      Res[0] = 0;
      long[] mod = new long[1];
      // mod holds the running remainder in its upper half and the next digit in its lower half, so
      // each step reduces a 64-bit value by Digit. For {5, 1} (2^32 + 5) and Digit 3: 1 mod 3 = 1,
      // then (2^32 + 5) mod 3 = 0, so Res is 0.
      do
      {
         mod[0] = t;
         setHighInt(mod, (int) system.fpc_mod_qword(
            Digit & 0xffffffffL, t));
         t = mod[0];
         i--;
         if (i > 0)
            setLowInt(mod, A.Digits[i - 1]);
         t = mod[0];
      }
      while (i > 0);
      // After the last digit the remainder sits in the upper half.
      Res[0] = getHighInt(t);
   }

   /**
    * Fills A with a random odd candidate whose top digit has bit 31 set, and bit 30 as well when G
    * is true, then steps by 2 until the residue scan finds no zero and base^(A - 1) mod A = 1 for
    * the five bases SmallPrimes[1] to SmallPrimes[5]. Cancellation during a power throws when
    * ThrowMathException is set and otherwise returns.
    */
   public static final void lGenPrime(TLInt A, int BitLen, boolean G,
                                      TSBMathProgressFunc pf, TObject pfExtData, boolean ThrowMathException)
   {
      try
      {
         final int[] Rm = new int[300];
         TLInt[] p1 = new TLInt[1];
         TLInt[] p2 = new TLInt[1];
         TLInt[] p3 = new TLInt[1];
         TLInt[] p4 = new TLInt[1];
         TSBMathProgressFunc pf2 = new TSBMathProgressFunc();
         pf.fpcDeepCopy(pf2);
         if (A.Length > MAXDIGIT)
            throw new EElMathException("Number too large");
         lCreate(p1);
         lCreate(p2);
         lCreate(p3);
         lCreate(p4);
         TLInt[] ARef = new TLInt[]{A};
         SBRandom.sbRndGenerateLInt(ARef, BitLen << 2);
         A = ARef[0];
         A.Digits[0] = A.Digits[0] | 1;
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
            int[] residue = new int[]{Rm[n - 1]};
            lModSh(A, SmallPrimes[n], residue);
            Rm[n - 1] = residue[0];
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
                  // p2 was formed as A - 1 because p4 still holds 1 from lCreate. Any power result
                  // other than 1 rejects the candidate and moves on to the next one.
                  p1[0].Digits[0] = SmallPrimes[n];
                  p1[0].Length = 1;
                  try
                  {
                     lmModPower(p1[0], p2[0], A, p3, pf2, pfExtData, true);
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
               // Stepping the candidate by 2 adds 2 to each residue; since each residue was below
               // its prime, one subtraction brings it back into range and no division is repeated.
               Rm[n - 1] = Rm[n - 1] + 2;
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

   /**
    * Builds a random odd candidate, clears the bits above BitLen in its top digit and sets bit
    * (BitLen - 1) mod 32 there, plus the next lower bit when G is true. It then steps by 2,
    * tracking residues modulo SmallPrimes[1] to SmallPrimes[2047], and accepts the first candidate
    * with no zero residue that passes five Rabin-Miller rounds. After 10000 steps it starts over
    * from a new random value.
    */
   public static final void lGenPrimeEx(TLInt A, int BitLen, boolean G,
                                        TSBMathProgressFunc pf, TObject pfExtData, boolean ThrowMathException)
   {
      try
      {
         TLInt[] p1 = new TLInt[1];
         TLInt[] p2 = new TLInt[1];
         TLInt[] p3 = new TLInt[1];
         TSBMathProgressFunc pf2 = new TSBMathProgressFunc();
         pf.fpcDeepCopy(pf2);
         TLInt result = A;
         if (A.Length > MAXDIGIT)
            throw new EElMathException("Number too large");
         int[] Rm = new int[SmallPrimesCount];
         lCreate(p1);
         lCreate(p2);
         lCreate(p3);
         {
            // mask clearing the bits above BitLen in the top digit
            int topMask = 0xffffffff;
            // For BitLen not a multiple of 32, topMask clears bits 31 down to BitLen % 32; BitLen
            // 40 gives 0x000000FF.
            if ((BitLen % 32 > 0) && (BitLen % 32 <= 31))
            {
               topMask = 0xffffffff;
               {
                  int i = 32;
                  do
                  {
                     i--;
                     topMask = topMask ^ (1 << i);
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
                  TLInt[] rndRef = new TLInt[]{result};
                  // The length argument is BitLen rounded up to whole bytes, ceil(BitLen / 8).
                  SBRandom.sbRndGenerateLInt(rndRef,
                                             (BitLen + 7) >>> 3);
                  result = rndRef[0];
                  result.Digits[result.Length - 1] = result.Digits[result.Length - 1] & topMask;
                  result.Digits[0] = result.Digits[0] | 1;
                  // (31 + BitLen % 32) % 32 is the position of bit BitLen - 1 within its digit: 7
                  // for BitLen 40, and 31 for a multiple of 32.
                  result.Digits[result.Length - 1] = result.Digits[result.Length -
                     1] | (1 << (31 + BitLen % 32) % 32);
                  if (G)
                  {
                     // With BitLen % 32 equal to 1 the top bit is bit 0 of the top digit, so the
                     // next lower bit is bit 31 of the digit below.
                     if (!(BitLen % 32 == 1))
                     {
                        result.Digits[result.Length - 1] = result.Digits[result
                           .Length - 1] | (1 << (30 + BitLen % 32) % 32);
                     }
                     else
                     {
                        result.Digits[result.Length - 1 - 1] = result.Digits[result.Length -
                           1 - 1] | 0x80000000;
                     }
                  }
                  // Rm[n] is the candidate modulo SmallPrimes[n]; Rm[0] is not used.
                  n = 0;
                  do
                  {
                     n++;
                     {
                        int[] residue = new int[]{Rm[n]};
                        lModSh(result, SmallPrimes[n], residue);
                        Rm[n] = residue[0];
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
                     // Cancellation is checked once per candidate step.
                     if (mathOperationCanceled(pf2, pfExtData))
                     {
                        if (ThrowMathException)
                           throw new EElMathException(
                              "Mathematical operation canceled");
                        return;
                     }
                     if (2047 <= n)
                     {
                        n = 1;
                        // n passing 5 means all five rounds succeeded and the candidate is kept.
                        while (5 >= n)
                        {
                           boolean passed;
                           try
                           {
                              passed = lRabinMillerPrimeTest(result,
                                                             pf2, pfExtData, true);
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
                        if (n > 5)
                           return;
                     }
                     TLInt[] sumRef = new TLInt[]{result};
                     lAdd(result, 2, sumRef);
                     result = sumRef[0];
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

   /**
    * Bit N counts from 0 in the lowest digit. Negative N gives false and Length is not consulted,
    * so bit 33 is bit 1 of Digits[1].
    */
   public static final boolean lBitIsSet(TLInt A, int N)
   {
      return N >= 0 && (A.Digits[N >>> 5] & 1 <<
             (N & 31)) != 0;
   }

   /**
    * Sets or clears bit N (counted from 0) and extends Length to cover its digit; clearing never
    * shortens Length. Digits between the old and new Length are taken as they are, which is zero
    * when the zero-above-Length layout holds. N beyond capacity throws.
    */
   public static final void lSetBit(TLInt[] A2, int N,
                                    boolean Value)
   {
      try
      {
         if (!(A2[0].Length > MAXDIGIT) &&
                !((N >>> 5) >= MAXDIGIT))
         {
            if (!Value)
            {
               A2[0].Digits[N >>> 5] = ~(1 << (N & 31)) &
                  A2[0].Digits[N >>> 5];
            }
            else
            {
               A2[0].Digits[N >>> 5] = 1 << (N & 31) |
                                    A2[0].Digits[N >>> 5];
            }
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

   /**
    * Makes the value odd; an empty number becomes 1 with Length 1.
    */
   public static final void lEnableFirstBit(TLInt[] A2)
   {
      if (A2[0].Length != 0)
      {
         A2[0].Digits[0] = 1 | A2[0].Digits[0];
      }
      else
      {
         A2[0].Digits[0] = 1;
         A2[0].Length = 1;
      }
   }

   /**
    * Clears bit 0 without adjusting Length, so {1} becomes a single zero digit.
    */
   public static final void lDisableFirstBit(TLInt[] A2)
   {
      if (A2[0].Length > 0)
      {
         A2[0].Digits[0] = 0xfffffffe & A2[0].Digits[0];
      }
   }

   /**
    * Keeps the low BitCount bits: digits above ceil(BitCount / 32) are cleared, Length is set to
    * that count, and the excess bits of the new top digit are cleared one by one, so BitCount 40
    * keeps two digits and clears bits 63 down to 40. A number with fewer digits already lies below
    * 2^BitCount and is left alone. The result is not trimmed.
    */
   public static final void lBitTruncate(TLInt[] A,
                                         int BitCount)
   {
      if ((BitCount + 31) >>> 5 <= A[0].Length)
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
            int i = (A[0].Length << 5) - 1;
            if (BitCount <= i)
            {
               i++;
               do
               {
                  i--;
                  lSetBit(A, i, false);
               }
               while (!(BitCount >= i));
            }
         }
      }
   }

   /**
    * Remainder of the magnitude of a divided by p2 into res; signs are ignored and a zero divisor
    * throws. Equal bit lengths need at most one subtraction, since a is then below 2 * p2; longer
    * dividends are reduced bit by bit.
    */
   public static final void lModEx(TLInt a, TLInt p2, TLInt[] res)
   {
      try
      {
         if (a.Length > MAXDIGIT ||
                p2.Length > MAXDIGIT)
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
               // The top l2 - 1 bits of a are copied into res without comparison, since any value
               // of that width is below p2.
               int shift = l1 - l2;
               int k;
               if (shift + 2 <= l1)
               {
                  k = l1 + 1;
                  do
                  {
                     k--;
                     lShl(res);
                     res[0].Digits[0] = res[0].Digits[0] |
                                        lGetBit(a, k);
                  }
                  while (shift + 2 < k);
               }
               // The remaining shift + 1 bits are shifted in one at a time, and tmp tracks whether
               // the current remainder is in res or na. After each shift it is below 2 * p2, so
               // one subtraction into the other buffer suffices, and an exact match clears res.
               // For 13 mod 3, res takes bit 4 = 1, bit 3 makes 3 and is cleared, and bits 2 and 1
               // leave 1.
               tmp = false;
               if (shift + 1 >= 1)
               {
                  k = shift + 2;
                  do
                  {
                     k--;
                     if (!tmp)
                     {
                        lShl(res);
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
                        lShl(na);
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
               // If the last remainder landed in na it is copied back, so res holds the result.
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

   /**
    * True only when a callback is set and it returns false; with no callback nothing is canceled.
    * The callback is invoked on a deep copy of PF.
    */
   public static final boolean mathOperationCanceled(TSBMathProgressFunc PF, TObject PFData)
   {
      TSBMathProgressFunc pf = new TSBMathProgressFunc();
      PF.fpcDeepCopy(pf);
      return pf.method.code != null && !pf.invoke(PFData);
   }

   /**
    * Drops one leading zero byte from a multi-byte array and otherwise returns a copy, so {0x00,
    * 0x80, 0x01} becomes {0x80, 0x01} and a single byte is copied even when zero. An empty or null
    * array throws IllegalArgumentException.
    */
   public static final byte[] javaIntToSBBInt(byte[] buf)
   {
      byte[] result = new byte[0];
      if ((buf != null ? buf.length : 0) == 0)
         throw new IllegalArgumentException();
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

   /**
    * Prepends one zero byte whenever the first byte is nonzero, so {0x80, 0x01} becomes {0x00,
    * 0x80, 0x01} and {0x01} becomes {0x00, 0x01}; an array already starting with zero is copied.
    * Empty or null throws IllegalArgumentException.
    */
   public static final byte[] sbbIntToJavaInt(byte[] buf)
   {
      byte[] result = new byte[0];
      if ((buf != null ? buf.length : 0) == 0)
         throw new IllegalArgumentException();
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

    /**
     * Upper half of a long as an int; the unsigned shift keeps sign bits out of the result before
     * the cast.
     */
    public static final int getHighInt(final long value){
        return (int) (value>>>32);
    }

    public static final int getLowInt(final long value){
        return (int) (value);
    }

   // Rethrows any throwable without declaring it
   @SuppressWarnings("unchecked")
   private static <T extends Throwable> RuntimeException rethrowUnchecked(Throwable thrown) throws T
   {
      // The cast to T is erased at run time, so any Throwable, checked or not, leaves without a
      // throws clause.
      throw (T) thrown;
   }

   /**
    * Returning RuntimeException lets callers write throw rethrow$(e), which tells the compiler the
    * statement ends there; the method itself always throws.
    */
   private static RuntimeException rethrow$(Throwable thrown) { return rethrowUnchecked(thrown); }
}
