/*
 * Delegate type for one keyboard-interactive round: invoke hands the handler the prompts, the
 * answers and holders for a further round.
 */
package obnorix.SSH.Server;

import obnorix.Base.TElBits;
import obnorix.Base.TElStringList;
import obnorix.Base.TSBBoolean;
import obnorix.Base.TSBString;
import org.freepascal.rtl.FpcBaseProcVarType;
import org.freepascal.rtl.TObject;

// Hands the answers of one keyboard-interactive round to the handler, which accepts or asks further prompts.
public class TSSHAuthKeyboardResponseEvent extends FpcBaseProcVarType {
    public TSSHAuthKeyboardResponseEvent() {
    }

    public TSSHAuthKeyboardResponseEvent(Object target, String methodName, Class[] paramTypes) {
        super(target, methodName, paramTypes);
    }

    /**
     * responses holds the client's answers to requests; the handler sets accept.value or fills
     * newRequests and echoes for another round, and the caller reads these holders after invoke
     * returns.
     */
    public void invoke(TObject sender, TElStringList requests, TElStringList responses, TSBString name, TSBString instruction, TElStringList newRequests, TElBits echoes, TSBBoolean accept) {
        invokeProc(new Object[]{sender, requests, responses, name, instruction, newRequests, echoes, accept});
    }
}
