package obnorix.SSH.Server;
import org.freepascal.rtl.TObject;
import org.freepascal.rtl.system;
import obnorix.Base.SBDumper;
import obnorix.Base.SBUtils;
import obnorix.Base.SBZlib;
import obnorix.Base.TElCustomCryptoProvider;
import obnorix.Base.TElHashFunction;
import obnorix.Base.TElSymmetricCrypto;
import obnorix.Base.TElSymmetricKeyMaterial;
import obnorix.Base.TLInt;
import obnorix.Base.TSBDumperDetailLevel;
import obnorix.Base.TSBMathProgressFunc;
import obnorix.SSH.TElSSHClass;
import obnorix.SSH.TSSH1State;

public class TElSSHServer extends TElSSHClass
{
    static int ssh2KexDHPowerShift = 4369;

    protected int FClientCounterHigh;
    protected int FClientCounterLow;
    protected boolean FClientCounterSet;
    protected int FServerCounterHigh;
    protected int FServerCounterLow;
    protected boolean FServerCounterSet;
    protected boolean FZlibInitialized;
    protected TObject FPendingKeys;
    protected boolean FNegotiationInProgress;
    protected byte[] FClientIV;
    protected byte[] FServerIV;
    protected boolean FClientSupportsExtensions;
    protected boolean FExtensionsSent;

    protected final void ssh2ParseClientNewkeys(byte[] buffer, int size)
    {
        if ((SBDumper.dumper() != null) && (SBDumper.dumper().getLevel().fpcOrdinal() != 0))
        {
            SBDumper.dumper().writeBinary(
                TSBDumperDetailLevel.ddlDebug, this.getInternalObjectID(), "SSH",
                "SBSSHServer", "TElSSHServer", "SSH2ParseClientNewkeys", buffer, 0,
                size);
            doDebug("Executing SSH2ParseClientNewKeys", 2);
        }

        // With strict key exchange in effect and supported by the peer, the client sequence number
        // is reset on every NEWKEYS, not only the first.
        if (FStrictKexMode.fpcOrdinal() != 0 && FPeerSupportsStrictKex)
        {
            // Strict key exchange: restart the client sequence numbering
            FSSH2ClientSequenceNumber = -1;
        }

        // Order matters: the server's NEWKEYS is sent before ssh2ActualizeKeys replaces the active
        // keys and ciphers in both directions with the pending ones.
        ssh2SendNewKeys();
        ssh2ActualizeKeys();

        // Cleared only after the new keys are active, so nothing sees negotiation as finished
        // while the old ciphers are still installed.
        FNegotiationInProgress = false;

        // Tested before FSSH2State is overwritten with stEncrypted below, so this branch sees the
        // state the connection had before this NEWKEYS.
        if (FSSH2State.fpcOrdinal() == 1)
        {
            doCiphersNegotiated();

            for (int i = 0, for$ = FChannels.getCount() - 1; i <= for$; i++)
            {
                // The flag is cleared before the empty sends, so each channel is handled once per
                // completed exchange.
                if (((TElSSHServerTunnelConnection)(FChannels.getItem(i))).FAppDataCachedDuringKeyRenegotiation)
                {
                    ((TElSSHServerTunnelConnection)(FChannels.getItem(i))).FAppDataCachedDuringKeyRenegotiation = false;
                    ((TElSSHServerTunnelConnection)(FChannels.getItem(i))).sendExtendedData(SBUtils.emptyArray());
                    ((TElSSHServerTunnelConnection)(FChannels.getItem(i))).sendData(SBUtils.emptyArray());
                }

            }
        }

        // Set on every NEWKEYS, whatever the prior state was.
        FSSH2State = TSSH1State.stEncrypted;
        if (FObfuscatePackets)
            finalizeObfuscation();

        // Extensions go out at most once per connection, and only after the new keys are active.
        if (FClientSupportsExtensions && (!FExtensionsSent))
        {
            ssh2SendExtensions();
            FExtensionsSent = true;
        }
    }

