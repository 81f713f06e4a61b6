/*
 * Converts between cipher algorithm names and their numeric IDs, gives each ID's key size in bits,
 * and maps small mode numbers to a second set of codes. getAlgorithmId accepts for each ID the
 * text from ArchiveUtil.getString of that ID or fixed aliases such as "AES256", and returns -1
 * when nothing matches. getAlgorithmName and getKeySize first test IDs as offsets from 26113 and
 * from 26126 and then fall back to a full switch, so every ID goes through the same table.
 * ArchiveEntry uses getAlgorithmName for strongly encrypted ZIP entries.
 */
package zip.archive;

import obnorix.Base.SBStrUtils;

public class CipherAlgorithms
{
    public static int getAlgorithmId(String algorithm)
    {
        // IDs are tested in a fixed order and the first match wins, so "3DES" resolves to 26115
        // and "3DES112" to 26121.
        if (SBStrUtils.stringEquals(algorithm, ArchiveUtil.getString(26113), true) || SBStrUtils.stringEquals(algorithm, "DES", true))
            return 26113;
        if (SBStrUtils.stringEquals(algorithm, ArchiveUtil.getString(26115), true) || SBStrUtils.stringEquals(algorithm, "3DES168", true) || SBStrUtils.stringEquals(algorithm, "3DES", true))
            return 26115;
        if (SBStrUtils.stringEquals(algorithm, ArchiveUtil.getString(26121), true) || SBStrUtils.stringEquals(algorithm, "3DES112", true))
            return 26121;
        if (SBStrUtils.stringEquals(algorithm, ArchiveUtil.getString(26126), true) || SBStrUtils.stringEquals(algorithm, "AES128", true))
            return 26126;
        if (SBStrUtils.stringEquals(algorithm, ArchiveUtil.getString(26127), true) || SBStrUtils.stringEquals(algorithm, "AES192", true))
            return 26127;
        if (SBStrUtils.stringEquals(algorithm, ArchiveUtil.getString(26128), true) || SBStrUtils.stringEquals(algorithm, "AES256", true))
            return 26128;
        if (SBStrUtils.stringEquals(algorithm, ArchiveUtil.getString(26370), true) || SBStrUtils.stringEquals(algorithm, "RC2", true))
            return 26370;
        if (SBStrUtils.stringEquals(algorithm, ArchiveUtil.getString(26400), true) || SBStrUtils.stringEquals(algorithm, "BLOWFISH", true))
            return 26400;
        if (SBStrUtils.stringEquals(algorithm, ArchiveUtil.getString(26401), true) || SBStrUtils.stringEquals(algorithm, "TWOFISH", true))
            return 26401;
        if (SBStrUtils.stringEquals(algorithm, ArchiveUtil.getString(26625), true) || SBStrUtils.stringEquals(algorithm, "RC4", true))
            return 26625;
        return -1;
    }

    public static int booleanToBit(boolean value)
    {
        // Maps true to 0 and false to 1.
        return value ? 0 : 1;
    }

    public static String getAlgorithmName(int algorithmId)
    {
        // Offsets 0 to 2 cover IDs 26113 to 26115; for example 26115 gives offset 2 and returns
        // "3DES".
        switch (algorithmId - 26113)
        {
            default:
                // Offsets 0 to 2 here cover IDs 26126 to 26128, so 26127 leaves the first switch
                // through default and returns "AES192".
                switch (algorithmId - 26126)
                {
                    default:
                        switch (algorithmId)
                        {
                            case 26113:
                                return "DES";
                            // Both 26114 and 26370 give "RC2", while getAlgorithmId maps "RC2"
                            // back only to 26370.
                            case 26114:
                                return "RC2";
                            case 26115:
                                return "3DES";
                            case 26121:
                                return "3DES112";
                            case 26126:
                                return "AES128";
                            case 26127:
                                return "AES192";
                            case 26128:
                                return "AES256";
                            case 26370:
                                return "RC2";
                            case 26400:
                                return "BLOWFISH";
                            case 26401:
                                return "TWOFISH";
                            case 26625:
                                return "RC4";
                        }
                        // IDs outside the table give "Unknown" instead of an error.
                        return "Unknown";
                    case 0:
                        return "AES128";
                    case 1:
                        return "AES192";
                    case 2:
                    {
                        return "AES256";
                    }
                }
            case 0:
                return "DES";
            case 1:
                return "RC2";
            case 2:
            {
                return "3DES";
            }
        }
    }

    public static int getKeySize(int algorithmId)
    {
        // Same layout as getAlgorithmName; for example 26121 is offset 8 and then -5, both fall to
        // the full switch, and the result is 128.
        switch (algorithmId - 26113) {
            default: {
                switch (algorithmId - 26126) {
                    default: {
                        switch (algorithmId) {
                            case 26113: {
                                return 64;
                            }
                            case 26114: {
                                return 64;
                            }
                            case 26115: {
                                return 192;
                            }
                            case 26121: {
                                return 128;
                            }
                            case 26126: {
                                return 128;
                            }
                            case 26127: {
                                return 192;
                            }
                            case 26128: {
                                return 256;
                            }
                            case 26370: {
                                return 64;
                            }
                            case 26400: {
                                return 128;
                            }
                            case 26401: {
                                return 128;
                            }
                            case 26625: {
                                return 64;
                            }
                        }
                        // IDs outside the table give a key size of 0.
                        return 0;
                    }
                    case 0: {
                        return 128;
                    }
                    case 1: {
                        return 192;
                    }
                    case 2: {
                        return 256;
                    }
                }
            }
            // 26113 and 26114 both give 64 bits and 26115 gives 192.
            case 0:
            case 1:
            {
                return 64;
            }
            case 2:
            {
                return 192;
            }
        }
    }

    public static int toSignatureMode(int mode)
    {
        // Modes 0 to 3 map to 4097 to 4100; any other value gives 4098, the same as mode 1.
        int result = 4098;
        switch(mode)
        {
            case 0: { result = 4097; break; }
            case 1: { result = 4098; break; }
            case 2: { result = 4099; break; }
            case 3: { result = 4100; break; }
        }
        return result;
    }

    public static int toHashMode(int mode)
    {
        // Uses the same table as toSignatureMode: 0 to 3 become 4097 to 4100 and anything else
        // 4098.
        int result = 4098;
        switch(mode)
        {
            case 0: { result = 4097; break; }
            case 1: { result = 4098; break; }
            case 2: { result = 4099; break; }
            case 3: { result = 4100; break; }
        }
        return result;
    }

    public static int toPaddingMode(int mode)
    {
        // Same mapping as the other mode converters, with 4098 for values outside 0 to 3.
        int result = 4098;
        switch(mode)
        {
            case 0: { result = 4097; break; }
            case 1: { result = 4098; break; }
            case 2: { result = 4099; break; }
            case 3: { result = 4100; break; }
        }
        return result;
    }

    public static int toCompressionMode(int mode)
    {
        // Same mapping again: 0 to 3 become 4097 to 4100, and any other mode falls back to 4098.
        int result = 4098;
        switch(mode)
        {
            case 0: { result = 4097; break; }
            case 1: { result = 4098; break; }
            case 2: { result = 4099; break; }
            case 3: { result = 4100; break; }
        }
        return result;
    }
}
