/*
 * Computes a message digest or a MAC over data fed in pieces, chosen by an integer algorithm id.
 * The constructor maps the id to a JCE name and builds exactly one engine: a MessageDigest for
 * digest ids, a Mac for HMAC ids keyed from the key material, or an SBUMAC for UMAC ids. update
 * and finish hand their work to whichever engine is set. Static helpers give digest sizes, JCE
 * names and a one-shot hash.
 */
package obnorix.Base;

import java.security.MessageDigest;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import org.freepascal.rtl.TObject;

// A message digest or, when built with a TElHMACKeyMaterial, a MAC (HMAC or UMAC).
// The algorithm ids below are the library's one numbering of hash and MAC algorithms.
public class TElHashFunction extends TObject {
    public static final int SB_ALGORITHM_DGST_SHA1 = 28929;
    public static final int SB_ALGORITHM_DGST_MD5 = 28930;
    public static final int SB_ALGORITHM_DGST_SHA224 = 28931;
    public static final int SB_ALGORITHM_DGST_SHA256 = 28932;
    public static final int SB_ALGORITHM_DGST_SHA384 = 28933;
    public static final int SB_ALGORITHM_DGST_SHA512 = 28934;
    public static final int SB_ALGORITHM_DGST_RIPEMD160 = 28935;
    public static final int SB_ALGORITHM_DGST_SHA3_256 = 28936;
    public static final int SB_ALGORITHM_DGST_SHA3_512 = 28937;

    /**
     * MAC ids run without gaps from HMACSHA1 to UMAC128; isMAC's range test and the UMAC size
     * formulas depend on that order.
     */
    public static final int SB_ALGORITHM_MAC_HMACSHA1 = 29441;
    public static final int SB_ALGORITHM_MAC_HMACSHA224 = 29442;
    public static final int SB_ALGORITHM_MAC_HMACSHA256 = 29443;
    public static final int SB_ALGORITHM_MAC_HMACSHA384 = 29444;
    public static final int SB_ALGORITHM_MAC_HMACSHA512 = 29445;
    public static final int SB_ALGORITHM_MAC_HMACMD5 = 29446;
    public static final int SB_ALGORITHM_MAC_HMACRIPEMD160 = 29447;
    /**
     * UMAC ids are consecutive, so id - UMAC32 + 1 counts 32-bit words of tag. Example: UMAC96
     * gives 29450 - 29448 + 1 = 3, which is 12 bytes or 96 bits.
     */
    public static final int SB_ALGORITHM_UMAC32 = 29448;
    public static final int SB_ALGORITHM_UMAC64 = 29449;
    public static final int SB_ALGORITHM_UMAC96 = 29450;
    public static final int SB_ALGORITHM_UMAC128 = 29451;

    protected int FAlgorithm;
    protected MessageDigest FDigest;
    protected Mac FMac;
    protected SBUMAC FUMac;
    /**
     * Kept for UMAC, whose nonce is read from it at finish time.
     */
    protected TElHMACKeyMaterial FKey;

    public TElHashFunction(int algorithm) {
        this(algorithm, (TElHMACKeyMaterial) null);
    }

    public TElHashFunction(int algorithm, TElCustomCryptoProvider provider) {
        this(algorithm, (TElHMACKeyMaterial) null);
    }

    public TElHashFunction(int algorithm, TElCPParameters params, Object manager, TElCustomCryptoProvider provider) {
        this(algorithm, (TElHMACKeyMaterial) null);
    }

    public TElHashFunction(int algorithm, TElHMACKeyMaterial key) {
        FAlgorithm = algorithm;
        FKey = key;
        // Unknown ids fail here, before any provider lookup.
        String name = jceName(algorithm);
        if (name == null)
            throw new EElHashFunctionUnsupportedError("Unsupported hash algorithm: " + algorithm);
        try {
            if (isMAC(algorithm)) {
                if (key == null)
                    throw new EElHashFunctionUnsupportedError("A MAC needs a key");
                // The ids are contiguous and isMAC already holds, so this branch covers UMAC32 to
                // UMAC128; the second argument is the tag length in bytes.
                if (algorithm >= SB_ALGORITHM_UMAC32)
                    FUMac = new SBUMAC(key.FKey, (algorithm - SB_ALGORITHM_UMAC32 + 1) * 4);
                else {
                    // Only HMAC-RIPEMD160 comes from the SBCryptoPrimitives.BC provider; the other
                    // HMACs use the default JCE providers.
                    FMac = algorithm == SB_ALGORITHM_MAC_HMACRIPEMD160 ? Mac.getInstance(name, SBCryptoPrimitives.BC)
                            : Mac.getInstance(name);
                    // an empty HMAC key is legal (RFC 2104 pads it with zeros)
                    FMac.init(key.FKey.length == 0 ? new EmptyKey(name) : new SecretKeySpec(key.FKey, name));
                }
            } else
                FDigest = needsBC(algorithm) ? MessageDigest.getInstance(name, SBCryptoPrimitives.BC)
                        : MessageDigest.getInstance(name);
        } catch (java.security.GeneralSecurityException e) {
            // Provider failures are wrapped in the unchecked error, so the constructors declare no
            // checked exceptions.
            throw new EElHashFunctionUnsupportedError(e.getMessage());
        }
    }

