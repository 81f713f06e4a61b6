package obnorix.Base;

import java.util.Date;

import org.freepascal.rtl.TObject;

/** The times of a file that a file-system adapter reads. */
public class TElVFSFileTimes extends TObject
{
    public Date ModificationTime = SBDateUtils.emptyDateTime();
}
