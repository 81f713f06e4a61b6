package obnorix.PGP;

/** A primary secret key: secret key packet (tag 5) with its public key (tag 6). */
public class TElPGPSecretKey extends TElPGPCustomSecretKey {
    /** A subkey being generated along with this key, cancelled with it. */
    protected TElPGPSecretSubkey FGeneratedSubkey;

    public TElPGPSecretKey() {
        super();
        FPublicKey = new TElPGPPublicKey();
        FKey = new TElPGPSecretKeyEntity(false);
        FKey.sharePublicFields(FPublicKey.FKey);
    }

    public TElPGPPublicKey getPublicKey() {
        return (TElPGPPublicKey) FPublicKey;
    }

    public static TElPGPCustomSecretKey create__fpcvirtualclassmethod__(Class<? extends TElPGPCustomSecretKey> c) {
        return new TElPGPSecretKey();
    }
}
