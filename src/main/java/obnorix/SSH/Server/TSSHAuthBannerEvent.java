/*
 * Delegate type for the banner request: invoke packs its arguments into one array for the bound
 * handler.
 */
package obnorix.SSH.Server;

import org.freepascal.rtl.FpcBaseProcVarType;
import org.freepascal.rtl.TObject;

// Asks for the authentication banner text and its language tag.
public class TSSHAuthBannerEvent extends FpcBaseProcVarType {
    public TSSHAuthBannerEvent() {
    }

    public TSSHAuthBannerEvent(Object target, String methodName, Class[] paramTypes) {
        super(target, methodName, paramTypes);
    }

    /**
     * The handler writes Banner and LanguageTag into params, which the caller reads after invoke
     * returns.
     */
    public void invoke(TObject sender, String user, int authType, TSSHAuthBannerEventParams params) {
        invokeProc(new Object[]{sender, user, authType, params});
    }
}
