package obnorix.Base;

public enum TSBSymmetricCipherPadding {
    cpNone, cpPKCS5;

    public int fpcOrdinal() {
        return ordinal();
    }
}
