/*
 * An unchecked EElPGPException subclass that only forwards its message to RuntimeException.
 */
package obnorix.PGP;

public class EElPGPInvalidOperationException extends EElPGPException {
    public EElPGPInvalidOperationException(String message) {
        super(message);
    }
}
