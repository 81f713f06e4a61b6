package obnorix.Base;

import java.security.GeneralSecurityException;
import java.security.Signature;

// ECDSA signatures over the digest on a TElECKeyMaterial curve; the signature is the DER
// SEQUENCE { r, s } (decodeSignature splits it).
public class TElECDSAPublicKeyCrypto extends TElPublicKeyCrypto {
    public TElECDSAPublicKeyCrypto(int algorithm, TElCustomCryptoProvider provider) {
        super(algorithm, provider);
    }

    public TElECDSAPublicKeyCrypto(int algorithm, Object manager, TElCustomCryptoProvider provider) {
        super(algorithm, provider);
    }

    public TElECDSAPublicKeyCrypto(Object manager, TElCustomCryptoProvider provider) {
    }

    private Signature signature(TElECKeyMaterial km) throws GeneralSecurityException {
        return km.provider() == null ? Signature.getInstance("NONEwithECDSA") : Signature.getInstance("NONEwithECDSA", km.provider());
    }

    @Override
    protected byte[] doSign(byte[] buf, int off, int len) throws GeneralSecurityException {
        TElECKeyMaterial km = material(TElECKeyMaterial.class);
        Signature s = signature(km);
        s.initSign(km.toPrivate(), SBCryptoPrimitives.RANDOM);
        s.update(digestOf(buf, off, len));
        return s.sign();
    }

    @Override
    protected boolean doVerify(byte[] buf, int off, int len, byte[] sig) throws GeneralSecurityException {
        TElECKeyMaterial km = material(TElECKeyMaterial.class);
        Signature s = signature(km);
        s.initVerify(km.toPublic());
        s.update(digestOf(buf, off, len));
        return s.verify(sig);
    }
}