    /**
     * Result[0] receives the outcome. The two temporaries are always destroyed in the finally
     * block. An exception is rethrown only when defaultExceptionHandler returns true; otherwise it
     * is swallowed and Result[0] keeps whatever it held at that point.
     */
    protected final void ssh2KexDHPower(TLInt Base, TLInt Exponent, TLInt Modulus, TLInt[] Result)
    {
        try
        {
            TLInt[] Modulus2Holder = new TLInt[1];
            obnorix.Base.SBMath.lCreate(Modulus2Holder);
            TLInt Modulus2 = Modulus2Holder[0];
            TLInt[] w7Holder = new TLInt[1];
            obnorix.Base.SBMath.lCreate(w7Holder);
            TLInt w7 = w7Holder[0];
            try
            {
                // The shift is re-read from the static field before each use. It is not final, so
                // changing it affects every instance.
                int iBound = ssh2KexDHPowerShift;
                TLInt[] Modulus2Holder1 = {Modulus2};
                obnorix.Base.SBMath.lMultSh(Modulus, iBound, Modulus2Holder1);
                Modulus2 = Modulus2Holder1[0];
                TLInt[] w7Holder1 = {w7};
                TSBMathProgressFunc progressFunc;
                progressFunc = new TSBMathProgressFunc();
                obnorix.Base.SBMath.lmModPower(Base, Exponent, Modulus2, w7Holder1, progressFunc, null, false);
                w7 = w7Holder1[0];
                iBound = ssh2KexDHPowerShift;
                TLInt[] ResultHolder = {Result[0]};
                obnorix.Base.SBMath.lMultSh(w7, iBound, ResultHolder);
                Result[0] = ResultHolder[0];
                TLInt[] w7Holder2 = {w7};
                obnorix.Base.SBMath.lModEx(Result[0], Modulus2, w7Holder2);
                w7 = w7Holder2[0];
                iBound = ssh2KexDHPowerShift;
                TLInt[] ResultHolder1 = {Result[0]};
                TLInt[] Modulus2Holder2 = {Modulus2};
                obnorix.Base.SBMath.lDivSh(w7, iBound, ResultHolder1, Modulus2Holder2);
                Result[0] = ResultHolder1[0];
                Modulus2 = Modulus2Holder2[0];
                TLInt[] ResultHolder2 = {Result[0]};
                obnorix.Base.SBMath.lTrim(ResultHolder2);
                Result[0] = ResultHolder2[0];
            }
            finally
            {
                TLInt[] Modulus2Holder3 = {Modulus2};
                obnorix.Base.SBMath.lDestroy(Modulus2Holder3);
                Modulus2 = Modulus2Holder3[0];
                TLInt[] w7Holder3 = {w7};
                obnorix.Base.SBMath.lDestroy(w7Holder3);
                w7 = w7Holder3[0];
            }

        }
        catch (Exception e)
        {
            if (obnorix.Base.SBBaseClasses.defaultExceptionHandler(e, this.getInternalObjectID()))
                throw e;
        }

    }

