/*
 * A single constant, cpNone; TElSymmetricCrypto.setPadding accepts it and ignores it.
 */
package obnorix.Base;

public enum TSBSymmetricCipherPadding {
    cpNone;

    public int fpcOrdinal() {
        return ordinal();
    }
}
