/*
 * Holds one OCSP response as DER bytes and accepts a buffer only after Bouncy Castle parses it.
 */
package obnorix.Base;

import org.freepascal.rtl.TObject;

// A DER-encoded OCSP response (RFC 6960).
public class TElOCSPResponse extends TObject {
    protected byte[] FData = new byte[0];

    public void load(byte[] buffer, int offset, int size) {
        byte[] der = java.util.Arrays.copyOfRange(buffer, offset, offset + size);
        try {
            org.bouncycastle.asn1.ocsp.OCSPResponse.getInstance(der);
        } catch (Exception e) {
            throw new IllegalArgumentException("Invalid OCSP response", e);
        }
        // Assigned only after a successful parse, so rejected input keeps the earlier data.
        FData = der;
    }
}
