/*
 * Reads and writes DOS attribute bits directly in the owning entry's FExternalAttributes, keeping
 * no copy, so each change shows at once through the entry and its Unix attribute view.
 */
package obnorix.ZIP;

/** DOS attribute bits in the low byte of a ZIP entry's external attributes. */
public class TElZipDosFileAttributes
{
    protected final TElZipArchiveDirectoryEntry FEntry;

    public TElZipDosFileAttributes(TElZipArchiveDirectoryEntry entry) { FEntry = entry; }

    protected boolean getBit(int bit) { return (FEntry.FExternalAttributes & bit) != 0; }

    protected void setBit(int bit, boolean value)
    {
        // Only the given bit changes, so the Unix mode in the high 16 bits stays intact; e.g. 0x21
        // with setHidden(true) becomes 0x23.
        FEntry.FExternalAttributes = value ? (FEntry.FExternalAttributes | bit) : (FEntry.FExternalAttributes & ~bit);
    }

    public boolean getReadOnly() { return getBit(0x01); }
    public void setReadOnly(boolean value) { setBit(0x01, value); }
    public boolean getHidden() { return getBit(0x02); }
    public void setHidden(boolean value) { setBit(0x02, value); }
    public boolean getSystem() { return getBit(0x04); }
    public void setSystem(boolean value) { setBit(0x04, value); }
    public boolean getVolumeLabel() { return getBit(0x08); }
    public void setVolumeLabel(boolean value) { setBit(0x08, value); }
    public boolean getDirectory() { return getBit(0x10); }
    public void setDirectory(boolean value) { setBit(0x10, value); }
    public boolean getArchive() { return getBit(0x20); }
    public void setArchive(boolean value) { setBit(0x20, value); }
}
