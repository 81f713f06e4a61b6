package obnorix.Base;

import java.security.GeneralSecurityException;

import javax.crypto.KeyAgreement;

// ECDH: decrypt takes the peer's (ephemeral) public point, encoded as TElECKeyMaterial.setQ
// takes it, and returns the shared secret: the X coordinate of d * peer (on X25519/X448 the
// RFC 7748 function).
public class TElECDHPublicKeyCrypto extends TElPublicKeyCrypto {
    public TElECDHPublicKeyCrypto(int algorithm, TElCustomCryptoProvider provider) {
        super(algorithm, provider);
    }

    @Override
    protected byte[] doDecrypt(byte[] buf, int off, int len) throws GeneralSecurityException {
        TElECKeyMaterial km = material(TElECKeyMaterial.class);
        TElECKeyMaterial peer = new TElECKeyMaterial();
        peer.setCurve(km.getCurve());
        peer.setQ(SBCryptoPrimitives.copy(buf, off, len));
        String alg = km.isMontgomery() ? "XDH" : "ECDH";
        KeyAgreement ka = km.provider() == null ? KeyAgreement.getInstance(alg) : KeyAgreement.getInstance(alg, km.provider());
        ka.init(km.toPrivate());
        ka.doPhase(peer.toPublic(), true);
        return ka.generateSecret();
    }
}
