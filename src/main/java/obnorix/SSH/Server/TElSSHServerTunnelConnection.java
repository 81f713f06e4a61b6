package obnorix.SSH.Server;

import obnorix.SSH.TElSSHTunnelConnection;

/**
 * A channel of the SSH server: a session, a direct-tcpip or x11 channel the client opened, or a
 * forwarded-tcpip or x11 channel the server opened. While the server renegotiates keys, data
 * queued on the channel stays buffered and goes out after NEWKEYS.
 */
public class TElSSHServerTunnelConnection extends TElSSHTunnelConnection {
    // Set when data waited for the end of a key exchange; the server then flushes it.
    public boolean FAppDataCachedDuringKeyRenegotiation;
    // A session was requested on the channel, and a shell, command or subsystem has started.
    public boolean FSessionRequested;
    public boolean FSessionCompleted;
    // Server-opened forwarded-tcpip channel: the listening address and the originator.
    public boolean FServerPF;
    public String FServerPFLocalHost = "";
    public int FServerPFLocalPort;
    public String FPFOrigHost = "";
    public int FPFOrigPort;
    // Server-opened x11 channel and its originator.
    public boolean FX11F;
    public String FX11Host = "";
    public int FX11Port;

    @Override
    protected void flushWindowBuffers() {
        if (FParent instanceof TElSSHServer && ((TElSSHServer) FParent).FNegotiationInProgress) {
            if (getWindowBufferLength() > 0)
                FAppDataCachedDuringKeyRenegotiation = true;
            return;
        }
        super.flushWindowBuffers();
    }
}
