package obnorix.PGP;

/** A user attribute (tag 17): its subpackets kept as written. */
public class TElPGPUserAttr extends TElPGPCustomUser {
    public final TElPGPUserEntity FPacket = new TElPGPUserEntity(17);
}
