/*
 * Delegate type for cancelled remote forwardings: invoke passes the sender, the host and the port.
 */
package obnorix.SSH.Server;

import org.freepascal.rtl.FpcBaseProcVarType;
import org.freepascal.rtl.TObject;

// Reports that the client cancelled a remote forwarding.
public class TSSHServerForwardingCancelEvent extends FpcBaseProcVarType {
    public TSSHServerForwardingCancelEvent() {
    }

    public TSSHServerForwardingCancelEvent(Object target, String methodName, Class[] paramTypes) {
        super(target, methodName, paramTypes);
    }

    /**
     * No holder argument, so the handler cannot refuse the cancellation through this call; port is
     * boxed to Integer.
     */
    public void invoke(TObject sender, String host, int port) {
        invokeProc(new Object[]{sender, host, port});
    }
}
