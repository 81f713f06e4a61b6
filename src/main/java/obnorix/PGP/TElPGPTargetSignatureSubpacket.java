/*
 * Builds the signature target subpacket body: public key algorithm octet, hash algorithm octet,
 * then the hash octets; e.g. an empty hash gives a two-octet body.
 */
package obnorix.PGP;

import obnorix.Base.SBBufferUtils;

/** Signature target (subpacket 31): algorithm ids and the hash of the target signature. */
public class TElPGPTargetSignatureSubpacket extends TElPGPSignatureSubpacket {
    byte FPublicKeyAlgorithm;
    byte FHashAlgorithm;
    byte[] FHash = new byte[0];

    @Override
    public int getSubpacketType() {
        return TSBPGPSignatureExtension.seTarget.subpacketType;
    }

    @Override
    protected byte[] getBody() {
        return SBBufferUtils.sbConcatArrays(new byte[]{FPublicKeyAlgorithm, FHashAlgorithm}, FHash);
    }

    public void setPublicKeyAlgorithm(byte value) { FPublicKeyAlgorithm = value; }
    public void setHashAlgorithm(byte value) { FHashAlgorithm = value; }
    /**
     * Keeps a copy; a null value throws NullPointerException.
     */
    public void setHash(byte[] value) { FHash = value.clone(); }
}
