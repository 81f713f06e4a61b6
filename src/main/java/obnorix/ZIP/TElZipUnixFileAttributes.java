/*
 * Reads and edits the Unix mode kept in the high 16 bits of the owning entry's
 * FExternalAttributes, a field it shares with the DOS attribute view. Every bit and file-type
 * change goes through getRawAttributes and setRawAttributes, so the low 16 bits survive each
 * write; the permission getters test octal masks against the raw mode.
 */
package obnorix.ZIP;

/** Unix mode (file type and permission bits) in the high 16 bits of a ZIP entry's external attributes. */
public class TElZipUnixFileAttributes
{
    protected final TElZipArchiveDirectoryEntry FEntry;

    public TElZipUnixFileAttributes(TElZipArchiveDirectoryEntry entry) { FEntry = entry; }

    /**
     * The unsigned shift keeps the result in 0..0xFFFF even when bit 31 of the field is set.
     */
    public int getRawAttributes() { return FEntry.FExternalAttributes >>> 16; }

    public void setRawAttributes(int value)
    {
        // Bits above 16 are cut off; e.g. 0100755 (0x81ED) over a low word of 0x0020 gives
        // 0x81ED0020.
        FEntry.FExternalAttributes = ((value & 0xFFFF) << 16) | (FEntry.FExternalAttributes & 0xFFFF);
    }

    protected boolean getBit(int bit) { return (getRawAttributes() & bit) != 0; }

    protected void setBit(int bit, boolean value)
    {
        setRawAttributes(value ? (getRawAttributes() | bit) : (getRawAttributes() & ~bit));
    }

    public TSBZipUnixFileType getFileType()
    {
        // A mode whose type bits match no listed Code gives uftUnknown, as does a zero type, since
        // uftUnknown's Code is 0.
        int code = getRawAttributes() & 0xF000;
        for (TSBZipUnixFileType t : TSBZipUnixFileType.values())
            if (t.Code == code)
                return t;
        return TSBZipUnixFileType.uftUnknown;
    }

    public void setFileType(TSBZipUnixFileType value)
    {
        // Keeps the low 12 permission and special bits and replaces only the type; uftUnknown
        // clears the type bits.
        setRawAttributes((getRawAttributes() & 0x0FFF) | value.Code);
    }

    public boolean getOwnerRead() { return getBit(0400); }
    public void setOwnerRead(boolean value) { setBit(0400, value); }
    public boolean getOwnerWrite() { return getBit(0200); }
    public void setOwnerWrite(boolean value) { setBit(0200, value); }
    public boolean getOwnerExecute() { return getBit(0100); }
    public void setOwnerExecute(boolean value) { setBit(0100, value); }
    public boolean getGroupRead() { return getBit(040); }
    public void setGroupRead(boolean value) { setBit(040, value); }
    public boolean getGroupWrite() { return getBit(020); }
    public void setGroupWrite(boolean value) { setBit(020, value); }
    public boolean getGroupExecute() { return getBit(010); }
    public void setGroupExecute(boolean value) { setBit(010, value); }
    public boolean getOtherRead() { return getBit(04); }
    public void setOtherRead(boolean value) { setBit(04, value); }
    public boolean getOtherWrite() { return getBit(02); }
    public void setOtherWrite(boolean value) { setBit(02, value); }
    public boolean getOtherExecute() { return getBit(01); }
    public void setOtherExecute(boolean value) { setBit(01, value); }
}
