/*
 * SBPGPKeys.agree raises it, with the underlying message, when scalar multiplication fails.
 */
package obnorix.PGP;

public class EElPGPDecryptionFailedException extends EElPGPException {
    public EElPGPDecryptionFailedException(String message) {
        super(message);
    }
}
