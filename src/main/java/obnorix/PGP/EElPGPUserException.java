/*
 * Carries a message up through EElPGPException to RuntimeException, and nothing else.
 */
package obnorix.PGP;

public class EElPGPUserException extends EElPGPException {
    public EElPGPUserException(String message) {
        super(message);
    }
}
