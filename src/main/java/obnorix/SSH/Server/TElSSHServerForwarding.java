package obnorix.SSH.Server;

import org.freepascal.rtl.TObject;

// A remote forwarding (tcpip-forward) the server granted: address and bound port.
public class TElSSHServerForwarding extends TObject {
    public String Host = "";
    public int Port;
}
