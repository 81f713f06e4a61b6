package obnorix.Base;

import java.security.GeneralSecurityException;
import java.security.Signature;
import java.security.spec.MGF1ParameterSpec;

import javax.crypto.Cipher;
import javax.crypto.spec.OAEPParameterSpec;
import javax.crypto.spec.PSource;

// RSA: PKCS#1 v1.5 signatures (with UseAlgorithmPrefix the digest is wrapped in its DigestInfo
// first) and PKCS#1 v1.5 or OAEP decryption (OAEP with the hash algorithm for both the label
// hash and MGF1, empty label).
public class TElRSAPublicKeyCrypto extends TElPublicKeyCrypto {
    protected TSBRSAPublicKeyCryptoType FCryptoType = TSBRSAPublicKeyCryptoType.rsapktPKCS1;
    protected boolean FUseAlgorithmPrefix = true;

    public TElRSAPublicKeyCrypto(int algorithm, TElCustomCryptoProvider provider) {
        super(algorithm, provider);
    }

    public TElRSAPublicKeyCrypto(int algorithm, Object manager, TElCustomCryptoProvider provider) {
        this(algorithm, provider);
    }

    public TElRSAPublicKeyCrypto(Object manager, TElCustomCryptoProvider provider) {
    }

    public void setCryptoType(TSBRSAPublicKeyCryptoType value) {
        FCryptoType = value;
    }

    public void setUseAlgorithmPrefix(boolean value) {
        FUseAlgorithmPrefix = value;
    }

    // DER DigestInfo of a digest made with the given hash algorithm.
    public static byte[] digestInfo(int hashAlgorithm, byte[] digest) {
        String oid;
        switch (hashAlgorithm) {
            case TElHashFunction.SB_ALGORITHM_DGST_MD5: oid = "1.2.840.113549.2.5"; break;
            case TElHashFunction.SB_ALGORITHM_DGST_SHA1: oid = "1.3.14.3.2.26"; break;
            case TElHashFunction.SB_ALGORITHM_DGST_RIPEMD160: oid = "1.3.36.3.2.1"; break;
            case TElHashFunction.SB_ALGORITHM_DGST_SHA224: oid = "2.16.840.1.101.3.4.2.4"; break;
            case TElHashFunction.SB_ALGORITHM_DGST_SHA256: oid = "2.16.840.1.101.3.4.2.1"; break;
            case TElHashFunction.SB_ALGORITHM_DGST_SHA384: oid = "2.16.840.1.101.3.4.2.2"; break;
            case TElHashFunction.SB_ALGORITHM_DGST_SHA512: oid = "2.16.840.1.101.3.4.2.3"; break;
            case TElHashFunction.SB_ALGORITHM_DGST_SHA3_256: oid = "2.16.840.1.101.3.4.2.8"; break;
            case TElHashFunction.SB_ALGORITHM_DGST_SHA3_512: oid = "2.16.840.1.101.3.4.2.10"; break;
            default: throw new TElPublicKeyMaterial.EElPublicKeyCryptoError("No DigestInfo for hash algorithm " + hashAlgorithm);
        }
        try {
            return new org.bouncycastle.asn1.x509.DigestInfo(new org.bouncycastle.asn1.x509.AlgorithmIdentifier(
                    new org.bouncycastle.asn1.ASN1ObjectIdentifier(oid), org.bouncycastle.asn1.DERNull.INSTANCE), digest).getEncoded("DER");
        } catch (java.io.IOException e) {
            throw new IllegalStateException(e);
        }
    }

    private byte[] toBeSigned(byte[] buf, int off, int len) {
        byte[] d = digestOf(buf, off, len);
        return FUseAlgorithmPrefix ? digestInfo(FHashAlgorithm, d) : d;
    }

    @Override
    protected byte[] doSign(byte[] buf, int off, int len) throws GeneralSecurityException {
        Signature s = Signature.getInstance("NONEwithRSA");
        s.initSign(material(TElRSAKeyMaterial.class).toPrivate());
        s.update(toBeSigned(buf, off, len));
        return s.sign();
    }

    @Override
    protected boolean doVerify(byte[] buf, int off, int len, byte[] sig) throws GeneralSecurityException {
        Signature s = Signature.getInstance("NONEwithRSA");
        s.initVerify(material(TElRSAKeyMaterial.class).toPublic());
        s.update(toBeSigned(buf, off, len));
        return s.verify(sig);
    }

    private Cipher cipher(int mode, java.security.Key key) throws GeneralSecurityException {
        if (FCryptoType == TSBRSAPublicKeyCryptoType.rsapktOAEP) {
            String h = TElHashFunction.jceName(FHashAlgorithm);
            Cipher c = Cipher.getInstance("RSA/ECB/OAEPPadding");
            c.init(mode, key, new OAEPParameterSpec(h, "MGF1", new MGF1ParameterSpec(h), PSource.PSpecified.DEFAULT));
            return c;
        }
        Cipher c = Cipher.getInstance("RSA/ECB/PKCS1Padding");
        c.init(mode, key);
        return c;
    }

    @Override
    protected byte[] doDecrypt(byte[] buf, int off, int len) throws GeneralSecurityException {
        return cipher(Cipher.DECRYPT_MODE, material(TElRSAKeyMaterial.class).toPrivate()).doFinal(buf, off, len);
    }
}
