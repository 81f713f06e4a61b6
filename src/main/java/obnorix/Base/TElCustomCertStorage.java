package obnorix.Base;

import org.freepascal.rtl.TObject;

// A set of certificates.
public abstract class TElCustomCertStorage extends TObject {
    protected final java.util.ArrayList<TElX509Certificate> FCertificates = new java.util.ArrayList<>();

    // Stores a copy of the certificate, so the caller may free its own.
    public void add(TElX509Certificate certificate, boolean copyPrivateKey) {
        FCertificates.add(certificate.copy());
    }

    public int getCount() {
        return FCertificates.size();
    }

    public TElX509Certificate getCertificate(int index) {
        return FCertificates.get(index);
    }
}
