package obnorix.Base;

// UMAC (RFC 4418) with AES-128: placeholder until implemented.
final class SBUMAC {
    SBUMAC(byte[] key, int tagLen) {
        throw new UnsupportedOperationException("UMAC");
    }

    void update(byte[] buf, int off, int len) {
    }

    byte[] doFinal(byte[] nonce) {
        return null;
    }

    void reset() {
    }
}
