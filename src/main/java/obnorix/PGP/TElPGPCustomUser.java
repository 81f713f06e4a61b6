package obnorix.PGP;

import java.util.ArrayList;
import org.freepascal.rtl.TObject;

/** A user ID or user attribute of a key, with the certifications made on it. */
public class TElPGPCustomUser extends TObject {
    public boolean FReadOnly;
    protected final ArrayList<TElPGPSignature> FSignatures = new ArrayList<>();

    public int getSignatureCount() {
        return FSignatures.size();
    }

    public TElPGPSignature getSignature(int index) {
        return FSignatures.get(index);
    }

    public int addSignature(TElPGPSignature signature) {
        FSignatures.add(signature);
        return FSignatures.size() - 1;
    }
}
