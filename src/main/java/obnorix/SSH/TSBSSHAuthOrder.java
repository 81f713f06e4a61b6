package obnorix.SSH;

// Order in which the server lists the authentication methods it accepts.
public enum TSBSSHAuthOrder {
    aoDefault, aoKbdIntLast, aoCustom;

    public int fpcOrdinal() {
        return ordinal();
    }
}
