package obnorix.SSH;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;

import obnorix.Base.ArrayList;
import obnorix.Base.SBBufferUtils;
import obnorix.Base.SBDumper;
import obnorix.Base.SBZlib;
import obnorix.Base.TElAEADChaCha20Poly1305SymmetricCrypto;
import obnorix.Base.TElCustomCertStorage;
import obnorix.Base.TElHashFunction;
import obnorix.Base.TElMemoryCertStorage;
import obnorix.Base.TElOCSPResponseStorage;
import obnorix.Base.TElSharedResource;
import obnorix.Base.TElSymmetricCrypto;
import obnorix.Base.TElSymmetricKeyMaterial;
import obnorix.Base.TElX509Certificate;
import obnorix.Base.TSBBoolean;
import obnorix.Base.TSBDumperDetailLevel;
import obnorix.Base.TSBInteger;
import obnorix.Base.TSBSymmetricCryptoMode;
import org.freepascal.rtl.TObject;

/**
 * The protocol engine both SSH sides build on: the transport's buffers and state, the algorithm
 * tables a side enables and their order of preference, the channel list, and the link to the
 * host. The host moves the bytes: OnSend gets what to write to the peer, OnReceive is asked for
 * what the peer sent.
 */
public abstract class TElSSHClass extends TObject {
    // Protocol version this engine speaks.
    protected int FVersion = 2;

    // Receiving: FInBuffer collects a packet, FInBufferNeeded bytes are still wanted; bytes read
    // ahead of time wait in FInSpool and are handed out before the host is asked again.
    protected byte[] FInBuffer = new byte[0];
    protected byte[] FRecvBuffer = new byte[0];
    protected byte[] FInSpool = new byte[0];
    protected byte[] FInBufferHeader = new byte[0];
    protected byte[] FPreDecryptedBuf = new byte[0];
    protected int FInBufferIndex;
    protected int FInBufferNeeded;
    protected int FInBufferOffset;
    protected int FInBufferDeobfuscatedBytes;
    protected int FPaddingSize;
    protected TSSHReceiveState FReceiveState = TSSHReceiveState.rsRecordHeaderWanted;
    protected boolean FUseArrayManager;
    // Sending: a packet is built in FOutBuffer, its payload from index 5. The size holds the
    // largest channel data packet with its header, padding and MAC.
    protected byte[] FOutBuffer = new byte[262144];
    protected byte[] FServerNewLine = {13, 10};
    protected long FTotalBytesSent;
    protected long FTotalBytesReceived;

    protected TSSH1State FSSH2State = TSSH1State.stNotEncrypted;
    protected int FLastError;
    protected boolean FActive;
    protected String FSoftwareName = "ObnoRix";
    protected byte[] FServerCookie = new byte[16];
    protected byte[] FClientCookie = new byte[16];
    protected int FSSH2ServerSequenceNumber;
    protected int FSSH2ClientSequenceNumber;
    protected int FSSH2ServerLastMessage;
    protected int FSSH2ClientLastMessage;
    protected TSSH2Params FSSH2Params = new TSSH2Params();
    protected TSSH2HandshakeParams FHandshakeParams = new TSSH2HandshakeParams();
    protected TDHParams FDHParams = new TDHParams();
    protected TECDHParams FECDHParams = new TECDHParams();
    protected TC25519Params FC25519Params = new TC25519Params();
    protected TC448Params FC448Params = new TC448Params();
    protected int FKexBits;
    protected TSBSSHStrictKexMode FStrictKexMode = TSBSSHStrictKexMode.skmEnabled;
    protected boolean FPeerSupportsStrictKex;

