package obnorix.SSH.Server;

import obnorix.Base.TSBBoolean;
import org.freepascal.rtl.FpcBaseProcVarType;
import org.freepascal.rtl.TObject;

// Asks whether an authentication attempt of the given type may go on for the user.
public class TSSHAuthAttemptEvent extends FpcBaseProcVarType {
    public TSSHAuthAttemptEvent() {
    }

    public TSSHAuthAttemptEvent(Object target, String methodName, Class[] paramTypes) {
        super(target, methodName, paramTypes);
    }

    public void invoke(TObject sender, String user, int authType, TSBBoolean accept) {
        invokeProc(new Object[]{sender, user, authType, accept});
    }
}
