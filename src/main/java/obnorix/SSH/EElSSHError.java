package obnorix.SSH;

// An SSH protocol or key error.
public class EElSSHError extends RuntimeException {
    public EElSSHError(String message) {
        super(message);
    }
}
