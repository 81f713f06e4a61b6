package obnorix.Base;

// Unit holding the process-wide dumper; it starts at level ddlNone.
public final class SBDumper {
    private static final TElDumper FDumper = new TElDumper();

    private SBDumper() {
    }

    public static TElDumper dumper() {
        return FDumper;
    }
}
