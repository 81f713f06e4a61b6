/*
 * The subpacket body is the key version octet followed by the fingerprint; the version defaults to
 * 4.
 */
package obnorix.PGP;

import obnorix.Base.SBBufferUtils;

/** Issuer fingerprint (subpacket 33): key version octet and fingerprint. */
public class TElPGPIssuerFPRSignatureSubpacket extends TElPGPSignatureSubpacket {
    byte FKeyVersion = 4;
    byte[] FFingerprint = new byte[0];

    @Override
    public int getSubpacketType() {
        return TSBPGPSignatureExtension.seIssuerFingerprint.subpacketType;
    }

    @Override
    protected byte[] getBody() {
        return SBBufferUtils.sbConcatArrays(FKeyVersion, FFingerprint);
    }

    public void setFingerprint(byte[] value) {
        // Cloned so that later changes to the caller's array leave the subpacket unchanged.
        FFingerprint = value.clone();
    }

    public void setKeyVersion(byte value) {
        FKeyVersion = value;
    }
}
