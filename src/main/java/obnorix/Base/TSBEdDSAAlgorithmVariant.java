/*
 * Two variants, edvEd25519 and edvEd448; fpcOrdinal returns their declaration index.
 */
package obnorix.Base;

public enum TSBEdDSAAlgorithmVariant {
    edvEd25519, edvEd448;

    public int fpcOrdinal() {
        return ordinal();
    }
}
