package obnorix.SSH;

import org.freepascal.rtl.FpcBaseProcVarType;
import org.freepascal.rtl.TObject;

// Tells the new terminal size the client reported for a channel.
public class TSSHWindowChangedEvent extends FpcBaseProcVarType {
    public TSSHWindowChangedEvent() {
    }

    public TSSHWindowChangedEvent(Object target, String methodName, Class[] paramTypes) {
        super(target, methodName, paramTypes);
    }

    public void invoke(TObject Sender, int Cols, int Rows, int Width, int Height) {
        invokeProc(new Object[]{Sender, Cols, Rows, Width, Height});
    }
}
