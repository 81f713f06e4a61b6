/*
 * Delegate type for ready shell channels: invoke passes the sender and the server-side channel.
 */
package obnorix.SSH.Server;

import org.freepascal.rtl.FpcBaseProcVarType;
import org.freepascal.rtl.TObject;

// Reports that a shell channel is ready.
public class TSSHOpenShellEvent extends FpcBaseProcVarType {
    public TSSHOpenShellEvent() {
    }

    public TSSHOpenShellEvent(Object target, String methodName, Class[] paramTypes) {
        super(target, methodName, paramTypes);
    }

    /**
     * A notification only: unlike the before-open shell event, it has no accept holder.
     */
    public void invoke(TObject sender, TElSSHServerTunnelConnection channel) {
        invokeProc(new Object[]{sender, channel});
    }
}
