package obnorix.ZIP;

/** File type held in the S_IFMT bits of a Unix mode (stat.h values in Code). */
public enum TSBZipUnixFileType
{
    uftUnknown(0), uftDirectory(0x4000), uftRegularFile(0x8000);

    public final int Code;

    TSBZipUnixFileType(int code) { Code = code; }
}
