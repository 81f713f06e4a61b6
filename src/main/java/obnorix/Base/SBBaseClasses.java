package obnorix.Base;

public final class SBBaseClasses {
    private SBBaseClasses() {
    }

    /** Returns true when the exception must propagate as it is; with no handler installed none is claimed, so the caller's own handling runs. */
    public static boolean defaultExceptionHandler(Exception e, String objectID) {
        return false;
    }
}
