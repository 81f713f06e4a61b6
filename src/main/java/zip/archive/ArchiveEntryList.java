package zip.archive;

import java.util.ArrayList;

/** The list that owns its entries; busy is set while an entry removes itself. */
public class ArchiveEntryList
{
    public boolean busy = false;
    protected final ArrayList<ArchiveEntry> FList = new ArrayList<>();

    public void add(ArchiveEntry entry)
    {
        FList.add(entry);
        entry.owner = this;
    }

    public int count() { return FList.size(); }

    public ArchiveEntry get(int index) { return FList.get(index); }

    public void remove(ArchiveEntry entry)
    {
        FList.remove(entry);
    }
}
