package obnorix.SSH;

import org.freepascal.rtl.FpcBaseProcVarType;
import org.freepascal.rtl.TObject;

// Tells that an authentication attempt of the given type (a method flag) failed.
public class TSSHAuthenticationFailedEvent extends FpcBaseProcVarType {
    public TSSHAuthenticationFailedEvent() {
    }

    public TSSHAuthenticationFailedEvent(Object target, String methodName, Class[] paramTypes) {
        super(target, methodName, paramTypes);
    }

    public void invoke(TObject Sender, int AuthenticationType) {
        invokeProc(new Object[]{Sender, AuthenticationType});
    }
}
