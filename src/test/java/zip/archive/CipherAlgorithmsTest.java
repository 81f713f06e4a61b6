/*
 * Checks the CipherAlgorithms lookups. The lookups convert between numeric algorithm ids, short
 * names and key sizes in both directions. Unknown ids or names give fallback values: "Unknown",
 * size 0 or id -1. Four mode-conversion methods share one mapping.
 */
package zip.archive;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

class CipherAlgorithmsTest
{
    /**
     * Parallel tables: index i pairs an id with its expected name and key size in bits. Both 26114
     * and 26370 are named "RC2".
     */
    static final int[] IDS = { 26113, 26114, 26115, 26121, 26126, 26127, 26128, 26370, 26400, 26401, 26625 };
    static final String[] NAMES = { "DES", "RC2", "3DES", "3DES112", "AES128", "AES192", "AES256", "RC2", "BLOWFISH", "TWOFISH", "RC4" };
    static final int[] SIZES = { 64, 64, 192, 128, 128, 192, 256, 64, 128, 128, 64 };

    @Test
    void idToNameToKeySizeAndBack()
    {
        for (int i = 0; i < IDS.length; i++)
        {
            assertEquals(NAMES[i], CipherAlgorithms.getAlgorithmName(IDS[i]));
            assertEquals(SIZES[i], CipherAlgorithms.getKeySize(IDS[i]));
            // 26114 (RC2 before 5.2) is never returned: its short name maps to 26370
            if (IDS[i] != 26114)
                assertEquals(IDS[i], CipherAlgorithms.getAlgorithmId(ArchiveUtil.getString(IDS[i])));
            // Lowercase short names are accepted. Because two ids share "RC2", the name lookup can
            // return only 26370.
            assertEquals(IDS[i] == 26114 ? 26370 : IDS[i], CipherAlgorithms.getAlgorithmId(NAMES[i].toLowerCase()));
        }
        // Aliases "3DES168" and "aes 128", with a space, are accepted, while the long RC2
        // description and an empty string are not.
        assertEquals(26115, CipherAlgorithms.getAlgorithmId("3DES168"));
        assertEquals(26126, CipherAlgorithms.getAlgorithmId("aes 128"));
    }

    @Test
    void unknownIdsAndNames()
    {
        assertEquals("Unknown", CipherAlgorithms.getAlgorithmName(26116));
        assertEquals(0, CipherAlgorithms.getKeySize(26116));
        assertEquals("Unknown", CipherAlgorithms.getAlgorithmName(-1));
        assertEquals(0, CipherAlgorithms.getKeySize(0));
        assertEquals(-1, CipherAlgorithms.getAlgorithmId("IDEA"));
        assertEquals(-1, CipherAlgorithms.getAlgorithmId(""));
        assertEquals(-1, CipherAlgorithms.getAlgorithmId("RC2 (version needed to extract < 5.2)"));
    }

    @Test
    void modeMappings()
    {
        for (int mode = 0; mode <= 4; mode++)
        {
            // Modes 0 to 3 map to 4097 plus the mode, so mode 2 gives 4099. Mode 4 falls back to
            // 4098, the same result as mode 1. All four converters must agree.
            int expected = mode <= 3 ? 4097 + mode : 4098;
            assertEquals(expected, CipherAlgorithms.toSignatureMode(mode));
            assertEquals(expected, CipherAlgorithms.toHashMode(mode));
            assertEquals(expected, CipherAlgorithms.toPaddingMode(mode));
            assertEquals(expected, CipherAlgorithms.toCompressionMode(mode));
        }
    }
}
