package obnorix.Base;

// DSA unit functions: the DER encoding of a DSA (or ECDSA) signature (r, s).
public final class SBDSA {
    private SBDSA() {
    }

    // Two-pass: size[0] is the capacity on entry and the encoded length on exit.
    public static boolean encodeDSASignature(byte[] r, byte[] s, byte[][] sig, int[] size) {
        return SBCryptoPrimitives.put(SBCryptoPrimitives.derSequence(SBCryptoPrimitives.toBig(r), SBCryptoPrimitives.toBig(s)), sig, 0, size);
    }
}
