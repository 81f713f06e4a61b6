/*
 * Adds nothing to EElPGPException beyond a constructor that takes a message.
 */
package obnorix.PGP;

public class EElPGPInvalidTypeCastException extends EElPGPException {
    public EElPGPInvalidTypeCastException(String message) {
        super(message);
    }
}
