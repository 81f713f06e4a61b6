/*
 * Delegate type for x11-req requests: invoke passes the single-connection flag, the protocol, the
 * cookie, the screen number and an accept holder.
 */
package obnorix.SSH.Server;

import obnorix.Base.TSBBoolean;
import org.freepascal.rtl.FpcBaseProcVarType;
import org.freepascal.rtl.TObject;

// Asks whether X11 forwarding requested on a session is accepted.
public class TSSHX11ForwardingRequestEvent extends FpcBaseProcVarType {
    public TSSHX11ForwardingRequestEvent() {
    }

    public TSSHX11ForwardingRequestEvent(Object target, String methodName, Class[] paramTypes) {
        super(target, methodName, paramTypes);
    }

    /**
     * singleConnection and screenNumber are boxed into the array; accept.value carries the
     * handler's answer back to the caller.
     */
    public void invoke(TObject sender, boolean singleConnection, String protocol, String cookie, int screenNumber, TSBBoolean accept) {
        invokeProc(new Object[]{sender, singleConnection, protocol, cookie, screenNumber, accept});
    }
}
