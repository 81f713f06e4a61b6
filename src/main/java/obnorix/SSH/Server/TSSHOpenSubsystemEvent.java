/*
 * Delegate type for ready subsystem channels: invoke passes the sender, the channel and the
 * subsystem name.
 */
package obnorix.SSH.Server;

import org.freepascal.rtl.FpcBaseProcVarType;
import org.freepascal.rtl.TObject;

// Reports that a subsystem channel is ready.
public class TSSHOpenSubsystemEvent extends FpcBaseProcVarType {
    public TSSHOpenSubsystemEvent() {
    }

    public TSSHOpenSubsystemEvent(Object target, String methodName, Class[] paramTypes) {
        super(target, methodName, paramTypes);
    }

    /**
     * The channel comes before the subsystem name here, the reverse of the before-open subsystem
     * event, and the name is a plain String.
     */
    public void invoke(TObject sender, TElSSHServerTunnelConnection channel, String subsystem) {
        invokeProc(new Object[]{sender, channel, subsystem});
    }
}