    /**
     * Derives six values with the labels 'A' to 'F' and stores them in FPendingKeys. Nothing takes
     * effect until ssh2ActualizeKeys runs. FPendingKeys must hold a TElSSHPendingKeys, or the cast
     * at the end throws.
     */
    protected final void ssh2GenerateKeys(byte[] SharedSecret, byte[] ExchangeHash, int
        ExchangeHashLength)
    {
        byte[] IVCS = null;
        byte[] IVSC = null;
        byte[] EKCS = null;
        byte[] EKSC = null;
        byte[] IKCS = null;
        byte[] IKSC = null;
        byte[] symbolBuf = new byte[0];

        if ((SBDumper.dumper() != null) && (SBDumper.dumper().getLevel().fpcOrdinal() != 0))
        {
            doDebug("Executing SSH2GenerateKeys", 2);
            SBDumper.dumper().writeString(
                TSBDumperDetailLevel.ddlTrace, this.getInternalObjectID(), "SSH",
                "SBSSHServer", "TElSSHServer", "SSH2GenerateKeys", "");
        }

        // Single-letter key derivation labels 'A'..'F'
        byte[] symbol = (byte[]) system.fpc_setlength_dynarr_generic(symbolBuf, new byte[1], false,
            true);
        symbol[0] = 65;

        // 'A' and 'B' give the two IVs, sized by the block size of each direction's cipher.
        IVCS = ssh2ProduceKeyData(SharedSecret, ExchangeHash, ExchangeHashLength, symbol,
            obnorix.SSH.SBSSHConstants.SSH2CipherBlockSizes[FSSH2Params.EncryptionAlgorithmCS]);

        symbol[0] = 66;

        IVSC = ssh2ProduceKeyData(SharedSecret, ExchangeHash, ExchangeHashLength, symbol,
            obnorix.SSH.SBSSHConstants.SSH2CipherBlockSizes[FSSH2Params.EncryptionAlgorithmSC]);

        symbol[0] = 67;

        // 'C' and 'D' give the cipher keys, sized by the key length of each direction's cipher.
        EKCS = ssh2ProduceKeyData(SharedSecret, ExchangeHash, ExchangeHashLength, symbol,
            obnorix.SSH.SBSSHConstants.SSH2CipherKeyLengths[FSSH2Params.EncryptionAlgorithmCS]);

        symbol[0] = 68;

        EKSC = ssh2ProduceKeyData(SharedSecret, ExchangeHash, ExchangeHashLength, symbol,
            obnorix.SSH.SBSSHConstants.SSH2CipherKeyLengths[FSSH2Params.EncryptionAlgorithmSC]);

        symbol[0] = 69;

        // 'E' and 'F' give the MAC keys, sized by the MAC key size of each direction's MAC
        // algorithm.
        IKCS = ssh2ProduceKeyData(SharedSecret, ExchangeHash, ExchangeHashLength, symbol,
            obnorix.SSH.SBSSHConstants.SSH2MacKeySizes[FSSH2Params.MacAlgorithmCS]);

        symbol[0] = 70;

        IKSC = ssh2ProduceKeyData(SharedSecret, ExchangeHash, ExchangeHashLength, symbol,
            obnorix.SSH.SBSSHConstants.SSH2MacKeySizes[FSSH2Params.MacAlgorithmSC]);

        // Only lengths are logged here, never key bytes.
        if ((SBDumper.dumper() != null) && (SBDumper.dumper().getLevel().fpcOrdinal() != 0))
        {
            doDebug("Keys", 3);
            doDebug("IVCS length: " + (IVCS != null ? IVCS.length : 0), 3);
            doDebug("IVSC length: " + (IVSC != null ? IVSC.length : 0), 3);
            doDebug("EKCS length: " + (EKCS != null ? EKCS.length : 0), 3);
            doDebug("EKSC length: " + (EKSC != null ? EKSC.length : 0), 3);
            doDebug("IKCS length: " + (IKCS != null ? IKCS.length : 0), 3);
            doDebug("IKSC length: " + (IKSC != null ? IKSC.length : 0), 3);
        }

        TElSSHPendingKeys keys = (TElSSHPendingKeys)(FPendingKeys);
        keys.IVCS = IVCS;
        keys.IVSC = IVSC;
        keys.EKCS = EKCS;
        keys.EKSC = EKSC;
        keys.IKCS = IKCS;
        keys.IKSC = IKSC;
    }

