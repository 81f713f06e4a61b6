/*
 * A message-only EElPGPException subclass, which EElPGPInvalidKeyException extends in turn.
 */
package obnorix.PGP;

public class EElPGPKeyException extends EElPGPException {
    public EElPGPKeyException(String message) {
        super(message);
    }
}
