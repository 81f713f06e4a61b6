/*
 * A message-only EElPGPException subclass; catching EElPGPException also catches this one.
 */
package obnorix.PGP;

public class EElPGPInvalidSignatureException extends EElPGPException {
    public EElPGPInvalidSignatureException(String message) {
        super(message);
    }
}
