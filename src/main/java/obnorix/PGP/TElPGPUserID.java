package obnorix.PGP;

import obnorix.Base.SBStrUtils;

/** A user ID (tag 13), its text kept as UTF-8. */
public class TElPGPUserID extends TElPGPCustomUser {
    public final TElPGPUserEntity FPacket = new TElPGPUserEntity(13);

    public String getName() {
        return SBStrUtils.utf8ToStr(FPacket.getData());
    }

    public void setName(String value) {
        FPacket.setData(SBStrUtils.strToUTF8(value));
    }
}
