/*
 * Models one entry of a ZIP, TAR, GZip or BZip2 archive, or a file queued to be added to one. The
 * initFrom* methods fill it from a format reader and mark it as coming from the archive, which
 * blocks later renames and time changes. setAction, delete and isModified share the fields source,
 * action, checkActions, readOnly, fromArchive and owner. Deleting a directory also deletes every
 * entry in the owning list whose path lies below it. External attributes go between a ZIP entry
 * and a text form, "dos:flag;flag" or "unix:drwxrwxrwx", in buildExternalAttributes and
 * applyExternalAttributes.
 */
package zip.archive;

import java.util.Date;

import obnorix.Base.SBDateUtils;
import obnorix.Base.SBStrUtils;
import obnorix.Base.TElDiskFileSystemAdapter;
import obnorix.Base.TElVFSFileTimes;
import obnorix.ZIP.TElBZip2Reader;
import obnorix.ZIP.TElGZipFileAttributes;
import obnorix.ZIP.TElTarArchiveDirectoryEntry;
import obnorix.ZIP.TElZipArchiveDirectoryEntry;
import obnorix.ZIP.TSBZipUnixFileType;

public class ArchiveEntry extends ArchiveEntryBase
{
    /**
     * List that holds this entry; setAction uses it to delete a directory's children, and delete
     * uses it to remove an entry that was never in the archive.
     */
    protected ArchiveEntryList owner = null;
    protected String path = "";
    protected Date modifyTime = SBDateUtils.emptyDateTime();
    protected long size = 0;
    protected long compressedSize = 0;
    protected boolean directory = false;
    protected int encryptionType = 0;
    protected String encryptionAlgorithm = "";
    protected int keyLength = 0;
    protected boolean signed = false;
    protected int signatureCount = 0;
    protected String localPath = "";
    protected String externalAttributes = "";
    protected Date diskModifyTime = SBDateUtils.emptyDateTime();
    /**
     * Accepted values are 0, 1 and 2, enforced by setSource; any non-zero value makes isModified
     * return true.
     */
    protected int source = 0;
    /**
     * Accepted values run from 0 to 5; delete marks an archive entry with 3, and setAction treats
     * 3 on a directory as a delete of its children.
     */
    protected int action = 1;
    /**
     * When true, setAction also restricts the allowed actions using readOnly and fromArchive.
     */
    protected boolean checkActions = false;
    protected boolean readOnly = false;
    /**
     * Set only by the initFrom* methods; isNew is its negation, and setFileName and setModifyTime
     * refuse changes while it is true.
     */
    protected boolean fromArchive = false;

    @Override
    public ArchiveEntryBase copy()
    {
        return new ArchiveEntry();
    }

    public String getPath() { return path; }
    public String getModifyTimeText() { return ArchiveUtil.formatDate(modifyTime); }
    public long getSize() { return size; }
    public long getCompressedSize() { return compressedSize; }
    public boolean isDirectory() { return directory; }
    public boolean isNew() { return !fromArchive; }
    public int getEncryptionType() { return encryptionType; }
    public String getEncryptionAlgorithm() { return encryptionAlgorithm; }
    public int getKeyLength() { return keyLength; }
    public boolean isSigned() { return signed; }
    public int getSignatureCount() { return signatureCount; }
    public String getLocalPath() { return localPath; }
    public int getSource() { return source; }
    public int getAction() { return action; }
    public String getExternalAttributes() { return externalAttributes; }

    public void setSource(int value)
    {
        // Rejects any value outside 0 to 2 with an error before storing it.
        if (!((value == 0) || (value == 1) || (value == 2)))
            ArchiveUtil.raise(40894468, "Unsupported source");
        source = value;
    }

    public void setFileName(String value)
    {
        // Only the last path component is replaced, and only when it differs from the current one;
        // the parent path is kept.
        if (!SBStrUtils.stringEquals(value, getFileName(), true))
        {
            if (fromArchive)
                ArchiveUtil.raise(1048580, "Cannot modify file in archive");
            else
                path = SBStrUtils.zipPathConcatenate(getParentPath(), value);
        }
    }

    public String getParentPath()
    {
        return SBStrUtils.zipPathCutLastComponent(path);
    }

    public String getFileName()
    {
        return SBStrUtils.zipPathLastComponent(path);
    }

