package obnorix.SSH.Server;

import org.freepascal.rtl.FpcBaseProcVarType;
import org.freepascal.rtl.TObject;

// Reports an IGNORE, UNIMPLEMENTED or DEBUG message with its raw packet.
public class TSSHSpecialMessageEvent extends FpcBaseProcVarType {
    public TSSHSpecialMessageEvent() {
    }

    public TSSHSpecialMessageEvent(Object target, String methodName, Class[] paramTypes) {
        super(target, methodName, paramTypes);
    }

    public void invoke(TObject sender, int messageType, byte[] data, int size) {
        invokeProc(new Object[]{sender, messageType, data, size});
    }
}
