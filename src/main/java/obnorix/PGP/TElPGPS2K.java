/*
 * Holds a string-to-key specifier, writes it with getBytes and derives key octets from a
 * passphrase with getSymmetricKey. Both methods branch on FS2KType: type 4 uses the salt and the
 * three Argon2 settings, the other types the hash algorithm, salt and coded count.
 */
package obnorix.PGP;

import java.io.ByteArrayOutputStream;
import obnorix.Base.SBBufferUtils;
import obnorix.Base.SBStrUtils;
import obnorix.Base.SBUtils;
import obnorix.Base.TElHashFunction;
import org.bouncycastle.crypto.generators.Argon2BytesGenerator;
import org.bouncycastle.crypto.params.Argon2Parameters;

/**
 * A string-to-key specifier: simple (0), salted (1), iterated and salted (3) or Argon2 (4), with
 * the key derivation each one defines.
 */
public class TElPGPS2K {
    int FS2KType;
    int FHashAlgorithm = 8;
    byte[] FSalt = SBUtils.emptyArray();
    /**
     * Coded count; the default 0x60 decodes to 65536 octets.
     */
    int FCount = 0x60;
    int FArgon2Passes = 3;
    int FArgon2Parallelism = 4;
    /**
     * Argon2 memory as a power of two, passed to withMemoryPowOfTwo: 16 means 65536 KiB.
     */
    int FArgon2MemoryExp = 16;

    public void assign(TElPGPS2K s) {
        FS2KType = s.FS2KType;
        FHashAlgorithm = s.FHashAlgorithm;
        FSalt = s.FSalt.clone();
        FCount = s.FCount;
        FArgon2Passes = s.FArgon2Passes;
        FArgon2Parallelism = s.FArgon2Parallelism;
        FArgon2MemoryExp = s.FArgon2MemoryExp;
    }

    public byte getS2KType() { return (byte) FS2KType; }
    public void setS2KType(byte v) { FS2KType = v & 0xFF; }
    public int getHashAlgorithm() { return FHashAlgorithm; }
    public void setHashAlgorithm(int v) { FHashAlgorithm = v; }
    public byte[] getSalt() { return FSalt; }
    public void setSalt(byte[] v) { FSalt = v == null ? SBUtils.emptyArray() : v.clone(); }
    /** The coded count octet of the iterated specifier. */
    public void setCount(byte v) { FCount = v & 0xFF; }

    /** The specifier as written in a packet. */
    public byte[] getBytes() {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // Type 4 writes the salt and Argon2 settings with no hash octet; types 0, 1 and 3 write
        // the hash id, 1 and 3 add the salt, and 3 adds the count.
        out.write(FS2KType);
        if (FS2KType == 4) {
            out.writeBytes(FSalt);
            out.write(FArgon2Passes);
            out.write(FArgon2Parallelism);
            out.write(FArgon2MemoryExp);
            return out.toByteArray();
        }
        out.write(FHashAlgorithm);
        if (FS2KType == 1 || FS2KType == 3)
            out.writeBytes(FSalt);
        if (FS2KType == 3)
            out.write(FCount);
        return out.toByteArray();
    }

    /** Derives size key octets from the passphrase (UTF-8). */
    public byte[] getSymmetricKey(String passphrase, int size) {
        byte[] pass = SBStrUtils.strToUTF8(passphrase == null ? "" : passphrase);
        // Argon2id, version 1.3, fills exactly size octets in one call.
        if (FS2KType == 4) {
            Argon2BytesGenerator gen = new Argon2BytesGenerator();
            gen.init(new Argon2Parameters.Builder(Argon2Parameters.ARGON2_id).withSalt(FSalt)
                    .withIterations(FArgon2Passes).withParallelism(FArgon2Parallelism)
                    .withMemoryPowOfTwo(FArgon2MemoryExp).withVersion(Argon2Parameters.ARGON2_VERSION_13).build());
            byte[] key = new byte[size];
            gen.generateBytes(pass, key);
            return key;
        }
        if (FS2KType != 0 && FS2KType != 1 && FS2KType != 3)
            throw new EElPGPInvalidS2KException("Invalid S2K: unknown specifier type " + FS2KType);
        // Type 0 hashes the passphrase alone; types 1 and 3 hash the salt followed by the
        // passphrase.
        byte[] data = FS2KType == 0 ? pass : SBBufferUtils.sbConcatArrays(FSalt, pass);
        long total = data.length;
        if (FS2KType == 3)
            total = Math.max(data.length, (long) (16 + (FCount & 15)) << ((FCount >> 4) + 6));
        byte[] key = new byte[size];
        // Each round yields one digest; for size 32 and a 20-octet digest, round 0 gives 20 octets
        // and round 1 the last 12.
        for (int done = 0, round = 0; done < size; round++) {
            TElHashFunction[] h = new TElHashFunction[1];
            SBPGPMD.mdInitialize(h, FHashAlgorithm);
            // Round n preloads n zero octets, so each round's digest differs.
            if (round > 0)
                h[0].update(new byte[round], 0, round);
            // Repeats the data until total octets are hashed, cutting the last copy short; with
            // empty data nothing is added.
            for (long left = total; left > 0; left -= data.length)
                h[0].update(data, 0, (int) Math.min(left, data.length));
            byte[] d = SBPGPMD.mdFinalize(h);
            int n = Math.min(d.length, size - done);
            System.arraycopy(d, 0, key, done, n);
            done += n;
        }
        return key;
    }
}
