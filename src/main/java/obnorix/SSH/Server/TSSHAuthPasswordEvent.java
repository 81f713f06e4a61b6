package obnorix.SSH.Server;

import org.freepascal.rtl.FpcBaseProcVarType;
import org.freepascal.rtl.TObject;

// Asks whether the password is right for the user; the handler sets Accept in the params.
public class TSSHAuthPasswordEvent extends FpcBaseProcVarType {
    public TSSHAuthPasswordEvent() {
    }

    public TSSHAuthPasswordEvent(Object target, String methodName, Class[] paramTypes) {
        super(target, methodName, paramTypes);
    }

    public void invoke(TObject sender, String user, String password, TSSHAuthPasswordEventParams params) {
        invokeProc(new Object[]{sender, user, password, params});
    }
}
