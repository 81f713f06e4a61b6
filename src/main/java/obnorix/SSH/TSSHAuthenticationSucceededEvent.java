package obnorix.SSH;

import org.freepascal.rtl.FpcBaseProcVarType;
import org.freepascal.rtl.TObject;

// Tells that the client authenticated with the given type (a method flag).
public class TSSHAuthenticationSucceededEvent extends FpcBaseProcVarType {
    public TSSHAuthenticationSucceededEvent() {
    }

    public TSSHAuthenticationSucceededEvent(Object target, String methodName, Class[] paramTypes) {
        super(target, methodName, paramTypes);
    }

    public void invoke(TObject Sender, int AuthenticationType) {
        invokeProc(new Object[]{Sender, AuthenticationType});
    }
}
