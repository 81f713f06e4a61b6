package obnorix.PGP;

/** Signature subpacket kinds; seUndefined stands for any kind when counting. */
public enum TSBPGPSignatureExtension {
    seUndefined(0), seIssuerKeyID(16), seKeyFlags(27), seReasonForRevocation(29), seTarget(31),
    seEmbeddedSig(32), seIssuerFingerprint(33);

    /** The OpenPGP subpacket type octet. */
    public final int subpacketType;

    TSBPGPSignatureExtension(int subpacketType) {
        this.subpacketType = subpacketType;
    }
}
