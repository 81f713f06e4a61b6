package obnorix.PGP;
import org.freepascal.rtl.TObject;
import org.freepascal.rtl.system;
import obnorix.Base.SBBufferUtils;
import obnorix.Base.SBStrUtils;
import obnorix.Base.SBUtils;
import obnorix.Base.TElHashFunction;
import obnorix.Base.TElSymmetricCrypto;

@SuppressWarnings("all")
public class TElPGPCustomSecretKey extends TObject {
    byte[] FPacketData;
    protected TElPGPCustomPublicKey FPublicKey;
    protected TElPGPSecretKeyEntity FKey;

    /**
     * Tests the passphrase from getPassphrase by decrypting the secret key material and checking
     * its hash, checksum or AEAD tag. Throws when the data is shorter than its check value.
     */
    public final boolean passphraseValid() {
        try {
            boolean result = false;
            // Keeps the public key's write handler while writePacketData temporarily replaces it.
            final TSBPGPWriteEvent FPendingWriteEvent = new TSBPGPWriteEvent();
            String pass = "";
            byte[] keyData = new byte[0];
            byte[] sk = new byte[0];
            byte[] encData = new byte[0];
            byte[] digest = new byte[0];
            byte[] check = new byte[0];
            byte[] ck = new byte[0];
            byte[] decr = new byte[0];
            byte[] iv = new byte[0];

            TElSymmetricCrypto c = null;

            try {
                digest = SBUtils.emptyArray();
                ck = SBUtils.emptyArray();
                iv = SBUtils.emptyArray();
                keyData = SBStrUtils.copy(FKey.getEncryptedKey());

                pass = "";
                sk = new byte[0];

                byte[] encryptedKey = FKey.getEncryptedKey();
                // Key material that is not encrypted counts as valid for any passphrase.
                if ((encryptedKey != null ? encryptedKey.length : 0) == 0)
                    return true;

                pass = "";
                if (((FKey.getVersion() != 3) && (FKey.getVersion() != 2))) {
                    int dataLen;

                    // v5 packets prefix the encrypted key material with its four-octet length
                    if ((FKey.getVersion() == 5) && ((keyData != null ? keyData.length : 0) >= 4)) {
                        // The four-octet length is big-endian whatever the order of the terms, so
                        // octets 00 00 01 00 give 256.
                        dataLen = ((keyData[1] & 0xFF & 0xFF) << 16)
                                | ((keyData[0] & 0xFF & 0xFF) << 24)
                                | ((keyData[2] & 0xFF & 0xFF) << 8)
                                |
                                (keyData[3] & 0xFF & 0xFF);
                        // When the declared length exceeds the octets after the prefix, the whole
                        // buffer, prefix included, is decrypted instead.
                        if (((keyData != null ? keyData.length : 0) - 4) >= dataLen)
                            encData = SBBufferUtils.cloneArray(keyData, 4, dataLen);
                        else {
                            dataLen = (keyData != null ? keyData.length : 0);
                            encData = SBStrUtils.copy(keyData);
                        }
                    } else {
                        dataLen = (keyData != null ? keyData.length : 0);
                        encData = SBStrUtils.copy(keyData);
                    }

                    int symmKeySize = SBPGPUtils.skGetKeySize(FKey.getSymmetricAlgorithm() & 0xFF);

                    // Usage 253 and above derives the key through the S2K specifier. Below that,
                    // the legacy hash is used only when an algorithm is set.
                    if ((FKey.getS2KUsage() & 0xFF) >= 253) {
                        sk = FKey.getS2K().getSymmetricKey(getPassphrase(), symmKeySize);
                        pass = "";
                    } else {
                        if ((FKey.getSymmetricAlgorithm() & 0xFF) != 0) {
                            sk = (byte[]) system.fpc_setlength_dynarr_generic(sk, new byte[symmKeySize], false, true);
                            pass = "";
                            // legacy key derivation: hash the passphrase in up to 16-octet rounds,
                            // extending it by a zero character after every round
                            pass = getPassphrase();
                            // Each round fills up to 16 octets of sk from one digest, and each
                            // later round hashes one more zero character. A 24-octet key takes 16
                            // octets from the first digest and 8 from the second.
                            for (int i = 0; symmKeySize > i; ) {
                                int len = symmKeySize - i;
                                if (len > 16)
                                    len = 16;
                                TElHashFunction[] hash__1 = new TElHashFunction[1];
                                SBPGPMD.mdInitialize(hash__1, 1);
                                TElHashFunction hash = hash__1[0];
                                byte[] pp = SBUtils.bytesOfString(pass);
                                hash.update(pp, 0, (pp != null ? pp.length : 0));

                                byte[][] tmp__1 = new byte[1][];
                                system.fpc_initialize_array_dynarr(tmp__1, 0);
                                tmp__1[0] = pp;
                                SBUtils.releaseArray(tmp__1);

                                TElHashFunction[] hash__2 = new TElHashFunction[]{hash};
                                digest = SBPGPMD.mdFinalize(hash__2);

                                SBBufferUtils.sbMove(digest, 0, sk, i, len);

                                String[] tmp__2 = new String[1];
                                system.fpc_initialize_array_unicodestring(tmp__2, 0);
                                tmp__2[0] = pass;
                                system.fpc_unicodestr_concat(tmp__2, "\0", pass);
                                pass = tmp__2[0];

                                i += len;
                            }
                        }
                    }

                    // Usage 253 takes the AEAD path. Every other value decrypts the whole buffer
                    // in one call and checks a trailing hash or checksum.
                    if ((FKey.getS2KUsage() & 0xFF) != 253) {
                        decr = (byte[]) system.fpc_setlength_dynarr_generic(decr, new byte[dataLen], false, true);
                        TElSymmetricCrypto[] tmp__3 = new TElSymmetricCrypto[1];
                        SBPGPUtils.symmetricInitialize(FKey.getSymmetricAlgorithm() & 0xFF, tmp__3, sk, FKey.getIV());
                        c = tmp__3[0];

                        byte[][] tmp__4 = new byte[1][];
                        system.fpc_initialize_array_dynarr(tmp__4, 0);
                        tmp__4[0] = decr;
                        c.decrypt(encData, 0, dataLen, tmp__4, 0, dataLen);
                        decr = tmp__4[0];

                        TElSymmetricCrypto[] tmp__5 = new TElSymmetricCrypto[]{c};
                        SBPGPUtils.symmetricFinalize(tmp__5);
                        c = tmp__5[0];

                        if ((FKey.getS2KUsage() & 0xFF) == 254) {
                            // the last 20 octets hold the SHA-1 hash of the key material
                            if ((encData != null ? encData.length : 0) < 20)
                                throw new EElPGPInvalidKeyException("Invalid PGP key data");

                            check = (byte[]) system.fpc_setlength_dynarr_generic(check, new byte[20], false, true);
                            // The check value is cut from the end and decr is shortened, so the
                            // hash covers only the key material.
                            SBBufferUtils.sbMove(decr, dataLen - 20, check, 0, 20);
                            decr = (byte[]) system.fpc_setlength_dynarr_generic(decr, new byte[dataLen - 20], false, true);
                            ck = SBPGPMD.mdHash(2, decr, dataLen - 20);
                            result = SBBufferUtils.compareMem(check, ck);
                        } else if (FKey.getVersion() >= 6 && (FKey.getSymmetricAlgorithm() & 0xFF) <= 0)
                            return true;
                        else {
                            // the last two octets hold the checksum of the key material
                            if ((encData != null ? encData.length : 0) < 2)
                                throw new EElPGPInvalidKeyException("Invalid PGP key data");

                            // The checksum is read before decr loses its last two octets; FF 01
                            // gives 65281. It is compared with the 16-bit checksum of the
                            // remaining octets.
                            int chksum = ((((decr[dataLen - 2] & 0xFF & 0xFF)) << 8) + (decr[dataLen - 1] & 0xFF & 0xFF)) & 0xFFFF;
                            decr = (byte[]) system.fpc_setlength_dynarr_generic(decr, new byte[dataLen - 2], false, true);

                            result = ((SBPGPUtils.calculateChecksum(decr) & 0xFFFF) == chksum);
                        }
                    } else {
                        // AEAD protection: the key is derived from the S2K output by HKDF
                        sk = SBPGPUtils.hkdf(sk, getInfoBuf(), SBUtils.emptyArray(), SBPGPUtils.skGetKeySize(FKey.getSymmetricAlgorithm() & 0xFF));

                        // FPacketData restarts as a single header octet with the two high bits
                        // set; packet type 5 gives 0xC5.
                        FPacketData = (byte[]) system.fpc_setlength_dynarr_generic(FPacketData, new byte[1], false, true);
                        FPacketData[0] = (byte) (0xC0 | (FKey.getPacketType() & 0xFF) & 0xFF);

                        // collect the associated data by saving the public key through writePacketData
                        FPublicKey.FKey.getOnWrite().fpcDeepCopy(FPendingWriteEvent);
                        FPublicKey.FKey.setOnWrite(new TSBPGPWriteEvent(this, "writePacketData", new Class<?>[]{TObject.class, TObject.class, Class.forName("[B"), int.class, int.class}));
                        FPublicKey.FKey.setWriteFlags(1);
                        FPublicKey.FKey.save(null, null);
                        FPublicKey.FKey.setWriteFlags(0);
                        FPublicKey.FKey.setOnWrite(FPendingWriteEvent);

                        // Taken only after save, so the associated data is the header octet plus
                        // whatever writePacketData collected.
                        byte[] aad = SBBufferUtils.cloneArray(FPacketData);

                        // The authentication tag trails the ciphertext, so with dataLen 50 and a
                        // 16-octet tag, outLen is 34.
                        int outLen = dataLen - SBPGPUtils.aeadGetTagSize(FKey.getAEADAlgorithm() & 0xFF);
                        decr = (byte[]) system.fpc_setlength_dynarr_generic(decr, new byte[outLen], false, true);

                        TElSymmetricCrypto[] tmp__6 = new TElSymmetricCrypto[1];
                        SBPGPUtils.symmetricInitialize(FKey.getSymmetricAlgorithm() & 0xFF, FKey.getAEADAlgorithm() & 0xFF, tmp__6, sk, FKey.getIV());
                        c = tmp__6[0];

                        try {
                            byte[][] tmp__7 = new byte[1][];
                            system.fpc_initialize_array_dynarr(tmp__7, 0);
                            tmp__7[0] = decr;
                            // Only a positive return counts as valid. Any exception from
                            // decryptAEAD becomes false rather than leaving the method.
                            result = c.decryptAEAD(aad, 0, (aad != null ? aad.length : 0), encData, 0, dataLen, tmp__7, 0, outLen) > 0;
                            decr = tmp__7[0];
                        } catch (Throwable E) {
                            result = false;
                        } finally {
                            TElSymmetricCrypto[] tmp__8 = new TElSymmetricCrypto[]{c};
                            SBPGPUtils.symmetricFinalize(tmp__8);
                            c = tmp__8[0];
                        }
                    }
                } else {
                    // v2/v3 keys: every MPI is encrypted on its own, the checksum follows in two octets
                    int dataLen = (keyData != null ? keyData.length : 0) - 2;
                    encData = (byte[]) system.fpc_setlength_dynarr_generic(encData, new byte[dataLen], false, true);
                    SBBufferUtils.sbMove(keyData, 0, encData, 0, dataLen);

                    // The checksum sits right after the dataLen octets and is kept out of encData.
                    int chksum = ((((keyData[dataLen] & 0xFF & 0xFF)) << 8) + (keyData[dataLen + 1] & 0xFF & 0xFF)) & 0xFFFF;
                    decr = (byte[]) system.fpc_setlength_dynarr_generic(decr, new byte[dataLen], false, true);

                    int alg = FKey.getSymmetricAlgorithm() & 0xFF;
                    // Only algorithm 0 and these identifiers are accepted here; any other value
                    // raises EElPGPUnsupportedAlgorithmException.
                    if (alg != 0 && alg != 1 && alg != 3 && alg != 4 && alg != 7 && alg != 9)
                        throw new EElPGPUnsupportedAlgorithmException(SBStrUtils.format("Unsupported stream cipher algorithm : %d",
                                new Object[]{Integer.valueOf(FKey.getSymmetricAlgorithm() & 0xFF)}));

                    int pskSize = SBPGPUtils.skGetKeySize(FKey.getSymmetricAlgorithm() & 0xFF);
                    // With algorithm 0 no key is derived and sk stays empty.
                    if ((FKey.getSymmetricAlgorithm() & 0xFF) != 0) {
                        sk = (byte[]) system.fpc_setlength_dynarr_generic(sk, new byte[pskSize], false, true);
                        // legacy key derivation: hash the passphrase in up to 16-octet rounds,
                        // extending it by a zero character after every round
                        pass = getPassphrase();
                        // Same rounds as the other branch, so a 32-octet key takes two digests of
                        // 16 octets each.
                        for (int i = 0; pskSize > i; ) {
                            int len = pskSize - i;
                            if (len > 16)
                                len = 16;
                            TElHashFunction[] hash__3 = new TElHashFunction[1];
                            SBPGPMD.mdInitialize(hash__3, 1);
                            TElHashFunction hash = hash__3[0];
                            byte[] pp = SBUtils.bytesOfString(pass);
                            hash.update(pp, 0, (pp != null ? pp.length : 0));

                            byte[][] tmp__9 = new byte[1][];
                            system.fpc_initialize_array_dynarr(tmp__9, 0);
                            tmp__9[0] = pp;
                            SBUtils.releaseArray(tmp__9);

                            TElHashFunction[] hash__4 = new TElHashFunction[]{hash};
                            digest = SBPGPMD.mdFinalize(hash__4);

                            SBBufferUtils.sbMove(digest, 0, sk, i, len);

                            String[] tmp__10 = new String[1];
                            system.fpc_initialize_array_unicodestring(tmp__10, 0);
                            tmp__10[0] = pass;
                            system.fpc_unicodestr_concat(tmp__10, "\0", pass);
                            pass = tmp__10[0];

                            i += len;
                        }
                    } else {
                        pass = "";
                    }

                    TElSymmetricCrypto[] tmp__11 = new TElSymmetricCrypto[1];
                    SBPGPUtils.symmetricInitialize(FKey.getSymmetricAlgorithm() & 0xFF, tmp__11, sk, FKey.getIV());
                    c = tmp__11[0];
                    int ivLen = (FKey.getIV() != null ? FKey.getIV().length : 0);
                    iv = SBStrUtils.copy(FKey.getIV(), 0, ivLen);
                    {
                        // decrypt the four MPIs, leaving their two-octet bit counts in the clear
                        int i = -1;
                        int j = 0;
                        // Runs exactly four times, with i going from 0 to 3, one pass per MPI.
                        do {
                            i++;
                            c.getKeyMaterial().setIV(iv);
                            // ub counts only the MPI body, without its two-octet bit count.
                            int ub = SBPGPUtils.mpIntSize(encData, j, dataLen) - 2;

                            byte[][] tmp = new byte[1][];
                            system.fpc_initialize_array_dynarr(tmp, 0);
                            tmp[0] = decr;
                            int k = c.decrypt(encData, j + 2, ub, tmp, j + 2, ub);
                            decr = tmp[0];
                            // The bit-count octets are copied through unencrypted, so decr keeps
                            // the plain MPI layout for the checksum.
                            SBBufferUtils.sbMove(encData, j, decr, j, 2);
                            // the next MPI continues with the last full ciphertext block as IV
                            if (ivLen <= k && ivLen > 0)
                                iv = SBStrUtils.copy(encData, ((k - ivLen) / ivLen) * ivLen + j + 2, ivLen);
                            k += 2;
                            // j moves past the body and its two prefix octets to the next MPI.
                            j += k;
                        } while (i < 3);
                    }

                    TElSymmetricCrypto[] tmp__12 = new TElSymmetricCrypto[]{c};
                    SBPGPUtils.symmetricFinalize(tmp__12);
                    c = tmp__12[0];

                    // The checksum covers decr including the clear bit-count octets.
                    result = ((SBPGPUtils.calculateChecksum(decr) & 0xFFFF) == chksum);
                }

                return result;
            } finally {
                // Runs on every exit, including early returns and exceptions, so the passphrase
                // and every working buffer are always released.
                String[] tmp__13 = new String[1];
                system.fpc_initialize_array_unicodestring(tmp__13, 0);
                tmp__13[0] = pass;
                SBUtils.releaseString(tmp__13);

                byte[][] rel1 = new byte[1][];
                system.fpc_initialize_array_dynarr(rel1, 0);
                rel1[0] = keyData;
                byte[][] rel2 = new byte[1][];
                system.fpc_initialize_array_dynarr(rel2, 0);
                rel2[0] = sk;
                byte[][] rel3 = new byte[1][];
                system.fpc_initialize_array_dynarr(rel3, 0);
                rel3[0] = encData;
                byte[][] rel4 = new byte[1][];
                system.fpc_initialize_array_dynarr(rel4, 0);
                rel4[0] = digest;
                byte[][] rel5 = new byte[1][];
                system.fpc_initialize_array_dynarr(rel5, 0);
                rel5[0] = check;
                byte[][] rel6 = new byte[1][];
                system.fpc_initialize_array_dynarr(rel6, 0);
                rel6[0] = ck;
                byte[][] rel7 = new byte[1][];
                system.fpc_initialize_array_dynarr(rel7, 0);
                rel7[0] = decr;
                byte[][] rel8 = new byte[1][];
                system.fpc_initialize_array_dynarr(rel8, 0);
                rel8[0] = iv;
                SBUtils.releaseArrays(rel1, rel2, rel3, rel4, rel5, rel6, rel7, rel8);
            }
        } catch (Throwable undeclared$) {
            // The method declares no checked exceptions, so every throwable, including the checked
            // one Class.forName may raise, is handed to rethrow$.
            throw rethrow$(undeclared$);
        }
    }
}
