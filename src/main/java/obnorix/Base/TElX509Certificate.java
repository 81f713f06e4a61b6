/*
 * Parses DER through the standard X.509 CertificateFactory and keeps the parsed certificate beside
 * its own copy of the DER. On first request it converts the public key into the library's RSA or
 * DSA key material, then caches that. saveToBuffer hands the DER back using a size-query protocol.
 */
package obnorix.Base;

import java.io.ByteArrayInputStream;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;

import org.freepascal.rtl.TObject;

// An X.509 certificate, read from and written to DER.
public class TElX509Certificate extends TObject {
    protected X509Certificate FCertificate;
    protected byte[] FData = new byte[0];
    protected TElPublicKeyMaterial FKeyMaterial;

    public TElX509Certificate(Object owner) {
    }

    public void loadFromBuffer(byte[] buffer, int offset, int size) {
        try {
            // Only the bytes from offset to offset + size are used. Both fields are assigned after
            // parsing succeeds, so a failed load leaves the previous certificate and DER in place.
            byte[] der = java.util.Arrays.copyOfRange(buffer, offset, offset + size);
            FCertificate = (X509Certificate) CertificateFactory.getInstance("X.509")
                    .generateCertificate(new ByteArrayInputStream(der));
            FData = der;
        } catch (Exception e) {
            throw new IllegalArgumentException("Invalid certificate", e);
        }
    }

    // Writes the DER into buffer[0] when size[0] is large enough; otherwise only reports the size.
    public boolean saveToBuffer(byte[][] buffer, int[] size) {
        // Example: with 900 bytes of DER and size[0] of 512, nothing is copied, size[0] becomes
        // 900 and the result is false, so the caller retries with 900 bytes. The array itself is
        // never grown.
        boolean fits = buffer[0] != null && size[0] >= FData.length && buffer[0].length >= FData.length;
        if (fits)
            System.arraycopy(FData, 0, buffer[0], 0, FData.length);
        size[0] = FData.length;
        return fits;
    }

    // 0 for RSA, 4 for DSA, -1 for any other key.
    public int getPublicKeyAlgorithm() {
        // Before any load, the empty string gives -1.
        String alg = FCertificate == null ? "" : FCertificate.getPublicKey().getAlgorithm();
        return alg.equals("RSA") ? 0 : alg.equals("DSA") ? 4 : -1;
    }

    // The certificate's public key (RSA or DSA; null for other keys). It belongs to the certificate.
    public TElPublicKeyMaterial getKeyMaterial() {
        if (FKeyMaterial == null && FCertificate != null) {
            java.security.PublicKey key = FCertificate.getPublicKey();
            if (key instanceof java.security.interfaces.RSAPublicKey) {
                java.security.interfaces.RSAPublicKey rsa = (java.security.interfaces.RSAPublicKey) key;
                // toByteArray gives big-endian bytes, with a leading zero byte when the top bit is
                // set.
                byte[] n = rsa.getModulus().toByteArray();
                byte[] e = rsa.getPublicExponent().toByteArray();
                TElRSAKeyMaterial m = new TElRSAKeyMaterial();
                m.loadPublic(n, 0, n.length, e, 0, e.length);
                FKeyMaterial = m;
            } else if (key instanceof java.security.interfaces.DSAPublicKey) {
                java.security.interfaces.DSAPublicKey dsa = (java.security.interfaces.DSAPublicKey) key;
                byte[] p = dsa.getParams().getP().toByteArray();
                byte[] q = dsa.getParams().getQ().toByteArray();
                byte[] g = dsa.getParams().getG().toByteArray();
                byte[] y = dsa.getY().toByteArray();
                TElDSAKeyMaterial m = new TElDSAKeyMaterial();
                m.importPublicKey(p, 0, p.length, q, 0, q.length, g, 0, g.length, y, 0, y.length);
                FKeyMaterial = m;
            }
        }
        return FKeyMaterial;
    }

    public TElX509Certificate copy() {
        // The copy shares the parsed certificate object and clones the DER. It does not carry the
        // cached key material, so it builds its own on the first getKeyMaterial call.
        TElX509Certificate result = new TElX509Certificate(null);
        result.FCertificate = FCertificate;
        result.FData = FData.clone();
        return result;
    }
}
