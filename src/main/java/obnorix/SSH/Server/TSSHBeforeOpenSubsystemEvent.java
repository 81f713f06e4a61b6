/*
 * Delegate type for subsystem requests: invoke passes the sender, a holder for the subsystem name,
 * the channel and an accept holder, in that order.
 */
package obnorix.SSH.Server;

import obnorix.Base.TSBBoolean;
import obnorix.Base.TSBString;
import obnorix.SSH.TElSSHTunnelConnection;
import org.freepascal.rtl.FpcBaseProcVarType;
import org.freepascal.rtl.TObject;

// Asks whether the subsystem may be started on the channel.
public class TSSHBeforeOpenSubsystemEvent extends FpcBaseProcVarType {
    public TSSHBeforeOpenSubsystemEvent() {
    }

    public TSSHBeforeOpenSubsystemEvent(Object target, String methodName, Class[] paramTypes) {
        super(target, methodName, paramTypes);
    }

    /**
     * subsystem comes before tunnel here, while the command event puts the tunnel first; a
     * handler's parameters must follow this order.
     */
    public void invoke(TObject sender, TSBString subsystem, TElSSHTunnelConnection tunnel, TSBBoolean accept) {
        invokeProc(new Object[]{sender, subsystem, tunnel, accept});
    }
}
