package obnorix.PGP;
import org.freepascal.rtl.TObject;
import org.freepascal.rtl.system;
import obnorix.Base.SBBufferUtils;
import obnorix.Base.SBStrUtils;
import obnorix.Base.SBUtils;
import obnorix.Base.TElAESSymmetricCrypto;
import obnorix.Base.TElECDHPublicKeyCrypto;
import obnorix.Base.TElECKeyMaterial;
import obnorix.Base.TElElGamalPublicKeyCrypto;
import obnorix.Base.TElHashFunction;
import obnorix.Base.TElPublicKeyCrypto;
import obnorix.Base.TElPublicKeyMaterial;
import obnorix.Base.TElRSAPublicKeyCrypto;
import obnorix.Base.TElSymmetricCrypto;
import obnorix.Base.TElSymmetricKeyMaterial;
import obnorix.Base.TSBRSAPublicKeyCryptoType;
import obnorix.Base.TSBSymmetricCipherPadding;
import obnorix.Base.TSBSymmetricCryptoMode;

/**
 * Decrypting half of an OpenPGP secret key. FKey holds the key entity and its ECDH KDF/KEK
 * settings; FKeyMaterial is an optional cached key material, used for decryption only when it
 * carries the secret part.
 */
public class TElPGPCustomSecretKey extends TObject {
    protected TElPGPSecretKeyEntity FKey;
    protected TElPublicKeyMaterial FKeyMaterial;

