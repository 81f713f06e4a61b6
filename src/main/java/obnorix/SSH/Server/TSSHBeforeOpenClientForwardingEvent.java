/*
 * Delegate type for direct-tcpip requests: invoke gives the handler the destination as holders and
 * the originator as plain values.
 */
package obnorix.SSH.Server;

import obnorix.Base.TSBBoolean;
import obnorix.Base.TSBInteger;
import obnorix.Base.TSBString;
import org.freepascal.rtl.FpcBaseProcVarType;
import org.freepascal.rtl.TObject;

// Asks whether a direct-tcpip channel may be opened; the handler may change the destination.
public class TSSHBeforeOpenClientForwardingEvent extends FpcBaseProcVarType {
    public TSSHBeforeOpenClientForwardingEvent() {
    }

    public TSSHBeforeOpenClientForwardingEvent(Object target, String methodName, Class[] paramTypes) {
        super(target, methodName, paramTypes);
    }

    /**
     * Only destHost, destPort and accept are holders, so only changes to those reach the caller;
     * originatorPort is boxed to Integer in the array.
     */
    public void invoke(TObject sender, TSBString destHost, TSBInteger destPort, String originatorHost, int originatorPort, TSBBoolean accept) {
        invokeProc(new Object[]{sender, destHost, destPort, originatorHost, originatorPort, accept});
    }
}
