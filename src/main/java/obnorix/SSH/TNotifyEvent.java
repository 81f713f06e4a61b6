/*
 * Handler holder whose invoke packs Sender into a one-element argument array and hands it to the
 * inherited invokeProc.
 */
package obnorix.SSH;

import org.freepascal.rtl.FpcBaseProcVarType;
import org.freepascal.rtl.TObject;

// Tells that something happened to Sender.
public class TNotifyEvent extends FpcBaseProcVarType {
    public TNotifyEvent() {
    }

    public TNotifyEvent(Object target, String methodName, Class[] paramTypes) {
        super(target, methodName, paramTypes);
    }

    public void invoke(TObject Sender) {
        invokeProc(new Object[]{Sender});
    }
}
