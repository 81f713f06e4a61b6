/*
 * Computes UMAC tags over AES-128 in the RFC 4418 layout. update only buffers bytes in FData, and
 * doFinal then hashes the whole message with uhash and xors the result with a nonce pad from pdf.
 * uhash runs once per 4 tag bytes, chaining three layers for each run: nh over 1024-byte chunks,
 * then l2 (POLY) when there is more than one chunk, then l3. Every subkey is derived once in the
 * constructor, by kdf, from the AES instance keyed with the caller's key.
 */
package obnorix.Base;

import java.io.ByteArrayOutputStream;
import java.math.BigInteger;
import java.security.GeneralSecurityException;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

// UMAC with AES-128 (RFC 4418) for tags of 4, 8, 12 or 16 bytes: UHASH (NH, POLY, inner
// product) of the message xor the AES pad of the nonce.
final class SBUMAC {
    /**
     * Prime moduli for the layers: P36 for the l3 inner product, P64 and P128 for the two POLY
     * widths in l2. M64 reduces each NH sum to 64 bits.
     */
    private static final BigInteger P36 = BigInteger.ONE.shiftLeft(36).subtract(BigInteger.valueOf(5));
    private static final BigInteger P64 = BigInteger.ONE.shiftLeft(64).subtract(BigInteger.valueOf(59));
    private static final BigInteger P128 = BigInteger.ONE.shiftLeft(128).subtract(BigInteger.valueOf(159));
    private static final BigInteger M64 = BigInteger.ONE.shiftLeft(64);

    private final Cipher FAES;
    private final int FTagLen;
    private final byte[] FL1Key, FL2Key, FL3Key1, FL3Key2, FPdfKey;
    /**
     * Holds the whole message until doFinal, so memory grows with input size.
     */
    private final ByteArrayOutputStream FData = new ByteArrayOutputStream();

    /**
     * Sizes the subkeys by the iteration count. For example, tagLen 8 gives iters 2, so FL1Key is
     * 1040 bytes, FL2Key 48, FL3Key1 128, FL3Key2 8 and the pdf key 16. Each further NH iteration
     * shifts 16 bytes into FL1Key.
     */
    SBUMAC(byte[] key, int tagLen) {
        FTagLen = tagLen;
        FAES = aes(key);
        int iters = tagLen / 4;
        FL1Key = kdf(1, 1024 + (iters - 1) * 16);
        FL2Key = kdf(2, iters * 24);
        FL3Key1 = kdf(3, iters * 64);
        FL3Key2 = kdf(4, iters * 4);
        FPdfKey = kdf(0, 16);
    }

