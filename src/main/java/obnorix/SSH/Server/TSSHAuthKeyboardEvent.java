/*
 * Delegate type that starts keyboard-interactive authentication; invoke forwards its seven
 * arguments as one array, in declaration order.
 */
package obnorix.SSH.Server;

import obnorix.Base.TElBits;
import obnorix.Base.TElStringList;
import obnorix.Base.TSBString;
import org.freepascal.rtl.FpcBaseProcVarType;
import org.freepascal.rtl.TObject;

// Starts keyboard-interactive authentication: the handler fills the prompts and their echo flags.
public class TSSHAuthKeyboardEvent extends FpcBaseProcVarType {
    public TSSHAuthKeyboardEvent() {
    }

    public TSSHAuthKeyboardEvent(Object target, String methodName, Class[] paramTypes) {
        super(target, methodName, paramTypes);
    }

    /**
     * name, instruction, requests and echoes are holders the handler fills; echoes carries the
     * echo flags that go with the prompts in requests.
     */
    public void invoke(TObject sender, String user, TElStringList submethods, TSBString name, TSBString instruction, TElStringList requests, TElBits echoes) {
        invokeProc(new Object[]{sender, user, submethods, name, instruction, requests, echoes});
    }
}
