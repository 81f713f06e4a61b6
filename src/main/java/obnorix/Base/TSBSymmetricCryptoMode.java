/*
 * Cipher modes; TElSymmetricCrypto maps both cmDefault and cmCBC to CBC.
 */
package obnorix.Base;

public enum TSBSymmetricCryptoMode {
    cmDefault, cmECB, cmCBC, cmCTR, cmCFB, cmGCM, cmEAX, cmOCB;

    public int fpcOrdinal() {
        return ordinal();
    }
}