    /**
     * Installs the values left in FPendingKeys by ssh2GenerateKeys. EKSC and IVSC go to the
     * encrypting side and EKCS and IVCS to the decrypting side. A null pending array becomes a
     * zero-length key.
     */
    protected final void ssh2ActualizeKeys()
    {
        if ((SBDumper.dumper() != null) && (SBDumper.dumper().getLevel().fpcOrdinal() != 0))
            SBDumper.dumper().writeString(
                TSBDumperDetailLevel.ddlTrace, this.getInternalObjectID(), "SSH",
                "SBSSHServer", "TElSSHServer", "SSH2ActualizeKeys", "");

        // MAC keys are copied into arrays of their own, so later changes to the pending arrays do
        // not reach FSSH2Params.
        FSSH2Params.MacKeyCS = (byte[]) system.fpc_setlength_dynarr_generic(FSSH2Params.MacKeyCS,
            new byte[((TElSSHPendingKeys)(FPendingKeys)).IKCS != null ? ((TElSSHPendingKeys)(FPendingKeys)).IKCS.length : 0],
            false, true);
        obnorix.Base.SBBufferUtils.sbMove(((TElSSHPendingKeys)(FPendingKeys)).IKCS, 0, FSSH2Params.MacKeyCS,
            0, ((TElSSHPendingKeys)(FPendingKeys)).IKCS != null ? ((TElSSHPendingKeys)(FPendingKeys)).IKCS.length : 0);
        FSSH2Params.MacKeySC = (byte[]) system.fpc_setlength_dynarr_generic(FSSH2Params.MacKeySC,
            new byte[((TElSSHPendingKeys)(FPendingKeys)).IKSC != null ? ((TElSSHPendingKeys)(FPendingKeys)).IKSC.length : 0],
            false, true);
        obnorix.Base.SBBufferUtils.sbMove(((TElSSHPendingKeys)(FPendingKeys)).IKSC, 0, FSSH2Params.MacKeySC,
            0, ((TElSSHPendingKeys)(FPendingKeys)).IKSC != null ? ((TElSSHPendingKeys)(FPendingKeys)).IKSC.length : 0);
        ssh2SetEncryptionKeys(((TElSSHPendingKeys)(FPendingKeys)).EKSC, ((TElSSHPendingKeys)(FPendingKeys)).IVSC);
        ssh2SetDecryptionKeys(((TElSSHPendingKeys)(FPendingKeys)).EKCS, ((TElSSHPendingKeys)(FPendingKeys)).IVCS);

        // Compression type 2 is only enabled once authentication has passed
        if ((FSSH2Params.CompAlgorithmCS == 1) || (FSSH2Params.CompAlgorithmSC == 1) || (FSSH2AuthenticationPassed && ((FSSH2Params.CompAlgorithmCS == 2) || (FSSH2Params.CompAlgorithmSC == 2))))
        {
            // Contexts from an earlier exchange are finalized before they are set up again, so a
            // rekey does not initialize them twice.
            if (FZlibInitialized)
                finalizeZlib();
            SBZlib.initializeCompression(FSSH2CompressionCtx, FCompressionLevel);
            SBZlib.initializeDecompression(FSSH2DecompressionCtx);
            FZlibInitialized = true;
        }
        // Block sizes come from the same table as the IV lengths in ssh2GenerateKeys, so they
        // match the new ciphers.
        FSSH2Params.EncCSBlockSize = obnorix.SSH.SBSSHConstants.SSH2CipherBlockSizes[FSSH2Params.EncryptionAlgorithmCS];
        FSSH2Params.EncSCBlockSize = obnorix.SSH.SBSSHConstants.SSH2CipherBlockSizes[FSSH2Params.EncryptionAlgorithmSC];
    }

