package zip.archive;

/** Base of the entries an ArchiveEntryList holds: a fresh entry of the same kind, and copying fields over. */
public abstract class ArchiveEntryBase
{
    public abstract ArchiveEntryBase copy();

    public abstract void copyFrom(ArchiveEntryBase source);
}
