package obnorix.Base;

/** Raised when the licence key set does not enable the requested functionality. */
public class EElLicenseError extends RuntimeException {
    public EElLicenseError(String message) {
        super(message);
    }
}
