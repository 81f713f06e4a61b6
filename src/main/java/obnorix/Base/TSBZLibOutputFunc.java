package obnorix.Base;

import org.freepascal.rtl.FpcBaseProcVarType;
import org.freepascal.rtl.TObject;

// Procedure variable: receives each chunk that SBZlib.decompressEx produces; returns false to stop.
public class TSBZLibOutputFunc extends FpcBaseProcVarType {
    public TSBZLibOutputFunc(Object target, String methodName, Class[] paramTypes) {
        super(target, methodName, paramTypes);
    }

    public boolean invoke(byte[] data, int len, TObject userInfo) {
        return invokeBooleanFunc(new Object[]{data, len, userInfo});
    }
}
