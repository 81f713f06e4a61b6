package obnorix.Base;

// How much the dumper records; ddlNone records nothing.
public enum TSBDumperDetailLevel {
    ddlNone, ddlTrace, ddlDebug;

    public int fpcOrdinal() {
        return ordinal();
    }
}
