package obnorix.PGP;

/** A secret subkey: secret subkey packet (tag 7) with its public subkey (tag 14). */
public class TElPGPSecretSubkey extends TElPGPCustomSecretKey {
    public TElPGPSecretSubkey() {
        super();
        FPublicKey = new TElPGPPublicSubkey();
        FKey = new TElPGPSecretKeyEntity(true);
        FKey.sharePublicFields(FPublicKey.FKey);
    }

    public TElPGPPublicSubkey getPublicKey() {
        return (TElPGPPublicSubkey) FPublicKey;
    }

    public static TElPGPCustomSecretKey create__fpcvirtualclassmethod__(Class<? extends TElPGPCustomSecretKey> c) {
        return new TElPGPSecretSubkey();
    }
}
