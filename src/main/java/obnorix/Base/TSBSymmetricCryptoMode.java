package obnorix.Base;

public enum TSBSymmetricCryptoMode {
    cmDefault, cmECB, cmCBC, cmCTR, cmCFB8, cmCFB, cmOFB, cmGCM, cmCCM, cmEAX, cmOCB;

    public int fpcOrdinal() {
        return ordinal();
    }
}
