/*
 * Handler holder for channel close: invoke packs Sender and the close type, in that order, into
 * one argument array for invokeProc; the tunnel connection's doClose fires it.
 */
package obnorix.SSH;

import org.freepascal.rtl.FpcBaseProcVarType;
import org.freepascal.rtl.TObject;

// Tells that a channel has closed and why.
public class TSSHChannelCloseEvent extends FpcBaseProcVarType {
    public TSSHChannelCloseEvent() {
    }

    public TSSHChannelCloseEvent(Object target, String methodName, Class[] paramTypes) {
        super(target, methodName, paramTypes);
    }

    public void invoke(TObject Sender, TSSHCloseType CloseType) {
        invokeProc(new Object[]{Sender, CloseType});
    }
}
