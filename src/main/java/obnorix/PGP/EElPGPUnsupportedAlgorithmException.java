/*
 * An unchecked, message-only subclass of EElPGPException, so handlers of that base type catch it.
 */
package obnorix.PGP;

public class EElPGPUnsupportedAlgorithmException extends EElPGPException {
    public EElPGPUnsupportedAlgorithmException(String message) {
        super(message);
    }
}