    @Override
    public void copyFrom(ArchiveEntryBase source)
    {
        if (!(source instanceof ArchiveEntry))
            ArchiveUtil.throwTypeMismatch();

        // Each field is copied by assignment, so the two entries end up sharing the same owner
        // list and the same Date objects.
        owner = ((ArchiveEntry)source).owner;
        path = ((ArchiveEntry)source).path;
        modifyTime = ((ArchiveEntry)source).modifyTime;
        size = ((ArchiveEntry)source).size;
        compressedSize = ((ArchiveEntry)source).compressedSize;
        directory = ((ArchiveEntry)source).directory;
        encryptionType = ((ArchiveEntry)source).encryptionType;
        encryptionAlgorithm = ((ArchiveEntry)source).encryptionAlgorithm;
        keyLength = ((ArchiveEntry)source).keyLength;
        signed = ((ArchiveEntry)source).signed;
        signatureCount = ((ArchiveEntry)source).signatureCount;
        localPath = ((ArchiveEntry)source).localPath;
        diskModifyTime = ((ArchiveEntry)source).diskModifyTime;
        this.source = ((ArchiveEntry)source).source;
        action = ((ArchiveEntry)source).action;
        externalAttributes = ((ArchiveEntry)source).externalAttributes;
        checkActions = ((ArchiveEntry)source).checkActions;
        readOnly = ((ArchiveEntry)source).readOnly;
        fromArchive = ((ArchiveEntry)source).fromArchive;
    }

    protected void buildExternalAttributes(TElZipArchiveDirectoryEntry entry)
    {
        // A compatibility code other than 0 or 3 leaves the text empty.
        externalAttributes = "";
        if (entry.getFileAttributesCompatibility() == 0)
        {
            // DOS form lists each set flag followed by ";", for example a read-only hidden file
            // becomes "dos:readonly;hidden;" before the trailing separator is trimmed.
            externalAttributes = "dos:";
            if (entry.getAttributes().getReadOnly())
                externalAttributes += "readonly;";
            if (entry.getAttributes().getHidden())
                externalAttributes += "hidden;";
            if (entry.getAttributes().getSystem())
                externalAttributes += "system;";
            if (entry.getAttributes().getVolumeLabel())
                externalAttributes += "volumeLabel;";
            if (entry.getAttributes().getDirectory())
                externalAttributes += "directory;";
            if (entry.getAttributes().getArchive())
                externalAttributes += "archive;";

            // drop the trailing separator
            if (externalAttributes.length() > 4)
                externalAttributes = SBStrUtils.stringSubstring(externalAttributes, 1, externalAttributes.length() - 1);
        }
        else
        if (entry.getFileAttributesCompatibility() == 3)
        {
            // Unix form is ten characters after the prefix, "d" or "-" followed by read, write and
            // execute for owner, group and others; a mode 755 directory gives "unix:drwxr-xr-x".
            externalAttributes = "unix:";
            if (entry.getUnixAttributes().getFileType() == TSBZipUnixFileType.uftDirectory)
                externalAttributes += "d";
            else
                externalAttributes += "-";
            if (entry.getUnixAttributes().getOwnerRead())
                externalAttributes += "r";
            else
                externalAttributes += "-";
            if (entry.getUnixAttributes().getOwnerWrite())
                externalAttributes += "w";
            else
                externalAttributes += "-";
            if (entry.getUnixAttributes().getOwnerExecute())
                externalAttributes += "x";
            else
                externalAttributes += "-";
            if (entry.getUnixAttributes().getGroupRead())
                externalAttributes += "r";
            else
                externalAttributes += "-";
            if (entry.getUnixAttributes().getGroupWrite())
                externalAttributes += "w";
            else
                externalAttributes += "-";
            if (entry.getUnixAttributes().getGroupExecute())
                externalAttributes += "x";
            else
                externalAttributes += "-";
            if (entry.getUnixAttributes().getOtherRead())
                externalAttributes += "r";
            else
                externalAttributes += "-";
            if (entry.getUnixAttributes().getOtherWrite())
                externalAttributes += "w";
            else
                externalAttributes += "-";
            if (entry.getUnixAttributes().getOtherExecute())
                externalAttributes += "x";
            else
                externalAttributes += "-";
        }
    }

