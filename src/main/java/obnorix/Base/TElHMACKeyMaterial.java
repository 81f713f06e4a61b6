package obnorix.Base;

import org.freepascal.rtl.TObject;

// Key (and, for UMAC, the per-message nonce) of a MAC computed through TElHashFunction.
public class TElHMACKeyMaterial extends TObject {
    protected byte[] FKey = new byte[0];
    protected byte[] FNonce = new byte[0];

    public TElHMACKeyMaterial(Object manager, TElCustomCryptoProvider provider) {
    }

    public void setKey(byte[] value) {
        FKey = value == null ? new byte[0] : value.clone();
    }

    public void setNonce(byte[] value) {
        FNonce = value == null ? new byte[0] : value.clone();
    }
}
