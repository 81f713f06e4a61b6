package obnorix.Base;

// AES (128, 192 or 256 bits, by the key material) in the given mode.
public class TElAESSymmetricCrypto extends TElSymmetricCrypto {
    public TElAESSymmetricCrypto(int algorithm, TSBSymmetricCryptoMode mode, TElCustomCryptoProvider provider) {
        super(algorithm, mode);
    }
}
