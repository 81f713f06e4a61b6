/*
 * Delegate type for session-open requests; invoke passes only the sender and the accept holder.
 */
package obnorix.SSH.Server;

import obnorix.Base.TSBBoolean;
import org.freepascal.rtl.FpcBaseProcVarType;
import org.freepascal.rtl.TObject;

// Asks whether a session channel may be opened.
public class TSSHBeforeOpenSessionEvent extends FpcBaseProcVarType {
    public TSSHBeforeOpenSessionEvent() {
    }

    public TSSHBeforeOpenSessionEvent(Object target, String methodName, Class[] paramTypes) {
        super(target, methodName, paramTypes);
    }

    /**
     * The handler's answer travels back in accept.value, since the caller keeps the same holder
     * object.
     */
    public void invoke(TObject sender, TSBBoolean accept) {
        invokeProc(new Object[]{sender, accept});
    }
}
