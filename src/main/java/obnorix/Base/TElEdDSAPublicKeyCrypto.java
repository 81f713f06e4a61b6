/*
 * Signs and verifies with Ed25519 or Ed448 through the JDK "EdDSA" Signature, taking its keys from
 * a TElEdDSAKeyMaterial. A variant set on this object, by setVariant or by an Ed448 OID given to
 * the constructor, is applied to a copy of the material, so the caller's material keeps its own
 * variant.
 */
package obnorix.Base;

import java.security.GeneralSecurityException;
import java.security.Signature;

// Ed25519 / Ed448 (pure EdDSA, RFC 8032) over the input bytes as they are; the signature is the
// raw 64- or 114-byte value.
public class TElEdDSAPublicKeyCrypto extends TElPublicKeyCrypto {
    /**
     * Null means the material's own variant is used.
     */
    protected TSBEdDSAAlgorithmVariant FVariant;

    public TElEdDSAPublicKeyCrypto() {
        FAlgorithm = SB_ALGORITHM_PK_EDDSA;
    }

    public TElEdDSAPublicKeyCrypto(Object manager, TElCustomCryptoProvider provider) {
        this();
    }

    // An Ed448 OID selects Ed448; any other value keeps the material's variant.
    public TElEdDSAPublicKeyCrypto(byte[] oid, TElCustomCryptoProvider provider) {
        this();
        // Accepts the bare OID content, or a 5-byte DER form: tag 6, one length byte, then three
        // bytes equal to the constant.
        if (oid != null && (java.util.Arrays.equals(oid, SBConstants.SB_OID_EDDSA_ED448) || (oid.length == 5 && oid[0] == 6
                && java.util.Arrays.equals(java.util.Arrays.copyOfRange(oid, 2, 5), SBConstants.SB_OID_EDDSA_ED448))))
            FVariant = TSBEdDSAAlgorithmVariant.edvEd448;
    }

    public void setVariant(TSBEdDSAAlgorithmVariant value) {
        FVariant = value;
    }

    private TElEdDSAKeyMaterial edMaterial() {
        TElEdDSAKeyMaterial km = material(TElEdDSAKeyMaterial.class);
        if (FVariant != null && km.getVariant() != FVariant) {
            km = km.clone();
            km.setVariant(FVariant);
        }
        return km;
    }

    @Override
    protected byte[] doSign(byte[] buf, int off, int len) throws GeneralSecurityException {
        Signature s = Signature.getInstance("EdDSA");
        s.initSign(edMaterial().toPrivate());
        s.update(buf, off, len);
        return s.sign();
    }

    @Override
    protected boolean doVerify(byte[] buf, int off, int len, byte[] sig) throws GeneralSecurityException {
        Signature s = Signature.getInstance("EdDSA");
        s.initVerify(edMaterial().toPublic());
        s.update(buf, off, len);
        return s.verify(sig);
    }
}