    public void initFromZip(TElZipArchiveDirectoryEntry entry)
    {
        // Copies path, time, sizes and directory flag, then works out the encryption kind: 1 means
        // not encrypted, 3 WinZip AES with its key size, 2 encrypted without strong encryption,
        // and 4 strong encryption.
        path = entry.getPath();
        modifyTime = entry.getFileDateModified();
        size = entry.getFileSize();
        compressedSize = entry.getCompressedSize();
        directory = entry.getIsDirectory();
        encryptionAlgorithm = "";
        keyLength = 0;
        if (entry.getEncrypted())
        {
            if (entry.getWinZipEncryption())
            {
                encryptionType = 3;
                keyLength = entry.getWinZipAesKeySize();
            }
            else
            if (!entry.getStrongEncryption())
                encryptionType = 2;
            else
            {
                encryptionType = 4;
                // Algorithm name and key length for strong encryption are filled only when the
                // entry has loaded that information; otherwise they stay "" and 0.
                if (entry.getStrongEncryptionInfoLoaded())
                {
                    encryptionAlgorithm = CipherAlgorithms.getAlgorithmName(entry.getStrongEncryptionInfo().getEncryptionAlgorithm());
                    keyLength = entry.getStrongEncryptionInfo().getKeyLength();
                }
            }
        }
        else
            encryptionType = 1;
        signed = entry.getSigned();
        signatureCount = entry.getSignatureCount();
        buildExternalAttributes(entry);
        fromArchive = true;
    }

    public void initFromTar(TElTarArchiveDirectoryEntry entry)
    {
        path = entry.getPath();
        modifyTime = entry.getFileDateModified();
        size = entry.getFileSize();
        compressedSize = entry.getCompressedSize();
        directory = entry.getIsDirectory();
        // TAR entries carry no encryption or signatures, so those fields are reset, and external
        // attributes are left as they were.
        encryptionType = 1;
        encryptionAlgorithm = "";
        keyLength = 0;
        signed = false;
        signatureCount = 0;
        fromArchive = true;
    }

    public void initFromGzip(TElGZipFileAttributes attrs)
    {
        path = attrs.getFileName();
        modifyTime = attrs.getModifyTime();
        size = attrs.getFileSize();
        // Compressed size is not taken from the GZip attributes and is set to 0.
        compressedSize = 0;
        directory = false;
        encryptionType = 1;
        encryptionAlgorithm = "";
        keyLength = 0;
        signed = false;
        signatureCount = 0;
        fromArchive = true;
    }

    public void initFromBzip2(TElBZip2Reader reader, String origLocalPath)
    {
        // Without an original local path the entry is named "temp.extracted".
        if (SBStrUtils.stringIsEmpty(origLocalPath))
            path = "temp.extracted";
        else
        {
            // A ".bz2" match after the start of the name cuts the name at that point; a result
            // with no extension gets ".extracted" appended.
            int extPos = SBStrUtils.stringIndexOf(origLocalPath, ".bz2");
            if (extPos > 1)
                path = SBStrUtils.stringRemove(origLocalPath, extPos);
            else
                path = origLocalPath;
            String ext = SBStrUtils.sbExtractFileExt(path);
            if ("".equals(ext))
                path += ".extracted";
        }

        // Only the compressed size comes from the reader; size and modifyTime keep their current
        // values.
        compressedSize = reader.getCompressedSize();
        directory = false;
        encryptionType = 1;
        encryptionAlgorithm = "";
        keyLength = 0;
        signed = false;
        signatureCount = 0;
        fromArchive = true;
    }

