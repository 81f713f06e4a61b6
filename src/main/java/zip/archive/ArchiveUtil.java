package zip.archive;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.TimeZone;

import obnorix.Base.SBDateUtils;
import obnorix.Base.TElDiskFileSystemAdapter;
import obnorix.Base.TElVFSFileTimes;

/** Helpers of the zip.archive classes: errors, strings, dates and releasing adapters. */
public class ArchiveUtil
{
    /** The error raise throws; ErrorCode is the code it was given. */
    public static class EElArchiveError extends RuntimeException
    {
        public final int ErrorCode;

        public EElArchiveError(int errorCode, String message)
        {
            super(message);
            ErrorCode = errorCode;
        }
    }

    public static void raise(int errorCode, String message)
    {
        throw new EElArchiveError(errorCode, message);
    }

    public static void throwTypeMismatch()
    {
        throw new ClassCastException("Type mismatch");
    }

    /** Names of the ZIP strong-encryption algorithm ids (AlgID of the APPNOTE). */
    public static String getString(int id)
    {
        switch (id)
        {
            case 0x6601: return "DES";
            case 0x6602: return "RC2 (version needed to extract < 5.2)";
            case 0x6603: return "3DES 168";
            case 0x6609: return "3DES 112";
            case 0x660E: return "AES 128";
            case 0x660F: return "AES 192";
            case 0x6610: return "AES 256";
            case 0x6702: return "RC2 (version needed to extract >= 5.2)";
            case 0x6720: return "Blowfish";
            case 0x6721: return "Twofish";
            case 0x6801: return "RC4";
        }
        return "Unknown algorithm";
    }

    /** Index of the first character for charAt and substring. */
    public static int getBaseIndex()
    {
        return 0;
    }

    public static String substring(String s, int start)
    {
        return s.substring(start);
    }

    public static String trim(String s)
    {
        return s == null ? null : s.trim();
    }

    /** The non-empty parts of s; empty parts are always dropped (the caller passes removeEmpty true). */
    public static String[] split(String s, char separator, boolean removeEmpty)
    {
        ArrayList<String> parts = new ArrayList<>();
        int start = 0;
        for (int i = 0; i <= s.length(); i++)
        {
            if (i == s.length() || s.charAt(i) == separator)
            {
                if (i > start)
                    parts.add(s.substring(start, i));
                start = i + 1;
            }
        }
        return parts.toArray(new String[0]);
    }

    /** The key names the flag, compared without regard to case. */
    public static boolean hasFlag(String key, String flag)
    {
        return key != null && key.equalsIgnoreCase(flag);
    }

    /** Decimal number, or defaultValue where the text is not one. */
    public static long parseLong(String s, int defaultValue)
    {
        try
        {
            return Long.parseLong(trim(s));
        }
        catch (NumberFormatException | NullPointerException e)
        {
            return defaultValue;
        }
    }

    protected static SimpleDateFormat dateFormat()
    {
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        format.setLenient(false);
        return format;
    }

    /** UTC "yyyy-MM-dd HH:mm:ss"; an empty date gives "". */
    public static String formatDate(Date value)
    {
        if (value == null || SBDateUtils.isEmptyDateTime(value))
            return "";
        return dateFormat().format(value);
    }

    /** Reads what formatDate writes; "" gives the empty date. */
    public static Date parseDate(String value)
    {
        if (value == null || trim(value).length() == 0)
            return SBDateUtils.emptyDateTime();
        try
        {
            return dateFormat().parse(trim(value));
        }
        catch (ParseException e)
        {
            throw new IllegalArgumentException("Invalid date: " + value, e);
        }
    }

    public static void release(TElDiskFileSystemAdapter value)
    {
        if (value != null)
            value.Free();
    }

    public static void release(TElVFSFileTimes value)
    {
        if (value != null)
            value.Free();
    }
}
