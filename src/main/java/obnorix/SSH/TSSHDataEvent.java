package obnorix.SSH;

import org.freepascal.rtl.FpcBaseProcVarType;
import org.freepascal.rtl.TObject;

// Delivers data a channel received (or extended data, such as stderr).
public class TSSHDataEvent extends FpcBaseProcVarType {
    public TSSHDataEvent() {
    }

    public TSSHDataEvent(Object target, String methodName, Class[] paramTypes) {
        super(target, methodName, paramTypes);
    }

    public void invoke(TObject Sender, byte[] Buffer) {
        invokeProc(new Object[]{Sender, Buffer});
    }
}