    // The negotiated algorithm ids, also kept in FSSH2Params.
    protected short FKexAlgorithm, FPublicKeyAlgorithm, FEncryptionAlgorithmCS, FEncryptionAlgorithmSC,
            FMacAlgorithmCS, FMacAlgorithmSC, FCompressionAlgorithmCS, FCompressionAlgorithmSC;
    // Which algorithm of each table this side accepts, by id.
    protected boolean[] FKexAlgorithms = new boolean[SBSSHConstants.SSH2KexStrings.length];
    protected boolean[] FPublicKeyAlgorithms = new boolean[SBSSHConstants.SSH2PublicStrings.length];
    protected boolean[] FEncryptionAlgorithms = new boolean[SBSSHConstants.SSH2CipherStrings.length];
    protected boolean[] FMacAlgorithms = new boolean[SBSSHConstants.SSH2MacStrings.length];
    protected boolean[] FCompressionAlgorithms = new boolean[SBSSHConstants.SSH2CompStrings.length];
    // The enabled ids in order of preference, as sortAlgorithmsByPriority leaves them; the Rev
    // lists are for the server-to-client direction.
    protected int[] FSortedKexAlgorithms = new int[0];
    protected int[] FSortedPublicKeyAlgorithms = new int[0];
    protected int[] FSortedEncryptionAlgorithms = new int[0];
    protected int[] FSortedRevEncryptionAlgorithms = new int[0];
    protected int[] FSortedMacAlgorithms = new int[0];
    protected int[] FSortedRevMacAlgorithms = new int[0];
    protected boolean FRequestCompression;
    protected int FCompressionLevel = 6;

    protected TObject FCryptoProviderManager;
    protected TElSymmetricCrypto FInputCrypto, FInputCrypto1, FOutputCrypto, FOutputCrypto1;
    protected TElSymmetricKeyMaterial FInputKeyMaterial, FInputKeyMaterial1, FOutputKeyMaterial,
            FOutputKeyMaterial1;
    protected SBZlib.TZlibContext FSSH2CompressionCtx = new SBZlib.TZlibContext();
    protected SBZlib.TZlibContext FSSH2DecompressionCtx = new SBZlib.TZlibContext();

    protected TElSSHCustomKeyStorage FKeyStorage;
    protected final java.util.List<TElSSHAuthHandler> FAuthHandlers = new java.util.ArrayList<>();
    protected TElX509Certificate FPeerCert;

    // User authentication state.
    protected String FUserName = "";
    protected String FPassword = "";
    protected String FClientUserName = "";
    protected String FClientHostName = "";
    protected byte[] FSSH2UserauthAlgName = new byte[0];
    protected byte[] FSSH2UserauthKeyBlob = new byte[0];
    protected int FSSH2LastUserauthMethod = -1;
    protected boolean FSSH2AuthenticationPassed;
    protected int FAuthenticationTypes;

    protected ArrayList FChannels = new ArrayList();
    protected int FLastChannelIndex;
    protected boolean FCloseIfNoActiveTunnels;

    // Obfuscated handshake: FObfuscateHandshake expects the peer's seed before the
    // identification line; FObfuscatePackets is set while the stream runs through RC4, from the
    // seed until the new keys.
    protected boolean FObfuscateHandshake;
    protected boolean FObfuscatePackets;
    protected byte[] FObfuscationSeed = new byte[0];
    protected String FObfuscationKeyword = "";
    protected TElSymmetricCrypto FObfuscationInput, FObfuscationOutput;

    protected TElSharedResource FSharedResource = new TElSharedResource();

    protected TSSHSendEvent FOnSend = new TSSHSendEvent();
    protected TSSHReceiveEvent FOnReceive = new TSSHReceiveEvent();
    protected TSSHErrorEvent FOnError = new TSSHErrorEvent();
    protected TNotifyEvent FOnCloseConnection = new TNotifyEvent();
    protected TNotifyEvent FOnOpenConnection = new TNotifyEvent();
    protected TNotifyEvent FOnCiphersNegotiated = new TNotifyEvent();
    protected TSSHDataEvent FOnDebugData = new TSSHDataEvent();
    protected TSSHKexInitReceivedEvent FOnKexInitReceived = new TSSHKexInitReceivedEvent();

    // Preference order of each table, most preferred first.
    private static final int[] KEX_ORDER = {19, 20, 6, 7, 8, 9, 10, 11, 12, 13, 14, 15, 16, 17, 3, 26, 28, 27,
            25, 24, 2, 0, 1, 5, 4, 18, 21, 22, 23};
    private static final int[] PUBLIC_KEY_ORDER = {37, 38, 8, 9, 10, 11, 12, 13, 14, 15, 16, 17, 18, 19, 20,
            40, 39, 1, 0, 24, 25, 26, 27, 28, 29, 30, 31, 32, 33, 34, 35, 36, 23, 21, 22, 2, 3, 4, 5, 6, 7};
    private static final int[] CIPHER_ORDER = {36, 33, 34, 16, 17, 18, 31, 32, 35, 7, 6, 5, 21, 22, 23, 24, 25,
            26, 19, 20, 28, 27, 30, 29, 4, 3, 2, 10, 9, 8, 0, 1, 13, 12, 11, 15, 14};
    private static final int[] MAC_ORDER = {19, 20, 7, 8, 13, 11, 0, 9, 14, 15, 12, 10, 5, 6, 2, 1, 3, 16, 17, 18, 4};

