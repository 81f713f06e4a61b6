package obnorix.SSH;

import obnorix.Base.ArrayList;
import org.freepascal.rtl.TObject;

// A kind of channel a host offers (a shell, a command, a forwarding...); it keeps the channel
// connections opened for it.
public class TElCustomSSHTunnel extends TObject {
    protected final ArrayList FConnections = new ArrayList();

    public void addConnection(TElSSHTunnelConnection connection) {
        FConnections.add(connection);
    }
}
