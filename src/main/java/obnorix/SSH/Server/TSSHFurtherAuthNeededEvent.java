/*
 * Delegate type that asks whether authentication must go on: invoke passes the sender, the user
 * and a needed holder.
 */
package obnorix.SSH.Server;

import obnorix.Base.TSBBoolean;
import org.freepascal.rtl.FpcBaseProcVarType;
import org.freepascal.rtl.TObject;

// Asks whether the user still needs another authentication method.
public class TSSHFurtherAuthNeededEvent extends FpcBaseProcVarType {
    public TSSHFurtherAuthNeededEvent() {
    }

    public TSSHFurtherAuthNeededEvent(Object target, String methodName, Class[] paramTypes) {
        super(target, methodName, paramTypes);
    }

    /**
     * The handler sets needed.value, and the caller reads it after invoke returns.
     */
    public void invoke(TObject sender, String user, TSBBoolean needed) {
        invokeProc(new Object[]{sender, user, needed});
    }
}
