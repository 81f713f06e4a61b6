/*
 * Wraps a full signature as the payload of an embedded-signature subpacket. Only the inner
 * packet's body is written, so no packet header is nested inside.
 */
package obnorix.PGP;

import java.io.ByteArrayOutputStream;

/** Embedded signature (subpacket 32): the body of a whole signature packet. */
public class TElPGPEmbeddedSignatureSignatureSubpacket extends TElPGPSignatureSubpacket {
    TElPGPSignature FSignature = new TElPGPSignature();

    @Override
    public int getSubpacketType() {
        return TSBPGPSignatureExtension.seEmbeddedSig.subpacketType;
    }

    @Override
    protected byte[] getBody() {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        FSignature.FSignature.writeBody(out);
        return out.toByteArray();
    }

    @Override
    TElPGPSignatureSubpacket copy() {
        // The base copy is given a fresh signature so that it does not share the inner one with
        // the original.
        TElPGPEmbeddedSignatureSignatureSubpacket r = (TElPGPEmbeddedSignatureSignatureSubpacket) super.copy();
        r.FSignature = new TElPGPSignature();
        r.FSignature.assign(FSignature);
        return r;
    }

    public TElPGPSignature getSignature() {
        return FSignature;
    }
}
