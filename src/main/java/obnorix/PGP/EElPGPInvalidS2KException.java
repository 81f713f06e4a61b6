/*
 * A subclass of EElPGPException that holds nothing beyond the message text.
 */
package obnorix.PGP;

public class EElPGPInvalidS2KException extends EElPGPException {
    public EElPGPInvalidS2KException(String message) {
        super(message);
    }
}