    public void setAction(int value)
    {
        if (!((value == 0) || (value == 1) || (value == 2) || (value == 3) || (value == 4) || (value == 5)))
            ArchiveUtil.raise(40894469, "Unsupported action");

        // With checks on, a read-only entry may take only 4 or 5, a writable one may not take 4 or
        // 5, and a new writable entry is further barred from 1, 2 and 3, which leaves it only 0.
        if (checkActions)
        {
            if (readOnly &&
                ((value == 0) || (value == 1) || (value == 2) || (value == 3)))
                ArchiveUtil.raise(40894469, "Unsupported action");
            if (!readOnly &&
                ((value == 4) || (value == 5)))
                ArchiveUtil.raise(40894469, "Unsupported action");
            if (!readOnly && !fromArchive &&
                ((value == 1) || (value == 2) || (value == 3)))
                ArchiveUtil.raise(40894469, "Unsupported action");
        }

        if (action != value)
        {
            action = value;
            // deleting a directory also deletes the entries below it
            if ((action == 3) && directory && (owner != null))
            {
                // busy is set while delete removes an entry from the owner, so a cascade started
                // during that removal stops here.
                if (owner.busy)
                    return;
                for (int i = 0; i < owner.count(); i++)
                {
                    // Prefix match uses the path with a trailing separator, so for directory
                    // "docs" the entry "docs/a.txt" matches but "docs2/b.txt" does not.
                    if (SBStrUtils.stringStartsWith(owner.get(i).getPath(), SBStrUtils.zipPathNormalizeSlashes(path + "\\")))
                    {
                        // entries not from the archive are removed from the list
                        int next = !owner.get(i).fromArchive ? i - 1 : i;
                        owner.get(i).delete();
                        i = next;
                    }
                }
            }
        }
    }

    public void setModifyTime(String value)
    {
        // Entries read from an archive keep their recorded time; only new entries accept a parsed
        // date.
        if (fromArchive)
            ArchiveUtil.raise(1048580, "Cannot modify file in archive");
        else
            modifyTime = ArchiveUtil.parseDate(value);
    }

    public boolean isModified(boolean ignoreTime)
    {
        // Any source other than 0 counts as modified regardless of files on disk.
        if (source != 0)
            return true;

        // An entry with no local file is treated as unchanged.
        if (SBStrUtils.stringIsEmpty(localPath))
            return false;

        // The disk time is looked up once and cached; a failed lookup leaves it empty, so the next
        // call tries again.
        if (SBDateUtils.isEmptyDateTime(diskModifyTime))
        {
            TElDiskFileSystemAdapter diskFs = new TElDiskFileSystemAdapter();
            TElVFSFileTimes times = new TElVFSFileTimes();
            try
            {
                if (0 == diskFs.fileGetTimes(localPath, times))
                    diskModifyTime = times.ModificationTime;
            }
            finally
            {
                ArchiveUtil.release(diskFs);
                ArchiveUtil.release(times);
            }
        }

        // Without ignoreTime this is always true at this point; with it, the entry counts as
        // modified only if the disk time is later than modifyTime.
        return !(ignoreTime && !SBDateUtils.dateTimeAfter(diskModifyTime, modifyTime));
    }

    public void delete()
    {
        // Archive entries are only marked for deletion, while new entries are removed from the
        // owner with busy raised so setAction's cascade does not run again meanwhile.
        if (fromArchive)
            action = 3;
        else
        if (owner != null)
        {
            owner.busy = true;
            try
            {
                owner.remove(this);
            }
            finally
            {
                owner.busy = false;
            }
        }
    }

    public void setExternalAttributes(String value)
    {
        externalAttributes = value;
    }

    public void setLocalPath(String value)
    {
        localPath = value;
    }

