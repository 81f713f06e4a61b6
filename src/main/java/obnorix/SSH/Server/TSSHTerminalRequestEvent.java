/*
 * Delegate type for pty requests: invoke passes the sender, the channel, the terminal settings and
 * an accept holder.
 */
package obnorix.SSH.Server;

import obnorix.Base.TSBBoolean;
import obnorix.SSH.TElSSHTunnelConnection;
import obnorix.SSH.TElTerminalInfo;
import org.freepascal.rtl.FpcBaseProcVarType;
import org.freepascal.rtl.TObject;

// Asks whether the pty request with the given terminal settings is accepted.
public class TSSHTerminalRequestEvent extends FpcBaseProcVarType {
    public TSSHTerminalRequestEvent() {
    }

    public TSSHTerminalRequestEvent(Object target, String methodName, Class[] paramTypes) {
        super(target, methodName, paramTypes);
    }

    /**
     * info is handed over as the object itself, so the handler can read the requested terminal
     * settings; its verdict goes back in accept.value.
     */
    public void invoke(TObject sender, TElSSHTunnelConnection tunnel, TElTerminalInfo info, TSBBoolean accept) {
        invokeProc(new Object[]{sender, tunnel, info, accept});
    }
}
