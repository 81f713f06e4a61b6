package obnorix.SSH.Server;

import obnorix.Base.TSBBoolean;
import org.freepascal.rtl.FpcBaseProcVarType;
import org.freepascal.rtl.TObject;

// Asks whether the user may change the old password to the new one.
public class TSSHAuthPasswordChangeEvent extends FpcBaseProcVarType {
    public TSSHAuthPasswordChangeEvent() {
    }

    public TSSHAuthPasswordChangeEvent(Object target, String methodName, Class[] paramTypes) {
        super(target, methodName, paramTypes);
    }

    public void invoke(TObject sender, String user, String oldPassword, String newPassword, TSBBoolean accept) {
        invokeProc(new Object[]{sender, user, oldPassword, newPassword, accept});
    }
}