    /**
     * The first block is hash(SharedSecret, first ExchangeHashLength bytes of ExchangeHash,
     * symbol, SessionID). Each further block is hash(SharedSecret, ExchangeHash, everything
     * produced so far) and is appended. The output is then cut to requiredlen. For example, with a
     * 20-byte hash and requiredlen 32, the first block gives 20 bytes, one loop pass makes 40, and
     * the last step keeps 32. With requiredlen 0 the result is empty.
     */
    protected final byte[] ssh2ProduceKeyData(byte[] SharedSecret, byte[] ExchangeHash,
        int ExchangeHashLength, byte[] symbol, int requiredlen)
    {
        byte[] result = new byte[0];
        byte[] hash = new byte[0];

        TElHashFunction Hash = new TElHashFunction(FSSH2Params.HashAlgorithm, (TElCustomCryptoProvider)null);
        try
        {
            Hash.update(SharedSecret, 0, SharedSecret != null ? SharedSecret.length : 0);
            Hash.update(ExchangeHash, 0, ExchangeHashLength);
            Hash.update(symbol, 0, symbol != null ? symbol.length : 0);
            // SessionID is hashed only into the first block. Later blocks chain on the bytes
            // already produced.
            Hash.update(FSSH2Params.SessionID, 0, FSSH2Params.SessionID != null ?
                FSSH2Params.SessionID.length : 0);
            hash = Hash.finish();
        }
        finally
        {
            Object[] hashHolder = new Object[] { Hash };
            obnorix.Base.SBUtils.freeAndNil(hashHolder); Hash = (TElHashFunction) hashHolder[0];
        }

        result = (byte[]) system.fpc_setlength_dynarr_generic(result, new byte[hash != null ?
            hash.length : 0], false, true);
        obnorix.Base.SBBufferUtils.sbMove(hash, 0, result, 0, result != null ? result.length : 0);
        byte[][] tempa = new byte[1][];
        system.fpc_initialize_array_dynarr(tempa, 0);
        tempa[0] = hash;
        // Intermediate hash buffers are released through releaseArray as soon as they have been
        // copied.
        obnorix.Base.SBUtils.releaseArray(tempa);
        hash = tempa[0];

        // Extend the key data until it reaches the required length
        while ((result != null ? result.length : 0) < requiredlen)
        {
            Hash = new TElHashFunction(FSSH2Params.HashAlgorithm, (TElCustomCryptoProvider)null);
            try
            {
                Hash.update(SharedSecret, 0, SharedSecret != null ? SharedSecret.length : 0);
                Hash.update(ExchangeHash, 0, ExchangeHashLength);
                Hash.update(result, 0, result != null ? result.length : 0);
                hash = Hash.finish();
            }
            finally
            {
                Object[] hashHolder = new Object[] { Hash };
                obnorix.Base.SBUtils.freeAndNil(hashHolder); Hash = (TElHashFunction)
                        hashHolder[0];
            }

            byte[] res = obnorix.Base.SBBufferUtils.sbConcatArrays(result, hash);
            tempa = new byte[1][];
            system.fpc_initialize_array_dynarr(tempa, 0);
            tempa[0] = result;
            obnorix.Base.SBUtils.releaseArray(tempa);
            result = tempa[0];
            tempa = new byte[1][];
            system.fpc_initialize_array_dynarr(tempa, 0);
            tempa[0] = hash;
            obnorix.Base.SBUtils.releaseArray(tempa);
            hash = tempa[0];
            result = res;
        }

        // This also shortens the result when the last block overshoots requiredlen.
        result = (byte[]) system.fpc_setlength_dynarr_generic(result, new byte[requiredlen],
            false, true);
        return (byte[]) result;
    }

