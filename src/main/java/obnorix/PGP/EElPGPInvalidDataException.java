/*
 * A message-only EElPGPException subclass; SBPGPKeys.agree raises it for wrong ephemeral lengths.
 */
package obnorix.PGP;

public class EElPGPInvalidDataException extends EElPGPException {
    public EElPGPInvalidDataException(String message) {
        super(message);
    }
}
