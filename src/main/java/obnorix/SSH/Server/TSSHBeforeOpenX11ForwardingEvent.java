/*
 * Delegate type for client-opened x11 channels: invoke passes the originator host and port and an
 * accept holder.
 */
package obnorix.SSH.Server;

import obnorix.Base.TSBBoolean;
import org.freepascal.rtl.FpcBaseProcVarType;
import org.freepascal.rtl.TObject;

// Asks whether a client-opened x11 channel is accepted.
public class TSSHBeforeOpenX11ForwardingEvent extends FpcBaseProcVarType {
    public TSSHBeforeOpenX11ForwardingEvent() {
    }

    public TSSHBeforeOpenX11ForwardingEvent(Object target, String methodName, Class[] paramTypes) {
        super(target, methodName, paramTypes);
    }

    /**
     * originatorPort is boxed to Integer in the argument array; only accept carries a result back.
     */
    public void invoke(TObject sender, String originatorHost, int originatorPort, TSBBoolean accept) {
        invokeProc(new Object[]{sender, originatorHost, originatorPort, accept});
    }
}
