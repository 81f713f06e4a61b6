package obnorix.SSH.Server;

import org.freepascal.rtl.TObject;

// What the OnAuthPassword handler fills: whether the password is accepted.
public class TSSHAuthPasswordEventParams extends TObject {
    public boolean Accept;
}
