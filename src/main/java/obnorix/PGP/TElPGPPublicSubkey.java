package obnorix.PGP;

/** A public subkey (tag 14), bound to its primary key. */
public class TElPGPPublicSubkey extends TElPGPCustomPublicKey {
    protected TElPGPPublicKey FSupkey;

    public TElPGPPublicSubkey() {
        super(true);
    }

    public TElPGPPublicKey getSupkey() {
        return FSupkey;
    }

    public void setSupkey(TElPGPPublicKey value) {
        FSupkey = value;
    }
}
