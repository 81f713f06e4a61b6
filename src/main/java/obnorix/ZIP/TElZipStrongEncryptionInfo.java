package obnorix.ZIP;

/** Strong-encryption header of a ZIP entry: AlgID and BitLen. */
public class TElZipStrongEncryptionInfo
{
    public int FEncryptionAlgorithm = 0;
    public int FKeyLength = 0;

    public int getEncryptionAlgorithm() { return FEncryptionAlgorithm; }
    public int getKeyLength() { return FKeyLength; }
}
