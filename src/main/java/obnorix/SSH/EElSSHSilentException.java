package obnorix.SSH;

// Raised and caught inside the library to leave a handler early; never meant for the user.
public class EElSSHSilentException extends EElSSHError {
    public EElSSHSilentException(String message) {
        super(message);
    }
}
