package obnorix.Base;

import org.freepascal.rtl.TObject;

// A resizable array of bits; new bits are false.
public class TElBits extends TObject {
    protected boolean[] FBits = new boolean[0];

    public int getSize() {
        return FBits.length;
    }

    public void setSize(int value) {
        FBits = java.util.Arrays.copyOf(FBits, Math.max(value, 0));
    }

    public boolean getBits(int index) {
        return FBits[index];
    }

    public void setBits(int index, boolean value) {
        FBits[index] = value;
    }
}
