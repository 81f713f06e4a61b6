package obnorix.ZIP;

/** File type held in the S_IFMT bits of a Unix mode (stat.h values in Code). */
public enum TSBZipUnixFileType
{
    uftUnknown(0), uftFIFO(0x1000), uftCharDevice(0x2000), uftDirectory(0x4000),
    uftBlockDevice(0x6000), uftRegularFile(0x8000), uftSymLink(0xA000), uftSocket(0xC000);

    public final int Code;

    TSBZipUnixFileType(int code) { Code = code; }
}
