/*
 * Delegate type for hostbased checks: invoke passes the sender, the user names, the host name and
 * the key to the handler, in that order.
 */
package obnorix.SSH.Server;

import obnorix.Base.TSBBoolean;
import obnorix.SSH.TElSSHKey;
import org.freepascal.rtl.FpcBaseProcVarType;
import org.freepascal.rtl.TObject;

// Asks whether hostbased authentication with the client host key is accepted.
public class TSSHAuthHostbasedEvent extends FpcBaseProcVarType {
    public TSSHAuthHostbasedEvent() {
    }

    public TSSHAuthHostbasedEvent(Object target, String methodName, Class[] paramTypes) {
        super(target, methodName, paramTypes);
    }

    /**
     * accept is a holder object, so the verdict the handler puts in accept.value is what the
     * caller sees after the call.
     */
    public void invoke(TObject sender, String user, String clientUserName, String clientHostName, TElSSHKey key, TSBBoolean accept) {
        invokeProc(new Object[]{sender, user, clientUserName, clientHostName, key, accept});
    }
}
