/*
 * Builds the one-octet body of a key flags subpacket from a bit mask that the accessors below read
 * and change one bit at a time.
 */
package obnorix.PGP;

/** Key flags (subpacket 27): what the key may be used for. */
public class TElPGPKeyFlagsSignatureSubpacket extends TElPGPSignatureSubpacket {
    int FFlags;

    @Override
    public int getSubpacketType() {
        return TSBPGPSignatureExtension.seKeyFlags.subpacketType;
    }

    @Override
    protected byte[] getBody() {
        return new byte[]{(byte) FFlags};
    }

    /**
     * Sets or clears only the given bit; e.g. with FFlags 6, set(4, false) leaves 2, and set(2,
     * true) on 0 gives 2.
     */
    private void set(int bit, boolean value) {
        FFlags = value ? FFlags | bit : FFlags & ~bit;
    }

    public boolean getSignData() { return (FFlags & 2) != 0; }
    public void setSignData(boolean v) { set(2, v); }
    public boolean getEncryptData() { return (FFlags & 4) != 0; }
    public void setEncryptData(boolean v) { set(4, v); }
    public boolean getEncryptStorage() { return (FFlags & 8) != 0; }
}
