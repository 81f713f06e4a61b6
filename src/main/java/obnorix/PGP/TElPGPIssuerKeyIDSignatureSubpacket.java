/*
 * The 8-octet issuer key ID forms the whole subpacket body.
 */
package obnorix.PGP;

/** Issuer key ID (subpacket 16). */
public class TElPGPIssuerKeyIDSignatureSubpacket extends TElPGPSignatureSubpacket {
    byte[] FKeyID = new byte[8];

    @Override
    public int getSubpacketType() {
        return TSBPGPSignatureExtension.seIssuerKeyID.subpacketType;
    }

    @Override
    protected byte[] getBody() {
        // Returns a clone so callers cannot change the stored ID.
        return FKeyID.clone();
    }

    public void setKeyID(byte[] value) {
        FKeyID = value.clone();
    }
}
