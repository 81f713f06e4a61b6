package obnorix.Base;

import org.freepascal.rtl.TObject;

// Base of the public-key materials (RSA, DSA, ElGamal, EC, EdDSA): a public part, optionally a
// secret part, and synchronous (generate) or asynchronous (beginGenerate, endGenerate,
// cancelAsyncOperation) generation. loadSecret/saveSecret use one binary format per material,
// described on each subclass.
public class TElPublicKeyMaterial extends TObject {
    protected Thread FAsyncThread;
    protected volatile Throwable FAsyncError;
    protected volatile boolean FAsyncCancelled;

    public TElPublicKeyMaterial() {
    }

    public boolean getPublicKey() {
        return false;
    }

    public boolean getSecretKey() {
        return false;
    }

    public void generate(int bits) {
        throw new EElPublicKeyCryptoError("Key generation is not supported by " + getClass().getSimpleName());
    }

    // Runs job on a background thread; endGenerate (or endAsync) waits for it.
    protected void startAsync(Runnable job) {
        if (FAsyncThread != null && FAsyncThread.isAlive())
            throw new EElPublicKeyCryptoError("An asynchronous operation is already running");
        FAsyncError = null;
        FAsyncCancelled = false;
        FAsyncThread = new Thread(() -> {
            try {
                job.run();
            } catch (Throwable t) {
                FAsyncError = t;
            }
        }, "key-material-async");
        FAsyncThread.setDaemon(true);
        FAsyncThread.start();
    }

    protected void endAsync() {
        Thread t = FAsyncThread;
        if (t == null)
            return;
        try {
            t.join();
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            throw new EElPublicKeyCryptoError("Interrupted");
        }
        FAsyncThread = null;
        if (FAsyncCancelled)
            throw new EElPublicKeyCryptoError("The asynchronous operation was cancelled");
        if (FAsyncError != null)
            throw FAsyncError instanceof RuntimeException ? (RuntimeException) FAsyncError
                    : new EElPublicKeyCryptoError(FAsyncError.toString());
    }

    public void beginGenerate(int bits) {
        startAsync(() -> generate(bits));
    }

    public void endGenerate() {
        endAsync();
    }

    public boolean getAsyncOperationFinished() {
        return FAsyncThread == null || !FAsyncThread.isAlive();
    }

    // Abandons the running operation: its result is not used.
    public void cancelAsyncOperation() {
        if (FAsyncThread != null)
            FAsyncCancelled = true;
    }

    // Precomputes the per-signature values in the background where the algorithm has them.
    public void prepareForSigning(boolean unwrap) {
    }

    public void loadSecret(byte[] buffer, int offset, int size) {
        throw new EElPublicKeyCryptoError("loadSecret is not supported by " + getClass().getSimpleName());
    }

    // Two-pass: when size.value is too small only the needed size is reported in it.
    public void saveSecret(byte[] buffer, int offset, TSBInteger size) {
        throw new EElPublicKeyCryptoError("saveSecret is not supported by " + getClass().getSimpleName());
    }

    public TElPublicKeyMaterial clone() {
        throw new EElPublicKeyCryptoError("clone is not supported by " + getClass().getSimpleName());
    }

    public static class EElPublicKeyCryptoError extends RuntimeException {
        public EElPublicKeyCryptoError(String message) {
            super(message);
        }
    }
}
