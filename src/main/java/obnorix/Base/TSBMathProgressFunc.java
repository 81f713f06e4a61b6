package obnorix.Base;

import org.freepascal.rtl.FpcBaseProcVarType;
import org.freepascal.rtl.TObject;

/** Progress callback of the SBMath routines: (Data) returns false to cancel the operation. */
public class TSBMathProgressFunc extends FpcBaseProcVarType {
    public TSBMathProgressFunc() {
    }

    public TSBMathProgressFunc(Object target, String methodName, Class[] paramTypes) {
        super(target, methodName, paramTypes);
    }

    public final boolean invoke(TObject data) {
        return invokeBooleanFunc(new Object[]{data});
    }
}