    protected void applyExternalAttributes(TElZipArchiveDirectoryEntry entry)
    {
        String attributes = ArchiveUtil.trim(externalAttributes);
        // An empty or blank text leaves the ZIP entry's attributes unchanged.
        if (attributes == null || attributes.length() == 0)
            return;

        if (SBStrUtils.stringStartsWith(attributes, "dos:"))
        {
            // All DOS flags are cleared first, so only the names listed after "dos:" end up set.
            entry.setFileAttributesCompatibility((byte)0);
            entry.getAttributes().setReadOnly(false);
            entry.getAttributes().setHidden(false);
            entry.getAttributes().setSystem(false);
            entry.getAttributes().setVolumeLabel(false);
            entry.getAttributes().setDirectory(false);
            entry.getAttributes().setArchive(false);
            attributes = ArchiveUtil.substring(attributes, ArchiveUtil.getBaseIndex() + "dos:".length());
            attributes = ArchiveUtil.trim(attributes);
            // Commas, spaces, colons and line breaks all count as separators, so "dos:readonly,
            // hidden" sets both flags.
            attributes = SBStrUtils.stringReplace(attributes, ",", ";");
            attributes = SBStrUtils.stringReplace(attributes, " ", ";");
            attributes = SBStrUtils.stringReplace(attributes, ":", ";");
            attributes = SBStrUtils.stringReplace(attributes, "\r", ";");
            attributes = SBStrUtils.stringReplace(attributes, "\n", ";");
            String[] keys = ArchiveUtil.split(attributes, ';', true);
            for (int i = 0; keys != null && i < keys.length; i++)
            {
                String key = ArchiveUtil.trim(keys[i]);
                if (ArchiveUtil.hasFlag(key, "readonly"))
                    entry.getAttributes().setReadOnly(true);
                else
                if (ArchiveUtil.hasFlag(key, "hidden"))
                    entry.getAttributes().setHidden(true);
                else
                if (ArchiveUtil.hasFlag(key, "system"))
                    entry.getAttributes().setSystem(true);
                else
                if (ArchiveUtil.hasFlag(key, "volumeLabel"))
                    entry.getAttributes().setVolumeLabel(true);
                else
                if (ArchiveUtil.hasFlag(key, "directory"))
                    entry.getAttributes().setDirectory(true);
                else
                if (ArchiveUtil.hasFlag(key, "archive"))
                    entry.getAttributes().setArchive(true);
            }
        }
        else
        if (SBStrUtils.stringStartsWith(attributes, "unix:"))
        {
            // Starts from a regular file with every permission on, which is what remains when the
            // text after "unix:" cannot be read.
            entry.setFileAttributesCompatibility((byte)3);
            entry.getUnixAttributes().setFileType(TSBZipUnixFileType.uftRegularFile);
            entry.getUnixAttributes().setOwnerRead(true);
            entry.getUnixAttributes().setOwnerWrite(true);
            entry.getUnixAttributes().setOwnerExecute(true);
            entry.getUnixAttributes().setGroupRead(true);
            entry.getUnixAttributes().setGroupWrite(true);
            entry.getUnixAttributes().setGroupExecute(true);
            entry.getUnixAttributes().setOtherRead(true);
            entry.getUnixAttributes().setOtherWrite(true);
            entry.getUnixAttributes().setOtherExecute(true);
            attributes = ArchiveUtil.substring(attributes, ArchiveUtil.getBaseIndex() + "unix:".length());
            attributes = ArchiveUtil.trim(attributes);
            // either a symbolic "drwxrwxrwx" form or a raw numeric value
            if (attributes != null && attributes.length() == 10)
            {
                // Each position is checked for its one expected letter, so "-rw-r--r--" gives
                // owner read and write, group read and other read.
                if (attributes.charAt(ArchiveUtil.getBaseIndex()) == 'd')
                    entry.getUnixAttributes().setFileType(TSBZipUnixFileType.uftDirectory);
                entry.getUnixAttributes().setOwnerRead(attributes.charAt(ArchiveUtil.getBaseIndex() + 1) == 'r');
                entry.getUnixAttributes().setOwnerWrite(attributes.charAt(ArchiveUtil.getBaseIndex() + 2) == 'w');
                entry.getUnixAttributes().setOwnerExecute(attributes.charAt(ArchiveUtil.getBaseIndex() + 3) == 'x');
                entry.getUnixAttributes().setGroupRead(attributes.charAt(ArchiveUtil.getBaseIndex() + 4) == 'r');
                entry.getUnixAttributes().setGroupWrite(attributes.charAt(ArchiveUtil.getBaseIndex() + 5) == 'w');
                entry.getUnixAttributes().setGroupExecute(attributes.charAt(ArchiveUtil.getBaseIndex() + 6) == 'x');
                entry.getUnixAttributes().setOtherRead(attributes.charAt(ArchiveUtil.getBaseIndex() + 7) == 'r');
                entry.getUnixAttributes().setOtherWrite(attributes.charAt(ArchiveUtil.getBaseIndex() + 8) == 'w');
                entry.getUnixAttributes().setOtherExecute(attributes.charAt(ArchiveUtil.getBaseIndex() + 9) == 'x');
            }
            else
            {
                // Any other length is parsed as a number and stored as raw attributes; a parse
                // failure returns -1 and keeps the defaults.
                long intAttr = ArchiveUtil.parseLong(attributes, -1);
                if (intAttr != -1)
                    entry.getUnixAttributes().setRawAttributes((int)intAttr);
            }
        }
    }
}
