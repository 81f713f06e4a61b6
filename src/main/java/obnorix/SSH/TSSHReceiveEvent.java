package obnorix.SSH;

import obnorix.Base.TSBInteger;
import org.freepascal.rtl.FpcBaseProcVarType;
import org.freepascal.rtl.TObject;

// Asks the host for at most MaxSize bytes from the peer, stored from Buffer[0][0]; Written receives their number (0: none yet).
public class TSSHReceiveEvent extends FpcBaseProcVarType {
    public TSSHReceiveEvent() {
    }

    public TSSHReceiveEvent(Object target, String methodName, Class[] paramTypes) {
        super(target, methodName, paramTypes);
    }

    public void invoke(TObject Sender, byte[][] Buffer, int MaxSize, TSBInteger Written) {
        invokeProc(new Object[]{Sender, Buffer, MaxSize, Written});
    }
}
