package obnorix.Base;

import org.freepascal.rtl.TObject;

// Base of the public-key operations (sign, verify, decrypt) on a key material. The
// algorithm ids below are the library's one numbering of public-key operations; the id only
// chooses the default hash (setHashAlgorithm overrides it). With InputIsHash the input is the
// digest, otherwise it is hashed first. Output calls are two-pass: with too small an output
// length nothing is written and the needed size is returned.
public class TElPublicKeyCrypto extends TObject {
    public static final int SB_ALGORITHM_PK_RSA_SHA256 = 8;
    public static final int SB_ALGORITHM_PK_ECDSA_SHA256 = 18;
    public static final int SB_ALGORITHM_PK_ECDSA_SHA384 = 19;
    public static final int SB_ALGORITHM_PK_ECDSA_SHA512 = 20;
    public static final int SB_ALGORITHM_PK_EDDSA = 29706;

    protected int FAlgorithm;
    protected TElPublicKeyMaterial FKeyMaterial;
    protected boolean FInputIsHash;
    protected int FHashAlgorithm = TElHashFunction.SB_ALGORITHM_DGST_SHA1;

    public TElPublicKeyCrypto() {
    }

    public TElPublicKeyCrypto(int algorithm, TElCustomCryptoProvider provider) {
        FAlgorithm = algorithm;
        FHashAlgorithm = defaultHash(algorithm);
    }

    static int defaultHash(int algorithm) {
        switch (algorithm) {
            case SB_ALGORITHM_PK_RSA_SHA256: case SB_ALGORITHM_PK_ECDSA_SHA256:
                return TElHashFunction.SB_ALGORITHM_DGST_SHA256;
            case SB_ALGORITHM_PK_ECDSA_SHA384:
                return TElHashFunction.SB_ALGORITHM_DGST_SHA384;
            case SB_ALGORITHM_PK_ECDSA_SHA512:
                return TElHashFunction.SB_ALGORITHM_DGST_SHA512;
            default:
                return TElHashFunction.SB_ALGORITHM_DGST_SHA1;
        }
    }

    public void setKeyMaterial(TElPublicKeyMaterial value) {
        FKeyMaterial = value;
    }

    public void setInputIsHash(boolean value) {
        FInputIsHash = value;
    }

    public void setHashAlgorithm(int value) {
        FHashAlgorithm = value;
    }

    // The digest that is signed: the input itself with InputIsHash, else its hash.
    protected byte[] digestOf(byte[] buf, int off, int len) {
        if (FInputIsHash)
            return SBCryptoPrimitives.copy(buf, off, len);
        return TElHashFunction.hash(FHashAlgorithm, buf, off, len);
    }

    protected <T extends TElPublicKeyMaterial> T material(Class<T> c) {
        if (!c.isInstance(FKeyMaterial))
            throw new TElPublicKeyMaterial.EElPublicKeyCryptoError("Key material of type " + c.getSimpleName() + " expected");
        return c.cast(FKeyMaterial);
    }

    protected byte[] doSign(byte[] buf, int off, int len) throws java.security.GeneralSecurityException {
        throw new TElPublicKeyMaterial.EElPublicKeyCryptoError("Signing is not supported");
    }

    protected boolean doVerify(byte[] buf, int off, int len, byte[] sig) throws java.security.GeneralSecurityException {
        throw new TElPublicKeyMaterial.EElPublicKeyCryptoError("Verification is not supported");
    }

    protected byte[] doDecrypt(byte[] buf, int off, int len) throws java.security.GeneralSecurityException {
        throw new TElPublicKeyMaterial.EElPublicKeyCryptoError("Decryption is not supported");
    }

    // The result of a size query is kept, so the second pass on the same input writes exactly
    // the bytes (and size) the first pass reported even for randomized signatures.
    private int FCachedOp;
    private byte[] FCachedInput, FCachedOutput;

    private int output(int op, byte[] in, int off, int len, byte[] out, int outOff, int outLen) throws java.security.GeneralSecurityException {
        byte[] input = SBCryptoPrimitives.copy(in, off, len);
        byte[] res;
        if (op == FCachedOp && java.util.Arrays.equals(input, FCachedInput))
            res = FCachedOutput;
        else
            res = op == 1 ? doSign(in, off, len) : doDecrypt(in, off, len);
        boolean fits = out != null && outLen >= res.length && out.length - outOff >= res.length;
        FCachedOp = fits ? 0 : op;
        FCachedInput = fits ? null : input;
        FCachedOutput = fits ? null : res;
        return SBCryptoPrimitives.put(res, out, outOff, outLen);
    }

    public int signDetached(byte[] inBuffer, int inOffset, int inSize, byte[] sigBuffer, int sigOffset, int sigSize) {
        try {
            return output(1, inBuffer, inOffset, inSize, sigBuffer, sigOffset, sigSize);
        } catch (java.security.GeneralSecurityException e) {
            throw new TElPublicKeyMaterial.EElPublicKeyCryptoError(e.getMessage());
        }
    }

    public TSBPublicKeyVerificationResult verifyDetached(byte[] inBuffer, int inOffset, int inSize, byte[] sigBuffer, int sigOffset, int sigSize) {
        try {
            return doVerify(inBuffer, inOffset, inSize, SBCryptoPrimitives.copy(sigBuffer, sigOffset, sigSize))
                    ? TSBPublicKeyVerificationResult.pkvrSuccess : TSBPublicKeyVerificationResult.pkvrInvalidSignature;
        } catch (java.security.GeneralSecurityException | IllegalArgumentException | IndexOutOfBoundsException
                | ArithmeticException e) {
            return TSBPublicKeyVerificationResult.pkvrInvalidSignature;
        }
    }

    public int decrypt(byte[] inBuffer, int inOffset, int inSize, byte[] outBuffer, int outOffset, int outSize) {
        try {
            return output(3, inBuffer, inOffset, inSize, outBuffer, outOffset, outSize);
        } catch (java.security.GeneralSecurityException e) {
            throw new TElPublicKeyMaterial.EElPublicKeyCryptoError(e.getMessage());
        }
    }

    // Splits a DER SEQUENCE { INTEGER r, INTEGER s } into unsigned big-endian r and s.
    public void decodeSignature(byte[] sig, int sigOffset, int sigSize, byte[][] r, int rOffset, int[] rSize,
                                byte[][] s, int sOffset, int[] sSize) {
        java.math.BigInteger[] v = SBCryptoPrimitives.derReadSequence(sig, sigOffset, sigSize);
        SBCryptoPrimitives.put(SBCryptoPrimitives.fromBig(v[0]), r, rOffset, rSize);
        SBCryptoPrimitives.put(SBCryptoPrimitives.fromBig(v[1]), s, sOffset, sSize);
    }
}
