package obnorix.SSH;

// Strict key exchange: off, offered, demanded when chacha20-poly1305 or an -etm MAC is chosen, always demanded.
public enum TSBSSHStrictKexMode {
    skmDisabled, skmEnabled, skmAuto, skmRequired;

    public int fpcOrdinal() {
        return ordinal();
    }
}