    // Digest (or MAC) size in bits; 0 for an unknown id.
    public static int getDigestSizeBits(int algorithm) {
        // Example: UMAC64 gives (29449 - 29448 + 1) * 32 = 64.
        switch (algorithm) {
            case SB_ALGORITHM_DGST_MD5: case SB_ALGORITHM_MAC_HMACMD5:
                return 128;
            case SB_ALGORITHM_DGST_SHA1: case SB_ALGORITHM_DGST_RIPEMD160:
            case SB_ALGORITHM_MAC_HMACSHA1: case SB_ALGORITHM_MAC_HMACRIPEMD160:
                return 160;
            case SB_ALGORITHM_DGST_SHA224: case SB_ALGORITHM_MAC_HMACSHA224:
                return 224;
            case SB_ALGORITHM_DGST_SHA256: case SB_ALGORITHM_DGST_SHA3_256: case SB_ALGORITHM_MAC_HMACSHA256:
                return 256;
            case SB_ALGORITHM_DGST_SHA384: case SB_ALGORITHM_MAC_HMACSHA384:
                return 384;
            case SB_ALGORITHM_DGST_SHA512: case SB_ALGORITHM_DGST_SHA3_512: case SB_ALGORITHM_MAC_HMACSHA512:
                return 512;
            case SB_ALGORITHM_UMAC32: case SB_ALGORITHM_UMAC64: case SB_ALGORITHM_UMAC96: case SB_ALGORITHM_UMAC128:
                return (algorithm - SB_ALGORITHM_UMAC32 + 1) * 32;
            default:
                return 0;
        }
    }

    static boolean isMAC(int algorithm) {
        return algorithm >= SB_ALGORITHM_MAC_HMACSHA1 && algorithm <= SB_ALGORITHM_UMAC128;
    }

    private static boolean needsBC(int algorithm) {
        // Only the RIPEMD160 digest is taken from the SBCryptoPrimitives.BC provider.
        return algorithm == SB_ALGORITHM_DGST_RIPEMD160;
    }

    // JCE name of a digest, or of the digest inside an HMAC.
    static String jceName(int algorithm) {
        // The UMAC entries return a marker whose only job is to pass the constructor's null check;
        // SBUMAC builds UMAC, not the JCE.
        switch (algorithm) {
            case SB_ALGORITHM_DGST_SHA1: return "SHA-1";
            case SB_ALGORITHM_DGST_MD5: return "MD5";
            case SB_ALGORITHM_DGST_SHA224: return "SHA-224";
            case SB_ALGORITHM_DGST_SHA256: return "SHA-256";
            case SB_ALGORITHM_DGST_SHA384: return "SHA-384";
            case SB_ALGORITHM_DGST_SHA512: return "SHA-512";
            case SB_ALGORITHM_DGST_RIPEMD160: return "RIPEMD160";
            case SB_ALGORITHM_DGST_SHA3_256: return "SHA3-256";
            case SB_ALGORITHM_DGST_SHA3_512: return "SHA3-512";
            case SB_ALGORITHM_MAC_HMACSHA1: return "HmacSHA1";
            case SB_ALGORITHM_MAC_HMACSHA224: return "HmacSHA224";
            case SB_ALGORITHM_MAC_HMACSHA256: return "HmacSHA256";
            case SB_ALGORITHM_MAC_HMACSHA384: return "HmacSHA384";
            case SB_ALGORITHM_MAC_HMACSHA512: return "HmacSHA512";
            case SB_ALGORITHM_MAC_HMACMD5: return "HmacMD5";
            case SB_ALGORITHM_MAC_HMACRIPEMD160: return "HMACRIPEMD160";
            case SB_ALGORITHM_UMAC32: case SB_ALGORITHM_UMAC64: case SB_ALGORITHM_UMAC96: case SB_ALGORITHM_UMAC128:
                return "UMAC";
            default:
                return null;
        }
    }

    public int getAlgorithm() {
        return FAlgorithm;
    }

    public void update(byte[] buffer) {
        update(buffer, 0, buffer == null ? 0 : buffer.length);
    }

    public void update(byte[] buffer, int offset, int count) {
        // A null buffer or a count that is not positive does nothing. The constructor sets exactly
        // one engine, so the last branch runs only for UMAC.
        if (buffer == null || count <= 0)
            return;
        if (FDigest != null)
            FDigest.update(buffer, offset, count);
        else if (FMac != null)
            FMac.update(buffer, offset, count);
        else
            FUMac.update(buffer, offset, count);
    }

    // Returns the digest (MAC) and resets the function for a new message.
    public byte[] finish() {
        // MessageDigest.digest and Mac.doFinal reset their engine after producing the result.
        if (FDigest != null)
            return FDigest.digest();
        if (FMac != null)
            return FMac.doFinal();
        // UMAC takes whatever nonce the key material holds at this moment, so setNonce must be
        // called before finish for each message.
        return FUMac.doFinal(FKey.FNonce);
    }

    public static byte[] hash(int algorithm, byte[] buffer, int offset, int count) {
        // Each call uses a fresh instance built without a key, so only digest ids are accepted;
        // MAC ids throw.
        TElHashFunction h = new TElHashFunction(algorithm);
        h.update(buffer, offset, count);
        return h.finish();
    }

    // HMAC key that the JCE takes even when it is empty.
    private static final class EmptyKey implements javax.crypto.SecretKey {
        private final String alg;

        EmptyKey(String alg) {
            this.alg = alg;
        }

        public String getAlgorithm() {
            return alg;
        }

        /**
         * RAW format with an empty getEncoded makes the Mac take a zero-length key, which
         * SecretKeySpec refuses to build.
         */
        public String getFormat() {
            return "RAW";
        }

        public byte[] getEncoded() {
            return new byte[0];
        }
    }

    /**
     * Unchecked; raised for unknown ids, for a MAC without key material, and for wrapped JCE
     * failures.
     */
    public static class EElHashFunctionUnsupportedError extends RuntimeException {
        public EElHashFunctionUnsupportedError(String message) {
            super(message);
        }
    }
}
