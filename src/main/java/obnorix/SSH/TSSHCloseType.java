package obnorix.SSH;

// Why a channel closed: normally (a return), on a signal, or on an error.
public enum TSSHCloseType {
    ctReturn, ctSignal, ctError;

    public int fpcOrdinal() {
        return ordinal();
    }
}
