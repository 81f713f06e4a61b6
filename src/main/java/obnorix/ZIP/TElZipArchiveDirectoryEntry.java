package obnorix.ZIP;

import java.util.Date;

import obnorix.Base.SBDateUtils;

/**
 * One entry of a ZIP central directory, as an archive reader fills it. FFileAttributesCompatibility
 * is the high byte of "version made by" (0 = DOS, 3 = Unix); FExternalAttributes holds the DOS
 * bits (low byte) and the Unix mode (high 16 bits). FStrongEncryptionInfo stays null until the
 * strong-encryption header is loaded.
 */
public class TElZipArchiveDirectoryEntry
{
    public String FPath = "";
    public Date FFileDateModified = SBDateUtils.emptyDateTime();
    public long FFileSize = 0;
    public long FCompressedSize = 0;
    public boolean FEncrypted = false;
    public boolean FWinZipEncryption = false;
    public int FWinZipAesKeySize = 0;
    public boolean FStrongEncryption = false;
    public TElZipStrongEncryptionInfo FStrongEncryptionInfo = null;
    public int FSignatureCount = 0;
    public byte FFileAttributesCompatibility = 0;
    public int FExternalAttributes = 0;
    protected final TElZipDosFileAttributes FAttributes = new TElZipDosFileAttributes(this);
    protected final TElZipUnixFileAttributes FUnixAttributes = new TElZipUnixFileAttributes(this);

    public String getPath() { return FPath; }
    public Date getFileDateModified() { return FFileDateModified; }
    public long getFileSize() { return FFileSize; }
    public long getCompressedSize() { return FCompressedSize; }
    public boolean getIsDirectory() { return FPath.endsWith("/"); }
    public boolean getEncrypted() { return FEncrypted; }
    public boolean getWinZipEncryption() { return FWinZipEncryption; }
    public int getWinZipAesKeySize() { return FWinZipAesKeySize; }
    public boolean getStrongEncryption() { return FStrongEncryption; }
    public boolean getStrongEncryptionInfoLoaded() { return FStrongEncryptionInfo != null; }
    public TElZipStrongEncryptionInfo getStrongEncryptionInfo() { return FStrongEncryptionInfo; }
    public boolean getSigned() { return FSignatureCount > 0; }
    public int getSignatureCount() { return FSignatureCount; }
    public byte getFileAttributesCompatibility() { return FFileAttributesCompatibility; }
    public void setFileAttributesCompatibility(byte value) { FFileAttributesCompatibility = value; }
    public TElZipDosFileAttributes getAttributes() { return FAttributes; }
    public TElZipUnixFileAttributes getUnixAttributes() { return FUnixAttributes; }
}