    protected TElSSHClass() {
        Arrays.fill(FKexAlgorithms, true);
        Arrays.fill(FPublicKeyAlgorithms, true);
        Arrays.fill(FEncryptionAlgorithms, true);
        Arrays.fill(FMacAlgorithms, true);
        Arrays.fill(FCompressionAlgorithms, true);
        // Not implemented here: secp256k1 and GSS-API key exchange, SPKI and OpenPGP keys, ECDSA over
        // curve25519.
        for (int i : new int[]{18, 21, 22, 23})
            FKexAlgorithms[i] = false;
        for (int i : new int[]{4, 5, 6, 7, 20, 36})
            FPublicKeyAlgorithms[i] = false;
        // No encryption and no MAC stay off unless the host asks for them.
        FEncryptionAlgorithms[14] = false;
        FMacAlgorithms[4] = false;
    }

    // Called by the transport: hand out spooled bytes first, then ask the host.
    protected void doReceive(byte[][] buffer, int maxSize, TSBInteger written) {
        written.value = 0;
        if (FInSpool != null && FInSpool.length > 0) {
            int n = Math.min(maxSize, FInSpool.length);
            if (buffer[0] == null || buffer[0].length < n)
                buffer[0] = Arrays.copyOf(buffer[0] == null ? new byte[0] : buffer[0], n);
            System.arraycopy(FInSpool, 0, buffer[0], 0, n);
            FInSpool = Arrays.copyOfRange(FInSpool, n, FInSpool.length);
            written.value = n;
        } else if (FOnReceive.method.code != null) {
            FOnReceive.invoke(this, buffer, maxSize, written);
            FTotalBytesReceived += written.value;
        }
    }

    protected void doSend(byte[] buffer, int size) {
        FTotalBytesSent += size;
        if (FOnSend.method.code != null)
            FOnSend.invoke(this, Arrays.copyOf(buffer, size));
    }

    protected void doError(int errorCode) {
        FLastError = errorCode;
        if (FOnError.method.code != null)
            FOnError.invoke(this, errorCode);
    }

    protected void doCloseConnection() {
        FActive = false;
        if (FOnCloseConnection.method.code != null)
            FOnCloseConnection.invoke(this);
    }

    protected void doOpenConnection() {
        if (FOnOpenConnection.method.code != null)
            FOnOpenConnection.invoke(this);
    }

    protected void doCiphersNegotiated() {
        if (FOnCiphersNegotiated.method.code != null)
            FOnCiphersNegotiated.invoke(this);
    }

    // Text of an SSH_MSG_DEBUG or of a description the peer sent.
    protected void doDataDebug(byte[] data) {
        if (FOnDebugData.method.code != null)
            FOnDebugData.invoke(this, data);
    }

    protected void doDebug(String message, int level) {
        if (SBDumper.dumper() != null)
            SBDumper.dumper().writeString(TSBDumperDetailLevel.ddlDebug, getInternalObjectID(), "SSH", "SBSSHCommon",
                    getClass().getSimpleName(), "Debug", message);
    }

    // X.509 chains in user keys are accepted as the OnAuthPublicKey/Hostbased handler decided.
    protected void doCertificateValidate(TElCustomCertStorage certStorage, TElOCSPResponseStorage ocspStorage,
            TSBBoolean validate) {
        validate.value = true;
    }

    // Keeps the client's certificate (the first of its chain) for checking its signatures.
    protected void savePeerCertificate(TElMemoryCertStorage storage) {
        FPeerCert = storage != null && storage.getCount() > 0 ? storage.getCertificate(0).copy() : null;
    }

