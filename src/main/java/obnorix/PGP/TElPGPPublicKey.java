package obnorix.PGP;

import java.util.ArrayList;

/** A primary public key (tag 6) with its user IDs and user attributes. */
public class TElPGPPublicKey extends TElPGPCustomPublicKey {
    protected final ArrayList<TElPGPCustomUser> FUsers = new ArrayList<>();

    public TElPGPPublicKey() {
        super(false);
    }

    public int getUserIDCount() {
        return FUsers.size();
    }

    public TElPGPCustomUser getUserID(int index) {
        return FUsers.get(index);
    }

    public int addUserID(TElPGPCustomUser user) {
        FUsers.add(user);
        return FUsers.size() - 1;
    }
}
