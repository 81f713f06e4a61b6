/*
 * Four results; fpcOrdinal follows declaration order, with pkvrSuccess at 0.
 */
package obnorix.Base;

public enum TSBPublicKeyVerificationResult {
    pkvrSuccess, pkvrInvalidSignature, pkvrKeyNotFound, pkvrFailure;

    public int fpcOrdinal() {
        return ordinal();
    }
}
