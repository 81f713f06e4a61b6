/*
 * Unit tests for ArchiveEntry, which fills itself from zip, tar, gzip and bzip2 directory records.
 * The tests check that each source's fields reach the getters, that attribute text converts to and
 * from zip external attributes, and that renaming, time changes, source and action changes follow
 * their rules. They also cover how deleting inside an ArchiveEntryList cascades, how isModified
 * compares with a file on disk, and copying. Zip records come from zip(), which sets sizes and
 * TIME, and are converted with fromZip().
 */
package zip.archive;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotSame;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.attribute.FileTime;
import java.util.Date;

import obnorix.ZIP.TElBZip2Reader;
import obnorix.ZIP.TElGZipFileAttributes;
import obnorix.ZIP.TElTarArchiveDirectoryEntry;
import obnorix.ZIP.TElZipArchiveDirectoryEntry;
import obnorix.ZIP.TElZipStrongEncryptionInfo;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class ArchiveEntryTest
{
    /**
     * Shared modification time. Every getModifyTimeText check expects this exact text back, so
     * parsing and formatting must round-trip to the second.
     */
    static final Date TIME = ArchiveUtil.parseDate("2024-01-02 03:04:06");

    /**
     * Builds an archived zip record with fixed sizes (1000 unpacked, 400 packed) and TIME. Tests
     * then change its fields directly before converting it.
     */
    static TElZipArchiveDirectoryEntry zip(String path)
    {
        TElZipArchiveDirectoryEntry z = new TElZipArchiveDirectoryEntry();
        z.FPath = path;
        z.FFileDateModified = TIME;
        z.FFileSize = 1000;
        z.FCompressedSize = 400;
        return z;
    }

    /**
     * Converts through initFromZip, so the entry counts as archived: the tests expect isNew() to
     * be false for it.
     */
    static ArchiveEntry fromZip(TElZipArchiveDirectoryEntry z)
    {
        ArchiveEntry e = new ArchiveEntry();
        e.initFromZip(z);
        return e;
    }

    /** Writes text into a zip entry's external attributes and reads them back as text. */
    static String applied(TElZipArchiveDirectoryEntry z, String text)
    {
        // The fresh entry carries only the attribute text, so applyExternalAttributes changes
        // nothing in z except the attribute fields. Reading z back with fromZip shows the
        // normalized text that the zip record now encodes.
        ArchiveEntry e = new ArchiveEntry();
        e.setExternalAttributes(text);
        e.applyExternalAttributes(z);
        return fromZip(z).getExternalAttributes();
    }

    @Test
    void fillFromZipEntry()
    {
        TElZipArchiveDirectoryEntry z = zip("dir/a.txt");
        // 0x23 sets bits 0x01, 0x02 and 0x20, which appear as readonly, hidden and archive.
        // Compatibility stays at its default, so the text takes the "dos:" form.
        z.FExternalAttributes = 0x23;
        ArchiveEntry e = fromZip(z);
        assertEquals("dir/a.txt", e.getPath());
        assertEquals("a.txt", e.getFileName());
        assertEquals("2024-01-02 03:04:06", e.getModifyTimeText());
        assertEquals(1000, e.getSize());
        assertEquals(400, e.getCompressedSize());
        assertFalse(e.isDirectory());
        assertFalse(e.isNew());
        // With no encryption flags the type is 1. The steps below show the precedence: FEncrypted
        // alone gives 2, the WinZip flag gives 3 even when strong encryption is also set, and
        // strong encryption without WinZip gives 4.
        assertEquals(1, e.getEncryptionType());
        assertEquals("dos:readonly;hidden;archive", e.getExternalAttributes());

        z.FEncrypted = true;
        assertEquals(2, fromZip(z).getEncryptionType());
        z.FWinZipEncryption = true;
        z.FWinZipAesKeySize = 256;
        z.FStrongEncryption = true;
        e = fromZip(z);
        assertEquals(3, e.getEncryptionType());
        assertEquals(256, e.getKeyLength());
        z.FWinZipEncryption = false;
        e = fromZip(z);
        assertEquals(4, e.getEncryptionType());
        // Strong encryption with no info object gives an empty algorithm name and key length 0,
        // not an exception.
        assertEquals("", e.getEncryptionAlgorithm());
        assertEquals(0, e.getKeyLength());
        z.FStrongEncryptionInfo = new TElZipStrongEncryptionInfo();
        // 0x6609 is 26121, which CipherAlgorithmsTest maps to "3DES112" with key size 128. The key
        // length here, though, comes from the info object's own field, 112.
        z.FStrongEncryptionInfo.FEncryptionAlgorithm = 0x6609;
        z.FStrongEncryptionInfo.FKeyLength = 112;
        z.FSignatureCount = 2;
        e = fromZip(z);
        assertEquals("3DES112", e.getEncryptionAlgorithm());
        assertEquals(112, e.getKeyLength());
        assertTrue(e.isSigned());
        assertEquals(2, e.getSignatureCount());

        z = zip("bin/");
        z.FFileAttributesCompatibility = 3;
        // With compatibility 3 the Unix mode sits in the upper 16 bits. 040755 gives "drwxr-xr-x",
        // and the directory type bit makes isDirectory() true.
        z.FExternalAttributes = (040755 << 16) | 0x10;
        e = fromZip(z);
        assertTrue(e.isDirectory());
        assertEquals("unix:drwxr-xr-x", e.getExternalAttributes());
        z.FExternalAttributes = 0120641 << 16; // a symbolic link shows as '-'
        assertEquals("unix:-rw-r----x", fromZip(z).getExternalAttributes());
        // Compatibility 0 with no bits set still gives the bare "dos:" prefix. An unrecognized
        // compatibility such as 19 gives an empty string.
        z.FFileAttributesCompatibility = 0;
        z.FExternalAttributes = 0;
        assertEquals("dos:", fromZip(z).getExternalAttributes());
        z.FFileAttributesCompatibility = 19;
        assertEquals("", fromZip(z).getExternalAttributes());
    }

    @Test
    void fillFromTarGzipAndBzip2()
    {
        TElTarArchiveDirectoryEntry t = new TElTarArchiveDirectoryEntry();
        t.FPath = "src/";
        // Type flag '5' is what the test expects to mark a tar entry as a directory.
        t.FTypeFlag = '5';
        t.FFileDateModified = TIME;
        t.FCompressedSize = 512;
        ArchiveEntry e = new ArchiveEntry();
        e.initFromTar(t);
        assertEquals("src/", e.getPath());
        assertTrue(e.isDirectory());
        assertEquals(512, e.getCompressedSize());
        assertEquals(1, e.getEncryptionType());
        assertFalse(e.isNew());

        TElGZipFileAttributes g = new TElGZipFileAttributes();
        g.FFileName = "log.txt";
        g.FFileSize = 77;
        g.FModifyTime = TIME;
        e = new ArchiveEntry();
        e.initFromGzip(g);
        assertEquals("log.txt", e.getPath());
        assertEquals(77, e.getSize());
        // A gzip record gives no compressed size, so it stays 0.
        assertEquals(0, e.getCompressedSize());
        assertEquals("2024-01-02 03:04:06", e.getModifyTimeText());
        assertFalse(e.isNew());

        TElBZip2Reader r = new TElBZip2Reader();
        r.FCompressedSize = 99;
        // Each pair is an input name and the path the test expects. An empty name becomes
        // "temp.extracted", ".bz2" after ".tar" is stripped, and other names get ".extracted"
        // added: "notes.bz2" gives "notes.extracted". The gzip fill runs first so the loop can
        // show that initFromBzip2 overwrites only the path and the compressed size.
        String[][] names = { { "", "temp.extracted" }, { "data.tar.bz2", "data.tar" },
            { "notes.bz2", "notes.extracted" }, { "dir/plain", "dir/plain.extracted" } };
        for (String[] n : names)
        {
            e = new ArchiveEntry();
            e.initFromGzip(g);
            e.initFromBzip2(r, n[0]);
            assertEquals(n[1], e.getPath());
            assertEquals(99, e.getCompressedSize());
            // size and time are kept from before
            assertEquals(77, e.getSize());
            assertEquals("2024-01-02 03:04:06", e.getModifyTimeText());
        }
    }

    @Test
    void externalAttributesTextBackIntoZipEntry()
    {
        TElZipArchiveDirectoryEntry z = zip("a.txt");
        z.FFileAttributesCompatibility = 3;
        z.FExternalAttributes = 0x20;
        // The parser ignores letter case, accepts spaces, commas, line breaks, colons and empty
        // items as separators, and drops unknown words such as "bogus". The result replaces the
        // old bits completely: the previous 0x20 is not kept, so z ends at 0x07. Compatibility is
        // reset to 0.
        assertEquals("dos:readonly;hidden;system", applied(z, " dos: readonly, hidden\r\nSYSTEM:bogus;;"));
        assertEquals(0, z.getFileAttributesCompatibility());
        assertEquals(0x07, z.FExternalAttributes);

        assertEquals("unix:drwxr-x--x", applied(z, "unix:drwxr-x--x"));
        assertEquals(3, z.getFileAttributesCompatibility());
        // Unix text switches compatibility to 3 and stores the mode shifted into the upper 16
        // bits.
        assertEquals(040751, z.FExternalAttributes >>> 16);
        // A number after "unix:" is read as decimal: 33188 is 0100644 in octal, which shows as
        // -rw-r--r--.
        assertEquals("unix:-rw-r--r--", applied(z, "unix:33188"));
        assertEquals(0100644, z.FExternalAttributes >>> 16);
        // Text that cannot be read as a mode still produces a regular file with all permissions,
        // not an error.
        assertEquals("unix:-rwxrwxrwx", applied(z, "unix: garbage"));

        // Blank text and an unknown prefix leave both the attribute bits and the compatibility
        // exactly as they were.
        for (String nothing : new String[] { "   ", "mac:readonly" })
        {
            ArchiveEntry e = new ArchiveEntry();
            e.setExternalAttributes(nothing);
            int before = z.FExternalAttributes;
            e.applyExternalAttributes(z);
            assertEquals(before, z.FExternalAttributes);
            assertEquals(3, z.getFileAttributesCompatibility());
        }
    }

    @Test
    void renameAndSetModifyTimeRefusedForArchivedEntry()
    {
        ArchiveEntry e = new ArchiveEntry();
        // The path is set directly because setFileName only replaces the last path segment.
        e.path = "dir/a.txt";
        e.setFileName("b.txt");
        assertEquals("dir/b.txt", e.getPath());
        e.setModifyTime("2023-12-31 23:59:58");
        assertEquals("2023-12-31 23:59:58", e.getModifyTimeText());
        // The date is checked strictly: 30 February is refused rather than rolled over into March.
        assertThrows(IllegalArgumentException.class, () -> e.setModifyTime("2023-02-30 00:00:00"));

        ArchiveEntry a = fromZip(zip("dir/a.txt"));
        // For an archived entry a name differing only in case is accepted and leaves the stored
        // path unchanged. A different name throws EElArchiveError, and so does a time change,
        // after which the old time is kept.
        a.setFileName("A.TXT"); // same name: accepted
        assertEquals("dir/a.txt", a.getPath());
        ArchiveUtil.EElArchiveError err = assertThrows(ArchiveUtil.EElArchiveError.class, () -> a.setFileName("b.txt"));
        assertEquals(1048580, err.ErrorCode);
        assertThrows(ArchiveUtil.EElArchiveError.class, () -> a.setModifyTime("2023-12-31 23:59:58"));
        assertEquals("2024-01-02 03:04:06", a.getModifyTimeText());
    }

    @Test
    void sourceAndActionRules()
    {
        ArchiveEntry e = new ArchiveEntry();
        // Source 3 and action 6 are refused with distinct error codes, even with checkActions off.
        assertEquals(40894468, assertThrows(ArchiveUtil.EElArchiveError.class, () -> e.setSource(3)).ErrorCode);
        assertEquals(40894469, assertThrows(ArchiveUtil.EElArchiveError.class, () -> e.setAction(6)).ErrorCode);

        // With checking on, a new writable entry accepts only action 0. An archived entry accepts
        // 2 but not 5, and once readOnly it refuses 3 but still accepts 4.
        e.checkActions = true;
        assertThrows(ArchiveUtil.EElArchiveError.class, () -> e.setAction(1)); // new writable: only 0
        assertThrows(ArchiveUtil.EElArchiveError.class, () -> e.setAction(4));
        e.setAction(0);
        ArchiveEntry a = fromZip(zip("a.txt"));
        a.checkActions = true;
        a.setAction(2);
        assertThrows(ArchiveUtil.EElArchiveError.class, () -> a.setAction(5));
        a.readOnly = true;
        assertThrows(ArchiveUtil.EElArchiveError.class, () -> a.setAction(3));
        a.setAction(4);
        assertEquals(4, a.getAction());
    }

    @Test
    void deleteDirectoryCascadesInOwningList()
    {
        ArchiveEntryList list = new ArchiveEntryList();
        ArchiveEntry dir = fromZip(zip("dir/"));
        ArchiveEntry inDir = fromZip(zip("dir/a.txt"));
        ArchiveEntry sub = fromZip(zip("dir/sub/"));
        ArchiveEntry other = fromZip(zip("dirt.txt"));
        ArchiveEntry added = new ArchiveEntry();
        added.path = "dir/sub/new.txt";
        ArchiveEntry added2 = new ArchiveEntry();
        added2.path = "dir/b.txt";
        for (ArchiveEntry x : new ArchiveEntry[] { dir, added, inDir, sub, added2, other })
            list.add(x);

        // Action 3 on "dir/" cascades through the owning list by path prefix. Archived entries
        // under it (inDir, sub) also get action 3, and new entries under it (added, added2) are
        // removed, so the count falls from 6 to 4. "dirt.txt" does not start with "dir/" and keeps
        // action 1. busy must be false again once the cascade ends.
        dir.setAction(3);
        assertEquals(4, list.count());
        assertFalse(list.FList.contains(added));
        for (ArchiveEntry x : new ArchiveEntry[] { dir, inDir, sub })
            assertEquals(3, x.getAction(), x.getPath());
        assertEquals(1, other.getAction());
        assertFalse(list.busy);

        other.delete(); // archived: marked only
        assertEquals(3, other.getAction());
        assertEquals(4, list.count());
        ArchiveEntry n = new ArchiveEntry();
        list.add(n);
        n.delete(); // new: removed
        assertEquals(4, list.count());
        new ArchiveEntry().delete(); // no owner: nothing happens
    }

    @Test
    void isModifiedAgainstFileOnDisk(@TempDir Path dir) throws Exception
    {
        Path file = Files.writeString(dir.resolve("f.txt"), "x");
        Files.setLastModifiedTime(file, FileTime.fromMillis(ArchiveUtil.parseDate("2024-01-02 03:04:06").getTime()));

        ArchiveEntry e = new ArchiveEntry();
        // Without a local path the entry is never modified. After setSource(1) it reports modified
        // regardless of the disk.
        assertFalse(e.isModified(false)); // no local path
        e.setSource(1);
        assertTrue(e.isModified(true));
        e.setSource(0);
        e.setLocalPath(file.toString());
        e.setModifyTime("2024-01-02 03:04:06");
        // With false, an entry that has a local path reports modified. With true, the times are
        // compared: equal times give false, and an entry one second older than the file gives
        // true.
        assertTrue(e.isModified(false));
        assertFalse(e.isModified(true));
        ArchiveEntry older = new ArchiveEntry();
        older.setLocalPath(file.toString());
        older.setModifyTime("2024-01-02 03:04:05");
        assertTrue(older.isModified(true));

        ArchiveEntry missing = new ArchiveEntry();
        missing.setLocalPath(dir.resolve("gone.txt").toString());
        // A missing file counts as modified with false but not with true.
        assertTrue(missing.isModified(false));
        assertFalse(missing.isModified(true));
    }

    @Test
    void copyAndCopyFrom()
    {
        ArchiveEntryList list = new ArchiveEntryList();
        TElZipArchiveDirectoryEntry z = zip("dir/a.txt");
        z.FEncrypted = true;
        ArchiveEntry e = fromZip(z);
        list.add(e);
        e.setLocalPath("/tmp/a.txt");

        // copy() gives a distinct object, and copyFrom fills it. Path, encryption type, local
        // path, attributes, the archived state and the owner all carry over. The copy is not added
        // to the list, so the count stays 1.
        ArchiveEntryBase c = e.copy();
        assertNotSame(e, c);
        c.copyFrom(e);
        ArchiveEntry copy = (ArchiveEntry)c;
        assertEquals("dir/a.txt", copy.getPath());
        assertEquals(2, copy.getEncryptionType());
        assertEquals("/tmp/a.txt", copy.getLocalPath());
        assertEquals("dos:", copy.getExternalAttributes());
        assertFalse(copy.isNew());
        assertSame(list, copy.owner);
        assertEquals(1, list.count());

        ArchiveEntryBase alien = new ArchiveEntryBase()
        {
            public ArchiveEntryBase copy() { return this; }
            public void copyFrom(ArchiveEntryBase source) { }
        };
        // copyFrom casts its argument to ArchiveEntry, so a different ArchiveEntryBase subclass
        // causes a ClassCastException.
        assertThrows(ClassCastException.class, () -> copy.copyFrom(alien));
    }
}
