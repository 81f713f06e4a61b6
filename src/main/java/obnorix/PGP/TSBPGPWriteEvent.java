package obnorix.PGP;

import org.freepascal.rtl.FpcBaseProcVarType;
import org.freepascal.rtl.TObject;

/** Procedure variable an entity hands its output to: (Sender, Destination, Buffer, Offset, Count). */
public class TSBPGPWriteEvent extends FpcBaseProcVarType {
    public TSBPGPWriteEvent() {
    }

    public TSBPGPWriteEvent(Object target, String methodName, Class[] paramTypes) {
        super(target, methodName, paramTypes);
    }

    public final void invoke(TObject sender, TObject destination, byte[] buffer, int offset, int count) {
        invokeProc(new Object[]{sender, destination, buffer, offset, count});
    }
}
