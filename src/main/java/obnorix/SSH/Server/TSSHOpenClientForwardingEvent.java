/*
 * Delegate type for confirmed direct-tcpip channels: invoke passes the channel together with its
 * target and originator endpoints.
 */
package obnorix.SSH.Server;

import org.freepascal.rtl.FpcBaseProcVarType;
import org.freepascal.rtl.TObject;

// Reports a confirmed direct-tcpip channel.
public class TSSHOpenClientForwardingEvent extends FpcBaseProcVarType {
    public TSSHOpenClientForwardingEvent() {
    }

    public TSSHOpenClientForwardingEvent(Object target, String methodName, Class[] paramTypes) {
        super(target, methodName, paramTypes);
    }

    /**
     * A notification only, with no holder argument; both ports are boxed to Integer in the array.
     */
    public void invoke(TObject sender, TElSSHServerTunnelConnection channel, String hostToConnect, int portToConnect, String originatorHost, int originatorPort) {
        invokeProc(new Object[]{sender, channel, hostToConnect, portToConnect, originatorHost, originatorPort});
    }
}
