/*
 * Two constants, rsapktPKCS1 (0) and rsapktOAEP (1), as fpcOrdinal reports them.
 */
package obnorix.Base;

public enum TSBRSAPublicKeyCryptoType {
    rsapktPKCS1, rsapktOAEP;

    public int fpcOrdinal() {
        return ordinal();
    }
}
