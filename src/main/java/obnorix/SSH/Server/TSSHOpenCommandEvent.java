/*
 * Delegate type for ready command channels: invoke passes the sender, the channel and the command
 * text.
 */
package obnorix.SSH.Server;

import org.freepascal.rtl.FpcBaseProcVarType;
import org.freepascal.rtl.TObject;

// Reports that a command channel is ready.
public class TSSHOpenCommandEvent extends FpcBaseProcVarType {
    public TSSHOpenCommandEvent() {
    }

    public TSSHOpenCommandEvent(Object target, String methodName, Class[] paramTypes) {
        super(target, methodName, paramTypes);
    }

    /**
     * command is a plain String here, whereas the before-open event passes it as a holder the
     * handler may change.
     */
    public void invoke(TObject sender, TElSSHServerTunnelConnection channel, String command) {
        invokeProc(new Object[]{sender, channel, command});
    }
}
