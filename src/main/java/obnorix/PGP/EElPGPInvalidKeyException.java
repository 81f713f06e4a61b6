/*
 * Extends EElPGPKeyException, so handlers of that type also catch it.
 */
package obnorix.PGP;

public class EElPGPInvalidKeyException extends EElPGPKeyException {
    public EElPGPInvalidKeyException(String message) {
        super(message);
    }
}