    private static Cipher aes(byte[] key) {
        try {
            Cipher c = Cipher.getInstance("AES/ECB/NoPadding");
            c.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(key, "AES"));
            return c;
        } catch (GeneralSecurityException e) {
            throw new TElHashFunction.EElHashFunctionUnsupportedError(e.getMessage());
        }
    }

    private static byte[] encipher(Cipher c, byte[] block) {
        try {
            return c.doFinal(block);
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * Counter-mode derivation: block i is AES(key) of a zero block with index at byte 7 and i
     * big-endian at bytes 12 to 15. Output is rounded up to whole blocks, then cut to numBytes.
     */
    private byte[] kdf(int index, int numBytes) {
        byte[] out = new byte[(numBytes + 15) / 16 * 16];
        for (int i = 1; i <= out.length / 16; i++) {
            byte[] t = new byte[16];
            t[7] = (byte) index;
            SBBufferUtils.sbMove(SBBufferUtils.getByteArrayFromDWordBE(i), 0, t, 12, 4);
            System.arraycopy(encipher(FAES, t), 0, out, (i - 1) * 16, 16);
        }
        return java.util.Arrays.copyOf(out, numBytes);
    }

    void update(byte[] buf, int off, int len) {
        FData.write(buf, off, len);
    }

    /**
     * Resets the buffer, so the same instance can tag a new message with a new nonce.
     */
    byte[] doFinal(byte[] nonce) {
        byte[] m = FData.toByteArray();
        FData.reset();
        byte[] tag = uhash(m);
        byte[] pad = pdf(nonce);
        for (int i = 0; i < FTagLen; i++)
            tag[i] ^= pad[i];
        return tag;
    }

    /**
     * For 4- and 8-byte tags, the low bits of the last nonce byte choose which slice of one AES
     * block is used, and those bits are cleared before enciphering. For example, tagLen 8 gives
     * mask 1, so a last byte 0x05 gives index 1, becomes 0x04, and the pad is block bytes 8 to 15.
     */
    private byte[] pdf(byte[] nonce) {
        byte[] n = java.util.Arrays.copyOf(nonce, 16);
        int index = 0;
        if (FTagLen == 4 || FTagLen == 8) {
            int mask = 16 / FTagLen - 1;
            index = nonce[nonce.length - 1] & mask;
            n[nonce.length - 1] &= (byte) ~mask;
        }
        byte[] t = encipher(aes(FPdfKey), n);
        return java.util.Arrays.copyOfRange(t, index * FTagLen, index * FTagLen + FTagLen);
    }

    private static long le32(byte[] b, int off) {
        return ((b[off + 3] & 0xFFL) << 24) | ((b[off + 2] & 0xFFL) << 16) | ((b[off + 1] & 0xFFL) << 8) | (b[off] & 0xFFL);
    }

    // NH over a zero-padded chunk (message words little-endian, key words big-endian), plus
    // the chunk's bit length, modulo 2^64.
    private static long nh(byte[] key, int keyOff, byte[] m, int off, int len) {
        // Rounds up to a multiple of 32 bytes, with a minimum of 32: len 100 pads to 128, and an
        // empty chunk still hashes 32 zero bytes.
        int padded = Math.max(32, (len + 31) / 32 * 32);
        byte[] c = java.util.Arrays.copyOfRange(m, off, off + padded);
        if (len < padded)
            java.util.Arrays.fill(c, len, padded, (byte) 0);
        long y = 0;
        // Steps through 8 words at a time, pairing word j with word j+4 of each group. Sums wrap
        // modulo 2^32 and products accumulate modulo 2^64 through long overflow.
        for (int i = 0; i < padded / 4; i += 8)
            for (int j = 0; j < 4; j++) {
                long a = (le32(c, (i + j) * 4) + SBUtils.swapUInt32(key, keyOff + (i + j) * 4)) & 0xFFFFFFFFL;
                long b = (le32(c, (i + j + 4) * 4) + SBUtils.swapUInt32(key, keyOff + (i + j + 4) * 4)) & 0xFFFFFFFFL;
                y += a * b;
            }
        // The chunk length in bits is added last; 100 bytes add 800.
        return y + 8L * len;
    }

    /**
     * Horner evaluation with key k modulo p. The offset is 2^wordBits minus p, for example 59 for
     * the 64-bit width.
     */
    private static BigInteger poly(int wordBits, BigInteger maxWordRange, BigInteger k, byte[] m) {
        BigInteger p = wordBits == 64 ? P64 : P128;
        BigInteger offset = BigInteger.ONE.shiftLeft(wordBits).subtract(p), marker = p.subtract(BigInteger.ONE);
        BigInteger y = BigInteger.ONE;
        int wb = wordBits / 8;
        for (int i = 0; i + wb <= m.length; i += wb) {
            BigInteger w = new BigInteger(1, java.util.Arrays.copyOfRange(m, i, i + wb));
            // A word at or above maxWordRange is fed as the marker p-1 followed by the word minus
            // offset, so the word enters as a value below p.
            if (w.compareTo(maxWordRange) >= 0) {
                y = k.multiply(y).add(marker).mod(p);
                y = k.multiply(y).add(w.subtract(offset)).mod(p);
            } else
                y = k.multiply(y).add(w).mod(p);
        }
        return y;
    }

    private static byte[] fixed(BigInteger v, int len) {
        return SBCryptoPrimitives.fromBig(v.mod(BigInteger.ONE.shiftLeft(8 * len)), len);
    }

    private byte[] uhash(byte[] m) {
        int iters = FTagLen / 4;
        byte[] y = new byte[FTagLen];
        // An empty message still gets one chunk. For example, 2500 bytes give 3 chunks, of 1024,
        // 1024 and 452 bytes.
        int chunks = Math.max(1, (m.length + 1023) / 1024);
        for (int it = 0; it < iters; it++) {
            ByteArrayOutputStream a = new ByteArrayOutputStream();
            for (int c = 0; c < chunks; c++) {
                int len = Math.min(1024, m.length - c * 1024);
                // The copy zero-extends the message so the last chunk can be read as a full 1024
                // bytes.
                long v = nh(FL1Key, it * 16, java.util.Arrays.copyOf(m, Math.max(m.length, c * 1024 + 1024)), c * 1024, len);
                a.writeBytes(fixed(BigInteger.valueOf(v).mod(M64), 8));
            }
            byte[] l1 = a.toByteArray();
            byte[] b;
            // With a single NH output, POLY is skipped: its 8 bytes sit in the low half of a
            // zeroed 16-byte block.
            if (m.length <= 1024) {
                b = new byte[16];
                System.arraycopy(l1, 0, b, 8, 8);
            } else
                b = l2(java.util.Arrays.copyOfRange(FL2Key, it * 24, it * 24 + 24), l1);
            // Only the low 32 bits of the l3 result, xored with this iteration's FL3Key2 word,
            // fill the 4 tag bytes.
            long r = l3(java.util.Arrays.copyOfRange(FL3Key1, it * 64, it * 64 + 64), b)
                    ^ SBUtils.swapUInt32(FL3Key2, it * 4);
            byte[] rb = fixed(BigInteger.valueOf(r & 0xFFFFFFFFL), 4);
            System.arraycopy(rb, 0, y, it * 4, 4);
        }
        return y;
    }

    private static byte[] l2(byte[] k, byte[] m) {
        // The masks clear the top 7 bits of each 32-bit key word.
        BigInteger k64 = new BigInteger(1, java.util.Arrays.copyOfRange(k, 0, 8)).and(new BigInteger("01ffffff01ffffff", 16));
        BigInteger k128 = new BigInteger(1, java.util.Arrays.copyOfRange(k, 8, 24)).and(new BigInteger("01ffffff01ffffff01ffffff01ffffff", 16));
        BigInteger y;
        // Up to 2^14 bytes (2048 NH outputs) use 64-bit POLY only. Beyond that, the 64-bit result
        // is prepended to the rest, which is padded with 0x80 and zeros to 16 bytes and hashed
        // with 128-bit POLY.
        if (m.length <= (1 << 14))
            y = poly(64, M64.subtract(BigInteger.ONE.shiftLeft(32)), k64, m);
        else {
            byte[] m1 = java.util.Arrays.copyOf(m, 1 << 14);
            byte[] m2 = java.util.Arrays.copyOfRange(m, 1 << 14, m.length);
            byte[] m2p = java.util.Arrays.copyOf(m2, (m2.length + 1 + 15) / 16 * 16);
            m2p[m2.length] = (byte) 0x80;
            BigInteger y1 = poly(64, M64.subtract(BigInteger.ONE.shiftLeft(32)), k64, m1);
            byte[] in = java.util.Arrays.copyOf(fixed(y1, 16), 16 + m2p.length);
            System.arraycopy(m2p, 0, in, 16, m2p.length);
            y = poly(128, BigInteger.ONE.shiftLeft(128).subtract(BigInteger.ONE.shiftLeft(96)), k128, in);
        }
        return fixed(y, 16);
    }

    /**
     * Reads 8 big-endian 16-bit words of the 16-byte input, each multiplied by an 8-byte key word
     * reduced modulo P36, and sums them modulo P36.
     */
    private static long l3(byte[] k1, byte[] m) {
        BigInteger y = BigInteger.ZERO;
        for (int i = 0; i < 8; i++) {
            BigInteger mi = BigInteger.valueOf(((m[2 * i] & 0xFF) << 8) | (m[2 * i + 1] & 0xFF));
            BigInteger ki = new BigInteger(1, java.util.Arrays.copyOfRange(k1, 8 * i, 8 * i + 8)).mod(P36);
            y = y.add(mi.multiply(ki)).mod(P36);
        }
        return y.longValue() & 0xFFFFFFFFL;
    }
}
