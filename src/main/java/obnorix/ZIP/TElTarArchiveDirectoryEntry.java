package obnorix.ZIP;

import java.util.Date;

import obnorix.Base.SBDateUtils;

/** One header of a tar archive, as an archive reader fills it; type flag '5' is a directory. */
public class TElTarArchiveDirectoryEntry
{
    public String FPath = "";
    public Date FFileDateModified = SBDateUtils.emptyDateTime();
    public long FFileSize = 0;
    public long FCompressedSize = 0;
    public char FTypeFlag = '0';

    public String getPath() { return FPath; }
    public Date getFileDateModified() { return FFileDateModified; }
    public long getFileSize() { return FFileSize; }
    public long getCompressedSize() { return FCompressedSize; }
    public boolean getIsDirectory() { return FTypeFlag == '5'; }
}
