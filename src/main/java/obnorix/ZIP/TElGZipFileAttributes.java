package obnorix.ZIP;

import java.util.Date;

import obnorix.Base.SBDateUtils;

/** The gzip member header's FNAME and MTIME and the trailer's ISIZE. */
public class TElGZipFileAttributes
{
    public String FFileName = "";
    public long FFileSize = 0;
    public Date FModifyTime = SBDateUtils.emptyDateTime();

    public String getFileName() { return FFileName; }
    public long getFileSize() { return FFileSize; }
    public Date getModifyTime() { return FModifyTime; }
}
