package obnorix.Base;

import org.freepascal.rtl.TObject;

// Diagnostic dump of what components do; entries above the set level are dropped, and with
// ddlNone nothing is written. Entries go to standard error.
public class TElDumper extends TObject {
    protected TSBDumperDetailLevel FLevel = TSBDumperDetailLevel.ddlNone;

    public TSBDumperDetailLevel getLevel() {
        return FLevel;
    }

    public void setLevel(TSBDumperDetailLevel value) {
        FLevel = value;
    }

    public void writeString(TSBDumperDetailLevel level, String objectID, String area, String unitName,
            String className, String methodName, String text) {
        if (level.ordinal() <= FLevel.ordinal() && FLevel != TSBDumperDetailLevel.ddlNone)
            System.err.println("[" + area + " " + objectID + "] " + className + "." + methodName + ": " + text);
    }

    public void writeBinary(TSBDumperDetailLevel level, String objectID, String area, String unitName,
            String className, String methodName, byte[] data, int offset, int count) {
        if (level.ordinal() <= FLevel.ordinal() && FLevel != TSBDumperDetailLevel.ddlNone) {
            StringBuilder sb = new StringBuilder();
            for (int i = offset; i < offset + count && data != null && i < data.length; i++)
                sb.append(String.format("%02X", data[i] & 0xFF));
            writeString(level, objectID, area, unitName, className, methodName, sb.toString());
        }
    }

    public void writeException(TSBDumperDetailLevel level, String objectID, String area, String unitName,
            String className, String methodName, Throwable e) {
        writeString(level, objectID, area, unitName, className, methodName, String.valueOf(e));
    }
}
