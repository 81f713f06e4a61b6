package obnorix.SSH.Server;

import org.freepascal.rtl.FpcBaseProcVarType;
import org.freepascal.rtl.TObject;

// Reports that the client confirmed a forwarded-tcpip channel the server opened.
public class TSSHOpenServerForwardingEvent extends FpcBaseProcVarType {
    public TSSHOpenServerForwardingEvent() {
    }

    public TSSHOpenServerForwardingEvent(Object target, String methodName, Class[] paramTypes) {
        super(target, methodName, paramTypes);
    }

    public void invoke(TObject sender, TElSSHServerTunnelConnection channel) {
        invokeProc(new Object[]{sender, channel});
    }
}
