package obnorix.SSH;

import org.freepascal.rtl.FpcBaseProcVarType;
import org.freepascal.rtl.TObject;

// Hands the host the bytes to write to the peer.
public class TSSHSendEvent extends FpcBaseProcVarType {
    public TSSHSendEvent() {
    }

    public TSSHSendEvent(Object target, String methodName, Class[] paramTypes) {
        super(target, methodName, paramTypes);
    }

    public void invoke(TObject Sender, byte[] Buffer) {
        invokeProc(new Object[]{Sender, Buffer});
    }
}
