package obnorix.SSH.Server;

import org.freepascal.rtl.FpcBaseProcVarType;
import org.freepascal.rtl.TObject;

// Reports that the client refused a forwarded channel; gives the data the channel was opened with.
public class TSSHServerForwardingFailedEvent extends FpcBaseProcVarType {
    public TSSHServerForwardingFailedEvent() {
    }

    public TSSHServerForwardingFailedEvent(Object target, String methodName, Class[] paramTypes) {
        super(target, methodName, paramTypes);
    }

    public void invoke(TObject sender, TObject data) {
        invokeProc(new Object[]{sender, data});
    }
}
