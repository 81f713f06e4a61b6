/*
 * Two modes, pmDefault and pmOpenSSH; fpcOrdinal returns index 0 or 1.
 */
package obnorix.Base;

public enum TSBPoly1305Mode {
    pmDefault, pmOpenSSH;

    public int fpcOrdinal() {
        return ordinal();
    }
}
