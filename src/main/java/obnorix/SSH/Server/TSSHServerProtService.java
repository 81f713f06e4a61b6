package obnorix.SSH.Server;

// The service the client has started: none, ssh-userauth, ssh-connection.
public enum TSSHServerProtService {
    spsNone, spsAuth, spsConn;

    public int fpcOrdinal() {
        return ordinal();
    }
}