    // The certificate chain and OCSP responses of an X.509 key blob (RFC 6187, section 3).
    protected byte[] saveCertsAndOCSPs(TElSSHKey key) {
        byte[][] cert = {new byte[0]};
        int[] size = {0};
        key.getCertificate().saveToBuffer(cert, size);
        cert[0] = new byte[size[0]];
        key.getCertificate().saveToBuffer(cert, size);
        byte[] count = {0, 0, 0, 1};
        return SBBufferUtils.sbConcatArrays(count, SBSSHUtils.writeString(cert[0], false), new byte[4]);
    }

    // Whether a certificate's key algorithm (0 RSA, 4 DSA, other values other keys) can be ECDSA.
    protected boolean ecdsaCheckAlgorithm(int publicKeyAlgorithm) {
        return publicKeyAlgorithm != 0 && publicKeyAlgorithm != 4;
    }

    // The error code reported for a peer's disconnect reason (RFC 4253, section 11.1): 100 plus
    // the reason, as this side reports the same failures.
    protected int translateDisconnectReasonCodeToErrorCode(int reasonCode) {
        return 100 + reasonCode;
    }

    protected String getInternalObjectID() {
        return getClass().getSimpleName() + "@" + Integer.toHexString(System.identityHashCode(this));
    }

    protected String formatBuf(byte[] buffer, int size) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < size && buffer != null && i < buffer.length; i++)
            sb.append(String.format("%02X ", buffer[i] & 0xFF));
        return sb.toString().trim();
    }

    // User names, passwords and messages travel as UTF-8 (RFC 4252).
    protected byte[] encodeString(String s) {
        return s == null ? new byte[0] : s.getBytes(StandardCharsets.UTF_8);
    }

    protected String decodeString(byte[] s) {
        return s == null ? "" : new String(s, StandardCharsets.UTF_8);
    }

    // Frees every channel; a channel the host still works with is only marked to be freed later.
    protected void clearChannels() {
        while (FChannels.getCount() > 0) {
            TElSSHTunnelConnection c = (TElSSHTunnelConnection) FChannels.getItem(FChannels.getCount() - 1);
            FChannels.removeAt(FChannels.getCount() - 1);
            if (c != null && !c.FLockFlag)
                c.Free();
            else if (c != null)
                c.FDirtyFlag = true;
        }
    }

    // Fills the FSorted... lists from the enabled flags in order of preference.
    protected void sortAlgorithmsByPriority() {
        FSortedKexAlgorithms = enabled(KEX_ORDER, FKexAlgorithms);
        FSortedPublicKeyAlgorithms = enabled(PUBLIC_KEY_ORDER, FPublicKeyAlgorithms);
        FSortedEncryptionAlgorithms = enabled(CIPHER_ORDER, FEncryptionAlgorithms);
        FSortedRevEncryptionAlgorithms = FSortedEncryptionAlgorithms.clone();
        FSortedMacAlgorithms = enabled(MAC_ORDER, FMacAlgorithms);
        FSortedRevMacAlgorithms = FSortedMacAlgorithms.clone();
    }

    private static int[] enabled(int[] order, boolean[] flags) {
        return Arrays.stream(order).filter(i -> flags[i]).toArray();
    }

    public void setKexAlgorithm(short index, boolean value) {
        FKexAlgorithms[index] = value;
    }

    public boolean getPublicKeyAlgorithm(short index) {
        return FPublicKeyAlgorithms[index];
    }

    public void setPublicKeyAlgorithm(short index, boolean value) {
        FPublicKeyAlgorithms[index] = value;
    }

    public boolean getEncryptionAlgorithm(short index) {
        return FEncryptionAlgorithms[index];
    }

    public void setEncryptionAlgorithm(short index, boolean value) {
        FEncryptionAlgorithms[index] = value;
    }

    public boolean getMACAlgorithm(short index) {
        return FMacAlgorithms[index];
    }

    public void setMACAlgorithm(short index, boolean value) {
        FMacAlgorithms[index] = value;
    }

    public boolean getCompressionAlgorithm(short index) {
        return FCompressionAlgorithms[index];
    }

    public void setCompressionAlgorithm(short index, boolean value) {
        FCompressionAlgorithms[index] = value;
    }

    // The negotiated host key algorithm.
    protected short getNegotiatedPublicKeyAlgorithm() {
        return FPublicKeyAlgorithm;
    }

    // X.509 host key algorithms: the RFC 6187 ones (21-36) are the new kind.
    protected boolean isX509Algorithm(int algorithm) {
        return algorithm == 2 || algorithm == 3 || isNewX509Algorithm(algorithm);
    }

    protected boolean isNewX509Algorithm(int algorithm) {
        return algorithm >= 21 && algorithm <= 36;
    }

    // The x509v3-ecdsa-sha2 host key algorithm of a curve id, -1 for none.
    protected int sshCurveIDToAlgID(int curveID) {
        return curveID >= 0 && curveID <= 12 ? 24 + curveID : -1;
    }

    // The MAC algorithm of TElHashFunction behind each SSH MAC id; -1 for none and the AEAD ids.
    protected int ssh2GetHMACAlgorithmConstant(int algorithm) {
        switch (algorithm) {
            case 0: case 1:
                return TElHashFunction.SB_ALGORITHM_MAC_HMACSHA1;
            case 2: case 3:
                return TElHashFunction.SB_ALGORITHM_MAC_HMACMD5;
            case 5: case 6:
                return TElHashFunction.SB_ALGORITHM_MAC_HMACRIPEMD160;
            case 7: case 9: case 19:
                return TElHashFunction.SB_ALGORITHM_MAC_HMACSHA256;
            case 8: case 14: case 15: case 20:
                return TElHashFunction.SB_ALGORITHM_MAC_HMACSHA512;
            case 10: case 11: case 12: case 13:
                return TElHashFunction.SB_ALGORITHM_UMAC32 + algorithm - 10;
            default:
                return -1;
        }
    }

    // The library's cipher of each SSH cipher id (0 where the id is "none" or an AEAD of its own).
    private static final int[] CIPHER_ALGORITHMS = {TElSymmetricCrypto.SB_ALGORITHM_CNT_3DES,
            TElSymmetricCrypto.SB_ALGORITHM_CNT_BLOWFISH, TElSymmetricCrypto.SB_ALGORITHM_CNT_TWOFISH,
            TElSymmetricCrypto.SB_ALGORITHM_CNT_TWOFISH, TElSymmetricCrypto.SB_ALGORITHM_CNT_TWOFISH,
            TElSymmetricCrypto.SB_ALGORITHM_CNT_AES256, TElSymmetricCrypto.SB_ALGORITHM_CNT_AES192,
            TElSymmetricCrypto.SB_ALGORITHM_CNT_AES128, TElSymmetricCrypto.SB_ALGORITHM_CNT_SERPENT,
            TElSymmetricCrypto.SB_ALGORITHM_CNT_SERPENT, TElSymmetricCrypto.SB_ALGORITHM_CNT_SERPENT,
            TElSymmetricCrypto.SB_ALGORITHM_CNT_RC4, TElSymmetricCrypto.SB_ALGORITHM_CNT_IDEA,
            TElSymmetricCrypto.SB_ALGORITHM_CNT_CAST128, 0, TElSymmetricCrypto.SB_ALGORITHM_CNT_DES,
            TElSymmetricCrypto.SB_ALGORITHM_CNT_AES128, TElSymmetricCrypto.SB_ALGORITHM_CNT_AES192,
            TElSymmetricCrypto.SB_ALGORITHM_CNT_AES256, TElSymmetricCrypto.SB_ALGORITHM_CNT_3DES,
            TElSymmetricCrypto.SB_ALGORITHM_CNT_BLOWFISH, TElSymmetricCrypto.SB_ALGORITHM_CNT_TWOFISH,
            TElSymmetricCrypto.SB_ALGORITHM_CNT_TWOFISH, TElSymmetricCrypto.SB_ALGORITHM_CNT_TWOFISH,
            TElSymmetricCrypto.SB_ALGORITHM_CNT_SERPENT, TElSymmetricCrypto.SB_ALGORITHM_CNT_SERPENT,
            TElSymmetricCrypto.SB_ALGORITHM_CNT_SERPENT, TElSymmetricCrypto.SB_ALGORITHM_CNT_IDEA,
            TElSymmetricCrypto.SB_ALGORITHM_CNT_CAST128, TElSymmetricCrypto.SB_ALGORITHM_CNT_RC4,
            TElSymmetricCrypto.SB_ALGORITHM_CNT_RC4, TElSymmetricCrypto.SB_ALGORITHM_CNT_AES128,
            TElSymmetricCrypto.SB_ALGORITHM_CNT_AES256, TElSymmetricCrypto.SB_ALGORITHM_CNT_AES128,
            TElSymmetricCrypto.SB_ALGORITHM_CNT_AES256, 0, 0};

    // A new cipher object for an SSH cipher id, or null for none; the caller sets its key.
    protected TElSymmetricCrypto ssh2GetSymmetricCrypto(int algorithm) {
        if (algorithm == 35 || algorithm == 36)
            return new TElAEADChaCha20Poly1305SymmetricCrypto(FCryptoProviderManager, null);
        if (algorithm < 0 || algorithm >= CIPHER_ALGORITHMS.length || CIPHER_ALGORITHMS[algorithm] == 0)
            return null;
        TSBSymmetricCryptoMode mode = algorithm >= 31 ? TSBSymmetricCryptoMode.cmGCM
                : algorithm >= 16 && algorithm <= 28 ? TSBSymmetricCryptoMode.cmCTR : TSBSymmetricCryptoMode.cmCBC;
        TElSymmetricCrypto result = new TElSymmetricCrypto(FCryptoProviderManager, CIPHER_ALGORITHMS[algorithm], mode);
        // arcfour128 and arcfour256 drop the first 1536 bytes of keystream (RFC 4345).
        if (algorithm == 29 || algorithm == 30)
            result.setSkipKeystreamBytes(1536);
        return result;
    }

    // The cipher that encrypts the packet length of chacha20-poly1305 (ChaCha20 alone).
    protected TElSymmetricCrypto ssh2GetChaCha20SymmetricCrypto() {
        return new TElSymmetricCrypto(FCryptoProviderManager, TElSymmetricCrypto.SB_ALGORITHM_CNT_CHACHA20,
                TSBSymmetricCryptoMode.cmDefault);
    }

    // Starts the RC4 streams of the obfuscated handshake from the seed (and keyword): each
    // direction's key is SHA-1 over seed, keyword and direction name, rehashed 6000 times, first
    // 16 bytes.
    protected void initializeObfuscation(boolean server) {
        byte[] c2s = obfuscationKey("client_to_server");
        byte[] s2c = obfuscationKey("server_to_client");
        FObfuscationInput = rc4(server ? c2s : s2c);
        FObfuscationInput.initializeDecryption();
        FObfuscationOutput = rc4(server ? s2c : c2s);
        FObfuscationOutput.initializeEncryption();
        FObfuscatePackets = true;
    }

    private static TElSymmetricCrypto rc4(byte[] key) {
        TElSymmetricKeyMaterial km = new TElSymmetricKeyMaterial();
        km.setKey(key);
        TElSymmetricCrypto c = new TElSymmetricCrypto(TElSymmetricCrypto.SB_ALGORITHM_CNT_RC4, TSBSymmetricCryptoMode.cmDefault);
        c.setKeyMaterial(km);
        return c;
    }

    private byte[] obfuscationKey(String direction) {
        TElHashFunction h = new TElHashFunction(TElHashFunction.SB_ALGORITHM_DGST_SHA1);
        h.update(FObfuscationSeed);
        h.update(FObfuscationKeyword.getBytes(StandardCharsets.UTF_8));
        h.update(direction.getBytes(StandardCharsets.US_ASCII));
        byte[] md = h.finish();
        for (int i = 0; i < 6000; i++) {
            h.update(md);
            md = h.finish();
        }
        return Arrays.copyOf(md, 16);
    }

    protected void deobfuscateInput(byte[] buffer, int offset, int count) {
        if (FObfuscationInput != null && count > 0)
            FObfuscationInput.decryptUpdate(buffer, offset, count, new byte[][]{buffer}, offset, count);
    }

    protected void obfuscateOutput(byte[] buffer, int offset, int count) {
        if (FObfuscationOutput != null && count > 0)
            FObfuscationOutput.encryptUpdate(buffer, offset, count, new byte[][]{buffer}, offset, count);
    }

    protected void finalizeObfuscation() {
        FObfuscationInput = null;
        FObfuscationOutput = null;
        FObfuscatePackets = false;
    }

    // Channel I/O the connections ask of their side of the protocol.
    protected abstract void sendTunnelData(int channel, byte[] data, int offset, int count);

    protected abstract void sendTunnelExtendedData(int channel, byte[] data, int offset, int count);

    protected abstract void sendTunnelEOF(int channel);

    protected abstract void sendTunnelSignal(int channel, byte[] signal);

    protected abstract void closeTunnel(TElSSHTunnelConnection tunnel, boolean flushCachedData);

    protected abstract void connectTunnel(TElCustomSSHTunnel tunnel, TObject sender, TElCustomSSHTunnelParams params);

    protected abstract void cancelTunnel(TElCustomSSHTunnel tunnel);

    public abstract void renegotiateCiphers();

    // The name-lists of this side's KEXINIT, each as an SSH string when aWithLength is set.
    protected abstract byte[] writeKexAlgorithms(boolean aWithLength);

    protected abstract byte[] writeServerHostKeyAlgorithms(boolean aWithLength);

    protected abstract byte[] writeEncAlgorithmsCS(boolean aWithLength);

    protected abstract byte[] writeEncAlgorithmsSC(boolean aWithLength);

    protected abstract byte[] writeMACAlgorithmsCS(boolean aWithLength);

    protected abstract byte[] writeMACAlgorithmsSC(boolean aWithLength);

    protected abstract byte[] writeCompAlgorithmsCS(boolean aWithLength);

    protected abstract byte[] writeCompAlgorithmsSC(boolean aWithLength);

    protected abstract byte[] writeLanguagesCS(boolean aWithLength);

    protected abstract byte[] writeLanguagesSC(boolean aWithLength);

    // Ends the session at once, without a disconnect message.
    public void close(boolean rapid) {
        doCloseConnection();
    }

    @Override
    public void Destroy() {
        clearChannels();
        finalizeObfuscation();
        super.Destroy();
    }

    protected TElSSHAuthHandler getAuthHandler(int index) {
        return index >= 0 && index < FAuthHandlers.size() ? FAuthHandlers.get(index) : null;
    }

    // Adds a handler the transport asks before its own code (see TElSSHAuthHandler).
    public void addAuthHandler(TElSSHAuthHandler handler) {
        FAuthHandlers.add(handler);
    }

    public TElSSHCustomKeyStorage getKeyStorage() {
        return FKeyStorage;
    }

    public void setKeyStorage(TElSSHCustomKeyStorage value) {
        FKeyStorage = value;
    }

    public String getUserName() {
        return FUserName;
    }

    public void setCloseIfNoActiveTunnels(boolean value) {
        FCloseIfNoActiveTunnels = value;
    }

    public void setObfuscateHandshake(boolean value) {
        FObfuscateHandshake = value;
    }

    public void setObfuscationKeyword(String value) {
        FObfuscationKeyword = value == null ? "" : value;
    }

    public void setOnSend(TSSHSendEvent value) {
        value.fpcDeepCopy(FOnSend);
    }

    public void setOnReceive(TSSHReceiveEvent value) {
        value.fpcDeepCopy(FOnReceive);
    }

    public void setOnError(TSSHErrorEvent value) {
        value.fpcDeepCopy(FOnError);
    }

    public void setOnCloseConnection(TNotifyEvent value) {
        value.fpcDeepCopy(FOnCloseConnection);
    }

    public void setOnOpenConnection(TNotifyEvent value) {
        value.fpcDeepCopy(FOnOpenConnection);
    }

    public void setOnCiphersNegotiated(TNotifyEvent value) {
        value.fpcDeepCopy(FOnCiphersNegotiated);
    }

    public void setOnDebugData(TSSHDataEvent value) {
        value.fpcDeepCopy(FOnDebugData);
    }

    public void setOnKexInitReceived(TSSHKexInitReceivedEvent value) {
        value.fpcDeepCopy(FOnKexInitReceived);
    }

    // Lets checked exceptions leave methods that declare none.
    @SuppressWarnings("unchecked")
    protected static <T extends Throwable> RuntimeException rethrow$(Throwable t) throws T {
        throw (T) t;
    }
}
