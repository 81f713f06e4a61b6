/*
 * Delegate type for shell requests: invoke passes the sender, the channel connection and an accept
 * holder to the handler.
 */
package obnorix.SSH.Server;

import obnorix.Base.TSBBoolean;
import obnorix.SSH.TElSSHTunnelConnection;
import org.freepascal.rtl.FpcBaseProcVarType;
import org.freepascal.rtl.TObject;

// Asks whether a shell may be started on the channel.
public class TSSHBeforeOpenShellEvent extends FpcBaseProcVarType {
    public TSSHBeforeOpenShellEvent() {
    }

    public TSSHBeforeOpenShellEvent(Object target, String methodName, Class[] paramTypes) {
        super(target, methodName, paramTypes);
    }

    /**
     * The accept.value the handler sets is read back by the caller once invoke returns.
     */
    public void invoke(TObject sender, TElSSHTunnelConnection tunnel, TSBBoolean accept) {
        invokeProc(new Object[]{sender, tunnel, accept});
    }
}
