/*
 * Delegate type for confirmed x11 channels: invoke passes the channel plus a host and a port.
 */
package obnorix.SSH.Server;

import org.freepascal.rtl.FpcBaseProcVarType;
import org.freepascal.rtl.TObject;

// Reports a confirmed x11 channel.
public class TSSHOpenX11ForwardingEvent extends FpcBaseProcVarType {
    public TSSHOpenX11ForwardingEvent() {
    }

    public TSSHOpenX11ForwardingEvent(Object target, String methodName, Class[] paramTypes) {
        super(target, methodName, paramTypes);
    }

    /**
     * port is boxed to Integer in the argument array, and nothing returns to the caller.
     */
    public void invoke(TObject sender, TElSSHServerTunnelConnection channel, String host, int port) {
        invokeProc(new Object[]{sender, channel, host, port});
    }
}
