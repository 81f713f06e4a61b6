package obnorix.SSH.Server;

import org.freepascal.rtl.TObject;

// Further server settings. OperationStatusCode/String are the reason a refused channel open
// sends; a Before... handler may set them.
public class TElSSHServerAdditionalSettings extends TObject {
    public int FOperationStatusCode;
    public String FOperationStatusString = "";
    // When set, an RSA host key signs with the key exchange's hash instead of its own.
    protected boolean FUseKexHashAlgorithmForInnerHash;

    public boolean getUseKexHashAlgorithmForInnerHash() {
        return FUseKexHashAlgorithmForInnerHash;
    }

    public void setOperationStatusCode(int value) {
        FOperationStatusCode = value;
    }

    public void setOperationStatusString(String value) {
        FOperationStatusString = value;
    }
}
