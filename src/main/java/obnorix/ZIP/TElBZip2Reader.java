package obnorix.ZIP;

/** Reader of a bzip2 stream; FCompressedSize counts the compressed bytes of the stream. */
public class TElBZip2Reader
{
    public long FCompressedSize = 0;

    public long getCompressedSize() { return FCompressedSize; }
}
