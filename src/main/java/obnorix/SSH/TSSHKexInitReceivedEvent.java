package obnorix.SSH;

import obnorix.Base.TElStringList;
import org.freepascal.rtl.FpcBaseProcVarType;
import org.freepascal.rtl.TObject;

// Shows the name-lists of the peer's KEXINIT before the algorithms are chosen.
public class TSSHKexInitReceivedEvent extends FpcBaseProcVarType {
    public TSSHKexInitReceivedEvent() {
    }

    public TSSHKexInitReceivedEvent(Object target, String methodName, Class[] paramTypes) {
        super(target, methodName, paramTypes);
    }

    public void invoke(TObject Sender, TElStringList KexLines) {
        invokeProc(new Object[]{Sender, KexLines});
    }
}
