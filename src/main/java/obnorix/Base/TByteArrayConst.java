package obnorix.Base;

/** A constant byte array; assigning one to a variable gives the variable its own copy. */
public final class TByteArrayConst {
    private TByteArrayConst() {
    }

    public static byte[] assign(byte[] value) {
        return SBBufferUtils.cloneArray(value);
    }
}
