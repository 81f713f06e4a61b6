package obnorix.Base;

import java.math.BigInteger;
import java.security.Provider;
import java.security.SecureRandom;

import org.bouncycastle.jce.provider.BouncyCastleProvider;

// Shared helpers of the crypto classes: the Bouncy Castle provider (used, unregistered, only for
// algorithms the JDK lacks), big-integer <-> unsigned big-endian conversions, the two-pass
// output convention and DER encoding of (r, s) pairs.
final class SBCryptoPrimitives {
    static final Provider BC = new BouncyCastleProvider();
    static final SecureRandom RANDOM = new SecureRandom();

    private SBCryptoPrimitives() {
    }

    static BigInteger toBig(byte[] buf, int off, int len) {
        return buf == null || len <= 0 ? BigInteger.ZERO : new BigInteger(1, java.util.Arrays.copyOfRange(buf, off, off + len));
    }

    static BigInteger toBig(byte[] buf) {
        return toBig(buf, 0, buf == null ? 0 : buf.length);
    }

    // Minimal unsigned big-endian form (zero gives one zero byte).
    static byte[] fromBig(BigInteger v) {
        byte[] b = v.toByteArray();
        if (b.length > 1 && b[0] == 0)
            return java.util.Arrays.copyOfRange(b, 1, b.length);
        return b;
    }

    // Unsigned big-endian form left-padded to len bytes.
    static byte[] fromBig(BigInteger v, int len) {
        byte[] b = fromBig(v);
        if (b.length >= len)
            return b;
        byte[] r = new byte[len];
        System.arraycopy(b, 0, r, len - b.length, b.length);
        return r;
    }

    static byte[] copy(byte[] buf, int off, int len) {
        return buf == null || len <= 0 ? new byte[0] : java.util.Arrays.copyOfRange(buf, off, off + len);
    }

    // Two-pass output: copies data when outLen is large enough and returns data.length;
    // otherwise only returns the size needed.
    static int put(byte[] data, byte[] out, int outOff, int outLen) {
        if (out != null && outLen >= data.length && out.length - outOff >= data.length)
            System.arraycopy(data, 0, out, outOff, data.length);
        return data.length;
    }

    // Same with a one-element size box: size[0] goes in as capacity and comes back as the size.
    static boolean put(byte[] data, byte[][] out, int outOff, int[] size) {
        boolean fits = size[0] >= data.length && out != null && out[0] != null && out[0].length - outOff >= data.length;
        if (fits)
            System.arraycopy(data, 0, out[0], outOff, data.length);
        size[0] = data.length;
        return fits;
    }

    static boolean put(byte[] data, byte[] out, int outOff, TSBInteger size) {
        boolean fits = size.value >= data.length && out != null && out.length - outOff >= data.length;
        if (fits)
            System.arraycopy(data, 0, out, outOff, data.length);
        size.value = data.length;
        return fits;
    }

    // DER SEQUENCE of unsigned INTEGERs.
    static byte[] derSequence(BigInteger... values) {
        try {
            org.bouncycastle.asn1.ASN1EncodableVector v = new org.bouncycastle.asn1.ASN1EncodableVector();
            for (BigInteger b : values)
                v.add(new org.bouncycastle.asn1.ASN1Integer(b));
            return new org.bouncycastle.asn1.DERSequence(v).getEncoded("DER");
        } catch (java.io.IOException e) {
            throw new IllegalStateException(e);
        }
    }

    static BigInteger[] derReadSequence(byte[] buf, int off, int len) {
        return derReadSequence(copy(buf, off, len));
    }

    static BigInteger[] derReadSequence(byte[] der) {
        org.bouncycastle.asn1.ASN1Sequence s = org.bouncycastle.asn1.ASN1Sequence.getInstance(der);
        BigInteger[] r = new BigInteger[s.size()];
        for (int i = 0; i < r.length; i++)
            r[i] = org.bouncycastle.asn1.ASN1Integer.getInstance(s.getObjectAt(i)).getValue();
        return r;
    }

    // Strips a PEM armour ("-----BEGIN ...-----") if present and returns the DER bytes.
    static byte[] unPEM(byte[] buf, int off, int len) {
        byte[] data = copy(buf, off, len);
        String s = new String(data, java.nio.charset.StandardCharsets.ISO_8859_1);
        int b = s.indexOf("-----BEGIN ");
        if (b < 0)
            return data;
        int start = s.indexOf('\n', b) + 1;
        int end = s.indexOf("-----END ", start);
        StringBuilder body = new StringBuilder();
        for (String line : s.substring(start, end).split("\r?\n"))
            if (!line.contains(":") && !line.trim().isEmpty())
                body.append(line.trim());
        return java.util.Base64.getDecoder().decode(body.toString());
    }
}
