package obnorix.SSH.Server;

// Where the server is in the version exchange.
public enum TSSHServerState {
    ssBefore, ssIdentificationLineSent, ssIdentificationLineReceived;

    public int fpcOrdinal() {
        return ordinal();
    }
}
