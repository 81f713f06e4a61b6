package obnorix.SSH.Server;

import obnorix.Base.TSBBoolean;
import obnorix.Base.TSBString;
import obnorix.SSH.TElSSHTunnelConnection;
import org.freepascal.rtl.FpcBaseProcVarType;
import org.freepascal.rtl.TObject;

// Asks whether a command may run on the channel; the handler may change the command.
public class TSSHBeforeOpenCommandEvent extends FpcBaseProcVarType {
    public TSSHBeforeOpenCommandEvent() {
    }

    public TSSHBeforeOpenCommandEvent(Object target, String methodName, Class[] paramTypes) {
        super(target, methodName, paramTypes);
    }

    public void invoke(TObject sender, TElSSHTunnelConnection tunnel, TSBString command, TSBBoolean accept) {
        invokeProc(new Object[]{sender, tunnel, command, accept});
    }
}
