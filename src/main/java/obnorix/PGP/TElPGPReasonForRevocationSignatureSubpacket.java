/*
 * Builds the reason for revocation subpacket body: one reason octet, the low eight bits of
 * FReason, then the comment as UTF-8; a null or empty comment leaves a one-octet body.
 */
package obnorix.PGP;

import obnorix.Base.SBBufferUtils;
import obnorix.Base.SBStrUtils;

/** Reason for revocation (subpacket 29): reason code and a UTF-8 comment. */
public class TElPGPReasonForRevocationSignatureSubpacket extends TElPGPSignatureSubpacket {
    int FReason;
    String FComment = "";

    @Override
    public int getSubpacketType() {
        return TSBPGPSignatureExtension.seReasonForRevocation.subpacketType;
    }

    @Override
    protected byte[] getBody() {
        return SBBufferUtils.sbConcatArrays((byte) FReason, SBStrUtils.strToUTF8(FComment));
    }

    public void setReason(int value) { FReason = value; }
    public void setComment(String value) { FComment = value == null ? "" : value; }
}
