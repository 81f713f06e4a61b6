package obnorix.PGP;

import org.freepascal.rtl.TObject;
import org.freepascal.rtl.system;
import obnorix.Base.SBBufferUtils;
import obnorix.Base.SBStrUtils;
import obnorix.Base.SBUtils;
import obnorix.Base.TElSymmetricCrypto;

public class TElPGPCustomSecretKey extends TObject {

    protected final byte[] getSecretData() {
        try {
            TSBPGPWriteEvent writeEvent = new TSBPGPWriteEvent();
            byte[] data = new byte[0];
            byte[] encryptedKey = new byte[0];
            byte[] symmetricKey = new byte[0];
            byte[] encryptedData = new byte[0];
            byte[] hash = new byte[0];
            byte[] storedHash = new byte[0];
            byte[] computedHash = new byte[0];
            byte[] ivc = new byte[0];
            String strPassword = "";
            byte[] result;
            try {
                hash = SBUtils.emptyArray();
                computedHash = SBUtils.emptyArray();
                ivc = SBUtils.emptyArray();
                encryptedKey = SBStrUtils.copy(FKey.getEncryptedKey());
                symmetricKey = new byte[0];
                if ((FKey.getVersion() == 3) || (FKey.getVersion() == 2)) {
                    // Fewer than two bytes make dataLen negative, and the allocation below throws.
                    int dataLen = (encryptedKey != null ? encryptedKey.length : 0) - 2;
                    encryptedData = (byte[]) system.fpc_setlength_dynarr_generic(encryptedData, new byte[dataLen], false, true);
                    SBBufferUtils.sbMove(encryptedKey, 0, encryptedData, 0, dataLen);
                    // the last two bytes hold the checksum of the secret key material
                    int checksum = ((encryptedKey[dataLen] & 0xff) << 8) + (encryptedKey[dataLen + 1] & 0xff) & 0xffff;
                    // The result has the same size as the encrypted material; every MPI is written
                    // back at its own offset.
                    result = (byte[]) system.fpc_setlength_dynarr_generic(data, new byte[dataLen], false, true);
                    int alg = FKey.getSymmetricAlgorithm() & 0xff;
                    // Any algorithm outside this list is rejected before a key is derived; 0
                    // passes and leaves symmetricKey empty.
                    if (alg != 0 && alg != 1 && alg != 3 && alg != 4 && alg != 7 && alg != 9) {
                        Object[] args = new Object[1];
                        args[0] = FKey.getSymmetricAlgorithm() & 0xff;
                        String message = SBStrUtils.format("Unsupported stream cipher algorithm : %d", args);
                        throw new EElPGPUnsupportedAlgorithmException(message);
                    }
                    int keyLen = SBPGPUtils.skGetKeySize(FKey.getSymmetricAlgorithm() & 0xff);
                    if ((FKey.getSymmetricAlgorithm() & 0xff) != 0) {
                        symmetricKey = (byte[]) system.fpc_setlength_dynarr_generic(symmetricKey, new byte[keyLen], false, true);
                        strPassword = getPassphrase();
                        int p = 0;
                        // each further 16-byte block is hashed from the passphrase extended by a zero character
                        while (keyLen > p) {
                            int c = keyLen - p;
                            if (c > 16) {
                                c = 16;
                            }
                            byte[] passwordBytes = SBUtils.bytesOfString(strPassword);
                            hash = SBPGPMD.mdHash(1, passwordBytes, strPassword == null ? 0 : strPassword.length());
                            SBBufferUtils.sbMove(hash, 0, symmetricKey, p, c);
                            String[] tempVar = new String[1];
                            system.fpc_initialize_array_unicodestring(tempVar, 0);
                            tempVar[0] = strPassword;
                            system.fpc_unicodestr_concat(tempVar, "\0", strPassword);
                            strPassword = tempVar[0];
                            p += c;
                        }
                    }
                    TElSymmetricCrypto[] cryptos = new TElSymmetricCrypto[1];
                    SBPGPUtils.symmetricInitialize(FKey.getSymmetricAlgorithm() & 0xff, cryptos, symmetricKey, FKey.getIV());
                    TElSymmetricCrypto crypto = cryptos[0];
                    byte[] keyIV = FKey.getIV();
                    int blockLen = keyIV != null ? keyIV.length : 0;
                    ivc = SBStrUtils.copy(FKey.getIV(), 0, blockLen);
                    int index = 0;
                    // the four secret MPIs are decrypted one by one; their length prefixes stay in clear
                    for (int mpi = 0; mpi < 4; mpi++) {
                        // The IV is set again before every MPI, so each one is decrypted starting
                        // from the block carried over from the previous one.
                        crypto.getKeyMaterial().setIV(ivc);
                        int mpiLen = SBPGPUtils.mpIntSize(encryptedData, index, dataLen) - 2;
                        int mpiStart = index + 2;
                        byte[][] tempVar2 = new byte[1][];
                        system.fpc_initialize_array_dynarr(tempVar2, 0);
                        tempVar2[0] = result;
                        int decrypted = crypto.decrypt(encryptedData, mpiStart, mpiLen, tempVar2, mpiStart, mpiLen);
                        result = tempVar2[0];
                        // The two-byte length prefix is copied unchanged, so the checksum below
                        // covers prefixes and decrypted bodies together.
                        SBBufferUtils.sbMove(encryptedData, index, result, index, 2);
                        // A zero block length would divide by zero, and an MPI shorter than one
                        // block leaves the previous IV in place.
                        if (blockLen <= decrypted && blockLen > 0) {
                            // The next IV is the last whole ciphertext block of this MPI; with
                            // blockLen 8 and 20 bytes decrypted, (12 / 8) * 8 = 8, so bytes 8 to
                            // 15 of the MPI are taken.
                            ivc = SBStrUtils.copy(encryptedData, (decrypted - blockLen) / blockLen * blockLen + mpiStart, blockLen);
                        }
                        // Each MPI takes up its body plus two prefix bytes.
                        index += decrypted + 2;
                    }
                    TElSymmetricCrypto[] tempVar3 = new TElSymmetricCrypto[1];
                    tempVar3[0] = crypto;
                    SBPGPUtils.symmetricFinalize(tempVar3);
                    if ((SBPGPUtils.calculateChecksum(result) & 0xffff) != checksum) {
                        throw new EElPGPUserException("Invalid password");
                    }
                }
                else {
                    int dataLen;
                    if (FKey.getVersion() == 5 && (encryptedKey != null ? encryptedKey.length : 0) >= 4) {
                        // a four-byte big-endian length precedes the key material
                        dataLen = (encryptedKey[0] & 0xff) << 24 | (encryptedKey[1] & 0xff) << 16
                                | (encryptedKey[2] & 0xff) << 8 | encryptedKey[3] & 0xff;
                        if ((encryptedKey != null ? encryptedKey.length : 0) - 4 < dataLen || dataLen < 0) {
                            dataLen = encryptedKey != null ? encryptedKey.length : 0;
                            encryptedData = SBStrUtils.copy(encryptedKey);
                        }
                        else {
                            encryptedData = SBBufferUtils.cloneArray(encryptedKey, 4, dataLen);
                        }
                    }
                    else {
                        dataLen = encryptedKey != null ? encryptedKey.length : 0;
                        encryptedData = SBStrUtils.copy(encryptedKey);
                    }
                    int keyLen = SBPGPUtils.skGetKeySize(FKey.getSymmetricAlgorithm() & 0xff);
                    // Usage values below 253 derive the key from the passphrase without S2K
                    // parameters; 253 and above use the stored S2K specifier.
                    if ((FKey.getS2KUsage() & 0xff) < 253) {
                        if ((FKey.getSymmetricAlgorithm() & 0xff) != 0) {
                            symmetricKey = (byte[]) system.fpc_setlength_dynarr_generic(symmetricKey, new byte[keyLen], false, true);
                            strPassword = getPassphrase();
                            int p = 0;
                            while (keyLen > p) {
                                int c = keyLen - p;
                                if (c > 16) {
                                    c = 16;
                                }
                                byte[] passwordBytes = SBUtils.bytesOfString(strPassword);
                                hash = SBPGPMD.mdHash(1, passwordBytes, strPassword == null ? 0 : strPassword.length());
                                SBBufferUtils.sbMove(hash, 0, symmetricKey, p, c);
                                String[] tempVar6 = new String[1];
                                system.fpc_initialize_array_unicodestring(tempVar6, 0);
                                tempVar6[0] = strPassword;
                                system.fpc_unicodestr_concat(tempVar6, "\0", strPassword);
                                strPassword = tempVar6[0];
                                p += c;
                            }
                        }
                    }
                    else {
                        symmetricKey = FKey.getS2K().getSymmetricKey(getPassphrase(), keyLen);
                    }
                    if ((FKey.getS2KUsage() & 0xff) == 253) {
                        // The S2K output is expanded again to exactly the cipher's key size, using
                        // the info buffer as context.
                        symmetricKey = SBPGPUtils.hkdf(symmetricKey, getInfoBuf(), SBUtils.emptyArray(), SBPGPUtils.skGetKeySize(FKey.getSymmetricAlgorithm() & 0xff));
                        FPacketData = (byte[]) system.fpc_setlength_dynarr_generic(FPacketData, new byte[1], false, true);
                        // The associated data starts with a single header byte, the packet type
                        // with the two top bits set; the public key packet that follows is
                        // appended after it.
                        FPacketData[0] = (byte) ((FKey.getPacketType() & 0xff | 0xc0) & 0xff);
                        // the public key packet is written into FPacketData to serve as associated data
                        FPublicKey.FKey.getOnWrite().fpcDeepCopy(writeEvent);
                        // The handler is bound by method name and parameter types, so renaming or
                        // changing the signature of writePacketData breaks this call at run time,
                        // not at compile time.
                        FPublicKey.FKey.setOnWrite(new TSBPGPWriteEvent(this, "writePacketData", new Class[]{TObject.class, TObject.class, Class.forName("[B"), int.class, int.class}));
                        FPublicKey.FKey.setWriteFlags(1);
                        FPublicKey.FKey.save(null, null);
                        FPublicKey.FKey.setWriteFlags(0);
                        FPublicKey.FKey.setOnWrite(writeEvent);
                        byte[] authTag = SBBufferUtils.cloneArray(FPacketData);
                        // The AEAD tag trails the ciphertext, so the plaintext is shorter by the
                        // tag size.
                        int actualDataSize = dataLen - SBPGPUtils.aeadGetTagSize(FKey.getAEADAlgorithm() & 0xff);
                        byte[] plain = (byte[]) system.fpc_setlength_dynarr_generic(data, new byte[actualDataSize], false, true);
                        TElSymmetricCrypto[] cryptos = new TElSymmetricCrypto[1];
                        SBPGPUtils.symmetricInitialize(FKey.getSymmetricAlgorithm() & 0xff, FKey.getAEADAlgorithm() & 0xff, cryptos, symmetricKey, FKey.getIV());
                        TElSymmetricCrypto crypto = cryptos[0];
                        try {
                            int authLen = authTag != null ? authTag.length : 0;
                            byte[][] tempVar49 = new byte[1][];
                            system.fpc_initialize_array_dynarr(tempVar49, 0);
                            tempVar49[0] = plain;
                            crypto.decryptAEAD(authTag, 0, authLen, encryptedData, 0, dataLen, tempVar49, 0, actualDataSize);
                            result = tempVar49[0];
                        }
                        catch (Throwable e) {
                            throw new EElPGPUserException("Invalid password");
                        }
                        finally {
                            // The cipher is finalized whether or not decryption succeeds.
                            TElSymmetricCrypto[] tempVar51 = new TElSymmetricCrypto[1];
                            tempVar51[0] = crypto;
                            SBPGPUtils.symmetricFinalize(tempVar51);
                        }
                    }
                    else {
                        byte[] plain = (byte[]) system.fpc_setlength_dynarr_generic(data, new byte[dataLen], false, true);
                        TElSymmetricCrypto[] cryptos = new TElSymmetricCrypto[1];
                        SBPGPUtils.symmetricInitialize(FKey.getSymmetricAlgorithm() & 0xff, cryptos, symmetricKey, FKey.getIV());
                        TElSymmetricCrypto crypto = cryptos[0];
                        byte[][] tempVar53 = new byte[1][];
                        system.fpc_initialize_array_dynarr(tempVar53, 0);
                        tempVar53[0] = plain;
                        crypto.decrypt(encryptedData, 0, dataLen, tempVar53, 0, dataLen);
                        result = tempVar53[0];
                        TElSymmetricCrypto[] tempVar55 = new TElSymmetricCrypto[1];
                        tempVar55[0] = crypto;
                        SBPGPUtils.symmetricFinalize(tempVar55);
                        if ((FKey.getS2KUsage() & 0xff) != 254) {
                            // For version 6 or later keys with symmetric algorithm 0 there is no
                            // trailing checksum, and the whole buffer is returned.
                            if (!(FKey.getVersion() >= 6 && (FKey.getSymmetricAlgorithm() & 0xff) <= 0)) {
                                if ((encryptedData != null ? encryptedData.length : 0) < 2) {
                                    throw new EElPGPInvalidKeyException("Invalid PGP key data");
                                }
                                // The checksum is stored big-endian in the last two plaintext
                                // bytes, which are then cut off before the material is checked.
                                int checksum = (result[dataLen - 1] & 0xff) + ((result[dataLen - 2] & 0xff) << 8) & 0xffff;
                                result = (byte[]) system.fpc_setlength_dynarr_generic(result, new byte[dataLen - 2], false, true);
                                if ((SBPGPUtils.calculateChecksum(result) & 0xffff) != checksum) {
                                    throw new EElPGPUserException("Invalid password");
                                }
                            }
                        }
                        else {
                            // the last 20 bytes hold the SHA-1 hash of the secret key material
                            if ((encryptedData != null ? encryptedData.length : 0) < 20) {
                                throw new EElPGPInvalidKeyException("Invalid PGP key data");
                            }
                            storedHash = (byte[]) system.fpc_setlength_dynarr_generic(storedHash, new byte[20], false, true);
                            int hashedLen = dataLen - 20;
                            SBBufferUtils.sbMove(result, hashedLen, storedHash, 0, 20);
                            // The stored hash is removed, so the result holds only the key
                            // material.
                            result = (byte[]) system.fpc_setlength_dynarr_generic(result, new byte[hashedLen], false, true);
                            computedHash = SBPGPMD.mdHash(2, result, hashedLen);
                            if (!SBBufferUtils.compareMem(storedHash, computedHash)) {
                                throw new EElPGPUserException("Invalid password");
                            }
                        }
                    }
                }
            }
            finally {
                // Every transient secret is released on all paths, including failures; result is
                // not, because it is returned.
                String[] tempVar37 = new String[1];
                system.fpc_initialize_array_unicodestring(tempVar37, 0);
                tempVar37[0] = strPassword;
                SBUtils.releaseString(tempVar37);
                byte[][] tempVar38 = new byte[1][];
                system.fpc_initialize_array_dynarr(tempVar38, 0);
                tempVar38[0] = encryptedKey;
                byte[][] tempVar39 = new byte[1][];
                system.fpc_initialize_array_dynarr(tempVar39, 0);
                tempVar39[0] = symmetricKey;
                byte[][] tempVar40 = new byte[1][];
                system.fpc_initialize_array_dynarr(tempVar40, 0);
                tempVar40[0] = encryptedData;
                byte[][] tempVar41 = new byte[1][];
                system.fpc_initialize_array_dynarr(tempVar41, 0);
                tempVar41[0] = hash;
                byte[][] tempVar42 = new byte[1][];
                system.fpc_initialize_array_dynarr(tempVar42, 0);
                tempVar42[0] = storedHash;
                byte[][] tempVar43 = new byte[1][];
                system.fpc_initialize_array_dynarr(tempVar43, 0);
                tempVar43[0] = computedHash;
                byte[][] tempVar44 = new byte[1][];
                system.fpc_initialize_array_dynarr(tempVar44, 0);
                tempVar44[0] = ivc;
                SBUtils.releaseArrays(tempVar38, tempVar39, tempVar40, tempVar41, tempVar42, tempVar43, tempVar44);
            }
            return result;
        }
        catch (Throwable undeclared$) {
            throw rethrow$(undeclared$);
        }
    }
    protected TElPGPCustomPublicKey FPublicKey;
    protected TElPGPSecretKeyEntity FKey;
    /**
     * Filled through writePacketData during the public key save and used as AEAD associated data.
     */
    byte[] FPacketData;
    int FKeyHashAlgorithm;

