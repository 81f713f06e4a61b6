/*
 * Delegate type for environment requests on a channel: invoke passes the sender, the channel, and
 * the variable's name and value.
 */
package obnorix.SSH.Server;

import obnorix.SSH.TElSSHTunnelConnection;
import org.freepascal.rtl.FpcBaseProcVarType;
import org.freepascal.rtl.TObject;

// Reports an environment variable the client sent for the channel.
public class TSSHEnvironmentVariableReceivedEvent extends FpcBaseProcVarType {
    public TSSHEnvironmentVariableReceivedEvent() {
    }

    public TSSHEnvironmentVariableReceivedEvent(Object target, String methodName, Class[] paramTypes) {
        super(target, methodName, paramTypes);
    }

    /**
     * None of the arguments is a holder, so the handler can only take note and cannot change the
     * request through them.
     */
    public void invoke(TObject sender, TElSSHTunnelConnection tunnel, String name, String value) {
        invokeProc(new Object[]{sender, tunnel, name, value});
    }
}
