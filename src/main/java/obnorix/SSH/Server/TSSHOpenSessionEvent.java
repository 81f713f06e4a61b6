/*
 * Delegate type for opened session channels: invoke passes the sender and the server-side channel.
 */
package obnorix.SSH.Server;

import org.freepascal.rtl.FpcBaseProcVarType;
import org.freepascal.rtl.TObject;

// Reports that a session channel is open.
public class TSSHOpenSessionEvent extends FpcBaseProcVarType {
    public TSSHOpenSessionEvent() {
    }

    public TSSHOpenSessionEvent(Object target, String methodName, Class[] paramTypes) {
        super(target, methodName, paramTypes);
    }

    /**
     * No result flows back; the handler gets the channel object itself to work with.
     */
    public void invoke(TObject sender, TElSSHServerTunnelConnection channel) {
        invokeProc(new Object[]{sender, channel});
    }
}
