package obnorix.SSH;

// Transport state: whether the packets already run under negotiated keys.
public enum TSSH1State {
    stNotEncrypted, stEncrypted;

    public int fpcOrdinal() {
        return ordinal();
    }
}
