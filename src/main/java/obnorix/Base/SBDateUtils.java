package obnorix.Base;

import java.util.Date;

public final class SBDateUtils {
    // OLE Automation date 0 (1899-12-30 00:00 UTC) stands for "no date".
    private static final long OA_EPOCH_MILLIS = -2209161600000L;
    private static final Date EMPTY = new Date(OA_EPOCH_MILLIS);

    private SBDateUtils() {
    }

    public static Date emptyDateTime() {
        return EMPTY;
    }

    public static boolean isEmptyDateTime(Date d) {
        return d == null || d.getTime() == OA_EPOCH_MILLIS;
    }

    /** Days (with fraction) since 1899-12-30 UTC; 0 gives the empty date itself. */
    public static Date dateTimeFromOADate(double days) {
        return days == 0 ? EMPTY : new Date(OA_EPOCH_MILLIS + Math.round(days * 86400000d));
    }

    public static boolean dateTimeAfter(Date a, Date b) {
        return a.getTime() > b.getTime();
    }

    public static Date utcNow() {
        return new Date();
    }

    /** Milliseconds from an arbitrary fixed point, for measuring intervals. */
    public static long getTickCount() {
        return System.nanoTime() / 1000000L;
    }
}
