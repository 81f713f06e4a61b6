/*
 * Delegate type for public-key checks: invoke passes the sender, the user and the parsed key to
 * the handler.
 */
package obnorix.SSH.Server;

import obnorix.Base.TSBBoolean;
import obnorix.SSH.TElSSHKey;
import org.freepascal.rtl.FpcBaseProcVarType;
import org.freepascal.rtl.TObject;

// Asks whether the public key is accepted for the user.
public class TSSHAuthPublicKeyEvent extends FpcBaseProcVarType {
    public TSSHAuthPublicKeyEvent() {
    }

    public TSSHAuthPublicKeyEvent(Object target, String methodName, Class[] paramTypes) {
        super(target, methodName, paramTypes);
    }

    /**
     * accept is shared with the caller, so the accept.value the handler sets is read back once
     * invoke returns.
     */
    public void invoke(TObject sender, String user, TElSSHKey key, TSBBoolean accept) {
        invokeProc(new Object[]{sender, user, key, accept});
    }
}
