/*
 * Holds the key and IV as private copies, each an empty array when unset or given null. The
 * constructors ignore their provider and manager arguments, and TElSymmetricCrypto reads both
 * fields directly.
 */
package obnorix.Base;

import org.freepascal.rtl.TObject;

// Key and IV (or nonce) of a symmetric cipher.
public class TElSymmetricKeyMaterial extends TObject {
    protected byte[] FKey = new byte[0];
    protected byte[] FIV = new byte[0];

    public TElSymmetricKeyMaterial() {
    }

    public TElSymmetricKeyMaterial(TElCustomCryptoProvider provider) {
    }

    public TElSymmetricKeyMaterial(Object manager, TElCustomCryptoProvider provider) {
    }

    public void setKey(byte[] value) {
        FKey = value == null ? new byte[0] : value.clone();
    }

    public void setIV(byte[] value) {
        FIV = value == null ? new byte[0] : value.clone();
    }
}
