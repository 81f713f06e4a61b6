package obnorix.PGP;

/**
 * The algorithm-specific fields of a public-key encrypted session key packet: Value0 is the first
 * (an MPI, or the raw ephemeral key for X25519/X448), Value1 the second (ElGamal's second MPI or
 * the wrapped key octets).
 */
public class TSBPGPEncryptedSymmetricKey {
    public byte[] Value0;
    public byte[] Value1;
}