    /**
     * Recovers the session-key bytes from an encrypted symmetric key's fields. Value0 is the first
     * value of the packet (MPI or ephemeral point), and Value1 is the second, when present
     * (ElGamal MPI or wrapped key). Unsupported or unknown algorithms throw instead of returning.
     */
    public final byte[] decrypt(TSBPGPEncryptedSymmetricKey key) {
        try {
            byte[] decStruct = new byte[0];
            byte[] blockIn = new byte[0];
            byte[] blockOut = new byte[0];
            byte[] keyData = new byte[0];
            byte[] workBuf = new byte[0];
            byte[] egDecrypted = new byte[0];
            byte[] result;
            try {
                result = SBUtils.emptyArray();
                int algorithm = getPublicKeyAlgorithm();

                // Dispatch is on the OpenPGP public-key algorithm id; each branch either sets
                // result or throws.
                if (algorithm == 1 || algorithm == 2) {
                    // RSA
                    int mpiLen = SBPGPUtils.mpIntSize(key.Value0, 0,
                            (key.Value0 != null) ? key.Value0.length : 0) - 2;
                    // An OpenPGP MPI starts with a 2-byte bit count, so the payload starts at
                    // offset 2 and is mpIntSize - 2 bytes long.
                    keyData = SBBufferUtils.cloneArray(key.Value0, 2, mpiLen);

                    TElPublicKeyMaterial keyMaterial;
                    // The cached material is reused only if it holds the secret key; otherwise a
                    // temporary copy is exported, and the finally block must free it.
                    if ((FKeyMaterial != null) && (FKeyMaterial.getSecretKey()))
                        keyMaterial = FKeyMaterial;
                    else
                        keyMaterial = exportKeyMaterial(false);

                    TElRSAPublicKeyCrypto rsaCrypto = new TElRSAPublicKeyCrypto(0, null);
                    rsaCrypto.setCryptoType(TSBRSAPublicKeyCryptoType.rsapktPKCS1);
                    rsaCrypto.setUseAlgorithmPrefix(true);
                    rsaCrypto.setKeyMaterial(keyMaterial);
                    try {
                        // Called with zero output length, this only reports the needed buffer
                        // size; the second call fills the buffer and returns the real length,
                        // which can be shorter.
                        int keyOutLen = rsaCrypto.decrypt(keyData, 0, mpiLen, decStruct, 0, 0);
                        byte[] output = (byte[]) system.fpc_setlength_dynarr_generic(decStruct,
                                new byte[keyOutLen], false, true);
                        keyOutLen = rsaCrypto.decrypt(keyData, 0, mpiLen, output, 0, keyOutLen);
                        result = (byte[]) system.fpc_setlength_dynarr_generic(output,
                                new byte[keyOutLen], false, true);
                    } finally {
                        Object[] cryptoRef = {rsaCrypto};
                        SBUtils.freeAndNil(cryptoRef);
                        // Frees the material only when it was exported above; the cached
                        // FKeyMaterial stays owned by this object.
                        if (FKeyMaterial != keyMaterial) {
                            Object[] materialRef = {keyMaterial};
                            SBUtils.freeAndNil(materialRef);
                        }
                    }
                } else if (algorithm == 16 || algorithm == 20) {
                    // ElGamal
                    int mpiGLen = SBPGPUtils.mpIntSize(key.Value0, 0,
                            (key.Value0 != null) ? key.Value0.length : 0) - 2;
                    // ElGamal carries two MPIs, Value0 and Value1, and both are stripped of their
                    // 2-byte headers in the same way.
                    int mpiPLen = SBPGPUtils.mpIntSize(key.Value1, 0,
                            (key.Value1 != null) ? key.Value1.length : 0) - 2;

                    TElPublicKeyMaterial keyMaterial;
                    if ((FKeyMaterial != null) && (FKeyMaterial.getSecretKey()))
                        keyMaterial = FKeyMaterial;
                    else
                        keyMaterial = exportKeyMaterial(false);

                    TElElGamalPublicKeyCrypto egCrypto = new TElElGamalPublicKeyCrypto(14, null);
                    egCrypto.setKeyMaterial(keyMaterial);
                    try {
                        // first call reports the size of the encoded structure
                        byte[][] structRef = {workBuf};
                        int[] structLen = {0};
                        egCrypto.encodeResult(key.Value0, 2, mpiGLen, key.Value1, 2, mpiPLen,
                                structRef, 0, structLen);
                        workBuf = structRef[0];
                        int encodedLen = structLen[0];
                        workBuf = (byte[]) system.fpc_setlength_dynarr_generic(workBuf,
                                new byte[encodedLen], false, true);

                        // The second call fills the buffer sized by the first; the result is
                        // trimmed to the length it reports.
                        structRef = new byte[][]{workBuf};
                        structLen = new int[]{encodedLen};
                        egCrypto.encodeResult(key.Value0, 2, mpiGLen, key.Value1, 2, mpiPLen,
                                structRef, 0, structLen);
                        workBuf = structRef[0];
                        workBuf = (byte[]) system.fpc_setlength_dynarr_generic(workBuf,
                                new byte[structLen[0]], false, true);

                        // Same two-step sizing as the RSA branch: query the length, allocate,
                        // decrypt, then trim to the returned length.
                        int keyOutLen = egCrypto.decrypt(workBuf, 0,
                                (workBuf != null) ? workBuf.length : 0, egDecrypted, 0, 0);
                        egDecrypted = (byte[]) system.fpc_setlength_dynarr_generic(egDecrypted,
                                new byte[keyOutLen], false, true);
                        egDecrypted = (byte[]) system.fpc_setlength_dynarr_generic(egDecrypted,
                                new byte[egCrypto.decrypt(workBuf, 0,
                                (workBuf != null) ? workBuf.length : 0, egDecrypted, 0, keyOutLen)],
                                false, true);
                    } finally {
                        Object[] cryptoRef = {egCrypto};
                        SBUtils.freeAndNil(cryptoRef);
                        if (FKeyMaterial != keyMaterial) {
                            Object[] materialRef = {keyMaterial};
                            SBUtils.freeAndNil(materialRef);
                        }
                    }

                    // ElGamal output still carries PKCS#1 padding, which is removed here rather
                    // than by the crypto object.
                    byte[] blockType = {(byte) 0};
                    result = SBPGPUtils.unformatPKCS1(egDecrypted, blockType);
                    int blockTypeValue = blockType[0] & 0xff;
                    // Only block type 2, encryption padding, is accepted.
                    if (blockTypeValue != 2)
                        throw new EElPGPDecryptionFailedException(SBStrUtils.format("Unexpected block type: [%d]",
                                new Object[]{blockTypeValue}));
                } else if (algorithm == 18) {
                    // ECDH
                    if (SBPGPUtils.skGetKeySize(FKey.getKEKSymmetricAlgorithm() & 0xff)
                            > SBPGPMD.mdGetDigestSize(FKey.getKDFHashAlgorithm() & 0xff)) {
                        // The KEK key is cut from a single KDF hash, with counter 1 and no further
                        // rounds, so the digest must be at least as long as the key.
                        throw new EElPGPException("Invalid key size: KDF digest size should be at least the key size of KEK algorithm");
                    }

                    // Key unwrap works on 8-byte blocks, so the wrapped key length must be a
                    // multiple of 8.
                    if ((((key.Value1 != null) ? key.Value1.length : 0) & 7) != 0) {
                        throw new EElPGPException("Invalid PGP key data");
                    }

                    int pointLen;
                    // Curves 5 and 10, handled by pgpc25519Decrypt and pgpc448Decrypt, take the
                    // ephemeral key as a plain MPI payload; other curves need the point extracted
                    // from its encoding.
                    if ((getCurve() != 5) && (getCurve() != 10)) {
                        keyData = SBPGPUtils.extractPoint(key.Value0, false);
                        pointLen = (keyData != null) ? keyData.length : 0;
                    } else {
                        pointLen = SBPGPUtils.mpIntSize(key.Value0, 0,
                                (key.Value0 != null) ? key.Value0.length : 0) - 2;
                        keyData = SBBufferUtils.cloneArray(key.Value0, 2, pointLen);
                    }

                    TElPublicKeyMaterial keyMaterial;
                    if ((FKeyMaterial != null) && (FKeyMaterial.getSecretKey()))
                        keyMaterial = FKeyMaterial;
                    else
                        keyMaterial = exportKeyMaterial(false);

                    byte[] sharedSecret;
                    try {
                        if (getCurve() == 5) {
                            sharedSecret = SBPGPKeys.pgpc25519Decrypt(keyData, (TElECKeyMaterial) keyMaterial, true);
                        } else if (getCurve() == 10) {
                            sharedSecret = SBPGPKeys.pgpc448Decrypt(keyData, (TElECKeyMaterial) keyMaterial);
                        } else {
                            TElPublicKeyCrypto ecdhCrypto = new TElECDHPublicKeyCrypto(29705, null);
                            ecdhCrypto.setKeyMaterial(keyMaterial);
                            try {
                                int secretLen = ecdhCrypto.decrypt(keyData, 0, pointLen, decStruct, 0, 0);
                                byte[] output = (byte[]) system.fpc_setlength_dynarr_generic(decStruct,
                                        new byte[secretLen], false, true);
                                sharedSecret = (byte[]) system.fpc_setlength_dynarr_generic(output,
                                        new byte[ecdhCrypto.decrypt(keyData, 0, pointLen, output, 0, secretLen)],
                                        false, true);
                            } finally {
                                Object[] cryptoRef = {ecdhCrypto};
                                SBUtils.freeAndNil(cryptoRef);
                            }
                        }
                    } finally {
                        if (FKeyMaterial != keyMaterial) {
                            Object[] materialRef = {keyMaterial};
                            SBUtils.freeAndNil(materialRef);
                        }
                    }

                    // KDF parameters: curve OID, algorithm, KDF parameters, sender label and key fingerprint
                    byte[] curveOID = FKey.getCurveOID();
                    int oidLen = (curveOID != null) ? curveOID.length : 0;
                    // Layout: 1 OID-length byte, the OID, the algorithm byte, 4 KDF parameter
                    // bytes, a 20-byte label and a 20-byte fingerprint. That is oidLen + 46 bytes,
                    // for example 54 for an 8-byte OID.
                    keyData = (byte[]) system.fpc_setlength_dynarr_generic(keyData,
                            new byte[oidLen + 46], false, true);
                    keyData[0] = (byte) (oidLen & 0xff);
                    SBBufferUtils.sbMove(FKey.getCurveOID(), 0, keyData, 1, oidLen);
                    keyData[oidLen + 1] = (byte) (FKey.getPublicKeyAlgorithm() & 0xff);
                    keyData[oidLen + 2] = 3;
                    keyData[oidLen + 3] = 1;
                    keyData[oidLen + 4] = (byte) (FKey.getKDFHashAlgorithm() & 0xff);
                    keyData[oidLen + 5] = (byte) (FKey.getKEKSymmetricAlgorithm() & 0xff);
                    // The label, including its trailing spaces, is exactly 20 bytes, matching the
                    // fixed copy length.
                    workBuf = SBUtils.bytesOfString("Anonymous Sender    ");
                    SBBufferUtils.sbMove(workBuf, 0, keyData, oidLen + 6, 20);
                    byte[] bytes = keyFP();
                    // Exactly 20 bytes of the fingerprint are copied into the last 20 bytes.
                    SBBufferUtils.sbMove(bytes, 0, keyData, oidLen + 26, 20);

                    // KDF counter
                    workBuf = (byte[]) system.fpc_setlength_dynarr_generic(workBuf, new byte[4], false, true);
                    // The KDF counter is a 32-bit big-endian 1, meaning one hash round.
                    workBuf[0] = 0;
                    workBuf[1] = 0;
                    workBuf[2] = 0;
                    workBuf[3] = 1;

                    // The KDF hashes counter, then shared secret, then the parameter block;
                    // changing this order changes the derived key.
                    TElHashFunction[] hashFunc = new TElHashFunction[1];
                    SBPGPMD.mdInitialize(hashFunc, FKey.getKDFHashAlgorithm() & 0xff);
                    hashFunc[0].update(workBuf, 0, 4);
                    hashFunc[0].update(sharedSecret, 0, (sharedSecret != null) ? sharedSecret.length : 0);
                    hashFunc[0].update(keyData, 0, (keyData != null) ? keyData.length : 0);
                    keyData = SBPGPMD.mdFinalize(hashFunc);
                    // The digest is truncated to the KEK size, which the check above guarantees
                    // fits.
                    keyData = (byte[]) system.fpc_setlength_dynarr_generic(keyData,
                            new byte[SBPGPUtils.skGetKeySize(FKey.getKEKSymmetricAlgorithm() & 0xff)],
                            false, true);

                    byte[] keyAESInput = key.Value1;
                    TElSymmetricKeyMaterial mat = new TElSymmetricKeyMaterial(null);
                    TElSymmetricCrypto aesCrypto = new TElAESSymmetricCrypto(
                            SBPGPUtils.translateSKAlgorithmFromPGP(FKey.getKEKSymmetricAlgorithm() & 0xff),
                            TSBSymmetricCryptoMode.cmECB, null);
                    // Key unwrap needs raw single-block AES, so ECB mode is used with no padding.
                    aesCrypto.setPadding(TSBSymmetricCipherPadding.cpNone);
                    try {
                        mat.setKey(keyData);
                        aesCrypto.setKeyMaterial(mat);
                        aesCrypto.initializeDecryption();
                        // r is the number of 8-byte data blocks after the 8-byte check value; a
                        // 40-byte wrapped key gives r = 4.
                        int r = (((keyAESInput != null) ? keyAESInput.length : 0) >>> 3) - 1;
                        blockIn = (byte[]) system.fpc_setlength_dynarr_generic(blockIn, new byte[16], false, true);
                        blockOut = (byte[]) system.fpc_setlength_dynarr_generic(blockOut, new byte[16], false, true);
                        // workBuf is the same array as key.Value1, so the unwrap overwrites the
                        // caller's wrapped key in place.
                        workBuf = key.Value1;

                        // AES key unwrap
                        for (int j = 5; j >= 0; j--) {
                            for (int i = r; i >= 1; i--) {
                                SBBufferUtils.sbMove(workBuf, 0, blockIn, 0, 8);
                                int offset = i << 3;
                                SBBufferUtils.sbMove(workBuf, offset, blockIn, 8, 8);
                                // t runs from 6·r down to 1. With r = 4 the first step uses t = 24
                                // and the last uses t = 1.
                                int t = r * j + i;
                                // t is XORed into the low 32 bits of the 8-byte check value A,
                                // big-endian, in bytes 4 to 7. The high bytes of a 64-bit t are
                                // always zero here.
                                blockIn[4] = (byte) (((blockIn[4] & 0xff) ^ ((t >>> 24) & 0xff)) & 0xff);
                                blockIn[5] = (byte) (((blockIn[5] & 0xff) ^ ((t >>> 16) & 0xff)) & 0xff);
                                blockIn[6] = (byte) (((blockIn[6] & 0xff) ^ ((t >>> 8) & 0xff)) & 0xff);
                                blockIn[7] = (byte) (((blockIn[7] & 0xff) ^ (t & 0xff)) & 0xff);

                                byte[][] outRef = {blockOut};
                                // Decrypts one 16-byte block made of A followed by data block i.
                                aesCrypto.decrypt(blockIn, 0, 16, outRef, 0, 16);
                                blockOut = outRef[0];

                                // The first half becomes the new A, and the second half replaces
                                // data block i.
                                SBBufferUtils.sbMove(blockOut, 0, workBuf, 0, 8);
                                SBBufferUtils.sbMove(blockOut, 8, workBuf, offset, 8);
                            }
                        }
                        byte[][] outRef = {blockOut};
                        aesCrypto.finalizeDecryption(outRef, 0, 0);
                        blockOut = outRef[0];
                    } finally {
                        Object[] matRef = {mat};
                        SBUtils.freeAndNil(matRef);
                        Object[] cryptoRef = {aesCrypto};
                        SBUtils.freeAndNil(cryptoRef);
                    }

                    // integrity check value
                    for (int i = 0; i <= 7; i++) {
                        // After unwrapping, A must be eight bytes of 0xA6 (166); any other value
                        // means a wrong key or corrupt data.
                        if ((workBuf[i] & 0xff) != 166)
                            throw new EElPGPException("Invalid PGP key data");
                    }

                    // strip the padding
                    int padLen = workBuf[((workBuf != null) ? workBuf.length : 0) - 1] & 0xff;
                    // The last byte gives the pad length, which must be non-zero and leave at
                    // least one key byte. For 40 unwrapped bytes (32 after A), a last byte of 5
                    // leaves 27 bytes.
                    if ((padLen == 0) || (((workBuf != null) ? workBuf.length : 0) - 8 <= padLen))
                        throw new EElPGPException("Invalid PGP key data");

                    // sharedSecret's array is only reused as storage; the following move
                    // overwrites every byte of result.
                    result = (byte[]) system.fpc_setlength_dynarr_generic(sharedSecret,
                            new byte[((workBuf != null) ? workBuf.length : 0) - 8 - padLen], false, true);
                    SBBufferUtils.sbMove(workBuf, 8, result, 0, (result != null) ? result.length : 0);
                } else if (algorithm == 25) {
                    // X25519
                    TElPublicKeyMaterial keyMaterial;
                    if ((FKeyMaterial != null) && (FKeyMaterial.getSecretKey()))
                        keyMaterial = FKeyMaterial;
                    else
                        keyMaterial = exportKeyMaterial(false);

                    byte[] sharedSecret;
                    byte[] info;
                    try {
                        sharedSecret = SBPGPKeys.pgpc25519Decrypt(key.Value0, (TElECKeyMaterial) keyMaterial, false);
                        info = SBUtils.bytesOfString("OpenPGP X25519");
                        // The HKDF input is the ephemeral key (32), the recipient public key Q
                        // (32) and the shared secret (32), 96 bytes in total, in that order.
                        workBuf = (byte[]) system.fpc_setlength_dynarr_generic(workBuf, new byte[96], false, true);
                        SBBufferUtils.sbMove(key.Value0, 0, workBuf, 0, 32);
                        SBBufferUtils.sbMove(((TElECKeyMaterial) keyMaterial).getQ(), 0, workBuf, 32, 32);
                        SBBufferUtils.sbMove(sharedSecret, 0, workBuf, 64, 32);
                    } finally {
                        if (FKeyMaterial != keyMaterial) {
                            Object[] materialRef = {keyMaterial};
                            SBUtils.freeAndNil(materialRef);
                        }
                    }

                    int keySize = SBPGPUtils.skGetKeySize(7);
                    // HKDF with an empty salt, and the info string bound to the algorithm name.
                    keyData = SBPGPUtils.hkdf(workBuf, info, SBUtils.emptyArray(), keySize);
                    TElSymmetricKeyMaterial mat = new TElSymmetricKeyMaterial(null);
                    TElSymmetricCrypto aesCrypto = new TElAESSymmetricCrypto(
                            SBPGPUtils.translateSKAlgorithmFromPGP(7), TSBSymmetricCryptoMode.cmECB, null);
                    aesCrypto.setPadding(TSBSymmetricCipherPadding.cpNone);
                    try {
                        mat.setKey(keyData);
                        aesCrypto.setKeyMaterial(mat);
                        aesCrypto.initializeDecryption();
                        workBuf = key.Value1;
                        int r = (((workBuf != null) ? workBuf.length : 0) >>> 3) - 1;
                        blockIn = (byte[]) system.fpc_setlength_dynarr_generic(blockIn, new byte[16], false, true);
                        blockOut = (byte[]) system.fpc_setlength_dynarr_generic(blockOut, new byte[16], false, true);

                        // AES key unwrap
                        for (int j = 5; j >= 0; j--) {
                            for (int i = r; i >= 1; i--) {
                                SBBufferUtils.sbMove(workBuf, 0, blockIn, 0, 8);
                                int offset = i << 3;
                                SBBufferUtils.sbMove(workBuf, offset, blockIn, 8, 8);
                                int t = r * j + i;
                                blockIn[4] = (byte) (((blockIn[4] & 0xff) ^ ((t >>> 24) & 0xff)) & 0xff);
                                blockIn[5] = (byte) (((blockIn[5] & 0xff) ^ ((t >>> 16) & 0xff)) & 0xff);
                                blockIn[6] = (byte) (((blockIn[6] & 0xff) ^ ((t >>> 8) & 0xff)) & 0xff);
                                blockIn[7] = (byte) (((blockIn[7] & 0xff) ^ (t & 0xff)) & 0xff);

                                byte[][] outRef = {blockOut};
                                aesCrypto.decrypt(blockIn, 0, 16, outRef, 0, 16);
                                blockOut = outRef[0];

                                SBBufferUtils.sbMove(blockOut, 0, workBuf, 0, 8);
                                SBBufferUtils.sbMove(blockOut, 8, workBuf, offset, 8);
                            }
                        }
                        byte[][] outRef = {blockOut};
                        aesCrypto.finalizeDecryption(outRef, 0, 0);
                        blockOut = outRef[0];
                    } finally {
                        Object[] matRef = {mat};
                        SBUtils.freeAndNil(matRef);
                        Object[] cryptoRef = {aesCrypto};
                        SBUtils.freeAndNil(cryptoRef);
                    }

                    // integrity check value
                    for (int i = 0; i <= 7; i++) {
                        if ((workBuf[i] & 0xff) != 166)
                            throw new EElPGPException("Invalid PGP key data");
                    }

                    // This branch strips no padding; everything after the 8-byte check value is
                    // the result.
                    result = (byte[]) system.fpc_setlength_dynarr_generic(sharedSecret,
                            new byte[((workBuf != null) ? workBuf.length : 0) - 8], false, true);
                    SBBufferUtils.sbMove(workBuf, 8, result, 0, (result != null) ? result.length : 0);
                } else if (algorithm == 26) {
                    // X448
                    TElPublicKeyMaterial keyMaterial;
                    if ((FKeyMaterial != null) && (FKeyMaterial.getSecretKey()))
                        keyMaterial = FKeyMaterial;
                    else
                        keyMaterial = exportKeyMaterial(false);

                    byte[] sharedSecret;
                    byte[] info;
                    try {
                        sharedSecret = SBPGPKeys.pgpc448Decrypt(key.Value0, (TElECKeyMaterial) keyMaterial);
                        info = SBUtils.bytesOfString("OpenPGP X448");
                        // The same layout as X25519 with 56-byte fields: 3 × 56 = 168 bytes.
                        workBuf = (byte[]) system.fpc_setlength_dynarr_generic(workBuf, new byte[168], false, true);
                        SBBufferUtils.sbMove(key.Value0, 0, workBuf, 0, 56);
                        SBBufferUtils.sbMove(((TElECKeyMaterial) keyMaterial).getQ(), 0, workBuf, 56, 56);
                        SBBufferUtils.sbMove(sharedSecret, 0, workBuf, 112, 56);
                    } finally {
                        if (FKeyMaterial != keyMaterial) {
                            Object[] materialRef = {keyMaterial};
                            SBUtils.freeAndNil(materialRef);
                        }
                    }

                    int keySize = SBPGPUtils.skGetKeySize(9);
                    keyData = SBPGPUtils.hkdf(29445, workBuf, info, SBUtils.emptyArray(), keySize);
                    TElSymmetricKeyMaterial mat = new TElSymmetricKeyMaterial(null);
                    TElSymmetricCrypto aesCrypto = new TElAESSymmetricCrypto(
                            SBPGPUtils.translateSKAlgorithmFromPGP(9), TSBSymmetricCryptoMode.cmECB, null);
                    aesCrypto.setPadding(TSBSymmetricCipherPadding.cpNone);
                    try {
                        mat.setKey(keyData);
                        aesCrypto.setKeyMaterial(mat);
                        aesCrypto.initializeDecryption();
                        workBuf = key.Value1;
                        int r = (((workBuf != null) ? workBuf.length : 0) >>> 3) - 1;
                        blockIn = (byte[]) system.fpc_setlength_dynarr_generic(blockIn, new byte[16], false, true);
                        blockOut = (byte[]) system.fpc_setlength_dynarr_generic(blockOut, new byte[16], false, true);

                        // AES key unwrap
                        for (int j = 5; j >= 0; j--) {
                            for (int i = r; i >= 1; i--) {
                                SBBufferUtils.sbMove(workBuf, 0, blockIn, 0, 8);
                                int offset = i << 3;
                                SBBufferUtils.sbMove(workBuf, offset, blockIn, 8, 8);
                                int t = r * j + i;
                                blockIn[4] = (byte) ((((t >>> 24) & 0xff) ^ (blockIn[4] & 0xff)) & 0xff);
                                blockIn[5] = (byte) ((((t >>> 16) & 0xff) ^ (blockIn[5] & 0xff)) & 0xff);
                                blockIn[6] = (byte) ((((t >>> 8) & 0xff) ^ (blockIn[6] & 0xff)) & 0xff);
                                blockIn[7] = (byte) (((t & 0xff) ^ (blockIn[7] & 0xff)) & 0xff);

                                byte[][] outRef = {blockOut};
                                aesCrypto.decrypt(blockIn, 0, 16, outRef, 0, 16);
                                blockOut = outRef[0];

                                SBBufferUtils.sbMove(blockOut, 0, workBuf, 0, 8);
                                SBBufferUtils.sbMove(blockOut, 8, workBuf, offset, 8);
                            }
                        }
                        byte[][] outRef = {blockOut};
                        aesCrypto.finalizeDecryption(outRef, 0, 0);
                        blockOut = outRef[0];
                    } finally {
                        Object[] matRef = {mat};
                        SBUtils.freeAndNil(matRef);
                        Object[] cryptoRef = {aesCrypto};
                        SBUtils.freeAndNil(cryptoRef);
                    }

                    // integrity check value
                    for (int i = 0; i <= 7; i++) {
                        if ((workBuf[i] & 0xff) != 166)
                            throw new EElPGPException("Invalid PGP key data");
                    }

                    result = (byte[]) system.fpc_setlength_dynarr_generic(sharedSecret,
                            new byte[((workBuf != null) ? workBuf.length : 0) - 8], false, true);
                    SBBufferUtils.sbMove(workBuf, 8, result, 0, (result != null) ? result.length : 0);
                } else if (algorithm == 3 || algorithm == 17 || algorithm == 22
                        || algorithm == 27 || algorithm == 28) {
                    // These ids are recognised but cannot decrypt, so they get a different message
                    // from unknown ids.
                    throw new EElPGPUnsupportedAlgorithmException("Invalid encryption algorithm: "
                            + SBStrUtils.intToStr(getPublicKeyAlgorithm()));
                } else {
                    throw new EElPGPUnsupportedAlgorithmException("Unknown Public Key algorithm: "
                            + SBStrUtils.intToStr(getPublicKeyAlgorithm()));
                }
            } finally {
                // result is not in this list, so it is the only buffer that reaches the caller.
                SBUtils.releaseArrays(new byte[][]{blockIn}, new byte[][]{blockOut},
                        new byte[][]{keyData}, new byte[][]{workBuf}, new byte[][]{egDecrypted});
            }
            return result;
        } catch (Throwable undeclared$) {
            throw rethrow$(undeclared$);
        }
    }
}
