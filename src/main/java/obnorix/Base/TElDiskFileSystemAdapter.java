package obnorix.Base;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Date;

import org.freepascal.rtl.TObject;

/** File-system adapter over the local disk. */
public class TElDiskFileSystemAdapter extends TObject
{
    /** Reads the file's times from disk into times; 0 on success, -1 when the file cannot be read. */
    public int fileGetTimes(String fileName, TElVFSFileTimes times)
    {
        try
        {
            times.ModificationTime = new Date(Files.getLastModifiedTime(Paths.get(fileName)).toMillis());
            return 0;
        }
        catch (IOException | RuntimeException e)
        {
            return -1;
        }
    }
}
