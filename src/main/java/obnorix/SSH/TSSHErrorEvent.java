/*
 * Handler holder for engine errors: invoke boxes the int error code and passes it after Sender in
 * a two-element argument array to the inherited invokeProc.
 */
package obnorix.SSH;

import org.freepascal.rtl.FpcBaseProcVarType;
import org.freepascal.rtl.TObject;

// Reports an error code of the protocol engine.
public class TSSHErrorEvent extends FpcBaseProcVarType {
    public TSSHErrorEvent() {
    }

    public TSSHErrorEvent(Object target, String methodName, Class[] paramTypes) {
        super(target, methodName, paramTypes);
    }

    public void invoke(TObject Sender, int ErrorCode) {
        invokeProc(new Object[]{Sender, ErrorCode});
    }
}
