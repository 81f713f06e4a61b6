package obnorix.PGP;

/** The algorithm-specific fields of a signature as written: MPIs, or raw octets for Ed25519/Ed448. */
public class TSBPGPSignatureMaterial {
    public byte[] Value0;
    public byte[] Value1;
}
