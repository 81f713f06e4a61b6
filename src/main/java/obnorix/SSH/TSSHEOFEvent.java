package obnorix.SSH;

import obnorix.Base.TSBBoolean;
import org.freepascal.rtl.FpcBaseProcVarType;
import org.freepascal.rtl.TObject;

// Tells that the peer sent EOF on a channel; the handler sets CloseChannel to close it from this side.
public class TSSHEOFEvent extends FpcBaseProcVarType {
    public TSSHEOFEvent() {
    }

    public TSSHEOFEvent(Object target, String methodName, Class[] paramTypes) {
        super(target, methodName, paramTypes);
    }

    public void invoke(TObject Sender, TSBBoolean CloseChannel) {
        invokeProc(new Object[]{Sender, CloseChannel});
    }
}
