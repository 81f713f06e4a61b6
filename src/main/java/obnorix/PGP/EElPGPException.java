package obnorix.PGP;

/** Base of the errors the OpenPGP classes raise. */
public class EElPGPException extends RuntimeException {
    public EElPGPException(String message) {
        super(message);
    }
}
