/*
 * A message-only subclass of EElPGPException that adds no state or behavior.
 */
package obnorix.PGP;

public class EElPGPInvalidArgException extends EElPGPException {
    public EElPGPInvalidArgException(String message) {
        super(message);
    }
}
