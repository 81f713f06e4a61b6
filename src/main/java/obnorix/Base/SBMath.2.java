package obnorix.Base;
import org.freepascal.rtl.system;

public final class SBMath {
    static byte[] HexSyms;

    public static final void pointerToLInt(TLInt[] num, byte[] table) {
        pointerToLInt(num, table, 0, table != null ? table.length : 0);
    }

    public static final void pointerToLInt(TLInt[] num, byte[] table, int size) {
        try {
            final byte[] symbols = HexSyms;
            int i;
            int j;
            // Inputs over 768 32-bit digits (about 3072 bytes) are rejected before any work is
            // done.
            final int hdsz = size >>> 2;

            if (hdsz > 768) {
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

            for (j = i; j < size; j++) {
                // Each byte becomes two hex symbols with the high nibble first.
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

    public static final void pointerToLInt(TLInt[] num, byte[] ptr, int startIndex, int len) {
        // The slice is copied into a new len-byte array so the conversion below can read it from
        // index 0.
        byte[] tempPtr = (byte[]) system.fpc_setlength_dynarr_generic(new byte[0], new byte[len], false, true);
        SBBufferUtils.sbMove(ptr, startIndex, tempPtr, 0, len);

        TLInt[] tempNum = new TLInt[1];
        tempNum[0] = num[0];
        pointerToLInt(tempNum, tempPtr, tempPtr != null ? tempPtr.length : 0);
        num[0] = tempNum[0];
    }

    public static final void lIntToPointerTrunc(final TLInt num, final byte[][] dataPtr, final int[] szPtr) {
        try {
            byte[] buf = new byte[0];
            int sz;
            int i;

            // On entry szPtr[0] is the capacity of dataPtr[0], and on exit it is the count of
            // bytes written.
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
    
            // Leading zero bytes are stripped. A zero value reports size 0 and copies nothing.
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

    public static final void lIntToPointer(TLInt num, byte[][] ptr) {
        int i;
        int sz;

        sz = num.Length << 2;
        ptr[0] = (byte[]) system.fpc_setlength_dynarr_generic(ptr[0], new byte[sz], false, true);

        // most significant digit first (big-endian)
        if (num.Length >= 1) {
            // Digits[Length-1] is written first, 4 bytes per digit. Example: digits {0x01020304,
            // 0x0A0B0C0D} give 0A 0B 0C 0D 01 02 03 04.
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

    public static final void lIntToPointer(TLInt num, byte[][] ptr, int[] size) {
        byte[][] temp = new byte[][] {null};
        system.fpc_initialize_array_dynarr(temp, 0);
        temp[0] = ptr[0];
        lIntToPointer(num, temp);
        ptr[0] = temp[0];
        size[0] = ptr[0] != null ? ptr[0].length : 0;
    }

    public static final boolean lIntToPointer(TLInt num, byte[][] ptr, int startIndex, int[] size) {
        boolean result;

        byte[] buf = SBUtils.emptyArray();

        byte[][] buf1 = new byte[][] {null};
        system.fpc_initialize_array_dynarr(buf1, 0);
        buf1[0] = buf;
        lIntToPointer(num, buf1);
        buf = buf1[0];
        // When the buffer is too small, nothing is copied, size[0] reports the needed byte count,
        // and the result is false.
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

    public static final void setHighInt(long[] value, int high) {
        // The int is masked to 32 bits so sign extension cannot spill into the other half.
        // Example: high -1 fills only the top 32 bits.
        value[0] = (high & 0xFFFFFFFFL) << 32 | 0xFFFFFFFFL & value[0];
    }

    public static final void setLowInt(long[] value, int low) {
        value[0] = value[0] & ~0xFFFFFFFFL | low & 0xFFFFFFFFL;
    }

    public static final void lShl(TLInt[] num) {
        try {
            int i;

            if (num[0].Length >= 768) {
                throw new EElMathException("Number too large");
            }

            // The slot above the top digit is cleared so it can take the bit shifted out, which is
            // why Length must be below 768.
            num[0].Digits[num[0].Length] = 0;
            // This runs from the top down, so each digit reads its lower neighbour before that
            // neighbour is shifted.
            for (i = num[0].Length + 1; i >= 2; i--) {
                num[0].Digits[i - 1] = (num[0].Digits[i - 2] >>> 31) | (num[0].Digits[i - 1] << 1);
            }
            num[0].Digits[0] = num[0].Digits[0] << 1;

            // Length grows only when the top bit actually spilled over.
            if (num[0].Digits[num[0].Length] != 0) {
                num[0].Length++;
            }
        } catch (Throwable e) {
            throw rethrow$(e);
        }
    }

    public static final void lShlEx(TLInt[] num, int shift) {
        try {
            int i;
            int words;
            int bits;
            int rest;

            if (shift != 0) {
                words = shift >>> 5;
                bits = shift & 0x1F;

                if (num[0].Length + words >= 768) {
                    throw new EElMathException("Number too large");
                }

                // Java masks shift counts to 0..31, so with bits 0 the value rest would be 32 and
                // x >>> 32 would return x unchanged. Whole-word shifts therefore take the separate
                // plain move below.
                if (bits != 0) {
                    rest = 32 - bits;
                    // The bits pushed out of the top digit go into a new slot first. The loop then
                    // runs downwards so no source digit is overwritten before it is read.
                    num[0].Digits[num[0].Length + words] = num[0].Digits[num[0].Length - 1] >>> rest;
                    for (i = num[0].Length; i >= 2; i--) {
                        num[0].Digits[i + words - 1] = (num[0].Digits[i - 1] << bits) | (num[0].Digits[i - 2] >>> rest);
                    }
                    num[0].Digits[words] = num[0].Digits[0] << bits;
                    for (i = words; i >= 1; i--) {
                        num[0].Digits[i - 1] = 0;
                    }

                    // The result grows by words, plus one more digit when the spill slot is not
                    // zero.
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

            if (src.Length + words + 1 > 768) {
                throw new EElMathException("Number too large");
            }

            TLInt[] tempRef = new TLInt[1];
            lCreate(tempRef);
            TLInt[] copyRef = {tempRef[0]};
            lCopy(copyRef, src);
            TLInt temp = copyRef[0];
            TLInt res = dest[0];

            count = src.Length + words + 1;
            for (i = 1; i <= count; i++) {
                res.Digits[i - 1] = 0;
            }

            // move the source bit by bit to its shifted position
            bitPos = 0;
            // A private copy is shifted right one bit at a time until it is zero, so src keeps its
            // value. This costs one lShr per source bit.
            while (!lNull(temp)) {
                bit = temp.Digits[0] & 1;
                // The +1 makes index 1-based. Example: shift 33 puts bit 0 into Digits[1] at
                // offset 1.
                index = (bitPos >>> 5) + words + 1;
                offset = (bitPos & 0x1F) + bits;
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

            // Length starts at the largest possible size, and the trim afterwards drops the empty
            // top digits.
            res.Length = words + src.Length + 1;
            TLInt[] trimRef = {res};
            lTrim(trimRef);
            TLInt[] destroyRef = {temp};
            lDestroy(destroyRef);
        } catch (Throwable e) {
            throw rethrow$(e);
        }
    }

    public static final void lShr(TLInt[] num) {
        try {
            int i;
            int len;

            if (num[0].Length >= 768) {
                throw new EElMathException("Number too large");
            }

            // The top digit must receive 0 from above. The loop runs upwards so Digits[i] is read
            // before it is shifted.
            num[0].Digits[num[0].Length] = 0;
            len = num[0].Length;
            for (i = 1; i <= len; i++) {
                num[0].Digits[i - 1] = (num[0].Digits[i] << 31) | (num[0].Digits[i - 1] >>> 1);
            }

            // Length shrinks by at most one digit and never goes below 1.
            if (num[0].Digits[num[0].Length - 1] == 0 && num[0].Length > 1) {
                num[0].Length--;
            }
        } catch (Throwable e) {
            throw rethrow$(e);
        }
    }

    public static final void lShrEx(TLInt[] num, int shift) {
        try {
            int i;
            int count;
            int words;
            int bits;

            if (shift != 0) {
                if (num[0].Length >= 768) {
                    throw new EElMathException("Number too large");
                }

                words = shift >>> 5;
                bits = shift & 0x1F;

                // Shifting by the whole length or more leaves zero stored as one digit.
                if (num[0].Length > words) {
                    if (bits != 0) {
                        count = num[0].Length - words - 1;
                        for (i = 1; i <= count; i++) {
                            num[0].Digits[i - 1] = (num[0].Digits[i + words] << (32 - bits)) | (num[0].Digits[i + words - 1] >>> bits);
                        }
                        num[0].Digits[num[0].Length - words - 1] = num[0].Digits[num[0].Length - 1] >>> bits;

                        // Length drops by words, or by words + 1 when the top digit has become
                        // empty.
                        if (num[0].Digits[num[0].Length - words - 1] != 0) {
                            num[0].Length -= words;
                        } else {
                            num[0].Length = num[0].Length - words - 1;
                        }
                    } else {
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

    public static final void lShrNum(TLInt src, TLInt[] dest, int shift) {
        try {
            int i;
            int words;
            int bits;
            int count;

            if (src.Length >= 768) {
                throw new EElMathException("Number too large");
            }

            // This writes one slot past the top digit of src, so the caller's src is modified and
            // needs fewer than 768 digits.
            src.Digits[src.Length] = 0;
            words = shift >>> 5;
            // the digit count is compared as an unsigned value
            count = src.Length - words;
            for (i = 1; Integer.compareUnsigned(count, i) >= 0; i++) {
                bits = shift & 0x1F;
                // The mask (1 << bits) - 1 is 0 when bits is 0, so the upper term vanishes instead
                // of hitting Java's no-op shift by 32. Example: shift 40 gives words 1 and bits 8,
                // so each digit takes 8 bits from its higher neighbour.
                dest[0].Digits[i - 1] = ((src.Digits[i + words] & ((1 << bits) - 1)) << (32 - bits)) | (src.Digits[i + words - 1] >>> bits);
            }

            dest[0].Length = src.Length - shift / 32;
            while (dest[0].Digits[dest[0].Length - 1] == 0 && dest[0].Length > 1) {
                dest[0].Length--;
            }
        } catch (Throwable e) {
            throw rethrow$(e);
        }
    }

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

    public static final void lAdd(TLInt num, int value, TLInt[] res) {
        try {
            int i;
            int j;

            if (num.Length > 768) {
                throw new EElMathException("Number too large");
            }

            res[0].Length = num.Length;
            if (num.Length != 0) {
                // value counts as unsigned, and the low digit overflows exactly when it exceeds
                // 2^32-1-value. Example: value 5 with digit 0xFFFFFFFE gives room 0xFFFFFFFA, so
                // the digit becomes 3 with a carry.
                long room = 0xFFFFFFFFL - (value & 0xFFFFFFFFL);
                long low = num.Digits[0] & 0xFFFFFFFFL;
                i = 2;
                if (room < low) {
                    // the lowest digit overflows, propagate the carry
                    res[0].Digits[0] = value + num.Digits[0];
                    for (; i <= num.Length; i++) {
                        // The carry keeps rippling only through digits equal to 0xFFFFFFFF, and
                        // each of them becomes 0.
                        if (num.Digits[i - 1] != -1) {
                            break;
                        }
                        res[0].Digits[i - 1] = 0;
                    }

                    // Every digit was full, so one new top digit of 1 is appended, up to 768
                    // digits.
                    if (num.Length < i) {
                        if (res[0].Length >= 768) {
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

                // This copies the untouched upper digits when res is a different object than num.
                // A Length of 0 leaves res empty.
                for (j = i; j <= num.Length; j++) {
                    res[0].Digits[j - 1] = num.Digits[j - 1];
                }
            }
        } catch (Throwable e) {
            throw rethrow$(e);
        }
    }

    public static final void lAdd(TLInt a, TLInt b, TLInt[] res) {
        try {
            int i;
            int carry = 0;
            long digit;

            if (a.Length > 768 || b.Length > 768) {
                throw new EElMathException("Number too large");
            }

            // When exactly one operand has Sign cleared, the other operand's flag is set for a
            // moment and the sum becomes lSub. The flag is restored afterwards unless res is that
            // operand, so lSub's result sign is kept.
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
                if (b.Length <= a.Length) {
                    // The flag is captured before sum.Sign is set, because sum may be the same
                    // object as a or b.
                    boolean bothCleared = !a.Sign && !b.Sign;
                    sum.Sign = true;

                    for (i = 1; i <= b.Length; i++) {
                        // Digits are widened to unsigned long so the carry can be seen. Example:
                        // 0xFFFFFFFF + 1 gives 0x100000000, which stores digit 0 with carry 1.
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
                        if (a.Length >= 768) {
                            throw new EElMathException("Number too large");
                        }
                        sum.Digits[a.Length] = 1;
                        sum.Length = a.Length + 1;
                    }

                    if (bothCleared) {
                        sum.Sign = false;
                    }
                } else {
                    // The longer operand always goes first, so the carry loop below only has to
                    // walk past the end of b.
                    TLInt[] resultRef = {sum};
                    lAdd(b, a, resultRef);
                }
            }
        } catch (Throwable e) {
            throw rethrow$(e);
        }
    }
}