    /**
     * Rebuilds the key material and cipher for the sending side. The previous objects are freed
     * before their replacements are created, so each rekey leaves one set alive.
     */
    protected final void ssh2SetEncryptionKeys(byte[] Key, byte[] IV)
    {
        byte[] mainKey = new byte[0];
        byte[] secondKey = new byte[0];

        if ((SBDumper.dumper() != null) && (SBDumper.dumper().getLevel().fpcOrdinal() != 0))
            SBDumper.dumper().writeString(
                TSBDumperDetailLevel.ddlTrace, this.getInternalObjectID(), "SSH",
                "SBSSHServer", "TElSSHServer", "SSH2SetEncryptionKeys", "");

        if (FOutputKeyMaterial != null)
        {
            Object[] materialHolder = new Object[] { FOutputKeyMaterial };
            obnorix.Base.SBUtils.freeAndNil(materialHolder); FOutputKeyMaterial = (TElSymmetricKeyMaterial)
                    materialHolder[0];
        }

        FOutputKeyMaterial = new TElSymmetricKeyMaterial(FCryptoProviderManager, null);

        // Algorithms 35 and 36 split the key in halves between two ciphers
        if ((FEncryptionAlgorithmSC == 35) || (FEncryptionAlgorithmSC == 36))
        {
            if (FOutputKeyMaterial1 != null)
            {
                Object[] materialHolder = new Object[] { FOutputKeyMaterial1 };
                obnorix.Base.SBUtils.freeAndNil(materialHolder); FOutputKeyMaterial1 = (TElSymmetricKeyMaterial)
                        materialHolder[0];
            }
            FOutputKeyMaterial1 = new TElSymmetricKeyMaterial(FCryptoProviderManager, null);
            // The key is split into halves: the first half becomes mainKey and the second half
            // goes to FOutputKeyMaterial1. For example, a 64-byte key gives 32 and 32 bytes. With
            // an odd length the last byte is dropped, and a key shorter than 2 bytes gives two
            // empty keys.
            int ivlen = (Key != null ? Key.length : 0) / 2;
            secondKey = (byte[]) system.fpc_setlength_dynarr_generic(secondKey, new byte[ivlen], false, true);
            mainKey = (byte[]) system.fpc_setlength_dynarr_generic(mainKey, new byte[ivlen], false, true);
            if (ivlen > 0)
            {
                obnorix.Base.SBBufferUtils.sbMove(Key, 0, mainKey, 0, ivlen);
                obnorix.Base.SBBufferUtils.sbMove(Key, ivlen, secondKey, 0, ivlen);
            }

            FOutputKeyMaterial1.setKey(secondKey);
            FOutputKeyMaterial.setKey(mainKey);
        }
        else
        {
            FOutputKeyMaterial.setKey(Key);
        }

        // These algorithms keep the IV aside and track a packet counter instead
        if ((FEncryptionAlgorithmSC == 31) || (FEncryptionAlgorithmSC == 32) || (FEncryptionAlgorithmSC == 33) || (FEncryptionAlgorithmSC == 34) || (FEncryptionAlgorithmSC == 35) || (FEncryptionAlgorithmSC == 36))
        {
            // The IV is cloned into FServerIV rather than set on the key material. The counter is
            // restarted on every key change.
            FServerIV = obnorix.Base.SBBufferUtils.cloneArray(IV);
            FServerCounterLow = 0;
            FServerCounterHigh = 0;
            FServerCounterSet = false;
        }
        else
        {
            FOutputKeyMaterial.setIV(IV);
        }

        if (FOutputCrypto != null)
        {
            Object[] cryptoHolder = new Object[] { FOutputCrypto };
            obnorix.Base.SBUtils.freeAndNil(cryptoHolder); FOutputCrypto = (TElSymmetricCrypto)
                    cryptoHolder[0];
        }

        // The cipher is created from FSSH2Params.EncryptionAlgorithmSC. When
        // ssh2GetSymmetricCrypto returns null, no key material is attached and FOutputCrypto stays
        // null.
        FOutputCrypto = ssh2GetSymmetricCrypto(FSSH2Params.EncryptionAlgorithmSC);
        if (FOutputCrypto != null)
        {
            FOutputCrypto.setKeyMaterial(FOutputKeyMaterial);
            FOutputCrypto.initializeEncryption();
        }

        if ((FEncryptionAlgorithmSC == 35) || (FEncryptionAlgorithmSC == 36))
        {
            if (FOutputCrypto1 != null)
            {
                Object[] cryptoHolder = new Object[] { FOutputCrypto1 };
                obnorix.Base.SBUtils.freeAndNil(cryptoHolder); FOutputCrypto1 = (TElSymmetricCrypto)
                        cryptoHolder[0];
            }
            // The second cipher gets the second half of the key, split above.
            FOutputCrypto1 = ssh2GetChaCha20SymmetricCrypto();
            if (FOutputCrypto1 != null)
            {
                FOutputCrypto1.setKeyMaterial(FOutputKeyMaterial1);
                FOutputCrypto1.initializeEncryption();
            }

        }

    }