    public final int getVersion() {
        return FKey.getVersion();
    }
    public final int getKeyHashAlgorithm() {
        // -1 means no explicit choice, and the hash is then derived from the public-key algorithm
        // on every call without being stored.
        if ((this.FKeyHashAlgorithm == -1)) {
            if ((((FKey.getPublicKeyAlgorithm() & 0xff) == 17) == false)) {
                if ((((FKey.getPublicKeyAlgorithm() & 0xff) == 19) == false)) {
                    if ((((FKey.getPublicKeyAlgorithm() & 0xff) == 22) == false)) {
                        if ((((FKey.getPublicKeyAlgorithm() & 0xff) == 27) == false)) {
                            if ((((FKey.getPublicKeyAlgorithm() & 0xff) == 28) == false)) {
                                if ((((FKey.getPublicKeyAlgorithm() & 0xff) == 25) == false)) {
                                    if ((((FKey.getPublicKeyAlgorithm() & 0xff) == 26) == false)) {
                                        // For unlisted algorithms this returns -1.
                                        return this.FKeyHashAlgorithm;
                                    }
                                    else {
                                        return 12;
                                    }
                                }
                                else {
                                    return 10;
                                }
                            }
                            else {
                                return 12;
                            }
                        }
                        else {
                            return 10;
                        }
                    }
                    else {
                        return 10;
                    }
                }
                else {
                    // This algorithm takes its hash from the curve named by the key's OID.
                    return SBPGPUtils.hashAlgorithmByPGPCurve(SBPGPUtils.pgpCurveByOID(FKey.getCurveOID()));
                }
            }
            else {
                // The hash follows the byte size of the DSA group order; a 32-byte order gives 8.
                int sz = (int)(SBPGPUtils.mpIntSize(FKey.getDSAPublicGroupOrder(), 0, (int)(FKey.getDSAPublicGroupOrder() != null ? FKey.getDSAPublicGroupOrder().length : 0)) - 2);
                if ((sz == 20)) {
                    return 2;
                }
                else if ((sz <= 28)) {
                    return 11;
                }
                else if ((sz <= 32)) {
                    return 8;
                }
                else if ((sz <= 48)) {
                    return 9;
                }
                else if ((sz <= 64)) {
                    return 10;
                }
                else {
                    // Orders longer than 64 bytes give -1.
                    return this.FKeyHashAlgorithm;
                }
            }
        }
        else {
            return this.FKeyHashAlgorithm;
        }
    }
    /**
     * Any value other than -1 overrides the derived choice, and setting -1 brings the derivation
     * back.
     */
    public final void setKeyHashAlgorithm(int value) {
        FKeyHashAlgorithm = (int)(value);
    }

}
