package obnorix.Base;

// DSA unit functions: the DER encoding of a DSA (or ECDSA) signature (r, s).
public final class SBDSA {
    private SBDSA() {
    }

    // Two-pass: size[0] is the capacity on entry and the encoded length on exit.
    public static boolean encodeDSASignature(byte[] r, byte[] s, byte[][] sig, int[] size) {
        return SBCryptoPrimitives.put(SBCryptoPrimitives.derSequence(SBCryptoPrimitives.toBig(r), SBCryptoPrimitives.toBig(s)), sig, 0, size);
    }

    public static boolean decodeDSASignature(byte[] sig, int offset, int length, byte[][] r, int[] rSize, byte[][] s, int[] sSize) {
        java.math.BigInteger[] v = SBCryptoPrimitives.derReadSequence(sig, offset, length);
        boolean ok = SBCryptoPrimitives.put(SBCryptoPrimitives.fromBig(v[0]), r, 0, rSize);
        return SBCryptoPrimitives.put(SBCryptoPrimitives.fromBig(v[1]), s, 0, sSize) && ok;
    }
}
