/*
 * Maps OpenPGP hash ids to TElHashFunction objects kept in a one-element holder array.
 * mdInitialize must run before any update and mdFinalize, which leaves the holder null; mdHash
 * runs that whole sequence once.
 */
package obnorix.PGP;

import obnorix.Base.TElHashFunction;

/** Hash functions by OpenPGP hash algorithm id. */
public final class SBPGPMD {
    private SBPGPMD() {
    }

    public static void mdInitialize(TElHashFunction[] hash, int pgpAlgorithm) {
        // Ids the table does not know come back as -1 and end here with an exception.
        int alg = SBPGPUtils.translateMDAlgorithmFromPGP(pgpAlgorithm);
        if (alg == -1)
            throw new EElPGPUnsupportedAlgorithmException("Unsupported hash algorithm: " + pgpAlgorithm);
        hash[0] = new TElHashFunction(alg);
    }

    /** The digest; the function is freed. */
    public static byte[] mdFinalize(TElHashFunction[] hash) {
        byte[] digest = hash[0].finish();
        hash[0].Free();
        hash[0] = null;
        return digest;
    }

    public static byte[] mdHash(int pgpAlgorithm, byte[] data, int count) {
        TElHashFunction[] h = new TElHashFunction[1];
        mdInitialize(h, pgpAlgorithm);
        h[0].update(data, 0, count);
        return mdFinalize(h);
    }

    public static int mdGetDigestSize(int pgpAlgorithm) {
        return TElHashFunction.getDigestSizeBits(SBPGPUtils.translateMDAlgorithmFromPGP(pgpAlgorithm)) / 8;
    }
}
