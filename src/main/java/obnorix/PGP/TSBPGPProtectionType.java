package obnorix.PGP;

/** Secret key protection levels; ordinals as TElPGPCustomSecretKey.changeProtection compares them. */
public enum TSBPGPProtectionType {
    ptNone, ptLow, ptNormal, ptHigh;

    public int fpcOrdinal() {
        return ordinal();
    }
}