    /**
     * Mirror of ssh2SetEncryptionKeys for the receiving side. It uses the CS algorithm, the Input
     * fields and FClientIV, with the same split and counter rules.
     */
    protected final void ssh2SetDecryptionKeys(byte[] Key, byte[] IV)
    {
        byte[] secondKey = new byte[0];
        byte[] mainKey = new byte[0];

        if ((SBDumper.dumper() != null) && (SBDumper.dumper().getLevel().fpcOrdinal() != 0))
            SBDumper.dumper().writeString(
                TSBDumperDetailLevel.ddlTrace, this.getInternalObjectID(), "SSH",
                "SBSSHServer", "TElSSHServer", "SSH2SetDecryptionKeys", "");

        if (FInputKeyMaterial != null)
        {
            Object[] materialHolder = new Object[] { FInputKeyMaterial };
            obnorix.Base.SBUtils.freeAndNil(materialHolder); FInputKeyMaterial = (TElSymmetricKeyMaterial)
                    materialHolder[0];
        }

        FInputKeyMaterial = new TElSymmetricKeyMaterial(FCryptoProviderManager, null);

        // Algorithms 35 and 36 split the key in halves between two ciphers
        if ((FEncryptionAlgorithmCS == 35) || (FEncryptionAlgorithmCS == 36))
        {
            if (FInputKeyMaterial1 != null)
            {
                Object[] materialHolder = new Object[] { FInputKeyMaterial1 };
                obnorix.Base.SBUtils.freeAndNil(materialHolder); FInputKeyMaterial1 = (TElSymmetricKeyMaterial)
                        materialHolder[0];
            }
            FInputKeyMaterial1 = new TElSymmetricKeyMaterial(FCryptoProviderManager, null);
            // Same split as on the sending side. For example, a 64-byte key gives 32 bytes for
            // mainKey and 32 for FInputKeyMaterial1; an odd final byte is dropped.
            int ivlen = (Key != null ? Key.length : 0) / 2;
            mainKey = (byte[]) system.fpc_setlength_dynarr_generic(mainKey, new byte[ivlen], false, true);
            secondKey = (byte[]) system.fpc_setlength_dynarr_generic(secondKey, new byte[ivlen], false, true);
            if (ivlen > 0)
            {
                obnorix.Base.SBBufferUtils.sbMove(Key, 0, mainKey, 0, ivlen);
                obnorix.Base.SBBufferUtils.sbMove(Key, ivlen, secondKey, 0, ivlen);
            }

            FInputKeyMaterial1.setKey(secondKey);
            FInputKeyMaterial.setKey(mainKey);
        }
        else
        {
            FInputKeyMaterial.setKey(Key);
        }

        // These algorithms keep the IV aside and track a packet counter instead
        if ((FEncryptionAlgorithmCS == 31) || (FEncryptionAlgorithmCS == 32) || (FEncryptionAlgorithmCS == 33) || (FEncryptionAlgorithmCS == 34) || (FEncryptionAlgorithmCS == 35) || (FEncryptionAlgorithmCS == 36))
        {
            // The client IV is cloned and the receive counter restarts at zero with the set flag
            // cleared, on every key change.
            FClientIV = obnorix.Base.SBBufferUtils.cloneArray(IV);
            FClientCounterLow = 0;
            FClientCounterHigh = 0;
            FClientCounterSet = false;
        }
        else
        {
            FInputKeyMaterial.setIV(IV);
        }

        if (FInputCrypto != null)
        {
            Object[] cryptoHolder = new Object[] { FInputCrypto };
            obnorix.Base.SBUtils.freeAndNil(cryptoHolder); FInputCrypto = (TElSymmetricCrypto)
                    cryptoHolder[0];
        }

        // When ssh2GetSymmetricCrypto returns null, FInputCrypto stays null and is not
        // initialized.
        FInputCrypto = ssh2GetSymmetricCrypto(FSSH2Params.EncryptionAlgorithmCS);
        if (FInputCrypto != null)
        {
            FInputCrypto.setKeyMaterial(FInputKeyMaterial);
            FInputCrypto.initializeDecryption();
        }

        if ((FEncryptionAlgorithmCS == 35) || (FEncryptionAlgorithmCS == 36))
        {
            if (FInputCrypto1 != null)
            {
                Object[] cryptoHolder = new Object[] { FInputCrypto1 };
                obnorix.Base.SBUtils.freeAndNil(cryptoHolder); FInputCrypto1 = (TElSymmetricCrypto)
                        cryptoHolder[0];
            }
            FInputCrypto1 = ssh2GetChaCha20SymmetricCrypto();
            if (FInputCrypto1 != null)
            {
                FInputCrypto1.setKeyMaterial(FInputKeyMaterial1);
                FInputCrypto1.initializeDecryption();
            }

        }

    }



}
