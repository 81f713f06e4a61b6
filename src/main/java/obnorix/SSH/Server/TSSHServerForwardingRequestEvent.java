package obnorix.SSH.Server;

import obnorix.Base.TSBBoolean;
import obnorix.Base.TSBInteger;
import org.freepascal.rtl.FpcBaseProcVarType;
import org.freepascal.rtl.TObject;

// Asks whether a remote forwarding (tcpip-forward) may be set up; the handler reports the port it bound.
public class TSSHServerForwardingRequestEvent extends FpcBaseProcVarType {
    public TSSHServerForwardingRequestEvent() {
    }

    public TSSHServerForwardingRequestEvent(Object target, String methodName, Class[] paramTypes) {
        super(target, methodName, paramTypes);
    }

    public void invoke(TObject sender, String host, int port, TSBBoolean accept, TSBInteger boundPort) {
        invokeProc(new Object[]{sender, host, port, accept, boundPort});
    }
}
