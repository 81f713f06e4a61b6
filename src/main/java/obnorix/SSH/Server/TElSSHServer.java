package obnorix.SSH.Server;

import org.freepascal.rtl.TObject;
import org.freepascal.rtl.system;
import obnorix.Base.ArrayList;
import obnorix.Base.EElLicenseError;
import obnorix.Base.SBBufferUtils;
import obnorix.Base.SBConstants;
import obnorix.Base.SBDumper;
import obnorix.Base.SBStrUtils;
import obnorix.Base.SBUtils;
import obnorix.Base.TByteArrayConst;
import obnorix.Base.TElStringList;
import obnorix.Base.TSBDumperDetailLevel;
import obnorix.Base.TSBInteger;
import obnorix.SSH.SBSSHCommon;
import obnorix.SSH.TElSSHClass;
import obnorix.SSH.TElSSHCustomKeyStorage;
import obnorix.SSH.TElSSHTunnelConnection;
import obnorix.SSH.TElTerminalInfo;
import obnorix.SSH.TSBSSHAuthOrder;
import obnorix.SSH.TSSHAuthenticationFailedEvent;
import obnorix.SSH.TSSHAuthenticationSucceededEvent;
import obnorix.SSH.TSSHCloseType;
import obnorix.SSH.SBSSHConstants;
import obnorix.SSH.TSSHReceiveState;
import obnorix.Base.SBBaseClasses;
import obnorix.Base.TElHMACKeyMaterial;
import obnorix.Base.TElHashFunction;
import obnorix.Base.TElAEADChaCha20Poly1305SymmetricCrypto;
import obnorix.Base.TSBPoly1305Mode;
import obnorix.Base.SBZlib;
import obnorix.Base.TSBZLibOutputFunc;
import obnorix.Base.SBRandom;
import obnorix.SSH.SBSSHUtils;
import obnorix.SSH.TSSH1State;
import obnorix.SSH.TElSSHAuthHandler;
import obnorix.SSH.TElSSHKey;
import obnorix.Base.TElStringTokenizer;
import obnorix.Base.SBMath;
import obnorix.Base.TElECKeyMaterial;
import obnorix.Base.TLInt;
import obnorix.Base.TSBMathProgressFunc;
import obnorix.Base.SBECMath;
import obnorix.Base.SBEdMath;
import obnorix.SSH.TC448Params;
import obnorix.Base.TElCPParameters;
import obnorix.Base.TElCustomCryptoProvider;
import obnorix.Base.TMessageDigest160;
import obnorix.Base.TMessageDigest256;
import obnorix.Base.TMessageDigest512;
import obnorix.Base.TMessageDigest384;
import obnorix.SSH.EElSSHError;
import obnorix.Base.TElRSAKeyMaterial;
import obnorix.Base.TElRSAPublicKeyCrypto;
import obnorix.Base.TSBRSAPublicKeyCryptoType;
import obnorix.SSH.TSBSSHKeyFormat;
import obnorix.Base.TElDSAKeyMaterial;
import obnorix.Base.TElDSAPublicKeyCrypto;
import obnorix.Base.TElECDSAPublicKeyCrypto;
import obnorix.Base.TElEdDSAKeyMaterial;
import obnorix.Base.TElEdDSAPublicKeyCrypto;
import obnorix.Base.TElPublicKeyCrypto;
import obnorix.Base.TElPublicKeyMaterial;
import obnorix.Base.TSBEdDSAAlgorithmVariant;
import obnorix.Base.TElSymmetricCrypto;
import obnorix.Base.TElSymmetricKeyMaterial;
import obnorix.Base.SBDSA;
import obnorix.Base.TElX509Certificate;
import obnorix.Base.TSBBoolean;
import org.freepascal.rtl.FpcBaseProcVarType;
import obnorix.Base.TElBits;
import obnorix.Base.TSBString;
import obnorix.SSH.EElSSHSilentException;
import obnorix.Base.TElDumper;
import obnorix.SSH.TElCustomSSHTunnel;
import obnorix.Base.TElMemoryCertStorage;
import obnorix.Base.TElOCSPResponseStorage;
import obnorix.Base.TMessageDigest128;
import obnorix.Base.TElCustomCertStorage;
import obnorix.Base.TElOCSPResponse;
import obnorix.Base.TElSharedResource;
import obnorix.SSH.TElCustomSSHTunnelParams;

/**
 * Server side of the SSH2 transport. It dispatches client packets by message number, computes and
 * checks packet MACs, and builds AEAD nonces from the server counters.
 */
/**
 * Server side of the SSH handshake. It builds the name-lists this server offers in KEXINIT and
 * parses the client's KEXINIT.
 */
/* TElSSHServer:
     SSH server component.
*/
/**
 * Server side of the SSH transport. Each send method writes the message type at FOutBuffer[5] and
 * the payload from index 6, leaving bytes 0 to 4 for the packet length and padding length.
 */
/**
 *  The class implementing the server-side SSH protocol.
 */
/**
 * This component implements an SSH server.
 */
/**
 * Server side of the SSH handshake; FAuthKeyIndex selects the key that signs the exchange hash,
 * FKexKeyIndex the RSA key that decrypts the client's secret.
 */
/**
 * SSH server built on TElSSHClass. Host-key signing here draws on FKeyStorage, the authentication
 * handlers and the negotiated FSSH2Params and FPublicKeyAlgorithm.
 */
/**
 * Server side of the SSH connection. It handles client authentication requests and the banners and
 * replies that go with them.
 */
/**
 * The TElSSHServer class implements server-side SSH protocol.
 */
/**
 * Server side of the SSH connection protocol, parsing the client's channel open, open failure, EOF
 * and close messages and keeping the channel list in FChannels.
 */
/**
 * Server side of SSH channel requests; FTermInfo is one object per server, so each accepted
 * pty-req overwrites the same terminal settings.
 */
/**
 * Server side of the SSH protocol; each do* method asks the matching application handler and
 * applies a fixed default when no handler is assigned.
 */
/**
 * Server side of the SSH class. It holds one handler object per server event and the settings for
 * auth order, banner stage, password-change prompt and window sizes.
 */
@SuppressWarnings({"unused","RedundantThrows","RedundantCast","ReplaceBufferSetLengthWithZero"})

public class TElSSHServer extends TElSSHClass {

	static String sendIdentificationStringTemplate =
			"ObnoRix_EVAL_expires_in_%d_days";

	static int ssh2KexDHPower = 0x1111;

	/**
	 * Every event field starts non-null and is never reassigned in this class. The setters below
	 * copy into these objects, so they must exist before any setter runs.
	 */
	protected TSSHAuthAttemptEvent				FOnAuthAttempt = new TSSHAuthAttemptEvent();

	protected TSSHAuthenticationFailedEvent		FOnAuthFailed = new TSSHAuthenticationFailedEvent();

	protected TSSHAuthenticationSucceededEvent FOnAuthSucceeded = new TSSHAuthenticationSucceededEvent();

	protected TSSHAuthBannerEvent FOnAuthBanner = new TSSHAuthBannerEvent();

	protected TSSHAuthPasswordEvent FOnAuthPassword = new TSSHAuthPasswordEvent();

	protected TSSHAuthPasswordChangeEvent FOnAuthPasswordChange = new TSSHAuthPasswordChangeEvent();

	protected TSSHAuthPublicKeyEvent FOnAuthPublicKey = new TSSHAuthPublicKeyEvent();

	protected TSSHAuthHostbasedEvent FOnAuthHostbased = new TSSHAuthHostbasedEvent();

	protected TSSHAuthKeyboardEvent FOnAuthKeyboard = new TSSHAuthKeyboardEvent();

	protected TSSHAuthKeyboardResponseEvent FOnAuthKeyboardResponse = new TSSHAuthKeyboardResponseEvent();

	protected TSSHFurtherAuthNeededEvent FOnFurtherAuthNeeded = new TSSHFurtherAuthNeededEvent();

	protected TSSHBeforeOpenSessionEvent FOnBeforeOpenSession = new TSSHBeforeOpenSessionEvent();

	protected TSSHBeforeOpenShellEvent FOnBeforeOpenShell = new TSSHBeforeOpenShellEvent();

	protected TSSHBeforeOpenCommandEvent FOnBeforeOpenCommand = new TSSHBeforeOpenCommandEvent();

	protected TSSHBeforeOpenSubsystemEvent FOnBeforeOpenSubsystem = new TSSHBeforeOpenSubsystemEvent();

	protected TSSHBeforeOpenClientForwardingEvent FOnBeforeOpenClientForwarding = new TSSHBeforeOpenClientForwardingEvent();

	protected TSSHBeforeOpenX11ForwardingEvent FOnBeforeOpenX11Forwarding = new TSSHBeforeOpenX11ForwardingEvent();

	//Events
	/** 
	* This event is fired after a session channel has been opened and confirmed.
	* @param sender			The SSH server.
	* @param Channel		The newly established SSH session.
	*/
	protected TSSHOpenSessionEvent FOnOpenSession = new TSSHOpenSessionEvent();

	protected TSSHOpenShellEvent FOnOpenShell = new TSSHOpenShellEvent();

	protected TSSHOpenCommandEvent FOnOpenCommand = new TSSHOpenCommandEvent();

	protected TSSHOpenSubsystemEvent FOnOpenSubsystem = new TSSHOpenSubsystemEvent();

	/** 
	* This event is fired after a direct-tcpip channel requested by the client has been opened and confirmed.
	* @param sender				The SSH server.
	* @param Channel			The requested SSH channel.
	* @param HostToConnect		The host to be connected.
	* @param PortToConnect		The port to be connected.
	* @param OriginatorIP		The originator's IP address.
	* @param OriginatorPort		The originator's port.
	*/
	protected TSSHOpenClientForwardingEvent FOnOpenClientForwarding = new TSSHOpenClientForwardingEvent();

    /**
     * This event fires when the client confirms a forwarded channel opened by the server.
     */
    protected TSSHOpenServerForwardingEvent FOnOpenServerForwarding = new TSSHOpenServerForwardingEvent();

    /**
     * This event fires when the client confirms an X11 channel opened by the server.
     */
	/** 
	* This event is fired after an X11 channel requested by the client has been opened and confirmed.
	* @param sender			The SSH server.
	* @param Channel		The requested SSH channel.
	* @param Host			The originator's address.
	* @param Port			The originator's port.
	*/
	protected TSSHOpenX11ForwardingEvent FOnOpenX11Forwarding = new TSSHOpenX11ForwardingEvent();

	protected TSSHServerForwardingFailedEvent FOnServerForwardingFailed = new TSSHServerForwardingFailedEvent();

	protected TSSHServerForwardingRequestEvent FOnServerForwardingRequest = new TSSHServerForwardingRequestEvent();

	protected TSSHServerForwardingCancelEvent FOnServerForwardingCancel = new TSSHServerForwardingCancelEvent();

	protected TSSHX11ForwardingRequestEvent FOnX11ForwardingRequest = new TSSHX11ForwardingRequestEvent();

	protected TSSHTerminalRequestEvent FOnTerminalRequest = new TSSHTerminalRequestEvent();

	protected TSSHSpecialMessageEvent FOnSpecialMessageReceived = new TSSHSpecialMessageEvent();

	protected TSSHEnvironmentVariableReceivedEvent FOnEnvironmentVariableReceived = new TSSHEnvironmentVariableReceivedEvent();

	protected TSSHServerState FServerState;

	protected int FServerCounterHigh, FServerCounterLow;

	protected boolean FServerCounterSet;

	protected int FClientCounterHigh, FClientCounterLow;

	protected boolean FClientCounterSet;

	protected byte[] FClientSoftwareName;

	protected boolean FRenegotiating;

	// When set, the next reply KEXINIT is skipped once.
 /**
  * NEWKEYS clears both key-exchange flags so another exchange can begin; FExtensionsSent is set
  * once EXT_INFO has been sent.
  */
 protected boolean FAfterSendKexInit,FKexInitSent,FExtensionsSent;

	/**
	 * When set, the next key-exchange message 30 is skipped once.
	 */
	// Recomputed on every parsed KEXINIT from the first_kex_packet_follows byte.
	protected boolean FIgnoreNextKexPacket;

	protected int FKexKeyIndex, FAuthKeyIndex;

	protected  TElSSHCustomKeyStorage FKexKeyStorage;

	protected String FKexLines;

	protected byte[] FDecompressionBuffer;

	protected String FClientCloseReason;

	/**
	 * Holds the array passed to setChangePwdPrompt, not a copy of it. Later changes the caller
	 * makes to that array show up here.
	 */
	protected  byte[] FChangePwdPrompt;

	protected int dhN, dhNMa, dhNMi;

	protected boolean FOldGexUsed;

	protected boolean FObfuscationInitialized;

	protected boolean FObfuscationSeedReceived;

	protected boolean FObfuscationFailed;

	protected int FDebugLevel = 1;

	protected TSSHServerProtService FActiveService;

  /**
   * Filled by the keyboard handler with the prompts for one round. It is cleared before each call.
   */
  protected TElStringList FPassedKeys,
	FKeyboardRequests;

	protected ArrayList FChannelPool;

	protected TObject FPendingKeys;

	protected TElStringList FAllowedSubsystems;

	protected ArrayList FAllowedServerForwardings;

	protected TElTerminalInfo FTermInfo;

	protected boolean FZlibInitialized;

	protected int FUsedServerKeyIndex = 0;

	protected TSBSSHBannerSendStage FBannerSendStage;

	protected boolean FNegotiationInProgress;

	/**
	 * Nothing in this class assigns this field except setSSHAuthOrder, so within this class it
	 * stays null until that setter is called.
	 */
	protected TSBSSHAuthOrder		FAuthOrder;

	protected int[] FAuthPriorities;

	protected byte[] FClientIV, FServerIV;

    /**
     * The local window size below which the window is adjusted for a tunnel connection.
     */
	/**
	 * Both window sizes are stored as given. No range is checked and nothing forces the minimum to
	 * be at most the default.
	 */
	protected  int FMinWindowSize;

    /**
     * The amount by which the local window of a tunnel connection is adjusted.
     */
    protected int FDefaultWindowSize;

    /**
     * Read during signing: UseKexHashAlgorithmForInnerHash changes how the hash is chosen for
     * algorithm 0 keys.
     */
    protected TElSSHServerAdditionalSettings FAdditionalSettings;

	protected boolean FClientSupportsExtensions;

	static {
		fpc_init_typed_consts_helper();
	}

	public TElSSHServer() {
		FServerNewLine = TByteArrayConst.assign(SBConstants.CRLFByteArray);
		FActiveService = TSSHServerProtService.spsNone;
		// 30 is the bit set 2 + 4 + 8 + 16, all of which fall inside the five-slot priority table.
		FAuthenticationTypes = 30;
		FPassedKeys = new TElStringList();
		FKeyboardRequests = new TElStringList();
		FChannelPool = new ArrayList();
		FAllowedSubsystems = new TElStringList();
		FAllowedServerForwardings = new ArrayList();
		FTermInfo = new TElTerminalInfo();
		FZlibInitialized = false;
		FPendingKeys = new TElSSHPendingKeys();
		FBannerSendStage = TSBSSHBannerSendStage.bssAfterSuccess;
		FNegotiationInProgress = false;
		FAuthOrder = TSBSSHAuthOrder.aoDefault;
		// The priority table has five slots, so only flags 1 through 16 map into it; every slot
		// starts at 0.
		FAuthPriorities = (int[]) system.fpc_setlength_dynarr_generic(FAuthPriorities, new int[5], false, true);
		int i = (FAuthPriorities != null ? FAuthPriorities.length : 0) - 1;
		if (i >= 0) {
			do {
				FAuthPriorities[i] = 0;
				i--;
			} while (i != -1);
		}
		FClientIV = new byte[0];
		FServerIV = new byte[0];
		FMinWindowSize = 2048;
		FDefaultWindowSize = 65536;
		FAdditionalSettings = new TElSSHServerAdditionalSettings();
		FClientSupportsExtensions = false;
		FExtensionsSent = false;
	}

	@Override
	public void Destroy() {
		int i;
		// Active channels are cleared first, before the key lists and the channel pool they may
		// still refer to are freed.
		clearChannels();
		Object[] ref = {FPendingKeys};
		SBUtils.freeAndNil(ref);
		FPendingKeys = (TObject) ref[0];
		ref = new Object[] {FPassedKeys};
		SBUtils.freeAndNil(ref);
		FPassedKeys = (TElStringList) ref[0];
		ref = new Object[] {FKeyboardRequests};
		SBUtils.freeAndNil(ref);
		FKeyboardRequests = (TElStringList) ref[0];
		// Each pooled connection is freed before the pool list itself, because freeing the list
		// does not free the connections it holds.
		i = FChannelPool.getCount() - 1;
		if (i >= 0) {
			int j = -1;
			do {
				j++;
				((TElSSHTunnelConnection) FChannelPool.getItem(j)).Free();
			} while (i > j);
		}
		ref = new Object[] {FChannelPool};
		SBUtils.freeAndNil(ref);
		FChannelPool = (ArrayList) ref[0];
		ref = new Object[] {FAllowedSubsystems};
		SBUtils.freeAndNil(ref);
		FAllowedSubsystems = (TElStringList) ref[0];
		// The allowed forwardings are owned by the server and are freed one by one before their
		// list.
		i = FAllowedServerForwardings.getCount() - 1;
		if (i >= 0) {
			int j = -1;
			do {
				j++;
				((TElSSHServerForwarding) FAllowedServerForwardings.getItem(j)).Free();
			} while (i > j);
		}
		ref = new Object[] {FAllowedServerForwardings};
		SBUtils.freeAndNil(ref);
		FAllowedServerForwardings = (ArrayList) ref[0];
		ref = new Object[] {FTermInfo};
		SBUtils.freeAndNil(ref);
		FTermInfo = (TElTerminalInfo) ref[0];
		ref = new Object[] {FAdditionalSettings};
		SBUtils.freeAndNil(ref);
		FAdditionalSettings = (TElSSHServerAdditionalSettings) ref[0];
		// Zlib is finalized only if it was initialized, so a server that never compressed does not
		// finalize it.
		if (FZlibInitialized) {
			finalizeZlib();
		}
		int[][] priorities = {FAuthPriorities};
		SBUtils.releaseArray(priorities);
		FAuthPriorities = priorities[0];
		byte[][] clientIV = {FClientIV};
		SBUtils.releaseArray(clientIV);
		FClientIV = clientIV[0];
		byte[][] serverIV = {FServerIV};
		SBUtils.releaseArray(serverIV);
		FServerIV = serverIV[0];
		// inherited;
		super.Destroy();
	}

	protected final int getAuthTypePriority(int authType) {
		int result = 0;
		int i = 0;
		// The type is treated as a single-bit flag and turned into its bit position by counting
		// right shifts: 1 gives slot 0, 8 gives slot 3, 16 gives slot 4. With several bits set,
		// only the highest counts; 0 and negative values fall to slot 0.
		while (authType > 1) {
			authType >>>= 1;
			i++;
		}
		// A type whose slot lies past the table returns priority 0, the same value as an unset
		// entry.
		if ((FAuthPriorities != null ? FAuthPriorities.length : 0) > i) {
			result = FAuthPriorities[i];
		}
		return result;
	}

	protected final void setAuthTypePriority(int authType, int newPriority) {
		int i = 0;
		while (authType > 1) {
			authType >>>= 1;
			i++;
		}
		// A type whose slot lies past the table is ignored without any error.
		if ((FAuthPriorities != null ? FAuthPriorities.length : 0) > i) {
			FAuthPriorities[i] = newPriority;
		}
	}

	protected final void closeByError(int msgNumber, String additionalInfo) {
		if ((SBDumper.dumper() != null) &&
				(SBDumper.dumper().getLevel().fpcOrdinal() != 0)) {
			SBDumper.dumper().writeString(TSBDumperDetailLevel.ddlDebug, getInternalObjectID(), "SSH", "SBSSHServer",
					"TElSSHServer", "CloseByError", SBStrUtils.intToStr(msgNumber) +
					", " + additionalInfo);
		}
		// The disconnect message goes out before the channels are closed, and the connection is
		// dropped only after all channels are processed.
		ssh2SendDisconnect(msgNumber, encodeString(additionalInfo));
		int i = 0;
		// Closing a channel can remove it from FChannels. The index moves on only if the same
		// entry is still at position i; otherwise the entry that shifted into i is handled next.
		while (FChannels.getCount() > i) {
			TElSSHServerTunnelConnection pc = (TElSSHServerTunnelConnection)(FChannels.getItem
			(i));
			if (pc != null) {
				pc.doClose(TSSHCloseType.ctError);
			}
			if (FChannels.getCount() > i) {
				if (FChannels.getItem(i) == pc) {
					i++;
				}
			}
		}
		doCloseConnection();
	}

	public final void close(int msgNumber, String additionalInfo) {
		if ((SBDumper.dumper() != null) &&
				(SBDumper.dumper().getLevel().fpcOrdinal() != 0)) {
			SBDumper.dumper().writeString(TSBDumperDetailLevel.ddlTrace, getInternalObjectID(), "SSH", "SBSSHServer",
					"TElSSHServer", "Close", SBStrUtils.intToStr(msgNumber) +
					", " + additionalInfo);
		}
		SBUtils.checkLicenseKey();
		if (SBUtils.swSLicenseKeySet() && !SBUtils.swSPackageIncluded(0x0E)) {
			throw new EElLicenseError("Your ObnoRix license key doesn't enable the requested functionality. Please check if you have a license for the components that you are trying to use.");
		}
		// The shutdown runs under the write lock so that no received data is analysed while the
		// channels and state are torn down.
		FSharedResource.waitToWrite();
		try {
			closeByError(msgNumber, additionalInfo);
			// Resetting to ssBefore after the disconnect lets the object be used for a new
			// session.
			FServerState = TSSHServerState.ssBefore;
		} finally {
			FSharedResource.done();
		}
	}

	@Override
	public void close(boolean rapid) {
		if ((SBDumper.dumper() != null) &&
				(SBDumper.dumper().getLevel().fpcOrdinal() != 0)) {
			SBDumper.dumper().writeString(TSBDumperDetailLevel.ddlTrace, getInternalObjectID(), "SSH", "SBSSHServer",
					"TElSSHServer", "Close", "");
		}
		SBUtils.checkLicenseKey();
		if (SBUtils.swSLicenseKeySet() && !SBUtils.swSPackageIncluded(0x0E)) {
			throw new EElLicenseError("Your ObnoRix license key doesn't enable the requested functionality. Please check if you have a license for the components that you are trying to use.");
		}
		FSharedResource.waitToWrite();
		try {
			if ((SBDumper.dumper() != null) &&
					(SBDumper.dumper().getLevel().fpcOrdinal() != 0)) {
				doDebug("Closing SSH Server", 1);
			}
			int i = 0;
			// Same removal-tolerant walk as in closeByError, because close can take a channel out
			// of FChannels while it is being iterated.
			while (FChannels.getCount() > i) {
				TElSSHTunnelConnection pc = (TElSSHServerTunnelConnection)(FChannels.getItem
				(i));
				if (pc != null) {
					pc.close(false);
				}
				if (FChannels.getCount() > i) {
					if (FChannels.getItem(i) == pc) {
						i++;
					}
				}
			}
			// inherited
			super.close(rapid);
			FServerState = TSSHServerState.ssBefore;
		} finally {
			FSharedResource.done();
		}

	}

	public final void dataAvailable() throws ClassNotFoundException {
		TSBInteger len = new TSBInteger();
		FSharedResource.waitToWrite();
		try {
			// With nothing outstanding, the call reads nothing and the buffer is not analysed.
			if (FInBufferNeeded != 0) {
				// FInBuffer must hold FInBufferIndex + FInBufferNeeded bytes. For example, 100
				// bytes already buffered plus 40 still needed means a size of at least 140.
				if (((FInBuffer != null ? FInBuffer.length : 0) < FInBufferIndex + FInBufferNeeded)) {
					byte[][] inBuf = {FInBuffer};
					SBSSHCommon.sshMemoryManager().resizeArray(inBuf, FInBufferIndex + FInBufferNeeded, FUseArrayManager);
					FInBuffer = inBuf[0];
				}
				// The receive buffer only needs to hold one read of at most FInBufferNeeded bytes.
				if ((FRecvBuffer != null ? FRecvBuffer.length : 0) < FInBufferNeeded) {
					byte[][] recvBuf = {FRecvBuffer};
					SBSSHCommon.sshMemoryManager().resizeArray(recvBuf, FInBufferNeeded, FUseArrayManager);
					FRecvBuffer = recvBuf[0];
				}
				byte[] rcvBuf = FRecvBuffer;
				try {
					byte[][] recvBuf = {FRecvBuffer};
					doReceive(recvBuf, FInBufferNeeded, len);
					FRecvBuffer = recvBuf[0];
				} finally {
					// the receiver may have replaced the buffer; copy the data back into the original one
					if (FRecvBuffer != rcvBuf) {
						// The length is clamped to FInBufferNeeded so the copy cannot go past the
						// original buffer or the space reserved in FInBuffer.
						if (TSBInteger.greater(len, FInBufferNeeded)) {
							TSBInteger.assign(FInBufferNeeded).fpcDeepCopy(len);
						}
						SBBufferUtils.sbMove(FRecvBuffer, 0, rcvBuf, 0, TSBInteger.assign(len));
						FRecvBuffer = rcvBuf;
					}
				}
				SBBufferUtils.sbMove(FRecvBuffer, 0, FInBuffer, FInBufferIndex, TSBInteger
						.assign(len));
				// A read of zero bytes leaves the counters unchanged and does not trigger
				// analysis.
				if (TSBInteger.greater(len, 0)) {
					FInBufferIndex = TSBInteger.assign(TSBInteger.plus(FInBufferIndex, len));
					FInBufferNeeded = TSBInteger.assign(TSBInteger.minus(FInBufferNeeded, len));
					if ((SBDumper.dumper() != null) &&
							(SBDumper.dumper().getLevel().fpcOrdinal() != 0) &&
							(FDebugLevel == 4) && (FInBufferNeeded < 0)) {
						doDebug("InBufferNeeded is less than 0 (" + SBStrUtils
								.intToStr(FInBufferNeeded) + ") [2]", 4);
					}
					// The buffer is analysed once the requested amount has arrived. In the state
					// with ordinal 1, every partial read is analysed as well.
					if ((FInBufferNeeded <= 0) || (FServerState.fpcOrdinal() == 1)) {
						analyseBuffer();
					}
				}
			}
		} finally {
			FSharedResource.done();
		}

	}

	public final void openServerForwarding(String localHost, int localPort, String originatorHost, int originatorPort, TObject freeContext) {
		if ((SBDumper.dumper() != null) &&
				(SBDumper.dumper().getLevel().fpcOrdinal() != 0)) {
			SBDumper.dumper().writeString(TSBDumperDetailLevel.ddlDebug, getInternalObjectID(), "SSH", "SBSSHServer",
					"TElSSHServer", "OpenServerForwarding", localHost +
					", " + SBStrUtils.intToStr(localPort) +
					", " + originatorHost +
					", " + SBStrUtils.intToStr(originatorPort));
		}
		FSharedResource.waitToWrite();
		try {
			TElSSHServerTunnelConnection[] ch = {null};
			ssh2CreateChannel(null, ch);
			// freeContext is stored as the channel's data.
			ch[0].setData(freeContext);
			// The fixed window of 131072 bytes is four times the 32768-byte maximum packet size.
			ch[0].setWindowSize(131072);
			ch[0].setMaxPacketSize(32768);
			ch[0].FServerPF = true;
			ch[0].FServerPFLocalHost = localHost;
			ch[0].FServerPFLocalPort = localPort;
			ch[0].FPFOrigHost = originatorHost;
			ch[0].FPFOrigPort = originatorPort;
			// The channel's fields are filled in before the open request is sent, so they are
			// already in place when the client's reply is handled.
			ssh2SendChannelOpenForwardedTcpIp(ch[0], localHost, localPort, originatorHost, originatorPort);
		} finally {
			FSharedResource.done();
		}
	}

	public final void openX11Forwarding(String host, int port, TObject data) {
		if (SBDumper.dumper() != null && SBDumper.dumper().getLevel().fpcOrdinal() != 0) {
			SBDumper.dumper().writeString(TSBDumperDetailLevel.ddlDebug, getInternalObjectID(), "SSH", "SBSSHServer", "TElSSHServer", "OpenX11Forwarding", "" + host + ", " + SBStrUtils.intToStr(port));
		}
		// Channel creation, setup and the open request all run under the shared write lock. The
		// finally block releases it even if sending throws.
		FSharedResource.waitToWrite();
		try
		{
			TElSSHServerTunnelConnection[] tunnel = { null };
			// The callee fills the one-element holder with the new channel, so the channel is only
			// read after the call returns.
			ssh2CreateChannel(null, tunnel);
			TElSSHServerTunnelConnection connection = tunnel[0];
			connection.setData(data);
			// Window size, packet size and the X11 fields are set before the open request is sent.
			connection.setWindowSize(131072);
			connection.setMaxPacketSize(32768);
			connection.FX11F = true;
			connection.FX11Host = host;
			connection.FX11Port = port;
			ssh2SendChannelOpenX11(connection, host, port);
		}
		finally
		{
			FSharedResource.done();
		}
	}

	/**
	 *  Analyses InBuffer and processes the received SSH data
	 */
	protected final void analyseBuffer() throws ClassNotFoundException {
		int i;
		byte[] mac = new byte[0];
		boolean packetCorrupted;

		if ((!FObfuscateHandshake || FObfuscationSeedReceived)) {
			if (FServerState.fpcOrdinal() == 1) {
				i = 0;
				while (i < FInBufferIndex) {
					// May need to deobfuscate
					if (FObfuscateHandshake && (FInBufferDeobfuscatedBytes <= i)) {
						deobfuscateInput(FInBuffer, i, 1);
						FInBufferDeobfuscatedBytes = i + 1;
					}

					if (FInBuffer[i] == ((byte) '\n')) {
						if (SBStrUtils.memPos(TByteArrayConst.assign(SBSSHConstants.SSH_IDENTIFIER), SBUtils.constLength(SBSSHConstants.SSH_IDENTIFIER), FInBuffer, i) != 0) {
							FInBufferNeeded = 255;
							FInBufferIndex = 0;
						}

						// A CR before the LF is left out of the identification text, so CRLF and a
						// bare LF both end the line.
						if ((i > 0) && ((FInBuffer[i - 1] & 0xFF & 0xFF) == (byte)'\r'))
							parseClientIdentificationString(FInBuffer, i - 1);
						else
							parseClientIdentificationString(FInBuffer, i);

						FServerState = TSSHServerState.ssIdentificationLineReceived;
						// KEXINIT is sent only if parsing the identification raised no error.
						if (FLastError == 0) {
							ssh2SendKexInit();
						}

						// Bytes after the newline already belong to the first binary packet. They
						// are moved to FInSpool and replayed by the loop below, after the receive
						// state has been reset to expect a header.
						if (FInBufferIndex > i + 1) {
							FInSpool = (byte[])system.fpc_setlength_dynarr_generic(FInSpool, new byte[FInBufferIndex - (i + 1)], false, true);
							SBBufferUtils.sbMove(FInBuffer, i + 1, FInSpool, 0, FInBufferIndex - (i + 1));
						}

						FReceiveState = TSSHReceiveState.rsRecordHeaderWanted;
						// Sanitize the input buffer
						FInBufferIndex = 0;
						FInBufferNeeded = 8;
						// Reset the obfuscation counter
						if (FObfuscatePackets) {
							FInBufferDeobfuscatedBytes = 0;
						}

						while ((FInSpool == null ? 0 : FInSpool.length) > 0 && FLastError == 0) {
							dataAvailable();
						}

						return;
					}
					i++;
				}
				// Sanity check
				if (FInBufferIndex >= 4) {
					// With at least 4 bytes received, the SSH identifier has to be found in the buffer
					if (SBStrUtils.memPos(TByteArrayConst.assign(SBSSHConstants.SSH_IDENTIFIER), SBUtils.constLength(SBSSHConstants.SSH_IDENTIFIER), FInBuffer, FInBufferIndex) >= 0) {
						if (FInBufferIndex >= 255) {
							doError(1);
							doCloseConnection();
							return;
						}
					}
					else {
						doError(1);
						doCloseConnection();
						return;
					}
				}
				else {
					if (FInBufferIndex >= 255) {
						doError(1);
						doCloseConnection();
						return;
					}
				}
			}
			else {
				if (FReceiveState.fpcOrdinal() != 0) {
					if (FReceiveState.fpcOrdinal() == 1) {
						// Deobfuscate the input buffer
						if (FObfuscatePackets) {
							deobfuscateInput(FInBuffer, FInBufferDeobfuscatedBytes, FInBufferIndex - FInBufferDeobfuscatedBytes);
							FInBufferDeobfuscatedBytes = FInBufferIndex;
						}

						// Before keys are active, packets are parsed as received, with only the
						// padding cut off.
						if (FSSH2State.fpcOrdinal() != 1) {
							ssh2ParseOnTransportLayer(FInBuffer, FInBufferIndex - FPaddingSize);
						}
						else {
							// Validating MAC before parsing, if needed
							packetCorrupted = false;
							// MAC ids 19 and 20 are checked before decryption, over the raw header
							// kept in FPreDecryptedBuf plus the still-encrypted body. Other MACs
							// are checked after decryption, over FInBufferHeader plus the plain
							// body.
							if ((FSSH2Params.MacAlgorithmCS == 19 || FSSH2Params.MacAlgorithmCS == 20)) {
								if (FInBufferIndex - SBSSHConstants.SSH2MacDigestSizes[FSSH2Params.MacAlgorithmCS] < 0) {
									packetCorrupted = true;
									FInBufferIndex = SBSSHConstants.SSH2MacDigestSizes[FSSH2Params.MacAlgorithmCS];
								}
								mac = (byte[])system.fpc_setlength_dynarr_generic(mac, new byte[SBSSHConstants.SSH2MacDigestSizes[FSSH2Params.MacAlgorithmCS]], false, true);
								SBBufferUtils.sbMove(FInBuffer, FInBufferIndex - SBSSHConstants.SSH2MacDigestSizes[FSSH2Params.MacAlgorithmCS], mac, 0, SBSSHConstants.SSH2MacDigestSizes[FSSH2Params.MacAlgorithmCS]);
								if (!ssh2ValidateMAC(FPreDecryptedBuf, 0, FPreDecryptedBuf == null ? 0 : FPreDecryptedBuf.length, FInBuffer, FInBufferOffset, FInBufferIndex - FInBufferOffset - SBSSHConstants.SSH2MacDigestSizes[FSSH2Params.MacAlgorithmCS], mac)) {
									packetCorrupted = true;
								}
							}

							if (packetCorrupted) {
								doError(105);
								closeByError(5, "Invalid MAC");
								return;
							}
							else {
								// The raw copy is released once the MAC has passed.
								byte[][] preDecryptedHolder = { FPreDecryptedBuf };
								SBUtils.releaseArray(preDecryptedHolder);
								FPreDecryptedBuf = preDecryptedHolder[0];
							}

							// For cipher ids 31–36 everything after FInBufferOffset, tag included,
							// goes to decryption, and no separate MAC check follows.
							if ((FSSH2Params.EncryptionAlgorithmCS == 31 || FSSH2Params.EncryptionAlgorithmCS == 32 || FSSH2Params.EncryptionAlgorithmCS == 33 || FSSH2Params.EncryptionAlgorithmCS == 34 || FSSH2Params.EncryptionAlgorithmCS == 35 || FSSH2Params.EncryptionAlgorithmCS == 36)) {
								i = FInBufferIndex - FInBufferOffset;
							}
							else {
								i = FInBufferIndex - FInBufferOffset - SBSSHConstants.SSH2MacDigestSizes[FSSH2Params.MacAlgorithmCS];
							}

							byte[][] bufferHolder = { FInBuffer };
							packetCorrupted = !ssh2DecryptPacket(FInBuffer, FInBufferOffset, bufferHolder, FInBufferOffset, i);
							FInBuffer = bufferHolder[0];

							if ((FSSH2Params.MacAlgorithmCS == 4 || FSSH2Params.MacAlgorithmCS == 16 || FSSH2Params.MacAlgorithmCS == 17 || FSSH2Params.MacAlgorithmCS == 18 || FSSH2Params.MacAlgorithmCS == 19 || FSSH2Params.MacAlgorithmCS == 20)) { }
							else {
								if (FInBufferIndex - SBSSHConstants.SSH2MacDigestSizes[FSSH2Params.MacAlgorithmCS] < 0) {
									packetCorrupted = true;
									FInBufferIndex = SBSSHConstants.SSH2MacDigestSizes[FSSH2Params.MacAlgorithmCS];
								}
								try {
									mac = (byte[])system.fpc_setlength_dynarr_generic(mac, new byte[SBSSHConstants.SSH2MacDigestSizes[FSSH2Params.MacAlgorithmCS]], false, true);
									SBBufferUtils.sbMove(FInBuffer, FInBufferIndex - SBSSHConstants.SSH2MacDigestSizes[FSSH2Params.MacAlgorithmCS], mac, 0, SBSSHConstants.SSH2MacDigestSizes[FSSH2Params.MacAlgorithmCS]);
									if (!ssh2ValidateMAC(FInBufferHeader, 0, FInBufferHeader == null ? 0 : FInBufferHeader.length, FInBuffer, 0, FInBufferIndex - SBSSHConstants.SSH2MacDigestSizes[FSSH2Params.MacAlgorithmCS], mac)) {
										packetCorrupted = true;
									}
								}
								finally {
									byte[][] macHolder = { mac };
									SBUtils.releaseArray(macHolder);
								}
							}

							if (packetCorrupted) {
								doError(105);
								closeByError(5, "Invalid MAC");
								return;
							}

							if ((FSSH2Params.MacAlgorithmCS == 16 || FSSH2Params.MacAlgorithmCS == 17 || FSSH2Params.MacAlgorithmCS == 18)) {
								// For MAC ids 16–18, one more byte is taken off the payload length
								// than for the others.
								ssh2ParseOnTransportLayer(FInBuffer, FInBufferIndex - FPaddingSize - SBSSHConstants.SSH2MacDigestSizes[FSSH2Params.MacAlgorithmCS] - 1);
							}
							else
								ssh2ParseOnTransportLayer(FInBuffer, FInBufferIndex - FPaddingSize - SBSSHConstants.SSH2MacDigestSizes[FSSH2Params.MacAlgorithmCS]);
						}

						// The next header read is 4 bytes for cipher ids 31–36, otherwise the
						// larger of 8 and the block size, plus the plain length field with
						// encrypt-then-MAC (19, 20) so that whole blocks follow it. For example, a
						// 16-byte block gives 16, or 20 with encrypt-then-MAC.
						if (FSSH2State.fpcOrdinal() == 1) {
							if ((FSSH2Params.EncryptionAlgorithmCS == 31 || FSSH2Params.EncryptionAlgorithmCS == 32 || FSSH2Params.EncryptionAlgorithmCS == 33 || FSSH2Params.EncryptionAlgorithmCS == 34 || FSSH2Params.EncryptionAlgorithmCS == 35 || FSSH2Params.EncryptionAlgorithmCS == 36)) {
								FInBufferNeeded = 4;
							}
							else
								FInBufferNeeded = SBSSHServer.max(8, FSSH2Params.EncCSBlockSize) + (FSSH2Params.MacAlgorithmCS == 19 || FSSH2Params.MacAlgorithmCS == 20 ? 4 : 0);
						}
						else {
							FInBufferNeeded = SBSSHServer.max(8, FSSH2Params.EncCSBlockSize);
						}
						// Re-init the input buffer
						FInBufferIndex = 0;
						// Reset the obfuscation counter
						if (FObfuscatePackets) {
							// The counter restarts because the next packet is written from index
							// 0.
							FInBufferDeobfuscatedBytes = 0;
						}
						FReceiveState = TSSHReceiveState.rsRecordHeaderWanted;
					}
				}
				else {
					FReceiveState = TSSHReceiveState.rsRecordWanted;
					// Deobfuscate the input buffer
					if (FObfuscatePackets) {
						deobfuscateInput(FInBuffer, FInBufferDeobfuscatedBytes, FInBufferIndex - FInBufferDeobfuscatedBytes);
						FInBufferDeobfuscatedBytes = FInBufferIndex;
					}

					ssh2ParseTransportLayerHeader(FInBuffer, FInBufferIndex);
				}
			}
		}
		else if (!FObfuscationFailed)
			parseObfuscationSeed();
		else {
			// Re-init the input buffer
			FInBufferIndex = 0;
			// And get ready to receive the obfuscation seed
			FInBufferNeeded = 16;
		}

	}

	/**
	 *  Parses packet length, sets InBufferNeeded and header data
	 *  @param buff buffer to read from
	 *  @param offset number of bytes available in the buffer
	 */
	protected final void ssh2ParseTransportLayerHeader(byte[] buff, int offset) throws ClassNotFoundException {
		int tmp;
		int size;
		// Exit immediately on a negative length
		if (offset < 0) {
			return;
		}

		if (SBDumper.dumper() != null && SBDumper.dumper().getLevel().fpcOrdinal() != 0) {
			doDebug("Executing " + "SSH2ParseTransportLayerHeader", 2);
		}

		if (FSSH2State.fpcOrdinal() == 1) {
			if ((FSSH2Params.MacAlgorithmCS == 19 || FSSH2Params.MacAlgorithmCS == 20)) {
				// For MAC ids 19/20 the undecrypted bytes are kept for the MAC check. The first 4
				// (length) bytes are excluded from decryption.
				FPreDecryptedBuf = (byte[])system.fpc_setlength_dynarr_generic(FPreDecryptedBuf, new byte[offset], false, true);
				SBBufferUtils.sbMove(buff, 0, FPreDecryptedBuf, 0, offset);
				tmp = 4;
				size = offset - tmp;
			}
			else {
				tmp = 0;
				size = offset;
			}

			byte[][] buffHolder = new byte[][]{buff};
			// Decryption is in place, and the holder picks up the buffer if the callee replaces
			// it.
			ssh2DecryptPacket(buff, tmp, buffHolder, tmp, size);
			buff = buffHolder[0];
		}

		if (FSSH2State.fpcOrdinal() == 1) {
			if ((FSSH2Params.EncryptionAlgorithmCS == 31 || FSSH2Params.EncryptionAlgorithmCS == 32 || FSSH2Params.EncryptionAlgorithmCS == 33 || FSSH2Params.EncryptionAlgorithmCS == 34 || FSSH2Params.EncryptionAlgorithmCS == 35 || FSSH2Params.EncryptionAlgorithmCS == 36)) {
				if (offset < 4) {
					return;
				}

				// Big-endian length with no padding byte in the header. Bytes 00 00 01 00 give
				// 256.
				FInBufferNeeded = ((((buff[1] & 0xFF & 0xFF) << 16) | ((buff[0] & 0xFF & 0xFF) << 24)) | ((buff[2] & 0xFF & 0xFF) << 8)) | (buff[3] & 0xFF & 0xFF);
				FInBufferHeader = (byte[])system.fpc_setlength_dynarr_generic(FInBufferHeader, new byte[4], false, true);
				SBBufferUtils.sbMove(buff, 0, FInBufferHeader, 0, 4);
				SBBufferUtils.sbMove(buff, 4, FInBuffer, 0, offset - 4);
				FInBufferIndex = offset - 4;
			}
			else {
				if (offset < 5) {
					return;
				}

				// Minus 1 because the padding-length byte is already consumed into the header.
				// Bytes 00 00 00 1C 0A give 27 needed and padding 10.
				FInBufferNeeded = (((((buff[1] & 0xFF & 0xFF) << 16) | ((buff[0] & 0xFF & 0xFF) << 24)) | ((buff[2] & 0xFF & 0xFF) << 8)) | (buff[3] & 0xFF & 0xFF)) - 1;
				FPaddingSize = (buff[4] & 0xFF & 0xFF);
				FInBufferHeader = (byte[])system.fpc_setlength_dynarr_generic(FInBufferHeader, new byte[5], false, true);
				SBBufferUtils.sbMove(buff, 0, FInBufferHeader, 0, 5);
				SBBufferUtils.sbMove(buff, 5, FInBuffer, 0, offset - 5);
				FInBufferIndex = offset - 5;
			}
		}
		else {
			if (offset < 5) {
				return;
			}

			FInBufferNeeded = (((((buff[1] & 0xFF & 0xFF) << 16) | ((buff[0] & 0xFF & 0xFF) << 24)) | ((buff[2] & 0xFF & 0xFF) << 8)) | (buff[3] & 0xFF & 0xFF)) - 1;
			FPaddingSize = (buff[4] & 0xFF & 0xFF);
			FInBufferHeader = (byte[])system.fpc_setlength_dynarr_generic(FInBufferHeader, new byte[5], false, true);
			SBBufferUtils.sbMove(buff, 0, FInBufferHeader, 0, 5);
			SBBufferUtils.sbMove(buff, 5, FInBuffer, 0, offset - 5);
			FInBufferIndex = offset - 5;
		}

		if (SBDumper.dumper() != null && SBDumper.dumper().getLevel().fpcOrdinal() != 0) {
			doDebug("Decrypted length header: " + formatBuf(buff, offset), 3);
		}

		if ((SBDumper.dumper() != null && SBDumper.dumper().getLevel().fpcOrdinal() != 0) && FDebugLevel == 4) {
			if (FInBufferNeeded < 0) {
				doDebug("InBufferNeeded is less than 0 " + SBStrUtils.intToStr(FInBufferNeeded) + ") [0]", 4);
			}
		}

		// Body bytes already copied past the header are counted as received. With offset 16 and a
		// 5-byte header, index is 11, so 27 needed becomes 16.
		FInBufferNeeded -= FInBufferIndex;
		if (FObfuscatePackets) {
			FInBufferDeobfuscatedBytes = FInBufferIndex;
		}

		if (FSSH2State.fpcOrdinal() == 1) {
			// Once keys are active the MAC trailer is also awaited. FInBufferOffset marks how many
			// body bytes were already decrypted here, and the later decryption starts there.
			FInBufferNeeded += SBSSHConstants.SSH2MacDigestSizes[FSSH2Params.MacAlgorithmCS];
			FInBufferOffset = FInBufferIndex;
		}

		if (FInBufferNeeded != 0) {
			// Only 0 < needed < 263168 is accepted. Anything else zeroes the counter and closes
			// the connection.
			if (!((FInBufferNeeded >= 263168) || (FInBufferNeeded < 0))) {
			}
			else {
				FInBufferNeeded = 0;
				doError(11);
				closeByError(2, "Invalid packet size");
				return;
			}
		}
		else {
			// A packet that fits entirely in the header block is parsed at once, and the buffer is
			// rearmed for the next header.
			ssh2ParseOnTransportLayer(FInBuffer, FInBufferIndex);
			// Re-init the input buffer
			FInBufferIndex = 0;
			FReceiveState = TSSHReceiveState.rsRecordHeaderWanted;
			if (FSSH2State.fpcOrdinal() == 1) {
				if ((FSSH2Params.EncryptionAlgorithmCS == 31 || FSSH2Params.EncryptionAlgorithmCS == 32 || FSSH2Params.EncryptionAlgorithmCS == 33 || FSSH2Params.EncryptionAlgorithmCS == 34 || FSSH2Params.EncryptionAlgorithmCS == 35 || FSSH2Params.EncryptionAlgorithmCS == 36)) {
					FInBufferNeeded = 4;
				}
				else
					FInBufferNeeded = SBSSHServer.max(8, FSSH2Params.EncCSBlockSize) + (FSSH2Params.MacAlgorithmCS == 19 || FSSH2Params.MacAlgorithmCS == 20 ? 4 : 0);
			}
			else
				FInBufferNeeded = SBSSHServer.max(8, FSSH2Params.EncCSBlockSize);
		}

		if ((SBDumper.dumper() != null && SBDumper.dumper().getLevel().fpcOrdinal() != 0) && FDebugLevel == 4) {
			if (FInBufferNeeded < 0) {
				doDebug("InBufferNeeded is less than 0 " + SBStrUtils.intToStr(FInBufferNeeded) + ") [1]", 4);
			}
		}
	}

	
	protected final void ssh2ParseOnTransportLayer(byte [] Buffer, int Buffer_Offset) throws ClassNotFoundException
	{
	  byte [] DecompressionBuf;
	  int DecompressionBufLen;
	  int pos = 0;

	  // A negative length ends parsing silently.
	  if (Buffer_Offset < 0)
	    return;

	  if (SBDumper.dumper() != null && SBDumper.dumper().getLevel().fpcOrdinal() != 0)
	    doDebug("Executing SSH2ParseOnTransportLayer", 2);

	  // first, decompress the message, if necessary
	  if ((FSSH2Params.CompAlgorithmCS == 1 || FSSH2Params.CompAlgorithmCS == 2) && FSSH2State.fpcOrdinal() == 1 && FZlibInitialized)
	  {
	    try 
	    {
	      ssh2DecompressPacket(Buffer, Buffer_Offset);
	    } 
	    catch (Exception e) 
	    {
	      // If the default handler claims the exception, it propagates. Otherwise the connection
	      // is closed and no message is dispatched.
	      if (SBBaseClasses.defaultExceptionHandler(e, getInternalObjectID()))
	        throw e;
	      else
	      {
	        doError(106);
	        closeByError(6, e.getMessage());
	        return;
	      }
	    }
	    // After decompression, the whole decompression buffer is the message.
	    DecompressionBuf = FDecompressionBuffer;
	    DecompressionBufLen = (FDecompressionBuffer == null) ? 0 : FDecompressionBuffer.length;
	  }
	  else
	  {
	    DecompressionBuf = Buffer;
	    DecompressionBufLen = Buffer_Offset;
	    pos = 0;
	  }

	  if (pos < DecompressionBufLen && SBDumper.dumper() != null && SBDumper.dumper().getLevel().fpcOrdinal() != 0)
	    doDebug("Received command: " + SBStrUtils.intToStr(DecompressionBuf[pos] & 0xff & 0xff), 1);

	  if (SBDumper.dumper() != null && SBDumper.dumper().getLevel().fpcOrdinal() != 0)
	    SBDumper.dumper().writeBinary(TSBDumperDetailLevel.ddlDebug, getInternalObjectID(), "SSH", "SBSSHServer", "TElSSHServer", "SSH2ParseOnTransportLayer", DecompressionBuf, pos, DecompressionBufLen);

	  // An empty message is not dispatched.
	  if (pos >= DecompressionBufLen)
	    return;

	  // Recorded before dispatch, so it already holds this message type while the handler runs.
	  FSSH2ClientLastMessage = DecompressionBuf[ (int)pos ] & 0xff & 0xff;

	  switch (DecompressionBuf[ (int)pos ] & 0xff & 0xff)
	  {
	    case 1: // SSH_MSG_DISCONNECT
	      ssh2ParseClientDisconnect(DecompressionBuf, DecompressionBufLen);
	      break;
	    case 2: // SSH_MSG_IGNORE
	      doSpecialMessageReceived(DecompressionBuf[pos] & 0xff & 0xff, DecompressionBuf, DecompressionBufLen);
	      break;
	    case 3: // SSH_MSG_UNIMPLEMENTED
	      doSpecialMessageReceived(DecompressionBuf[pos] & 0xff & 0xff, DecompressionBuf, DecompressionBufLen);
	      break;
	    case 4: // SSH_MSG_DEBUG
	      ssh2ParseClientDebug(DecompressionBuf, DecompressionBufLen);
	      break;
	    case 5: // SSH_MSG_SERVICE_REQUEST
	      ssh2ParseClientServiceRequest(DecompressionBuf, DecompressionBufLen);
	      break;
	    case 20: // SSH_MSG_KEXINIT
	      ssh2ParseKexInit(DecompressionBuf, DecompressionBufLen);
	      break;
	    case 21: // SSH_MSG_NEWKEYS
	      ssh2ParseClientNewkeys(DecompressionBuf, DecompressionBufLen);
	      break;
	    case 30: // the meaning of this message depends on the negotiated key exchange
	      // The flag is one-shot. When it is set, the next message 30 is dropped without parsing
	      // and the flag is cleared.
	      if (!FIgnoreNextKexPacket)
	        switch (FSSH2Params.KexAlgorithm)
	        {
	          case 1:
	          case 2:
	          {
	            ssh2ParseKexDHInit(DecompressionBuf, DecompressionBufLen);
	          }; break;
	          case 0:
	          case 3:
	          {
	            ssh2ParseKexDHGexRequestOld(DecompressionBuf, DecompressionBufLen);
	          }; break;
	          default:
	            if ((FSSH2Params.KexAlgorithm >= 24) && (FSSH2Params.KexAlgorithm <= 28))
	            {
	              ssh2ParseKexDHInit(DecompressionBuf, DecompressionBufLen);
	            }
	            else
	            {
	              if ((FSSH2Params.KexAlgorithm >= 6) && (FSSH2Params.KexAlgorithm <= 18))
	              {
	                ssh2ParseKexECDHInit(DecompressionBuf, DecompressionBufLen);
	              }
	              else
	              {
	                switch (FSSH2Params.KexAlgorithm)
	                {
	                  case 19:
	                  {
	                    ssh2ParseKexC25519Init(DecompressionBuf, DecompressionBufLen);
	                  }; break;
	                  case 20:
	                  {
	                    ssh2ParseKexC448Init(DecompressionBuf, DecompressionBufLen);
	                  }; break;
	                  // Any key exchange value not listed above ends the connection on message 30.
	                  default:
	                    doError(3);
	                    closeByError(2, "Invalid packet");
	                    break;
	                }
	              }
	            }
	          break;
	        }
	      else
	        FIgnoreNextKexPacket = false;
	      break;
	    case 31:
	      ssh2ParseKexRSASecret(DecompressionBuf, DecompressionBufLen);
	      break;
	    case 32:
	      ssh2ParseKexDHGexInit(DecompressionBuf, DecompressionBufLen);
	      break;
	    case 34:
	      ssh2ParseKexDHGexRequest(DecompressionBuf, DecompressionBufLen);
	      break;
	    default:
	    {
	      int msg = DecompressionBuf[ (int)pos ] & 0xff & 0xff;
	      // Messages 50 to 79 need a service ordinal of at least 1. Messages 80 to 127 need
	      // ordinal 2 and finished authentication. Otherwise G_EnforceStrictServiceOrder chooses
	      // between closing the connection and treating the message as unrecognized.
	      if ((msg >= 50) && (msg <= 79))
	      {
	        // user authentication protocol messages
	        if (FActiveService.fpcOrdinal() >= 1)
	          ssh2ParseOnUserauthLayer(DecompressionBuf, DecompressionBufLen);
	        else
	          if (SBSSHServer.G_EnforceStrictServiceOrder)
	          {
	            doError(102);
	            closeByError(2, "Premature use of 'ssh-userauth'");
	          }
	          else
	            ssh2ParseUnrecognizedMessage(DecompressionBuf, DecompressionBufLen);
	      }
	      else if ((msg >= 80) && (msg <= 127))
	      {
	        // connection protocol messages
	        if (FActiveService.fpcOrdinal() == 2 && FSSH2AuthenticationPassed)
	          ssh2ParseOnConnectionLayer(DecompressionBuf, DecompressionBufLen);
	        else
	          if (SBSSHServer.G_EnforceStrictServiceOrder)
	          {
	            doError(102);
	            closeByError(2, "Premature use of 'ssh-connection'");
	          }
	          else
	            ssh2ParseUnrecognizedMessage(DecompressionBuf, DecompressionBufLen);
	      }
	      else
	        ssh2ParseUnrecognizedMessage(DecompressionBuf, DecompressionBufLen);
	    }
	      break;
	  };

	  // Every dispatched packet advances the client sequence number, including a dropped
	  // key-exchange packet and an unrecognized one, because ssh2ValidateMAC hashes this counter.
	  // The early returns above (negative length, empty buffer, decompression failure) leave it
	  // unchanged.
	  FSSH2ClientSequenceNumber++;
	}

	
	protected final void ssh2ParseOnUserauthLayer(byte [] Buffer, int Buffer_Offset)
	{
	  if (SBDumper.dumper() != null && SBDumper.dumper().getLevel().fpcOrdinal() != 0)
	    doDebug("Executing SSH2ParseOnUserauthLayer", 2);

	  // Once authentication has passed, authentication messages are dropped with no reply.
	  if (!FSSH2AuthenticationPassed)
	  {
	    switch (Buffer[ (int)0 ] & 0xff & 0xff)
	    {
	      case 50: // SSH_MSG_USERAUTH_REQUEST
	          ssh2ParseClientUserauthRequest(Buffer, Buffer_Offset);
	        	 break;
	      case 61: // SSH_MSG_USERAUTH_INFO_RESPONSE
	    	  // An info response is parsed only after method 16 was last used. Otherwise it is
	    	  // dropped silently, not reported as unrecognized.
	    	  if (FSSH2LastUserauthMethod == 16)
	          ssh2ParseClientUserauthInfoResponse(Buffer, Buffer_Offset);
	    	  break;
	      default:
	        ssh2ParseUnrecognizedMessage(Buffer, Buffer_Offset);
	    };
	  }
	}

	protected final void ssh2ParseOnConnectionLayer(byte [] Buffer, int Buffer_Offset)
	{
		if (SBDumper.dumper() != null && SBDumper.dumper().getLevel().fpcOrdinal() != 0)
			doDebug("Executing SSH2ParseOnConnectionLayer", 2);
		switch (Buffer[ (int)0 ] & 0xff & 0xff) 
		{
		case 80: // SSH_MSG_GLOBAL_REQUEST
			ssh2ParseClientGlobalRequest(Buffer, Buffer_Offset);
			return;
		// Replies to global requests are consumed with no action.
		case 81: // SSH_MSG_REQUEST_SUCCESS
		case 82: // SSH_MSG_REQUEST_FAILURE
			return;
		case 90: // SSH_MSG_CHANNEL_OPEN
			ssh2ParseClientChannelOpen(Buffer, Buffer_Offset);
			return;
		case 91: // SSH_MSG_CHANNEL_OPEN_CONFIRMATION
			ssh2ParseClientChannelOpenConfirmation(Buffer, Buffer_Offset);
			return;
		case 92: // SSH_MSG_CHANNEL_OPEN_FAILURE
			ssh2ParseClientChannelOpenFailure(Buffer, Buffer_Offset);
			return;
		case 93: // SSH_MSG_CHANNEL_WINDOW_ADJUST
			ssh2ParseClientChannelWindowAdjust(Buffer, Buffer_Offset);
			return;
		case 94: // SSH_MSG_CHANNEL_DATA
			ssh2ParseClientChannelData(Buffer, Buffer_Offset);
			return;
		case 95: // SSH_MSG_CHANNEL_EXTENDED_DATA
			ssh2ParseClientChannelExtendedData(Buffer, Buffer_Offset);
			return;
		case 96: // SSH_MSG_CHANNEL_EOF
			ssh2ParseClientChannelEOF(Buffer, Buffer_Offset);
			return;
		case 97: // SSH_MSG_CHANNEL_CLOSE
			ssh2ParseClientChannelClose(Buffer, Buffer_Offset);
			return;
		case 98: // SSH_MSG_CHANNEL_REQUEST
			ssh2ParseClientChannelRequest(Buffer, Buffer_Offset);
			return;
		case 99: // SSH_MSG_CHANNEL_SUCCESS
			ssh2ParseClientChannelSuccess(Buffer, Buffer_Offset);
			return;
		case 100: // SSH_MSG_CHANNEL_FAILURE
			ssh2ParseClientChannelFailure(Buffer, Buffer_Offset);
			return;
		default:
			ssh2ParseUnrecognizedMessage(Buffer, Buffer_Offset);
		}
	}

	protected final byte [] ssh2ComputeMAC(byte [] Buffer, int Buffer_Offset, int BufLen, byte [] AdditionalBuffer, int AdditionalBuffer_Offset, int AdditBufLen, int PacketID, int Algorithm, byte [] Key)
	{
	  byte [] Result = new byte[0];
	  TElHashFunction hash;
	  if (SBDumper.dumper() != null && SBDumper.dumper().getLevel().fpcOrdinal() != 0)
	    doDebug("Executing SSH2ComputeMAC(2)", 2);

	  // Algorithm 4 gives an empty MAC, and a negative length gives the same.
	  if ((Algorithm == 4) || (BufLen < 0))
	  {
	    return SBUtils.emptyArray();
	  }

	  TElHMACKeyMaterial hkm = new TElHMACKeyMaterial(FCryptoProviderManager, null);
	  hkm.setKey(Key);
	  try
	  {
	    hash = new TElHashFunction(ssh2GetHMACAlgorithmConstant(Algorithm), hkm);
	  }
	  catch (Exception e)
	  {
	    if (SBBaseClasses.defaultExceptionHandler(e, getInternalObjectID()))
	      throw e;
	    SBUtils.freeAndNil(new Object[] {hkm});
	    return SBUtils.emptyArray();
	  }
	  try
	  {
	    // For 10 to 13, the sequence number becomes an 8-byte big-endian nonce. For example, 258
	    // gives 00 00 00 00 00 00 01 02.
	    if ((Algorithm >= 10) && (Algorithm <= 13))
	    {
	      // these algorithms take the sequence number as a 64-bit nonce
	      byte[] buf = new byte[8];
	        buf[ 0 ] = (byte)(((long)PacketID >>> 56) & 0xff & 0xff);  
	        buf[ 1 ] = (byte)(((long)PacketID >>> 48) & 0xff & 0xff);
	        buf[ 2 ] = (byte)(((long)PacketID >>> 40) & 0xff & 0xff);
	        buf[ 3 ] = (byte)(((long)PacketID >>> 32) & 0xff & 0xff);   
	        buf[ 4 ] = (byte)((long)PacketID >>> 24 & 0xff & 0xff);
	        buf[ 5 ] = (byte)((long)PacketID >>> 16 & 0xff & 0xff);
	        buf[ 6 ] = (byte)((long)PacketID >>> 8 & 0xff & 0xff);     
	        buf[ 7 ] = (byte)((long)PacketID & 0xff & 0xff);
	        
	        hkm.setNonce(buf);
	    }
	    else
	    {
	      // the sequence number is hashed in front of the packet
	      byte [] buf = new byte[4];
	        buf[ 0 ] = (byte)((long)PacketID >>> 24 & 0xff & 0xff);
	        buf[ 1 ] = (byte)((long)PacketID >>> 16 & 0xff & 0xff);
	        buf[ 2 ] = (byte)((long)PacketID >>> 8 & 0xff & 0xff);
	        buf[ 3 ] = (byte)((long)PacketID & 0xff & 0xff);
	      
	        hash.update(buf, 0, 4);
	    }
	    hash.update(Buffer, Buffer_Offset, BufLen);

	    // The one-buffer overload passes length 0, so no extra data is hashed.
	    if (AdditBufLen > 0)
	      hash.update(AdditionalBuffer, AdditionalBuffer_Offset, AdditBufLen);

	     	   byte [] buf_t2 = hash.finish();
			   // The digest is resized to the length the table lists for the algorithm, so a
			   // shortened MAC keeps only the leading bytes.
			   buf_t2 = (byte[])system.fpc_setlength_dynarr_generic(SBBufferUtils.cloneArray(buf_t2), new byte[SBSSHConstants.SSH2MacDigestSizes[Algorithm]], false, true);
	      Result = buf_t2;
	  }
	  finally
	  {

	    SBUtils.freeAndNil(new Object[] {hash});
	    SBUtils.freeAndNil(new Object[] {hkm});
	  }
	  return Result;
	}

	/**
	 * Outgoing MAC: uses the server sequence number and the server-to-client algorithm and key.
	 */
	protected final byte [] ssh2ComputeMAC(byte [] Buffer, int Buffer_Offset, int BufLen)
	{
	  if (SBDumper.dumper() != null && SBDumper.dumper().getLevel().fpcOrdinal() != 0)
	    doDebug("Executing SSH2ComputeMAC", 2);

	  return ssh2ComputeMAC(Buffer, Buffer_Offset, BufLen, Buffer, 0, 0,
	    FSSH2ServerSequenceNumber, FSSH2Params.MacAlgorithmSC, FSSH2Params.MacKeySC);
	}

	protected final boolean ssh2ValidateMAC( byte [] Buffer, int Buffer_Offset, int BufLen, byte [] MAC, int MAC_Offset, int MACLen, byte [] MACBuffer)
	{
	  byte[] b = null;

	  boolean Result = true;

	  // Negative lengths fail even when no MAC is in use.
	  if ((BufLen < 0) || (MACLen < 0))
	    return false;

	  if (SBDumper.dumper() != null && SBDumper.dumper().getLevel().fpcOrdinal() != 0)
	    doDebug("Executing SSH2ValidateMAC", 2);

	  // With client-to-server algorithm 4, every packet is accepted without a MAC check.
	  if (FSSH2Params.MacAlgorithmCS == 4)
	    return Result;

	  // The bytes passed as MAC are hashed after Buffer as extra data. The digest is then compared
	  // with MACBuffer, using the client sequence number and the client-to-server algorithm and
	  // key.
	  b = ssh2ComputeMAC(Buffer, Buffer_Offset, BufLen, MAC, MAC_Offset, MACLen,
	    FSSH2ClientSequenceNumber, FSSH2Params.MacAlgorithmCS, FSSH2Params.MacKeyCS);
	  // A null digest or a null expected MAC compares as zero length.
	  boolean aresame = SBBufferUtils.compareHashes(b, 0, (b == null) ? 0 : b.length, MACBuffer, 0, (MACBuffer == null) ? 0 : MACBuffer.length);
	  Result = aresame;
	  return Result;
	}

	
	/**
	 * On the first call, the 64-bit counter is loaded from bytes 4 to 11 of FServerIV and used
	 * unchanged. Each later call adds one, carrying from the low word into the high word. For
	 * example, high 0, low -1 becomes high 1, low 0.
	 */
	public static final byte [] /* TBytes */ $ssh2EncryptPacket$1931$generateAEADNonce_OpenSSH(TSSH2EncryptPacketFrame frame)
	{
	byte [] result = new byte[ 12 ];
	
	if (((frame.$self.FServerIV != null) ? frame.$self.FServerIV.length : 0) >= 4)
	SBBufferUtils.sbMove(frame.$self.FServerIV, 0, result, 0, 4);
	if (!frame.$self.FServerCounterSet)
	{
		frame.$self.FServerCounterHigh = SBUtils.swapUInt32(frame.$self.FServerIV, 4);
		
		frame.$self.FServerCounterLow = SBUtils.swapUInt32(frame.$self.FServerIV, 8);
		frame.$self.FServerCounterSet = true;
	}
	else 
	if (frame.$self.FServerCounterLow != -1)
		frame.$self.FServerCounterLow += 1;
	else
	{
		frame.$self.FServerCounterLow = 0;
		if (frame.$self.FServerCounterHigh != -1)
			frame.$self.FServerCounterHigh += 1;
		else
			frame.$self.FServerCounterHigh = 0;
	}
	
		// counter is written big-endian after the 4-byte IV prefix
		byte [][] resultRef = {result};
		int [] tmp = {4};
		SBUtils.swapUInt32(frame.$self.FServerCounterHigh, resultRef, tmp);
		tmp[0] = 8;
		SBUtils.swapUInt32(frame.$self.FServerCounterLow, resultRef, tmp);
	
	return resultRef[0];
	}

	/**
	 * This nonce holds the counter value from before the increment, and the counter is never
	 * seeded from FServerIV. Layout: IV bytes 0 to 3, then the high word, then the low word, both
	 * big-endian.
	 */
	public static final byte[] /* TBytes */ $ssh2EncryptPacket$1931$generateAEADNonce(TSSH2EncryptPacketFrame frame) 
	{
		byte [] lowPart = new byte[] {};
		byte [] highPart = new byte[] {};
		byte [] result = new byte[] {};

		byte [][] lowRef = {lowPart};
		SBUtils.swapUInt32(frame.$self.FServerCounterLow, lowRef);
		lowPart = lowRef[0];
		byte [][] highRef = {highPart};
		SBUtils.swapUInt32(frame.$self.FServerCounterHigh, highRef);
		highPart = highRef[0];
		
		if (frame.$self.FServerCounterLow != -1)
			frame.$self.FServerCounterLow = frame.$self.FServerCounterLow + 1;
		else 
		{
			frame.$self.FServerCounterLow = 0;
			if (frame.$self.FServerCounterHigh != -1)
				frame.$self.FServerCounterHigh = frame.$self.FServerCounterHigh + 1;
			else
				frame.$self.FServerCounterHigh = 0;
		}
		result = new byte[12];

		if (((frame.$self.FServerIV != null) ? frame.$self.FServerIV.length : 0) >= 4)
		SBBufferUtils.sbMove(frame.$self.FServerIV, 0, result, 0, 4);
		SBBufferUtils.sbMove(highPart, 0, result, 4, 4);
		SBBufferUtils.sbMove(lowPart, 0, result, 8, 4);
		return result;
	}

	
	/**
	 * Bytes 0 to 7 are zero. For example, sequence number 5 gives eleven zero bytes followed by
	 * 05.
	 */
	public static final byte[] /* TBytes */ $ssh2EncryptPacket$1931$generateChaChaAEADNonce(TSSH2EncryptPacketFrame frame)
	{
	byte[] tempNonce = new byte[12];
	int i;
	
	for (i = 0; i <= 7; i++) 
	tempNonce[i] = 0;
	
	// the server sequence number fills the last four bytes
	byte [][] nonceRef = {tempNonce};
	int [] index = {8};
	SBUtils.swapUInt32(frame.$self.FSSH2ServerSequenceNumber, nonceRef, index);
	
	return nonceRef[0];
	}

    protected final byte[] ssh2EncryptPacket(byte[] Buf, byte[][] OutBuf, int Len) {
  try {
    TSSH2EncryptPacketFrame $_fpc_nestedvars = new TSSH2EncryptPacketFrame();
    $_fpc_nestedvars.$self = this;
    byte[] Result = null;
    byte[] Tag;
    byte[] Temp;
    byte[] Nonce;
    byte[] aad;
    byte[] LenBuf;
    Tag = (new byte[16]);
    Result = (new byte[0]);
    Temp = (new byte[0]);
    Nonce = (new byte[0]);
    aad = (new byte[0]);
    LenBuf = (new byte[0]);
    if ((SBDumper.dumper() != null) && (SBDumper.dumper().getLevel().fpcOrdinal() != 0))
		    $_fpc_nestedvars.$self.doDebug("Executing SSH2EncryptPacket", 2);
		// Here OutBuf is not written; only the MAC over the first Len bytes of FOutBuffer is
		// returned.
		if (($_fpc_nestedvars.$self.FEncryptionAlgorithmSC == 14) || ($_fpc_nestedvars.$self.FOutputCrypto == null)) {
			Result = ssh2ComputeMAC($_fpc_nestedvars.$self.FOutBuffer, 0, Len);
    } else {
		try {
		if (($_fpc_nestedvars.$self.FEncryptionAlgorithmSC == 35) || ($_fpc_nestedvars.$self.FEncryptionAlgorithmSC == 36)) {
			//chacha20-poly1305 - no MAC is used, authentication is computed with keyed Poly1305

			Nonce = $ssh2EncryptPacket$1931$generateChaChaAEADNonce($_fpc_nestedvars);
			// Without a length cipher the method returns the empty result and leaves OutBuf
			// unwritten.
			if ($_fpc_nestedvars.$self.FOutputCrypto1 != null) {
				//encrypt the packet length with FOutputCrypto1, the result is used as AAD
				byte[][] tempRef_1 = new byte[][] { LenBuf };
				int tempVal_2 = (Len - 4);
				// The length field excludes its own 4 bytes, so Len 36 stores 32.
				SBUtils.swapUInt32(tempVal_2, tempRef_1);
				LenBuf = tempRef_1[0];
				$_fpc_nestedvars.$self.FOutputCrypto1.setNonce(Nonce);
				aad = (byte[]) system.fpc_setlength_dynarr_generic(aad, new byte[4], false, true);
				byte[][] tempRef_3 = new byte[][] { aad };
				$_fpc_nestedvars.$self.FOutputCrypto1.encryptUpdate(LenBuf, 0, 4, tempRef_3, 0, 4);
				aad = tempRef_3[0];
			}
			else
				return Result;

			// The payload cipher reuses the same nonce as the length cipher.
			$_fpc_nestedvars.$self.FOutputCrypto.setNonce(Nonce);
			if ($_fpc_nestedvars.$self.FEncryptionAlgorithmSC != 36)
				((TElAEADChaCha20Poly1305SymmetricCrypto) ($_fpc_nestedvars.$self.FOutputCrypto)).setPoly1305Mode(TSBPoly1305Mode.pmDefault);
			else
				((TElAEADChaCha20Poly1305SymmetricCrypto) ($_fpc_nestedvars.$self.FOutputCrypto)).setPoly1305Mode(TSBPoly1305Mode.pmOpenSSH);
			((TElAEADChaCha20Poly1305SymmetricCrypto) ($_fpc_nestedvars.$self.FOutputCrypto)).setAAD(aad);
			int tempVal_6 = (Len - 4);
			Temp = (byte[]) system.fpc_setlength_dynarr_generic(Temp, new byte[tempVal_6], false, true);
			byte[][] tempRef_5 = new byte[][] { Temp };
			int tempVal_9 = $_fpc_nestedvars.$self.FOutputCrypto.encryptUpdate(Buf, 4, tempVal_6, tempRef_5, 0, tempVal_6);
			Temp = tempRef_5[0];
			// Output is 4 encrypted length bytes, then the encrypted payload. The tag is returned,
			// not appended.
			SBBufferUtils.sbMove(aad, 0, OutBuf[0], 0, 4);
			SBBufferUtils.sbMove(Temp, 0, OutBuf[0], 4, tempVal_9);
			// Tag is fixed at 16 bytes, so the copy below assumes getTagSize() is at most 16.
			system.fpc_copy_shallow_array(((TElAEADChaCha20Poly1305SymmetricCrypto) ($_fpc_nestedvars.$self.FOutputCrypto)).getTag(), Tag, -1, -1);
			Result = (byte[]) system.fpc_setlength_dynarr_generic(Result, new byte[$_fpc_nestedvars.$self.FOutputCrypto.getTagSize()], false, true);
			int _foritemp_0;
			_foritemp_0 = $_fpc_nestedvars.$self.FOutputCrypto.getTagSize() - 1;
			int i = - 1;
			while(true)
			{
			i++;
			if (i>_foritemp_0) break;
			Result[i] = (byte) ((Tag[i] & 0xff) & 0xff);
			};
		}
		else if (($_fpc_nestedvars.$self.FEncryptionAlgorithmSC == 31) || ($_fpc_nestedvars.$self.FEncryptionAlgorithmSC == 32) || ($_fpc_nestedvars.$self.FEncryptionAlgorithmSC == 33) || ($_fpc_nestedvars.$self.FEncryptionAlgorithmSC == 34))
			{
			//AEAD mode: the packet length is the AAD, the tag is returned as MAC
			if (($_fpc_nestedvars.$self.FEncryptionAlgorithmSC == 31) || ($_fpc_nestedvars.$self.FEncryptionAlgorithmSC == 32))
				{
				Nonce = $ssh2EncryptPacket$1931$generateAEADNonce($_fpc_nestedvars);
				}
			else
				{
				Nonce = $ssh2EncryptPacket$1931$generateAEADNonce_OpenSSH($_fpc_nestedvars);
				}
			byte[][] tempRef_17 = new byte[][] { aad };
			int tempVal_18 = (Len - 4);
			SBUtils.swapUInt32(tempVal_18, tempRef_17);
			aad = tempRef_17[0];
			$_fpc_nestedvars.$self.FOutputCrypto.setNonce(Nonce);
			Temp = (new byte[0]);
			byte[][] tempRef_19 = new byte[][] { Temp };
			// The first call passes zero output length to learn the required size, and the second
			// fills a buffer of that size. The result is ciphertext followed by the tag.
			int tempVal_22 = $_fpc_nestedvars.$self.FOutputCrypto.encryptAEAD(aad, 0, (aad != null ? aad.length : 0), Buf, 4, tempVal_18, tempRef_19, 0, 0);
			Temp = tempRef_19[0];
			Temp = (byte[]) system.fpc_setlength_dynarr_generic(Temp, new byte[tempVal_22], false, true);
			byte[][] tempRef_23 = new byte[][] { Temp };
			int tempVal_25 = $_fpc_nestedvars.$self.FOutputCrypto.encryptAEAD(aad, 0, (aad != null ? aad.length : 0), Buf, 4, tempVal_18, tempRef_23, 0, tempVal_22);
			Temp = tempRef_23[0];
			Result = (byte[]) system.fpc_setlength_dynarr_generic(Result, new byte[$_fpc_nestedvars.$self.FOutputCrypto.getTagSize()], false, true);
			// Only the ciphertext goes to OutBuf from offset 4. The trailing tag is returned as
			// the result, and OutBuf bytes 0..3 are not written here.
			SBBufferUtils.sbMove(Temp, 0, OutBuf[0], 4, ((tempVal_25) - ($_fpc_nestedvars.$self.FOutputCrypto.getTagSize())));
			SBBufferUtils.sbMove(Temp, ((tempVal_25) - ($_fpc_nestedvars.$self.FOutputCrypto.getTagSize())), Result, 0, $_fpc_nestedvars.$self.FOutputCrypto.getTagSize());
		}
		else if (($_fpc_nestedvars.$self.FMacAlgorithmSC != 19) && ($_fpc_nestedvars.$self.FMacAlgorithmSC != 20))
		{
			//calculate MAC for Len bytes of FOutBuffer
			Result = ssh2ComputeMAC($_fpc_nestedvars.$self.FOutBuffer, 0, Len);
			//encrypt packet
			Temp = (byte[]) system.fpc_setlength_dynarr_generic(Temp, new byte[Len], false, true);
			byte[][] tempRef_14 = new byte[][] { Temp };
			// All Len bytes, length field included, are encrypted after the MAC was taken over the
			// plaintext.
			int tempVal_16 = $_fpc_nestedvars.$self.FOutputCrypto.encryptUpdate(Buf, 0, Len, tempRef_14, 0, Len);
			Temp = tempRef_14[0];
			SBBufferUtils.sbMove(Temp, 0, OutBuf[0], 0, tempVal_16);
		}
		else
			{
			//packet length stays plain, MAC is computed over the encrypted packet
			int tempVal_29 = (Len - 4);
			Temp = (byte[]) system.fpc_setlength_dynarr_generic(Temp, new byte[tempVal_29], false, true);
			byte[][] tempRef_30 = new byte[][] { Temp };
			int tempVal_32 = $_fpc_nestedvars.$self.FOutputCrypto.encryptUpdate(Buf, 4, tempVal_29, tempRef_30, 0, tempVal_29);
			Temp = tempRef_30[0];
			SBBufferUtils.sbMove(Buf, 0, OutBuf[0], 0, 4);
			SBBufferUtils.sbMove(Temp, 0, OutBuf[0], 4, tempVal_32);
			// The MAC covers the plain length plus the ciphertext just written to OutBuf.
			Result = ssh2ComputeMAC(OutBuf[0], 0, tempVal_32 + 4);
		}
		} finally {
			// Temporaries are released even when encryption throws; Result is returned, not
			// released.
			SBUtils.releaseArray(new byte[][] { Temp });
			SBUtils.releaseArray(new byte[][] { Nonce });
			SBUtils.releaseArray(new byte[][] { aad });
		}
		}
  return Result; 
  } catch (Throwable undeclared$) {
    throw rethrow$(undeclared$);
  } }

    public static final byte[] $ssh2DecryptPacket$1936$generateRemoteAEADNonce_OpenSSH(TSSH2DecryptPacketFrame $_fpc_nestedvars) {
    byte[] Temp = null;
		Temp = new byte[12];
		// If the client IV is shorter than 4 bytes, the nonce prefix stays zero.
		if ((($_fpc_nestedvars.$self).FClientIV != null ? ($_fpc_nestedvars.$self).FClientIV.length : 0) >= 4)
			SBBufferUtils.sbMove($_fpc_nestedvars.$self.FClientIV, 0, Temp, 0, 4);

		// The first call takes the 64-bit counter from client IV bytes 4..11 unchanged, so
		// FClientIV must hold at least 12 bytes then. Later calls increment before use.
		if (!($_fpc_nestedvars.$self.FClientCounterSet))
		{
      $_fpc_nestedvars.$self.FClientCounterHigh = SBUtils.swapUInt32($_fpc_nestedvars.$self.FClientIV, 4);
      $_fpc_nestedvars.$self.FClientCounterLow = SBUtils.swapUInt32($_fpc_nestedvars.$self.FClientIV, 8);
      $_fpc_nestedvars.$self.FClientCounterSet = true;
		}
		else
		{
			// -1 is the all-ones 32-bit value, so low wraps to 0 and carries into high, e.g. low
			// -1 with high 5 gives low 0 and high 6. High wraps to 0 after -1.
			if ($_fpc_nestedvars.$self.FClientCounterLow != -1)
        $_fpc_nestedvars.$self.FClientCounterLow++;
			else
			{
        $_fpc_nestedvars.$self.FClientCounterLow = 0;
				if ($_fpc_nestedvars.$self.FClientCounterHigh != -1)
          $_fpc_nestedvars.$self.FClientCounterHigh++;
				else
          $_fpc_nestedvars.$self.FClientCounterHigh = 0;

			}
		}

		byte[][] buff = new byte[][] { Temp };
        int[] buffOff = new int[] { 4 };
        SBUtils.swapUInt32($_fpc_nestedvars.$self.FClientCounterHigh, buff, buffOff);
        Temp = buff[0];
		buff = new byte[][] { Temp };
   buffOff = new int[] { 8 };
   SBUtils.swapUInt32($_fpc_nestedvars.$self.FClientCounterLow, buff, buffOff);
   Temp = buff[0];
  return Temp;
	}

    /**
     * The counter is emitted first and incremented afterwards. It is never seeded from FClientIV
     * here, so both counter fields must already be set.
     */
    public static final byte[] $ssh2DecryptPacket$1936$generateRemoteAEADNonce(TSSH2DecryptPacketFrame $_fpc_nestedvars) {
    byte[] Low = null;
		byte[] High = null;
		byte[] Result = null;
		Low = (new byte[0]);
		High = (new byte[0]);
		Result = (new byte[0]);
		byte[][] tempRef_39 = new byte[][] { Low };
		int tempVal_40 = $_fpc_nestedvars.$self.FClientCounterLow;
		SBUtils.swapUInt32(tempVal_40, tempRef_39);
		Low = tempRef_39[0];
		byte[][] tempRef_41 = new byte[][] { High };
		int tempVal_42 = $_fpc_nestedvars.$self.FClientCounterHigh;
		SBUtils.swapUInt32(tempVal_42, tempRef_41);
		High = tempRef_41[0];

		if ($_fpc_nestedvars.$self.FClientCounterLow != -1)
    $_fpc_nestedvars.$self.FClientCounterLow++;
		else
		{
      $_fpc_nestedvars.$self.FClientCounterLow = 0;
			if ($_fpc_nestedvars.$self.FClientCounterHigh != -1)
        $_fpc_nestedvars.$self.FClientCounterHigh++;
			else
        $_fpc_nestedvars.$self.FClientCounterHigh = 0;

		}

		Result = (byte[]) system.fpc_setlength_dynarr_generic(Result, new byte[12], false, true);
		if ((($_fpc_nestedvars.$self).FClientIV != null ? ($_fpc_nestedvars.$self).FClientIV.length : 0) >= 4)
			SBBufferUtils.sbMove($_fpc_nestedvars.$self.FClientIV, 0, Result, 0, 4);

		SBBufferUtils.sbMove(High, 0, Result, 4, 4);
		SBBufferUtils.sbMove(Low, 0, Result, 8, 4);
  return Result;
	}

    public static final byte[] $ssh2DecryptPacket$1936$generateRemoteChaChaAEADNonce(TSSH2DecryptPacketFrame $_fpc_nestedvars) {
    int i = 0;
		byte[] Result = null;
		Result = new byte[12];
		//first 8 bytes are zero, the client sequence number goes to offset 8
		for (i = 0; i <= 7; i++)
    Result[i] = 0;
		// Only the 32-bit client sequence number varies, at bytes 8..11; bytes 4..7 stay zero.
		byte[][] tempRef_47 = new byte[][] { Result };
		int tempVal_48 = $_fpc_nestedvars.$self.FSSH2ClientSequenceNumber;
		int[] tempOff_49 = new int[] { 8 };
		SBUtils.swapUInt32(tempVal_48, tempRef_47, tempOff_49);
		Result = tempRef_47[0];
  return Result;
	}

  protected final boolean ssh2DecryptPacket(byte[] buffer, int offset,
      byte[][] aOutput, int aOutputOffset, int length)
  {
    TSSH2DecryptPacketFrame nestedVars = new TSSH2DecryptPacketFrame();

    boolean result;
    int cipherSize;
    int decLen;
    byte[] Ciphertext = new byte[16];
    byte[] decData;
    int i;
    byte[] AuthData;
    byte[] Nonce;
    byte[] LocalDecData;
    byte[][] __holder;

    Nonce = new byte[0];
    AuthData = new byte[0];
    LocalDecData = new byte[0];

    nestedVars.$self = this;

    result = true;
    decData = new byte[0];
    // A negative length, algorithm 14, or no input crypto returns true without writing aOutput.
    if (length < 0)
      return result;

    if (SBDumper.dumper() != null
        && SBDumper.dumper().getLevel().fpcOrdinal() != 0)
      ((TElSSHServer) nestedVars.$self).doDebug(
          "Executing SSH2DecryptPacket", 2);

    if (((TElSSHServer) nestedVars.$self).FEncryptionAlgorithmCS == 14
        || ((TElSSHServer) nestedVars.$self).FInputCrypto == null)
      return result;

    try
    {
      // ChaCha20-Poly1305 ciphers
      if (((TElSSHServer) nestedVars.$self).FEncryptionAlgorithmCS == 35
          || ((TElSSHServer) nestedVars.$self).FEncryptionAlgorithmCS == 36)
      {
        Nonce = $ssh2DecryptPacket$1936$generateRemoteChaChaAEADNonce(nestedVars);

        // A 4-byte call decrypts only the packet length with FInputCrypto1; any other length is
        // the body. The length call also sets the AAD on FInputCrypto, so it must come before the
        // body call for the same packet.
        if (length != 4)
        {
          ((TElSSHServer) nestedVars.$self).FInputCrypto.setNonce(Nonce);
          // Algorithm 36 uses the OpenSSH Poly1305 mode; 35 uses the default mode.
          if (((TElSSHServer) nestedVars.$self).FEncryptionAlgorithmCS != 36)
            ((TElAEADChaCha20Poly1305SymmetricCrypto) ((TElSSHServer) nestedVars.$self).FInputCrypto).setPoly1305Mode(
                TSBPoly1305Mode.pmDefault);
          else
            ((TElAEADChaCha20Poly1305SymmetricCrypto) ((TElSSHServer) nestedVars.$self).FInputCrypto).setPoly1305Mode(
                TSBPoly1305Mode.pmOpenSSH);
          // The body length includes the MAC digest size for MacAlgorithmCS. For example, 52 bytes
          // with a 16-byte digest gives cipherSize 36, and 35 bytes are copied out after the
          // padding byte.
          cipherSize = length
              - SBSSHConstants.SSH2MacDigestSizes[((TElSSHServer) nestedVars.$self).FSSH2Params.MacAlgorithmCS];
          LocalDecData = (byte[]) system.fpc_setlength_dynarr_generic(LocalDecData,
              new byte[cipherSize], false, true);

          SBBufferUtils.sbMove(buffer, offset, LocalDecData, 0, cipherSize);
          // the 16-byte tag follows the encrypted data
          SBBufferUtils.sbMove(buffer, offset + cipherSize, Ciphertext, 0, 16);
          ((TElAEADChaCha20Poly1305SymmetricCrypto) ((TElSSHServer) nestedVars.$self).FInputCrypto).setTag(Ciphertext);
          decData = (byte[]) system.fpc_setlength_dynarr_generic(decData,
              new byte[cipherSize], false, true);

          try
          {
            __holder = new byte[][]{decData};
            i = ((TElSSHServer) nestedVars.$self).FInputCrypto.decryptUpdate(LocalDecData, 0,
                cipherSize, __holder, 0, cipherSize);
            decData = __holder[0];
            ((TElSSHServer) nestedVars.$self).FPaddingSize = (int) ((decData[0]) & 0xFF & 0xFF);
            decData = (byte[]) system.fpc_setlength_dynarr_generic(decData,
                new byte[i], false, true);
            SBBufferUtils.sbMove(decData, 1, aOutput[0], aOutputOffset, i - 1);
            result = true;
          }
          catch (Exception __ee)
          {
            if (SBDumper.dumper() != null
                && SBDumper.dumper().getLevel().fpcOrdinal() != 0)
              SBDumper.dumper().writeException(TSBDumperDetailLevel.ddlDebug,
                  ((TElSSHServer) nestedVars.$self).getInternalObjectID(),
                  "SSHServer", "SBSSHServer", "TElSSHServer",
                  "SSH2DecryptPacket", __ee);

            result = false;
          }
          return result;
        }
        // With no FInputCrypto1, the length is not decrypted, but true is still returned.
        if (((TElSSHServer) nestedVars.$self).FInputCrypto1 == null)
          return result;
        ((TElSSHServer) nestedVars.$self).FInputCrypto1.setNonce(Nonce);
        // The four raw, still-encrypted length bytes become the AAD for the body decryption.
        AuthData = (byte[]) system.fpc_setlength_dynarr_generic(AuthData,
            new byte[4], false, true);

        SBBufferUtils.sbMove(buffer, offset, AuthData, 0,
            (AuthData != null ? AuthData.length : 0));
        ((TElAEADChaCha20Poly1305SymmetricCrypto) ((TElSSHServer) nestedVars.$self).FInputCrypto).setAAD(AuthData);
        decData = (byte[]) system.fpc_setlength_dynarr_generic(decData,
            new byte[length], false, true);

        __holder = new byte[][]{decData};
        decLen = ((TElSSHServer) nestedVars.$self).FInputCrypto1.decryptUpdate(buffer,
            offset, length, __holder, 0, length);
        decData = __holder[0];
        SBBufferUtils.sbMove(decData, 0, aOutput[0], aOutputOffset, decLen);
        return result;
      }

      // In this path the whole output is copied, padding byte included, and FPaddingSize is not
      // updated.
      if (((TElSSHServer) nestedVars.$self).FEncryptionAlgorithmCS != 31
          && ((TElSSHServer) nestedVars.$self).FEncryptionAlgorithmCS != 32
          && ((TElSSHServer) nestedVars.$self).FEncryptionAlgorithmCS != 33
          && ((TElSSHServer) nestedVars.$self).FEncryptionAlgorithmCS != 34)
      {
        decData = (byte[]) system.fpc_setlength_dynarr_generic(
            decData, new byte[length], false, true);

        __holder = new byte[][]{decData};
        i = ((TElSSHServer) nestedVars.$self).FInputCrypto.decryptUpdate(buffer, offset,
            length, __holder, 0, length);
        decData = __holder[0];
        SBBufferUtils.sbMove(decData, 0, aOutput[0], aOutputOffset, i);
        return result;
      }

      // AEAD ciphers
      if (length < 16)
        return result;

      // Algorithms 31 and 32 use the plain remote nonce; 33 and 34 use the OpenSSH form.
      if (((TElSSHServer) nestedVars.$self).FEncryptionAlgorithmCS != 31
          && ((TElSSHServer) nestedVars.$self).FEncryptionAlgorithmCS != 32)
        Nonce = $ssh2DecryptPacket$1936$generateRemoteAEADNonce_OpenSSH(nestedVars);
      else
        Nonce = $ssh2DecryptPacket$1936$generateRemoteAEADNonce(nestedVars);

      // The AAD is the ciphertext length minus the tag, written as four bytes by swapUInt32.
      decLen = length - ((TElSSHServer) nestedVars.$self).FInputCrypto.getTagSize();
      __holder = new byte[][]{AuthData};
      SBUtils.swapUInt32(decLen, __holder);
      AuthData = __holder[0];
      ((TElSSHServer) nestedVars.$self).FInputCrypto.setNonce(Nonce);
      decData = new byte[0];

      // first call only determines the output size
      __holder = new byte[][]{decData};
      // This call only sizes the output; the second call decrypts into a buffer of that size.
      decLen = ((TElSSHServer) nestedVars.$self).FInputCrypto.decryptAEAD(AuthData, 0,
          (AuthData != null ? AuthData.length : 0), buffer, offset, length,
          __holder, 0, 0);
      decData = __holder[0];
      decData = (byte[]) system.fpc_setlength_dynarr_generic(decData,
          new byte[decLen], false, true);

      __holder = new byte[][]{decData};
      i = ((TElSSHServer) nestedVars.$self).FInputCrypto.decryptAEAD(AuthData, 0,
          (AuthData != null ? AuthData.length : 0), buffer, offset, length,
          __holder, 0, decLen);
      decData = __holder[0];
      // The finally block still releases buffers on this early false return.
      if (i < 0)
        return false;

      ((TElSSHServer) nestedVars.$self).FPaddingSize = (int) ((decData[0]) & 0xFF & 0xFF);
      decData = (byte[]) system.fpc_setlength_dynarr_generic(
          decData, new byte[i], false, true);

      SBBufferUtils.sbMove(decData, 1, aOutput[0], aOutputOffset, i - 1);

      result = true;
    }
    finally
    {
      byte[][] __temp1 = new byte[][]{decData};
      SBUtils.releaseArray(__temp1);
      decData = __temp1[0];
      byte[][] __temp2 = new byte[][]{Nonce};
      SBUtils.releaseArray(__temp2);
      Nonce = __temp2[0];
      byte[][] __temp3 = new byte[][]{AuthData};
      SBUtils.releaseArray(__temp3);
      AuthData = __temp3[0];
    }
    return result;
  }

  protected final void ssh2CompressPacket(byte[] aData, byte[][] aOutput,
      int[] aOutputLen)
  {
    byte[] buffer;
    int resLen;

    buffer = new byte[0];

    if (SBDumper.dumper() != null
        && SBDumper.dumper().getLevel().fpcOrdinal() != 0)
      doDebug("Executing SSH2CompressPacket", 2);

    try
    {
      // The buffer gets 255 spare bytes so that data which does not shrink still fits; 100 input
      // bytes get a 355-byte buffer.
      buffer = (byte[]) system.fpc_setlength_dynarr_generic(buffer,
          new byte[(aData != null ? aData.length : 0) + 255], false, true);

      resLen = (aData != null ? aData.length : 0) + 255;
      byte[][] __bufHolder = new byte[][]{buffer};
      // resLen goes in as the buffer capacity and comes back as the number of compressed bytes.
      int[] __lenHolder = new int[]{resLen};
      SBZlib.compress(
          FSSH2CompressionCtx, aData, (aData != null ? aData.length : 0),
          __bufHolder, __lenHolder);
      buffer = __bufHolder[0];
      resLen = __lenHolder[0];
      aOutput[0] = (byte[]) system.fpc_setlength_dynarr_generic(aOutput[0],
          new byte[resLen], false, true);
      SBBufferUtils.sbMove(buffer, 0, aOutput[0], 0, resLen);
      aOutputLen[0] = resLen;
    }
    finally
    {
      byte[][] __temp4 = new byte[][]{buffer};
      SBUtils.releaseArray(__temp4);
      buffer = __temp4[0];
    }
  }

  /**
   * Each decompressed chunk is appended to FDecompressionBuffer. This callback always returns
   * true.
   */
  protected final boolean decomprFunc(byte[] aData, int aDataLen,
      TObject aUserInfo)
  {
    int offset;

    offset = (FDecompressionBuffer != null ? FDecompressionBuffer.length : 0);
    FDecompressionBuffer = (byte[]) system.fpc_setlength_dynarr_generic(
        FDecompressionBuffer, new byte[offset + aDataLen], false, true);

    SBBufferUtils.sbMove(aData, 0, FDecompressionBuffer, offset, aDataLen);
    return true;
  }

  protected final void ssh2DecompressPacket(byte[] aData, int aDataLen)
      throws ClassNotFoundException
  {
    // The buffer is cleared first, so it holds only this packet's decompressed data.
    FDecompressionBuffer = new byte[0];

    SBZlib.decompressEx(FSSH2DecompressionCtx, aData, aDataLen,
        new TSBZLibOutputFunc(this, "decomprFunc", new Class[]{
            Class.forName("[B"), int.class, TObject.class}),
        null);
  }

  @Override
  protected void closeTunnel(TElSSHTunnelConnection aTunnel,
      boolean aEvListCount)
  {

    if (SBDumper.dumper() != null
        && SBDumper.dumper().getLevel().fpcOrdinal() != 0)
      doDebug("Executing CloseTunnel", 2);

    // The cast fails with ClassCastException unless the tunnel is a TElSSHServerTunnelConnection.
    ssh2CloseTunnel((TElSSHServerTunnelConnection) aTunnel, aEvListCount);
  }

  protected final void parseClientIdentificationString(byte[] data, int len)
  {
    byte[] c;
    int p;

    p = 0;
    byte[] tmp = new byte[0];

    if (SBDumper.dumper() != null
        && SBDumper.dumper().getLevel().fpcOrdinal() != 0)
    {
      doDebug("Executing ParseClientIdentificationString", 2);
      SBDumper.dumper().writeBinary(TSBDumperDetailLevel.ddlDebug,
          getInternalObjectID(), "SSH", "SBSSHServer", "TElSSHServer",
          "ParseClientIdentificationString", data, 0, len);
    }

    c = new byte[0];

    // Lines shorter than 8 bytes are rejected with error 1.
    if (len >= 8)
    {
      tmp = (byte[]) system.fpc_setlength_dynarr_generic(tmp, new byte[len
          - 4], false, true);

      // The search starts after the first four bytes. p is therefore an offset from data[4], and
      // also the length of the version text.
      SBBufferUtils.sbMove(data, 4, tmp, 0, len - 4);
      p = SBStrUtils
          .memPos(TByteArrayConst.assign(SBConstants.DashByteArray),
              SBUtils.constLength(SBConstants.DashByteArray), tmp, len - 4);
      byte[][] __temp5 = new byte[][]{tmp};
      SBUtils.releaseArray(__temp5);
      tmp = __temp5[0];

      if (p >= 0)
      {
        c = (byte[]) system.fpc_setlength_dynarr_generic(c, new byte[p],
            false, true);

        try
        {
          SBBufferUtils.sbMove(data, 4, c, 0, p);
          // Only the two supported protocol versions are accepted; anything else raises error 2.
          // The finally block still releases c.
          if (!(SBBufferUtils.compareContent(c,
              SBSSHConstants.SSH_CONST_BUF_VERSION_STR_199) || SBBufferUtils
              .compareContent(c, SBSSHConstants.SSH_CONST_BUF_VERSION_STR_200)))
          {
            doError(2);
            return;
          }

          // the software name follows the dash after the protocol version
          len -= p + 5;
          if (len >= 0)
          {
            FClientSoftwareName = (byte[]) system.fpc_setlength_dynarr_generic(
                FClientSoftwareName, new byte[len], false, true);

            SBBufferUtils.sbMove(data, p + 5, FClientSoftwareName, 0, len);
            // The stored version string is rebuilt from SSH_IDENTIFIER, not copied from the first
            // four received bytes.
            FHandshakeParams.ClientVersionString = SBBufferUtils
                .sbConcatArrays(
                    TByteArrayConst
                        .assign(SBSSHConstants.SSH_IDENTIFIER),
                    c,
                    TByteArrayConst
                        .assign(SBConstants.DashByteArray),
                    FClientSoftwareName);

            if (SBDumper.dumper() != null
                && SBDumper.dumper().getLevel().fpcOrdinal() != 0)
            {
              doDebug("Client Identification Line received", 2);
              String[] __tempStr1 = new String[1];
              system.fpc_initialize_array_unicodestring(__tempStr1, 0);
              __tempStr1[0] = "";
              system.fpc_unicodestr_concat(__tempStr1, "Version=",
                  SBStrUtils.utf8ToStr(c));
              doDebug(__tempStr1[0], 2);
              String[] __tempStr2 = new String[1];
              system.fpc_initialize_array_unicodestring(__tempStr2, 0);
              __tempStr2[0] = "";
              system.fpc_unicodestr_concat(__tempStr2, "ClientName=",
                  SBStrUtils.utf8ToStr(FClientSoftwareName));
              doDebug(__tempStr2[0], 2);
            }
          }
          else
          {
            doError(2);
          }
        }
        finally
        {
          byte[][] __temp6 = new byte[][]{c};
          SBUtils.releaseArray(__temp6);
          c = __temp6[0];
        }
      }
      else
      {
        // A missing dash after the prefix raises error 1.
        doError(1);
      }
    }
    else
    {
      doError(1);
    }
  }

  static String sendIdentificationString$$496$SB_EVAL_CONTENT_TPL = "ObnoRix_EVAL_expires_in_%d_days";

  protected final void parseObfuscationSeed()
  {
    int l, dl;

    if (!FObfuscationInitialized)
    {
      // On the first call the buffer holds the 24 bytes requested by open(): a 16-byte seed, then
      // an 8-byte block with a big-endian check word and a big-endian padding length.
      FObfuscationSeed = (byte[])system.fpc_setlength_dynarr_generic(FObfuscationSeed, new byte[16], false, true);
      SBBufferUtils.sbMove(FInBuffer, 0, FObfuscationSeed, 0, 16);
      try
      {
        initializeObfuscation(true);
        FObfuscationInitialized = true;
        deobfuscateInput(FInBuffer, 16, 8);
        l = ((0xff & FInBuffer[16])<<24) | ((0xff & FInBuffer[17])<<16) |
            ((0xff & FInBuffer[18])<<8) | (0xff &FInBuffer[19]);
        dl = ((0xff & FInBuffer[20])<<24) | ((0xff & FInBuffer[21])<<16) |
                   ((0xff & FInBuffer[22])<<8) | (0xff & FInBuffer[23]);

        // magic value check and unsigned length limit
        if ((l != 200657534) || ((0x80000000^dl) > (0x80000000^ 8192)))
        {
          finalizeObfuscation();
          FObfuscationFailed = true;
        }

        // A failed attempt reads on 16 bytes at a time, as analyseBuffer does after it.
        FInBufferNeeded = FObfuscationFailed ? 16 : dl;
        FInBufferIndex = 0;
        return;
      }
      catch(Exception E)
      {
        // The exception is rethrown only when the default handler asks for it; otherwise the
        // attempt is marked as failed.
        if (SBBaseClasses.defaultExceptionHandler(E, getInternalObjectID()))
          throw E;

        FObfuscationFailed = true;
      }
    }
    else
    {
      deobfuscateInput(FInBuffer, 0, FInBufferIndex);
      FObfuscationSeedReceived = true;
      FInBufferDeobfuscatedBytes = 0;
      FInBufferIndex = 0;
      // 255 bytes is the longest identification line, so the client's line can be read only after
      // the seed block and padding are used up.
      FInBufferNeeded = 255;
      sendIdentificationString();
    }

  }

  protected final void sendIdentificationString()
  {
    byte[] s = null;
    byte[] s1 = null;

    if (SBDumper.dumper() != null && (SBDumper.dumper().getLevel().fpcOrdinal() != 0))
    {
      SBDumper.dumper().writeString(TSBDumperDetailLevel.ddlTrace, getInternalObjectID(), "SSH",
          "SBSSHServer", "TElSSHServer", "SendIdentificationString", "");

      doDebug("Executing SendIdentificationString", 2);
    }

    if (SBUtils.getTimeLen() != 1)
    {
      FSoftwareName = SBStrUtils.format(sendIdentificationString$$496$SB_EVAL_CONTENT_TPL, new Object[]{SBUtils.getRemainingDays()});
    }

    s = SBUtils.bytesOfString(FSoftwareName);

    try
    {
      // The software name is cut at the first space and then at the first dash, because the SSH
      // version field may contain neither.
      int p2 = SBStrUtils.sbPos((byte)32, s);
      if (p2>=0)
      {
        s = SBStrUtils.sbCopy(s, 0, p2);
      }

      p2 = SBStrUtils.sbPos(TByteArrayConst.assign(SBConstants.DashByteArray), s, 0);
      if (p2>=0)
      {
        s = SBStrUtils.sbCopy(s, 0, p2);
      }

      s1 = SBBufferUtils.sbConcatArrays(TByteArrayConst.assign(SBSSHConstants.SSH_20_IDENTIFIER), s);
      {
        byte[][] tmp = new byte[][]{s};
        SBUtils.releaseArray(tmp);
      }
      s = s1;

      // 253 bytes leaves two for the line terminator, so the sent line stays within the 255-byte
      // limit.
      if ((s != null ? s.length : 0)>253)
      {
        s = SBStrUtils.copy(s, 0, 253);
      }

      // The stored version string excludes the newline, as the key exchange hash expects. It is
      // a copy, because s is wiped when released below.
      FHandshakeParams.ServerVersionString = SBBufferUtils.cloneArray(s);

      s1 = SBBufferUtils.sbConcatArrays(s, FServerNewLine);
      {
        byte[][] tmp = new byte[][]{s};
        SBUtils.releaseArray(tmp);
      }
      s = s1;

      if (FObfuscatePackets)
      {
        obfuscateOutput(s, 0, (s != null ? s.length : 0));
      }

      // The state is set before doSend, so anything triggered by the send already sees the line as
      // sent.
      FServerState = TSSHServerState.ssIdentificationLineSent;
      doSend(s, (s != null ? s.length : 0));

    }
    finally
    {
      byte[][] tmp = new byte[][]{s};
      SBUtils.releaseArray(tmp);
    }
  }

  public final void open()
  {
    byte[] seed = SBUtils.emptyArray();

    if (SBUtils.getTimeLen() != 1)
    {
      SBSSHServer.tickCounter();
    }
    SBRandom.sbRndSeed(seed);
    if (SBDumper.dumper() != null && (SBDumper.dumper().getLevel().fpcOrdinal() != 0))
    {
      SBDumper.dumper().writeString(TSBDumperDetailLevel.ddlTrace, getInternalObjectID(), "SSH",
          "SBSSHServer", "TElSSHServer", "Open", "");
    }

    // All state is reset while holding the write lock, so no other caller sees a half-reset
    // session.
    FSharedResource.waitToWrite();
    try
    {

      if (FZlibInitialized)
      {
        finalizeZlib();
      }
      FInBufferIndex = 0;
      FInBufferOffset = 0;
      FInBufferNeeded = 255;
      FServerState = TSSHServerState.ssBefore;
      FClientSoftwareName = new byte[0];
      FClientCloseReason = "";
      FLastError = 0;
      FSSH2State = TSSH1State.stNotEncrypted;
      FLastChannelIndex = 0;
      clearChannels();
      FSSH2ServerSequenceNumber = 0;
      FSSH2ClientSequenceNumber = 0;
      FSSH2Params.EncCSBlockSize = 0;
      FSSH2Params.EncSCBlockSize = 0;
      FSSH2AuthenticationPassed = false;
      FActiveService = TSSHServerProtService.spsNone;

      FRenegotiating = false;
      FKexInitSent = false;
      FAfterSendKexInit = false;
      FKexBits = 0;
      FKexLines = "";
      FUsedServerKeyIndex = -1;

      if (SBDumper.dumper() != null && (SBDumper.dumper().getLevel().fpcOrdinal() != 0))
      {
        doDebug("Opening SSH server", 1);
      }

      FPassedKeys.clear();
      FKexKeyIndex =  -1;

      FInSpool = new byte[0];

      FTotalBytesSent = 0;
      FTotalBytesReceived = 0;

      FClientSupportsExtensions = false;
      FExtensionsSent = false;
      FPeerSupportsStrictKex = false;

      dhNMi = 0;
      dhNMa = 0;

      sortAlgorithmsByPriority();

      if (!FObfuscateHandshake)
      {
        sendIdentificationString();
      }
      else
      {
        FObfuscationSeedReceived = false;
        FObfuscationInitialized = false;
        FObfuscationFailed = false;
        FInBufferNeeded = 24;
      }

    }
    finally
    {
      FSharedResource.done();
    }

  }

  public final String getClientSoftwareName()
  {
    String result = SBUtils.stringOfBytes(FClientSoftwareName);
    return result;
  }

  protected final void ssh2CloseTunnel(TElSSHServerTunnelConnection Tunnel, boolean WaitForData)
  {
    if (SBDumper.dumper() != null && (SBDumper.dumper().getLevel().fpcOrdinal() != 0))
    {
      SBDumper.dumper().writeString(TSBDumperDetailLevel.ddlTrace, getInternalObjectID(), "SSH",
          "SBSSHServer", "TElSSHServer", "SSH2CloseTunnel", "");

      doDebug("Executing SSH2CloseTunnel", 2);
    }

    // While WaitForData is set and the window buffer still holds data, closing is only flagged and
    // happens once the data is sent.
    if (!WaitForData || (Tunnel.getWindowBufferLength() == 0))
    {
      Tunnel.setLocalChannelClosed(true);
      // An exit status takes precedence over an exit signal, and both go out before EOF and close.
      if (!Tunnel.getReturnExitStatus())
      {
        if (Tunnel.getReturnExitSignal())
        {
          ssh2SendChannelExitSignal(Tunnel.getRemoteChannel(), Tunnel.getExitSignal(), Tunnel.getExitMessage(), false);
        }
      }
      else
      {
        ssh2SendChannelExitStatus(Tunnel.getRemoteChannel(), Tunnel.getExitStatus());
      }
      if (!Tunnel.getEOFSent())
      {
        ssh2SendChannelEOF(Tunnel.getRemoteChannel());
      }
      ssh2SendChannelClose(Tunnel.getRemoteChannel());
    }
    else
    {
      Tunnel.setCloseWhenDataIsSent(true);
    }

  }

  protected final void ssh2SendOnTransportLayer(int dataSize)
  {
    byte[] data = new byte[0];
    byte[] encrypted = new byte[0];
    int i, i2 = 0, padding;

    if (SBDumper.dumper() != null && (SBDumper.dumper().getLevel().fpcOrdinal() != 0))
    {
      doDebug("Executing SSH2SendOnTransportLayer", 2);
    }

    // FOutBuffer layout: bytes 0..3 packet length, byte 4 padding length, payload from byte 5,
    // with the message number first.
    FSSH2ServerLastMessage = 0xff & FOutBuffer[5];

    if (SBDumper.dumper() != null && (SBDumper.dumper().getLevel().fpcOrdinal() != 0))
    {
      doDebug("Sent command: " + SBStrUtils.intToStr(FSSH2ServerLastMessage), 1);
    }

    if (SBDumper.dumper() != null && (SBDumper.dumper().getLevel().fpcOrdinal() != 0))
    {
      SBDumper.dumper().writeBinary(TSBDumperDetailLevel.ddlDebug, getInternalObjectID(), "SSH",
          "SBSSHServer", "TElSSHServer", "SSH2SendOnTransportLayer", FOutBuffer, 5, dataSize);
    }

    byte[][] arr2;
    try
    {
      i2 = FSSH2Params.CompAlgorithmSC;

      // Compression runs only once encrypted and with zlib initialized; dataSize then becomes the
      // compressed length.
      if ((((i2 == 1) || (i2 == 2)) && (FSSH2State.fpcOrdinal() == 1)) && FZlibInitialized)
      {
        try
        {
          data = (byte[])system.fpc_setlength_dynarr_generic(data, new byte[dataSize], false, true);
          SBBufferUtils.sbMove(FOutBuffer, 5, data, 0, dataSize);
          arr2 = new byte[][]{data};
          int[] arr5 = new int[]{0};
          ssh2CompressPacket(data, arr2, arr5);
          data = arr2[0];
          i2 = arr5[0];
          dataSize = i2;

          SBBufferUtils.sbMove(data, 0, FOutBuffer, 5, dataSize);
        }
        catch(Exception E)
        {
          if (SBBaseClasses.defaultExceptionHandler(E, getInternalObjectID()))
            throw E;

          doError(106);
          // The session is closed and nothing is sent; the finally block still releases the
          // buffers.
          closeByError(6, E.getMessage());return;
        }
      }

      // for these ciphers and MACs the 4-byte length field is not counted in the padded length
      i2 = SBSSHServer.max(8, FSSH2Params.EncSCBlockSize);
      // Example: dataSize 20 with block 16 gives 16 - 25 % 16 = 7 bytes of padding, packet length
      // 28; in the branch below it gives 16 - 21 % 16 = 11.
      if ((FSSH2State.fpcOrdinal() == 1) &&
        (
          (FEncryptionAlgorithmSC == 31) ||
          (FEncryptionAlgorithmSC == 32) ||
          (FEncryptionAlgorithmSC == 33) ||
          (FEncryptionAlgorithmSC == 34) ||
          (FEncryptionAlgorithmSC == 35) ||
          (FEncryptionAlgorithmSC == 36) ||
          (FMacAlgorithmSC == 19) ||
          (FMacAlgorithmSC == 20))
      )
        padding = (i2 - ((dataSize + 1) % i2));
      else
        padding = (i2 - ((dataSize + 5) % i2));

      // At least 4 padding bytes are required, so one block is added: dataSize 10 with block 8
      // gives 1, raised to 9.
      if ((padding & 0xff)<4)
      {
        padding = ((padding & 0xff) + i2 & 0xff);
      }

      int packetLength = (dataSize + (padding & 0xff) + 1);
      FOutBuffer[0] = (byte)((byte)((packetLength >>> 24) & 0xff));
      FOutBuffer[1] = (byte)(((packetLength >>> 16) & 0xff) & 0xff);
      FOutBuffer[2] = (byte)(((packetLength >>> 8) & 0xff) & 0xff);
      FOutBuffer[3] = (byte)((packetLength & 0xff) & 0xff);
      FOutBuffer[4] = (byte)(padding & 0xff);
      // Padding is zero-filled first and overwritten with random bytes only when the packet is
      // encrypted.
      SBBufferUtils.fillChar(FOutBuffer, (padding & 0xff), (byte)0, (dataSize + 5));

      if (FSSH2State.fpcOrdinal() == 1)
      {
        if (SBDumper.dumper() != null && (SBDumper.dumper().getLevel().fpcOrdinal() != 0))
        {
          doDebug("Encrypting data: ", 3);
          doDebug(formatBuf(FOutBuffer, (dataSize + 5 + (padding & 0xff))), 3);
        }

        for (i = 0; i <= (padding & 0xff) - 1; i++)
        {
          FOutBuffer[i + (dataSize + 5)] = (byte)((byte)(SBRandom.sbRndGenerate(255) & 0xff));
        }

        arr2 = new byte[][]{FOutBuffer};
        encrypted = ssh2EncryptPacket(FOutBuffer, arr2, (dataSize + 5) + (padding & 0xff));
        FOutBuffer = arr2[0];

      }
      // The sequence number counts every packet, encrypted or not.
      FSSH2ServerSequenceNumber++;

      // The bytes returned by ssh2EncryptPacket are appended after the packet, except when
      // MacAlgorithmSC is 4.
      if ((FSSH2State.fpcOrdinal() == 1) && (FSSH2Params.MacAlgorithmSC != 4))
      {
        SBBufferUtils.sbMove(encrypted, 0, FOutBuffer, (dataSize + 5) + (padding & 0xff), (encrypted != null ? encrypted.length : 0));

        if (FObfuscatePackets)
        {
          obfuscateOutput(FOutBuffer, 0, (dataSize + 5) + (padding & 0xff) + (encrypted != null ? encrypted.length : 0));
        }
        doSend(FOutBuffer, (dataSize + 5) + (padding & 0xff) + (encrypted != null ? encrypted.length : 0));
      }
      else
      {
        if (FObfuscatePackets)
        {
          obfuscateOutput(FOutBuffer, 0, (dataSize + 5) + (padding & 0xff));
        }
        doSend(FOutBuffer, (dataSize + 5) + (padding & 0xff));
      }

    }
    finally
    {
      {
        arr2 = new byte[][]{encrypted};
        SBUtils.releaseArray(arr2);
      }
      {
        arr2 = new byte[][]{data};
        SBUtils.releaseArray(arr2);
      }
    }

  }

  protected final void ssh2SendDisconnect(int ReasonCode, byte[] Description)
  {
    byte[] s, s1, s2, s3;

    if (SBDumper.dumper() != null && (SBDumper.dumper().getLevel().fpcOrdinal() != 0))
    {
      doDebug("Executing SSH2SendDisconnect", 2);
      SBDumper.dumper().writeString(TSBDumperDetailLevel.ddlTrace, getInternalObjectID(), "SSH",
          "SBSSHServer", "TElSSHServer", "SSH2SendDisconnect", SBStrUtils.intToStr(ReasonCode));
    }

    // Message 1 is SSH_MSG_DISCONNECT: a uint32 reason code, the description and an empty language
    // tag.
    FOutBuffer[5] = 1;
    s = SBBufferUtils.getByteArrayFromDWordBE(ReasonCode);

    s1 = SBSSHUtils.writeString(Description, false);
    s2 = SBSSHUtils.writeString(SBUtils.emptyArray(), false);
    s3 = SBBufferUtils.sbConcatArrays(s, s1, s2);
    {
      byte[][] tmp = new byte[][]{s};
      SBUtils.releaseArray(tmp);
    }
    {
      byte[][] tmp = new byte[][]{s1};
      SBUtils.releaseArray(tmp);
    }
    {
      byte[][] tmp = new byte[][]{s2};
      SBUtils.releaseArray(tmp);
    }

    SBBufferUtils.sbMove(s3, 0, FOutBuffer, 5 + 1, (s3 != null ? s3.length : 0));
    {
      byte[][] tmp = new byte[][]{s3};
      SBUtils.releaseArray(tmp);
    }
    // The extra byte counts the message number at offset 5.
    ssh2SendOnTransportLayer((s3 != null ? s3.length : 0) + 1);

  }

  protected final void ssh2SendUnimplemented(int SequenceNumber)
  {
    byte[] s = null;

    // Message 3 is SSH_MSG_UNIMPLEMENTED and carries the sequence number of the rejected packet.
    FOutBuffer[5] = 3;
    s = SBBufferUtils.getByteArrayFromDWordBE(SequenceNumber);
    SBBufferUtils.sbMove(s, 0, FOutBuffer, 5 + 1, (s != null ? s.length : 0));
    {
      byte[][] tmp = new byte[][]{s};
      SBUtils.releaseArray(tmp);
    }

    ssh2SendOnTransportLayer((s != null ? s.length : 0) + 1);

  }

  
  
  
  
  
  protected final void ssh2ParseClientDisconnect(byte[] pData, int pDataLen){
    int reasonCode;
    int tagOffset;
    byte[] reasonString = new byte[0], languageTag = new byte[0];
    
    if ((SBDumper.dumper() != null) && (SBDumper.dumper().getLevel().fpcOrdinal() != 0)){
      SBDumper.dumper().writeBinary(TSBDumperDetailLevel.ddlDebug, getInternalObjectID(), "SSH", "", "", "SSH2ParseClientDisconnect", pData, 0, pDataLen);
      doDebug("Executing SSH2ParseClientDisconnect", 2);
    };
    
    try{
      try{
        reasonCode = SBSSHUtils.readLength(pData, 1, pDataLen);
        reasonString = SBSSHUtils.readBuffer(pData, 5, pDataLen);
        
        tagOffset = (reasonString != null ? reasonString.length : 0) + 9;
        languageTag = SBSSHUtils.readBuffer(pData, tagOffset, pDataLen);
        
      } catch(Exception ee) {if(SBBaseClasses.defaultExceptionHandler(ee, getInternalObjectID())) throw ee;
        doError(6);
        closeByError(2, "Invalid packet");
        return;
      };
      
      
      FClientCloseReason = decodeString(reasonString);
      
      for(int lastChannel = (FChannels.getCount() - 1), channelIndex = 0; channelIndex <= lastChannel; channelIndex++){
        ((TElSSHServerTunnelConnection) FChannels.getItem(channelIndex)).doClose(TSSHCloseType.ctError);
      }
      
      doError(translateDisconnectReasonCodeToErrorCode(reasonCode));
      doCloseConnection();
    } finally {
      
      byte[][] refArray=new byte[1][]; system.fpc_initialize_array_dynarr(refArray, 0);refArray[0] = languageTag;SBUtils.releaseArray(refArray);languageTag = refArray[0];
      byte[][] refArray1=new byte[1][]; system.fpc_initialize_array_dynarr(refArray1, 0);refArray1[0] = reasonString;SBUtils.releaseArray(refArray1);reasonString = refArray1[0];
    }
  }

  
  protected final void ssh2ParseClientDebug(byte[] pData, int pDataLen){
    byte[] debugInfo = new byte[0];
    int i;
    
    if ((SBDumper.dumper() != null) && (SBDumper.dumper().getLevel().fpcOrdinal() != 0)){
      doDebug("Executing SSH2ParseClientDebug", 2);
    };
    
    if ((FStrictKexMode.fpcOrdinal() != 0) && (FPeerSupportsStrictKex) && (FSSH2State.fpcOrdinal() != 1)){
      doError(6);
      closeByError(2, "Invalid packet");
      return;
    };
    
    try{
      i = SBSSHUtils.readLength(pData, 2, pDataLen);
    } catch(Exception ee) {if(SBBaseClasses.defaultExceptionHandler(ee, getInternalObjectID())) throw ee;
      doError(6);
      closeByError(2, "Invalid packet");
      return;
    };
    
    if ((i + 6) > pDataLen){
      doError(6);
      closeByError(2, "Invalid packet");
      return;
    };
    
    debugInfo = ((byte[])system.fpc_setlength_dynarr_generic(debugInfo, new byte[i], false, true));
    SBBufferUtils.sbMove(pData, 6, debugInfo, 0, i);
    doDataDebug(debugInfo);
    byte[][] refArray=new byte[1][]; system.fpc_initialize_array_dynarr(refArray, 0);refArray[0] = debugInfo;SBUtils.releaseArray(refArray);debugInfo = refArray[0];
  }

  
  protected final void ssh2ParseUnrecognizedMessage(byte[] pData, int pDataLen){
    if ((FStrictKexMode.fpcOrdinal() != 0) && (FPeerSupportsStrictKex) && (FSSH2State.fpcOrdinal() != 1)){
      doError(6);
      closeByError(2, "Invalid packet");
    }
    else {
      ssh2SendUnimplemented(FSSH2ClientSequenceNumber);
    };
  }

  
  
  
  protected final void ssh2SendKexInit(){
    int i;
    int outlen;
    byte[] localSupportedAlgorithms = new byte[0];
    
    if ((SBDumper.dumper() != null) && (SBDumper.dumper().getLevel().fpcOrdinal() != 0)){
      doDebug("Executing SSH2SendKexInit", 2);
      SBDumper.dumper().writeString(TSBDumperDetailLevel.ddlTrace, getInternalObjectID(), "SSH", "", "", "", "");
    };
    
    FOutBuffer[5] = 20; // SSH_MSG_KEXINIT
    // 16-byte random cookie
    for(i = 0; i <= 15; i++){
      FServerCookie[i] = (byte)(SBRandom.sbRndGenerate(255) & 255);
      FOutBuffer[5 + i + 1] = (byte)(0xff & (FServerCookie[i] & 0xff));
    }
    
    try{
      
      localSupportedAlgorithms = writeKexAlgorithms(true);
      SBBufferUtils.sbMove(localSupportedAlgorithms, 0, FOutBuffer, 22, localSupportedAlgorithms != null ? localSupportedAlgorithms.length : 0);
      outlen = 22 + (localSupportedAlgorithms != null ? localSupportedAlgorithms.length : 0);
      
      localSupportedAlgorithms = writeServerHostKeyAlgorithms(true);
      SBBufferUtils.sbMove(localSupportedAlgorithms, 0, FOutBuffer, outlen, localSupportedAlgorithms != null ? localSupportedAlgorithms.length : 0);
      outlen = outlen + (localSupportedAlgorithms != null ? localSupportedAlgorithms.length : 0);
      
      localSupportedAlgorithms = writeEncAlgorithmsCS(true);
      SBBufferUtils.sbMove(localSupportedAlgorithms, 0, FOutBuffer, outlen, localSupportedAlgorithms != null ? localSupportedAlgorithms.length : 0);
      outlen = outlen + (localSupportedAlgorithms != null ? localSupportedAlgorithms.length : 0);
      
      localSupportedAlgorithms = writeEncAlgorithmsSC(true);
      SBBufferUtils.sbMove(localSupportedAlgorithms, 0, FOutBuffer, outlen, localSupportedAlgorithms != null ? localSupportedAlgorithms.length : 0);
      outlen = outlen + (localSupportedAlgorithms != null ? localSupportedAlgorithms.length : 0);
      
      localSupportedAlgorithms = writeMACAlgorithmsCS(true);
      SBBufferUtils.sbMove(localSupportedAlgorithms, 0, FOutBuffer, outlen, localSupportedAlgorithms != null ? localSupportedAlgorithms.length : 0);
      outlen = outlen + (localSupportedAlgorithms != null ? localSupportedAlgorithms.length : 0);
      
      localSupportedAlgorithms = writeMACAlgorithmsSC(true);
      SBBufferUtils.sbMove(localSupportedAlgorithms, 0, FOutBuffer, outlen, localSupportedAlgorithms != null ? localSupportedAlgorithms.length : 0);
      outlen = outlen + (localSupportedAlgorithms != null ? localSupportedAlgorithms.length : 0);
      
      localSupportedAlgorithms = writeCompAlgorithmsCS(true);
      SBBufferUtils.sbMove(localSupportedAlgorithms, 0, FOutBuffer, outlen, localSupportedAlgorithms != null ? localSupportedAlgorithms.length : 0);
      outlen = outlen + (localSupportedAlgorithms != null ? localSupportedAlgorithms.length : 0);
      
      localSupportedAlgorithms = writeCompAlgorithmsSC(true);
      SBBufferUtils.sbMove(localSupportedAlgorithms, 0, FOutBuffer, outlen, localSupportedAlgorithms != null ? localSupportedAlgorithms.length : 0);
      outlen = outlen + (localSupportedAlgorithms != null ? localSupportedAlgorithms.length : 0);
      
      localSupportedAlgorithms = writeLanguagesCS(true);
      SBBufferUtils.sbMove(localSupportedAlgorithms, 0, FOutBuffer, outlen, localSupportedAlgorithms != null ? localSupportedAlgorithms.length : 0);
      outlen = outlen + (localSupportedAlgorithms != null ? localSupportedAlgorithms.length : 0);
      
      localSupportedAlgorithms = writeLanguagesSC(true);
      SBBufferUtils.sbMove(localSupportedAlgorithms, 0, FOutBuffer, outlen, localSupportedAlgorithms != null ? localSupportedAlgorithms.length : 0);
      outlen = outlen + (localSupportedAlgorithms != null ? localSupportedAlgorithms.length : 0);
      
      FOutBuffer[outlen] = 0;
      FOutBuffer[outlen + 1] = 0;
      FOutBuffer[outlen + 2] = 0;
      FOutBuffer[outlen + 3] = 0;
      FOutBuffer[outlen + 4] = 0;
      
      {byte[] oldKexInit=FHandshakeParams.ServerKexInit;int kexInitLen=outlen - 5 + 5;FHandshakeParams.ServerKexInit = ((byte[])system.fpc_setlength_dynarr_generic(oldKexInit, new byte[kexInitLen], false, true));}
      SBBufferUtils.sbMove(FOutBuffer, 5, FHandshakeParams.ServerKexInit, 0, outlen - 5 + 5);
      
      if ((SBDumper.dumper() != null) && (SBDumper.dumper().getLevel().fpcOrdinal() != 0)){
        {String[] message=new String[1]; system.fpc_initialize_array_unicodestring(message,0);message[0] = "";system.fpc_unicodestr_concat(message, "ServerKexInit: ",SBStrUtils.utf8ToStr(FHandshakeParams.ServerKexInit));SBDumper.dumper().writeString(TSBDumperDetailLevel.ddlDebug, getInternalObjectID(), "SSH", "", "", "", message[0]);};
      };
      
      ssh2SendOnTransportLayer(outlen - 5 + 5);
      
      FAfterSendKexInit = true;
      FKexInitSent = true;
      FNegotiationInProgress = true;
    } finally {
      byte[][] refArray1=new byte[1][]; system.fpc_initialize_array_dynarr(refArray1, 0);refArray1[0] = localSupportedAlgorithms;SBUtils.releaseArray(refArray1);localSupportedAlgorithms = refArray1[0];
    }
  }

  
  protected final byte[] getKeyBlob(TElSSHKey key){
    byte[] result = new byte[0];
    byte[] buffer1 = new byte[0];

    result = SBUtils.emptyArray();
        
    // auth handlers get the first chance to build the blob
    for(int handlerIndex = 0; ; handlerIndex++){
      TElSSHAuthHandler authHandler = getAuthHandler(handlerIndex);
      if (authHandler == null) break;
      result = authHandler.getKeyBlob(key);
      if ((result != null ? result.length : 0) > 0) break;
    };

    if ((result != null ? result.length : 0) == 0){
      if ((key.getKeyFormat().fpcOrdinal() == 4) && isX509Algorithm(FSSH2Params.ServerHostKeyAlgorithm)){
        if (!isNewX509Algorithm(FSSH2Params.ServerHostKeyAlgorithm)){
          // first call only queries the certificate size
          byte[][] certRef = new byte[1][];
          system.fpc_initialize_array_dynarr(certRef, 0);
          certRef[0] = result;
          int[] certSize = {0};
          key.getCertificate().saveToBuffer(certRef, certSize);
          byte[] certData = ((byte[])system.fpc_setlength_dynarr_generic(certRef[0], new byte[certSize[0]], false, true));

          byte[][] certRef1 = new byte[1][];
          system.fpc_initialize_array_dynarr(certRef1, 0);
          certRef1[0] = certData;
          int[] certSize1 = {certSize[0]};
          key.getCertificate().saveToBuffer(certRef1, certSize1);
          certData = certRef1[0];
          
          if (key.getCertificate().getPublicKeyAlgorithm() == 0){
            buffer1 = SBUtils.bytesOfString("");
          }
          else if (key.getCertificate().getPublicKeyAlgorithm() == 4){
            buffer1 = SBUtils.bytesOfString("");
          };
          
          result = SBBufferUtils.sbConcatArrays(buffer1, certData);
          {byte[][] refArray=new byte[1][]; system.fpc_initialize_array_dynarr(refArray, 0);refArray[0] = buffer1;SBUtils.releaseArray(refArray);buffer1 = refArray[0];};
          {byte[][] refArray=new byte[1][]; system.fpc_initialize_array_dynarr(refArray, 0);refArray[0] = certData;SBUtils.releaseArray(refArray);certData = refArray[0];};
        }
        else {
          String curveOidString = "";
          byte[] x509OidBuffer = new byte[0], certsAndOCSPs = new byte[0];
          
          if (FSSH2Params.ServerHostKeyAlgorithm == 21){
            result = SBUtils.bytesOfString("");
          }
          else if (FSSH2Params.ServerHostKeyAlgorithm == 22){
            result = SBUtils.bytesOfString("");
          }
          else if (FSSH2Params.ServerHostKeyAlgorithm == 23){
            result = SBUtils.bytesOfString("");
          }
          else if (FSSH2Params.ServerHostKeyAlgorithm >= 24 && FSSH2Params.ServerHostKeyAlgorithm <= 36){
            {String[] curveName=new String[1]; system.fpc_initialize_array_unicodestring(curveName,0);curveName[0] = "";system.fpc_unicodestr_concat(curveName,curveName[0],SBSSHConstants.SSH2CurveIdentifierStrings[key.getCurveID()]);curveOidString = curveName[0];};
            x509OidBuffer = SBUtils.bytesOfString(curveOidString);
            result = SBSSHUtils.writeString(x509OidBuffer, false);
            {byte[][] refArray=new byte[1][]; system.fpc_initialize_array_dynarr(refArray, 0);refArray[0] = x509OidBuffer;SBUtils.releaseArray(refArray);x509OidBuffer = refArray[0];};
          };
          
          certsAndOCSPs = saveCertsAndOCSPs(key);
          result = SBBufferUtils.sbConcatArrays(result, certsAndOCSPs);
          {byte[][] refArray=new byte[1][]; system.fpc_initialize_array_dynarr(refArray, 0);refArray[0] = certsAndOCSPs;SBUtils.releaseArray(refArray);certsAndOCSPs = refArray[0];};
        };
      }
      else {
        if (key.getAlgorithm() == 0){
          // RSA
          byte[] rsaPubExp = SBSSHServer.writeInt(key.getRSAPublicExponent());
          byte[] rsaPubMod = SBSSHServer.writeInt(key.getRSAPublicModulus());
          
          result = SBBufferUtils.sbConcatArrays(TByteArrayConst.assign(SBSSHConstants.SSHKEY_PREFIX_RSA), rsaPubExp, rsaPubMod);

          {byte[][] refArray=new byte[1][]; system.fpc_initialize_array_dynarr(refArray, 0);refArray[0] = rsaPubExp;SBUtils.releaseArray(refArray);rsaPubExp = refArray[0];};
          {byte[][] refArray=new byte[1][]; system.fpc_initialize_array_dynarr(refArray, 0);refArray[0] = rsaPubMod;SBUtils.releaseArray(refArray);rsaPubMod = refArray[0];};
        }
        else if (key.getAlgorithm() == 1){
          // DSS
          byte[] dssP = SBSSHServer.writeInt(key.getDSSP());
          byte[] dssQ = SBSSHServer.writeInt(key.getDSSQ());
          byte[] dssG = SBSSHServer.writeInt(key.getDSSG());
          byte[] dssY = SBSSHServer.writeInt(key.getDSSY());
          
          result = SBBufferUtils.sbConcatArrays(TByteArrayConst.assign(SBSSHConstants.SSHKEY_PREFIX_DSS), dssP, dssQ, dssG, dssY);

          {byte[][] refArray=new byte[1][]; system.fpc_initialize_array_dynarr(refArray, 0);refArray[0] = dssP;SBUtils.releaseArray(refArray);dssP = refArray[0];};
          {byte[][] refArray=new byte[1][]; system.fpc_initialize_array_dynarr(refArray, 0);refArray[0] = dssQ;SBUtils.releaseArray(refArray);dssQ = refArray[0];};
          {byte[][] refArray=new byte[1][]; system.fpc_initialize_array_dynarr(refArray, 0);refArray[0] = dssG;SBUtils.releaseArray(refArray);dssG = refArray[0];};
          {byte[][] refArray=new byte[1][]; system.fpc_initialize_array_dynarr(refArray, 0);refArray[0] = dssY;SBUtils.releaseArray(refArray);dssY = refArray[0];};
        }
        else if (key.getAlgorithm() == 2){
          // ECDSA
          if (key.getCurveID() != 12){
            result = SBBufferUtils.sbConcatArrays(TByteArrayConst.assign(SBSSHConstants.SSHKEY_PREFIX_ECDSA), SBUtils.bytesOfString(SBSSHConstants.SSH2CurveIdentifierStrings[key.getCurveID()]), SBSSHUtils.writeString(SBUtils.bytesOfString(SBSSHConstants.SSH2CurveIdentifierStrings[key.getCurveID()]), false), SBSSHUtils.writeString(SBBufferUtils.sbConcatArrays(SBBufferUtils.getByteArrayFromByte((byte)(4)), key.getECCQX(), key.getECCQY()), false));
          }
          else {
            result = SBBufferUtils.sbConcatArrays(TByteArrayConst.assign(SBSSHConstants.SSHKEY_PREFIX_ECDSA_CURVE25519), SBUtils.bytesOfString(SBSSHConstants.SSH2CurveIdentifierStrings[key.getCurveID()]), SBSSHUtils.writeString(SBUtils.bytesOfString(SBSSHConstants.SSH2CurveIdentifierStrings[key.getCurveID()]), false), SBSSHUtils.writeString(SBBufferUtils.sbConcatArrays(SBBufferUtils.getByteArrayFromByte((byte)(4)), key.getECCQX(), key.getECCQY()), false));
          };
        }
        else if (key.getAlgorithm() == 3){
          if (key.getCurveID() == 12){
            result = SBBufferUtils.sbConcatArrays(TByteArrayConst.assign(SBSSHConstants.SSHKEY_PREFIX_ED25519), SBSSHUtils.writeString(key.getEdPublic(), false));
          }
          else if (key.getCurveID() == 13){
            result = SBBufferUtils.sbConcatArrays(TByteArrayConst.assign(SBSSHConstants.SSHKEY_PREFIX_ED448), SBSSHUtils.writeString(key.getEdPublic(), false));
          };
        };
      };
    };
    return result;
  }

  
  protected final void ssh2InitiateKeyExchange(){
    int keyIndex = 0;
    
    byte[] pubKeyBuffer = new byte[0];
    byte[] pubKexKeyBuffer = new byte[0];
    
    TElSSHKey key;
    int reqlen;
    
    if ((SBDumper.dumper() != null) && (SBDumper.dumper().getLevel().fpcOrdinal() != 0)){
      SBDumper.dumper().writeString(TSBDumperDetailLevel.ddlTrace, getInternalObjectID(), "SSH", "", "", "SSH2InitiateKeyExchange", "");
    };
    
    if ((FSSH2Params.KexAlgorithm == 4) || (FSSH2Params.KexAlgorithm == 5)){  // RSA key exchange
    
      if ((getKeyStorage() != null) && (getKexKeyStorage() != null)){
        try{
          keyIndex = findKeyByAlgorithm(getNegotiatedPublicKeyAlgorithm());
          key = getKeyStorage().getKey(keyIndex);
          FUsedServerKeyIndex = keyIndex;
        } catch(Exception ee) {if(SBBaseClasses.defaultExceptionHandler(ee, getInternalObjectID())) throw ee;
          doError(103);
          closeByError(3, "Key exchange failed");
          return;
        };
        
        try{
          FAuthKeyIndex = keyIndex;
          pubKeyBuffer = getKeyBlob(key);
          
          if (FSSH2Params.KexAlgorithm != 4){
            reqlen = 2048;
          }
          else {
            reqlen = 1024;
          };
          
          // first RSA key of at least reqlen bits
          int lastKexKey = getKexKeyStorage().getCount() - 1;
          keyIndex = -1;
          for(int kexIndex = 0; kexIndex <= lastKexKey; kexIndex++){
            if ((getKexKeyStorage().getKey(kexIndex).getAlgorithm() == 0) && (getKexKeyStorage().getKey(kexIndex).getBits() >= reqlen)){
              keyIndex = kexIndex;
              break;
            };
          }
          
          if (keyIndex != -1){
            FKexKeyIndex = keyIndex;
            pubKexKeyBuffer = getKeyBlob(getKexKeyStorage().getKey(keyIndex));
            
            byte[] addBuffer0 = SBBufferUtils.getByteArrayFromDWordBE(pubKeyBuffer != null ? pubKeyBuffer.length : 0);
            byte[] addBuffer1 = SBBufferUtils.sbConcatArrays(addBuffer0, pubKeyBuffer);
            
            FHandshakeParams.PubHostKey = addBuffer1;
            {byte[][] refArray=new byte[1][]; system.fpc_initialize_array_dynarr(refArray, 0);refArray[0] = addBuffer0;SBUtils.releaseArray(refArray);addBuffer0 = refArray[0];};
            ssh2SendKexRSAPubKey(pubKeyBuffer, pubKexKeyBuffer);
          }
          else {
            doError(103);
            closeByError(3, "Key exchange failed");
          };
        } finally {
          byte[][] refArray=new byte[1][]; system.fpc_initialize_array_dynarr(refArray, 0);refArray[0] = pubKeyBuffer;SBUtils.releaseArray(refArray);pubKeyBuffer = refArray[0];
          byte[][] refArray1=new byte[1][]; system.fpc_initialize_array_dynarr(refArray1, 0);refArray1[0] = pubKexKeyBuffer;SBUtils.releaseArray(refArray1);pubKexKeyBuffer = refArray1[0];
        }
      }
      else {
        doError(103);
        closeByError(3, "Key exchange failed");
      };
    };
  }

	
	@Override
	protected byte[] writeKexAlgorithms(boolean aWithLength)
	{
		byte[] s = SBUtils.emptyArray();
		
		int i = 0;
		while (i <= (FSortedKexAlgorithms != null ? FSortedKexAlgorithms.length : 0) - 1)
		{
			byte[] t = SBUtils.bytesOfString(SBSSHConstants.SSH2KexStrings[FSortedKexAlgorithms[i]]);
			byte[] ts = SBBufferUtils.sbConcatArrays(s, t);
			{ byte[][] OutParam = {s}; system.fpc_initialize_array_dynarr(OutParam, 0); OutParam[0] = s; SBUtils.releaseArray(OutParam); s = OutParam[0]; }
			s = ts;
			{ byte[][] OutParam = {t}; system.fpc_initialize_array_dynarr(OutParam, 0); OutParam[0] = t; SBUtils.releaseArray(OutParam); t = OutParam[0]; }
			if ((FSortedKexAlgorithms != null ? FSortedKexAlgorithms.length : 0) - 1 > i)
			{
				// 44 is the ASCII comma. It is added only between entries, so the plain list never
				// ends with a comma.
				s = SBBufferUtils.sbConcatArrays(s, (byte)(44));
				{ byte[][] OutParam = {ts}; system.fpc_initialize_array_dynarr(OutParam, 0); OutParam[0] = ts; SBUtils.releaseArray(OutParam); ts = OutParam[0]; }
			}
			i++;
		}
		
		// The strict-kex marker is added with a comma on both sides. The trailing one is removed
		// by the trim below.
		if (FStrictKexMode.fpcOrdinal() != 0)
		{
			byte[] t = SBUtils.bytesOfString(",kex-strict-s-v00@openssh.com");
			byte[] ts = SBBufferUtils.sbConcatArrays(s, t, TByteArrayConst.assign(SBConstants.CommaByteArray));
			{ byte[][] OutParam = {s}; system.fpc_initialize_array_dynarr(OutParam, 0); OutParam[0] = s; SBUtils.releaseArray(OutParam); s = OutParam[0]; }
			s = ts;
			{ byte[][] OutParam = {t}; system.fpc_initialize_array_dynarr(OutParam, 0); OutParam[0] = t; SBUtils.releaseArray(OutParam); t = OutParam[0]; }
		}
		
		// only a trailing comma is cut off
		if ((s != null ? s.length : 0) != 0 && s[s.length - 1] == (byte)(44))
			s = (byte[])system.fpc_setlength_dynarr_generic(s, new byte[(s != null ? s.length : 0) - 1], false, true);
		// With aWithLength the list is returned as an SSH string behind a 4-byte length. Without
		// it, a copy of the bare bytes is returned.
		byte[] aResult = (!aWithLength) ? SBBufferUtils.cloneArray(s) : SBSSHUtils.writeString(s, false);
		{ byte[][] OutParam = {s}; system.fpc_initialize_array_dynarr(OutParam, 0); OutParam[0] = s; SBUtils.releaseArray(OutParam); s = OutParam[0]; }
		return aResult;
	}

	
	@Override
	protected byte[] writeServerHostKeyAlgorithms(boolean aWithLength)
	{
		byte[] s = SBUtils.emptyArray();
		byte[] t;
		for (int i = 0, stop = (FSortedPublicKeyAlgorithms != null ? FSortedPublicKeyAlgorithms.length : 0) - 1; i <= stop; i++)
		{
			// Only algorithms that publicKeyAvailable accepts are offered. If none pass, the list
			// is empty.
			if (publicKeyAvailable(FSortedPublicKeyAlgorithms[i]))
			{
				t = SBUtils.bytesOfString(SBSSHConstants.SSH2PublicStrings[FSortedPublicKeyAlgorithms[i]]);
				byte[] ts = SBBufferUtils.sbConcatArrays(s, t, TByteArrayConst.assign(SBConstants.CommaByteArray));
				{ byte[][] OutParam = {s}; system.fpc_initialize_array_dynarr(OutParam, 0); OutParam[0] = s; SBUtils.releaseArray(OutParam); s = OutParam[0]; }
				s = ts;
				{ byte[][] OutParam = {t}; system.fpc_initialize_array_dynarr(OutParam, 0); OutParam[0] = t; SBUtils.releaseArray(OutParam); t = OutParam[0]; }
			}

		}
		// Every entry is followed by a comma, so dropping the last byte removes exactly that
		// comma. An empty list is left untouched.
		if ((s != null ? s.length : 0) != 0)
			s = (byte[])system.fpc_setlength_dynarr_generic(s, new byte[(s != null ? s.length : 0) - 1], false, true);
		// The same length-prefix rule applies as for the key exchange list.
		byte[] aResult = (!aWithLength) ? SBBufferUtils.cloneArray(s) : SBSSHUtils.writeString(s, false);
		{ byte[][] OutParam = {s}; system.fpc_initialize_array_dynarr(OutParam, 0); OutParam[0] = s; SBUtils.releaseArray(OutParam); s = OutParam[0]; }
		return aResult;
	}

	
	@Override
	protected byte[] writeEncAlgorithmsCS(boolean aWithLength)
	{
		byte[] s = SBUtils.emptyArray();
		byte[] t;
		for (int i = 0, stop = (FSortedEncryptionAlgorithms != null ? FSortedEncryptionAlgorithms.length : 0) - 1; i <= stop; i++)
		{
			t = SBUtils.bytesOfString(SBSSHConstants.SSH2CipherStrings[FSortedEncryptionAlgorithms[i]]);
			byte[] ts = SBBufferUtils.sbConcatArrays(s, t, TByteArrayConst.assign(SBConstants.CommaByteArray));
			{ byte[][] OutParam = {s}; system.fpc_initialize_array_dynarr(OutParam, 0); OutParam[0] = s; SBUtils.releaseArray(OutParam); s = OutParam[0]; }
			s = ts;
			{ byte[][] OutParam = {t}; system.fpc_initialize_array_dynarr(OutParam, 0); OutParam[0] = t; SBUtils.releaseArray(OutParam); t = OutParam[0]; }

		}
		if ((s != null ? s.length : 0) != 0)
			s = (byte[])system.fpc_setlength_dynarr_generic(s, new byte[(s != null ? s.length : 0) - 1], false, true);
		byte[] aResult = (!aWithLength) ? SBBufferUtils.cloneArray(s) : SBSSHUtils.writeString(s, false);
		{ byte[][] OutParam = {s}; system.fpc_initialize_array_dynarr(OutParam, 0); OutParam[0] = s; SBUtils.releaseArray(OutParam); s = OutParam[0]; }
		return aResult;
	}

	
	@Override
	protected byte[] writeEncAlgorithmsSC(boolean aWithLength)
	{
		byte[] s = SBUtils.emptyArray();
		byte[] t;
		for (int i = 0, stop = (FSortedRevEncryptionAlgorithms != null ? FSortedRevEncryptionAlgorithms.length : 0) - 1; i <= stop; i++)
		{
			t = SBUtils.bytesOfString(SBSSHConstants.SSH2CipherStrings[FSortedRevEncryptionAlgorithms[i]]);
			byte[] ts = SBBufferUtils.sbConcatArrays(s, t, TByteArrayConst.assign(SBConstants.CommaByteArray));
			{ byte[][] OutParam = {s}; system.fpc_initialize_array_dynarr(OutParam, 0); OutParam[0] = s; SBUtils.releaseArray(OutParam); s = OutParam[0]; }
			s = ts;
			{ byte[][] OutParam = {t}; system.fpc_initialize_array_dynarr(OutParam, 0); OutParam[0] = t; SBUtils.releaseArray(OutParam); t = OutParam[0]; }

		}
		if ((s != null ? s.length : 0) != 0)
			s = (byte[])system.fpc_setlength_dynarr_generic(s, new byte[(s != null ? s.length : 0) - 1], false, true);
		byte[] aResult = (!aWithLength) ? SBBufferUtils.cloneArray(s) : SBSSHUtils.writeString(s, false);
		{ byte[][] OutParam = {s}; system.fpc_initialize_array_dynarr(OutParam, 0); OutParam[0] = s; SBUtils.releaseArray(OutParam); s = OutParam[0]; }
		return aResult;
	}

	
	@Override
	protected byte[] writeMACAlgorithmsCS(boolean aWithLength)
	{
		byte[] s = SBUtils.emptyArray();
		byte[] t;
		for (int i = 0, stop = (FSortedMacAlgorithms != null ? FSortedMacAlgorithms.length : 0) - 1; i <= stop; i++)
		{
			t = SBUtils.bytesOfString(SBSSHConstants.SSH2MacStrings[FSortedMacAlgorithms[i]]);
			byte[] ts = SBBufferUtils.sbConcatArrays(s, t, TByteArrayConst.assign(SBConstants.CommaByteArray));
			{ byte[][] OutParam = {s}; system.fpc_initialize_array_dynarr(OutParam, 0); OutParam[0] = s; SBUtils.releaseArray(OutParam); s = OutParam[0]; }
			s = ts;
			{ byte[][] OutParam = {t}; system.fpc_initialize_array_dynarr(OutParam, 0); OutParam[0] = t; SBUtils.releaseArray(OutParam); t = OutParam[0]; }
		}
		if ((s != null ? s.length : 0) != 0)
			s = (byte[])system.fpc_setlength_dynarr_generic(s, new byte[(s != null ? s.length : 0) - 1], false, true);
		byte[] aResult = (!aWithLength) ? SBBufferUtils.cloneArray(s) : SBSSHUtils.writeString(s, false);
		{ byte[][] OutParam = {s}; system.fpc_initialize_array_dynarr(OutParam, 0); OutParam[0] = s; SBUtils.releaseArray(OutParam); s = OutParam[0]; }
		return aResult;
	}

	
	@Override
	protected byte[] writeMACAlgorithmsSC(boolean aWithLength)
	{
		byte[] s = SBUtils.emptyArray();
		byte[] t;
		for (int i = 0, stop = (FSortedRevMacAlgorithms != null ? FSortedRevMacAlgorithms.length : 0) - 1; i <= stop; i++)
		{
			t = SBUtils.bytesOfString(SBSSHConstants.SSH2MacStrings[FSortedRevMacAlgorithms[i]]);
			byte[] ts = SBBufferUtils.sbConcatArrays(s, t, TByteArrayConst.assign(SBConstants.CommaByteArray));
			{ byte[][] OutParam = {s}; system.fpc_initialize_array_dynarr(OutParam, 0); OutParam[0] = s; SBUtils.releaseArray(OutParam); s = OutParam[0]; }
			s = ts;
			{ byte[][] OutParam = {t}; system.fpc_initialize_array_dynarr(OutParam, 0); OutParam[0] = t; SBUtils.releaseArray(OutParam); t = OutParam[0]; }
		}
		if ((s != null ? s.length : 0) != 0)
			s = (byte[])system.fpc_setlength_dynarr_generic(s, new byte[(s != null ? s.length : 0) - 1], false, true);
		byte[] aResult = (!aWithLength) ? SBBufferUtils.cloneArray(s) : SBSSHUtils.writeString(s, false);
		{ byte[][] OutParam = {s}; system.fpc_initialize_array_dynarr(OutParam, 0); OutParam[0] = s; SBUtils.releaseArray(OutParam); s = OutParam[0]; }
		return aResult;
	}

	
	@Override
	protected byte[] writeCompAlgorithmsCS(boolean aWithLength)
	{
		byte[] s = SBUtils.emptyArray();
		byte[] t;
		if (!FRequestCompression)
		{
			for (int i = 0; i < 3; i++)
				if (FCompressionAlgorithms[i])
				{
					t = SBUtils.bytesOfString(SBSSHConstants.SSH2CompStrings[i]);
					byte[] ts = SBBufferUtils.sbConcatArrays(s, t, TByteArrayConst.assign(SBConstants.CommaByteArray));
					{ byte[][] OutParam = {s}; system.fpc_initialize_array_dynarr(OutParam, 0); OutParam[0] = s; SBUtils.releaseArray(OutParam); s = OutParam[0]; }
					s = ts;
					{ byte[][] OutParam = {t}; system.fpc_initialize_array_dynarr(OutParam, 0); OutParam[0] = t; SBUtils.releaseArray(OutParam); t = OutParam[0]; }
				}
		}
		else
		{
			// When FRequestCompression is set the table is walked from index 2 down to 0. That
			// reverses the preference order of the enabled entries compared with the loop above.
			for (int i = 2; i >= 0; i--)
				if (FCompressionAlgorithms[i])
				{
					t = SBUtils.bytesOfString(SBSSHConstants.SSH2CompStrings[i]);
					byte[] ts = SBBufferUtils.sbConcatArrays(s, t, TByteArrayConst.assign(SBConstants.CommaByteArray));
					{ byte[][] OutParam = {s}; system.fpc_initialize_array_dynarr(OutParam, 0); OutParam[0] = s; SBUtils.releaseArray(OutParam); s = OutParam[0]; }
					s = ts;
					{ byte[][] OutParam = {t}; system.fpc_initialize_array_dynarr(OutParam, 0); OutParam[0] = t; SBUtils.releaseArray(OutParam); t = OutParam[0]; }
				}
		}
		if ((s != null ? s.length : 0) != 0)
			s = (byte[])system.fpc_setlength_dynarr_generic(s, new byte[(s != null ? s.length : 0) - 1], false, true);
		byte[] aResult = (!aWithLength) ? SBBufferUtils.cloneArray(s) : SBSSHUtils.writeString(s, false);
		{ byte[][] OutParam = {s}; system.fpc_initialize_array_dynarr(OutParam, 0); OutParam[0] = s; SBUtils.releaseArray(OutParam); s = OutParam[0]; }
		return aResult;
	}

	
	@Override
	protected byte[] writeCompAlgorithmsSC(boolean aWithLength)
	{
		byte[] s = SBUtils.emptyArray();
		byte[] t;
		if (!FRequestCompression)
		{
			for (int i = 0; i < 3; i++)
				if (FCompressionAlgorithms[i])
				{
					t = SBUtils.bytesOfString(SBSSHConstants.SSH2CompStrings[i]);
					byte[] ts = SBBufferUtils.sbConcatArrays(s, t, TByteArrayConst.assign(SBConstants.CommaByteArray));
					{ byte[][] OutParam = {s}; system.fpc_initialize_array_dynarr(OutParam, 0); OutParam[0] = s; SBUtils.releaseArray(OutParam); s = OutParam[0]; }
					s = ts;
					{ byte[][] OutParam = {t}; system.fpc_initialize_array_dynarr(OutParam, 0); OutParam[0] = t; SBUtils.releaseArray(OutParam); t = OutParam[0]; }
				}
		}
		else
		{
			// This uses the same reversed order as the client-to-server list, so both directions
			// advertise the same preference.
			for (int i = 2; i >= 0; i--)
				if (FCompressionAlgorithms[i])
				{
					t = SBUtils.bytesOfString(SBSSHConstants.SSH2CompStrings[i]);
					byte[] ts = SBBufferUtils.sbConcatArrays(s, t, TByteArrayConst.assign(SBConstants.CommaByteArray));
					{ byte[][] OutParam = {s}; system.fpc_initialize_array_dynarr(OutParam, 0); OutParam[0] = s; SBUtils.releaseArray(OutParam); s = OutParam[0]; }
					s = ts;
					{ byte[][] OutParam = {t}; system.fpc_initialize_array_dynarr(OutParam, 0); OutParam[0] = t; SBUtils.releaseArray(OutParam); t = OutParam[0]; }
				}
		}
		if ((s != null ? s.length : 0) != 0)
			s = (byte[])system.fpc_setlength_dynarr_generic(s, new byte[(s != null ? s.length : 0) - 1], false, true);
		byte[] aResult = (!aWithLength) ? SBBufferUtils.cloneArray(s) : SBSSHUtils.writeString(s, false);
		{ byte[][] OutParam = {s}; system.fpc_initialize_array_dynarr(OutParam, 0); OutParam[0] = s; SBUtils.releaseArray(OutParam); s = OutParam[0]; }
		return aResult;
	}

	
	@Override
	protected byte[] writeLanguagesCS(boolean aWithLength)
	{
		// An empty name-list: no bytes in bare form, or a zero 4-byte length when a length is
		// requested.
		return (!aWithLength) ? SBUtils.emptyArray() : SBBufferUtils.getByteArrayFromDWordBE(0);
	}

	
	@Override
	protected byte[] writeLanguagesSC(boolean aWithLength)
	{
		return (!aWithLength) ? SBUtils.emptyArray() : SBBufferUtils.getByteArrayFromDWordBE(0);
	}

	
	protected final void ssh2ParseKexInit(byte[] buf, int pktLen)
	{
		int i;
		int ptr = 0;
		boolean fAlgorithmsAgreed;
		
		if ((SBDumper.dumper() != null) && (SBDumper.dumper().getLevel().fpcOrdinal() != 0))
			doDebug("Executing SSH2ParseKexInit", 2);
		
		if ((SBDumper.dumper() != null) && (SBDumper.dumper().getLevel().fpcOrdinal() != 0))
			SBDumper.dumper().writeBinary(TSBDumperDetailLevel.ddlDebug, getInternalObjectID(), "SSH", "SBSSHServer", "TElSSHServer", "SSH2ParseKexInit", buf, 0, pktLen);
		
		// 17 bytes is the minimum: one message-type byte followed by the 16-byte cookie. Anything
		// shorter is rejected below as a protocol error.
		if (pktLen >= 17)
		{
			// The whole packet is kept byte for byte, message type included, as the client's
			// KEXINIT for this handshake.
			FHandshakeParams.ClientKexInit = (byte[])system.fpc_setlength_dynarr_generic(FHandshakeParams.ClientKexInit, new byte[pktLen], false, true);
			SBBufferUtils.sbMove(buf, 0, FHandshakeParams.ClientKexInit, 0, pktLen);
			TElStringList algs = new TElStringList();
			try
			{
				SBBufferUtils.sbMove(buf, 1, FClientCookie, 0, 16);
				ptr = 17;
				i = 0;
				try
				{
					// the ten name-lists: kex, host key, ciphers, MACs, compression and languages (each direction)
					while (i <= 9)
					{
						algs.add(SBSSHUtils.readString(buf, ptr, pktLen));
						// Each name-list is a 4-byte length followed by its text, so the cursor
						// moves by length plus 4. For example, a list "none" read at offset 17
						// moves ptr to 25.
						ptr += (algs.getString(algs.getCount() - 1) != null ? algs.getString(algs.getCount() - 1).length() : 0) + 4;
						i++;
					}
					// first_kex_packet_follows flag
					if ((buf[ptr] & 0xFF) == 1)
					{
						// A guessed key exchange packet is marked for skipping only for these
						// clients. For every other client the flag is cleared, so nothing carries
						// over from an earlier exchange.
						if ((isTectiaClient() || isWinFIOLClient() || isDropbearClient()))
							FIgnoreNextKexPacket = true;
						else
							FIgnoreNextKexPacket = false;
					}
					else
						FIgnoreNextKexPacket = false;
				}
				catch (Exception E)
				{
					// An exception the default handler claims is rethrown. Any other failure while
					// reading the lists ends the connection with a protocol error, and the event
					// and algorithm choice are never reached.
					if (SBBaseClasses.defaultExceptionHandler(E, getInternalObjectID()))
						throw E;
					doError(6);
					closeByError(2/*SSH_DISCONNECT_PROTOCOL_ERROR*/, "Invalid packet");
					return;
				}
				if ((SBDumper.dumper() != null) && (SBDumper.dumper().getLevel().fpcOrdinal() != 0))
					SBDumper.dumper().writeString(TSBDumperDetailLevel.ddlDebug, getInternalObjectID(), "SSH", "SBSSHServer", "TElSSHServer", "SSH2ParseKexInit", ("KexStrings: " + algs.getText()));
				// The handler receives the same list that ssh2ChooseAlgorithms then reads, and it
				// runs before the choice is made.
				if (FOnKexInitReceived.method.code != null)
					FOnKexInitReceived.invoke((TElSSHServer)(this), algs);
				// The received lists are stored as text before the algorithms are chosen.
				FKexLines = algs.getText();
				ssh2ChooseAlgorithms(algs);
				fAlgorithmsAgreed = true;
			}
			finally
			{
				{ Object[] OutParam = {algs}; SBUtils.freeAndNil(OutParam); algs = (TElStringList)OutParam[0]; }
			}
			// This is reached only when ssh2ChooseAlgorithms returned normally. If it throws, the
			// exception leaves through the finally block and skips this step.
			if (fAlgorithmsAgreed)
			{
				// Negotiation is marked as running before any reply is sent or the key exchange
				// starts.
				FNegotiationInProgress = true;
				// If the KexInit message was not sent before, send it now
				if (!FKexInitSent)
				{
					if ((SBDumper.dumper() != null) && (SBDumper.dumper().getLevel().fpcOrdinal() != 0))
						SBDumper.dumper().writeString(TSBDumperDetailLevel.ddlDebug, getInternalObjectID(), "SSH", "SBSSHServer", "TElSSHServer", "SSH2ParseKexInit", "KEXINIT not sent, optionally sending it");
					// FAfterSendKexInit suppresses exactly one reply KEXINIT and is then cleared.
					// The key exchange starts either way.
					if (!FAfterSendKexInit)
						ssh2SendKexInit();
					else
						FAfterSendKexInit = false;
				}
				ssh2InitiateKeyExchange();
			}
		}
		else
		{
			doError(6);
			closeByError(2/*SSH_DISCONNECT_PROTOCOL_ERROR*/, "Invalid packet");
		}
	}

  /**
   * True when findKeyByAlgorithm finds a stored key for this algorithm id; it returns -1 when
   * there is none.
   */
  protected final boolean publicKeyAvailable(int PublicKeyAlgorithm) 
  {
      return  findKeyByAlgorithm( (short)(PublicKeyAlgorithm)) != -1;
      
  }

  
  /**
   * Picks each algorithm by walking the client's list in its own order and taking the first name
   * the server both recognises and has enabled. Strings holds eight lists, in this order: key
   * exchange, host key, cipher C->S, cipher S->C, MAC C->S, MAC S->C, compression C->S,
   * compression S->C.
   */
  protected final void ssh2ChooseAlgorithms( final TElStringList Strings)
  {
  	int i = 0;    
  	String S = "";    
  	TElStringTokenizer st = null;        
  	// ones supported by the server and by the client    
  	
  	if ((SBDumper.dumper() != null) && (SBDumper.dumper().getLevel().fpcOrdinal() != 0))      
  	{
      // Tracing runs only when a dumper exists and its level is above the lowest ordinal.
      SBDumper.dumper().writeString(TSBDumperDetailLevel.ddlTrace, getInternalObjectID(), "SSH", "SBSSHServer", "TElSSHServer", "SSH2ChooseAlgorithms", "");                
  	} 
  		
  	st =  new TElStringTokenizer();    
  	
  	try
  	{
      st.setDelimiters(",");      
      st.setReturnEmptyTokens(false);      
      st.setTrimSpaces(true);                      
      st.setSourceString( Strings.getString(0));      
      
      for(;;) 
      {                                                         
      	// getNext writes the token into Token[0]. The one-element array carries it back into S.
      	String[] Token = {S};
      	boolean Found = st.getNext(Token);
      	S = Token[0];
      	if (!Found)
        {
         	i = -1;         
          break;  
        } 
      	i = ssh2GetKexByName(S);
      	// FKexAlgorithms is indexed by key-exchange id and marks the ones enabled on this server.
      	if ( i == -1 || !( FKexAlgorithms[ i] ) )
      	{
      		// Each rejected token is released before the next one is read into S.
      		String[] Released = {S};
      		SBUtils.releaseString(Released);
      		S = Released[0];
      	}
        else        
          break;           
      }
      
      // No acceptable name in the list. Error 6 is reported and the connection is closed with code
      // 2.
      if (i == -1)
      {                
      	doError(6);        
        closeByError(2, "Invalid packet");          
        return;        
      } 
      
      // The choice is kept both in FSSH2Params and in the component's own field. Later code reads
      // both, so they must stay equal.
      FSSH2Params.KexAlgorithm = i;              
      this.FKexAlgorithm = (short)(i);
      
      // hash algorithm used by the chosen key exchange
      if ((this.FKexAlgorithm == 3) || (this.FKexAlgorithm == 5))   
      {          
      	FSSH2Params.HashAlgorithm = TElHashFunction.SB_ALGORITHM_DGST_SHA256;        

      } else if ((this.FKexAlgorithm == 6) || ((this.FKexAlgorithm >= 9) && (this.FKexAlgorithm <= 13)) || (this.FKexAlgorithm == 18)) 
      {          
      	FSSH2Params.HashAlgorithm = TElHashFunction.SB_ALGORITHM_DGST_SHA256;        
        
      } else if ((this.FKexAlgorithm == 7) || (this.FKexAlgorithm == 14)) {                  

      	FSSH2Params.HashAlgorithm = TElHashFunction.SB_ALGORITHM_DGST_SHA384;        
        
      } else if ((this.FKexAlgorithm == 8) || (this.FKexAlgorithm == 15) || (this.FKexAlgorithm == 16) || (this.FKexAlgorithm == 17)) {                          

      	FSSH2Params.HashAlgorithm = TElHashFunction.SB_ALGORITHM_DGST_SHA512;        
        
      } else if (FKexAlgorithm == 19) 
      {                                  	 		                            
      	FSSH2Params.HashAlgorithm = TElHashFunction.SB_ALGORITHM_DGST_SHA256;      		
      } 
      else if (FSSH2Params.KexAlgorithm == 20) 
      {
      	FSSH2Params.HashAlgorithm = TElHashFunction.SB_ALGORITHM_DGST_SHA512;
      } 
      else if (FSSH2Params.KexAlgorithm == 24) 
      {
      	FSSH2Params.HashAlgorithm = TElHashFunction.SB_ALGORITHM_DGST_SHA256;
      } else if ((FSSH2Params.KexAlgorithm >= 25) && (FSSH2Params.KexAlgorithm <= 28)) 
      {
      	FSSH2Params.HashAlgorithm = TElHashFunction.SB_ALGORITHM_DGST_SHA512;
      } 
      else 
      {
      	// Any key-exchange id not listed above falls back to SHA-1.
      	FSSH2Params.HashAlgorithm = TElHashFunction.SB_ALGORITHM_DGST_SHA1;      
      }
      
      // A stringIndexOf result below 1 counts as absent. Extensions are flagged only when the
      // global switch is on and the client's key-exchange list names "ext-info-c".
      if (!(SBSSHServer.G_SendSSHServerExtensions) || (SBStrUtils.stringIndexOf(Strings.getString(0), "ext-info-c") < 1))                    
      	FClientSupportsExtensions = false;      	      
      else        
        FClientSupportsExtensions = true;        
      
      // Once FPeerSupportsStrictKex is true it stays true. Otherwise it is set only when the
      // client's key-exchange list carries the strict-kex marker.
      if (!(FPeerSupportsStrictKex) && (SBStrUtils.stringIndexOf(Strings.getString(0), "kex-strict-c-v00@openssh.com") < 1)) 
      {
      	FPeerSupportsStrictKex = false;      	
      } else
      {
        FPeerSupportsStrictKex = true;        
      }  
      
      // The same tokenizer is reused for every list. The delimiter, empty-token and trim settings
      // from the first list still apply.
      st.setSourceString( Strings.getString(1));                  
      for(;;)                                                                  
      {
      	String[] Token = {S};
      	boolean Found = st.getNext(Token);
      	S = Token[0];
      	if (!Found)        
        {
        	i = -1;          
        	break;          
        }
      	// A host-key algorithm also needs a loaded server key of that type. An enabled algorithm
      	// with no key is skipped.
      	i = ssh2GetPublicKeyAlgorithmByName(S);        
        if ((i == -1) || !( getPublicKeyAlgorithm( (short)(i)) ) ||                  
          !(publicKeyAvailable(i)))                
        {
        	String[] Released = {S};
        	SBUtils.releaseString(Released);
        	S = Released[0];
        }
        else          
          break;            
      }
      
      if (i == -1)
      {                
      	doError(6);        
        closeByError(2, "Invalid packet");          
        return;        
      } 
      
      FSSH2Params.ServerHostKeyAlgorithm = i;
      FPublicKeyAlgorithm = (short)(i);                                                          
      st.setSourceString( Strings.getString(2));          
      
      for(;;)                                                      
      {
      	String[] Token = {S};
      	boolean Found = st.getNext(Token);
      	S = Token[0];
      	if (!Found)        
        {        
        	i = -1;          
          break;          
        }                                        	
      	i = ssh2GetEncryptionAlgorithmByName(S);        
        if ((i == -1) || !(getEncryptionAlgorithm( (short)(i))))        
        {
        	String[] Released = {S};
        	SBUtils.releaseString(Released);
        	S = Released[0];
        }
        else          
          break;            
      }
      
      if (i == -1)
      {                
      	doError(6);        
        closeByError(2, "Invalid packet");          
        return;        
      } 
      
      FSSH2Params.EncryptionAlgorithmCS = i;
      FEncryptionAlgorithmCS = (short)(i);                                                      
      st.setSourceString( Strings.getString(3));                  
      
      for(;;)                                                     
      {        
      	String[] Token = {S};
      	boolean Found = st.getNext(Token);
      	S = Token[0];
      	if (!Found)        
        {                
      		i = -1;          
          break;          
        }                                                           
        
      	i = ssh2GetEncryptionAlgorithmByName(S);        
        if ((i == -1) || !(getEncryptionAlgorithm((short)(i))))                     
        {
        	String[] Released = {S};
        	SBUtils.releaseString(Released);
        	S = Released[0];
        }
        else          
          break;            
      }
      
      if (i == -1)
      {               
      	doError(6);        	
        closeByError(2, "Invalid packet");          
        return;        
      } 
      
      FSSH2Params.EncryptionAlgorithmSC =  i;                              
      this.FEncryptionAlgorithmSC = (short)(i);            
      // some ciphers come with a fixed MAC; otherwise the MAC is negotiated
      if ((this.FEncryptionAlgorithmCS == 31) || (this.FEncryptionAlgorithmCS == 33))
        i = 16;
      else if ((this.FEncryptionAlgorithmCS == 32) || (this.FEncryptionAlgorithmCS == 34))
        i = 17;
      else if ((this.FEncryptionAlgorithmCS == 35) || (this.FEncryptionAlgorithmCS == 36))
        i = 18;
      else
        {                                  	
        	st.setSourceString( Strings.getString(4));                                          
          
        	for(;;)                                              
          {                  
          	String[] Token = {S};
          	boolean Found = st.getNext(Token);
          	S = Token[0];
          	if (!Found)            
            {
            	i = -1;              
              break;              
            }                              
            
          	i = ssh2GetMacAlgorithmByName(S);            
            if ((i == -1) || !(getMACAlgorithm( (short)(i)) ))            
            {
            	String[] Released = {S};
            	SBUtils.releaseString(Released);
            	S = Released[0];
            }
            else              
              break;                
          }
          
          if (i == -1)
          {                  
          	doError(6);          	
            closeByError(2, "Invalid packet");              
            return;            
          } 
          
          // Choosing one of these MAC ids forces the paired cipher id, the reverse of the mapping
          // above. This keeps the cipher and MAC tied together when the pairing comes from the MAC
          // list.
          if (i == 16)        		
          {
          	FSSH2Params.EncryptionAlgorithmCS = 31;            
          	FEncryptionAlgorithmCS = 31;          
          }
          
          if (i == 17)        		
          {            
          	FSSH2Params.EncryptionAlgorithmCS = 32;        		
            FEncryptionAlgorithmCS = 32;          
          }
          
          if (i == 18)        		
          {
          	FSSH2Params.EncryptionAlgorithmCS = 35;            
          	FEncryptionAlgorithmCS = 35;                      	
          }                    
        }
        
        // i holds either the fixed MAC implied by the cipher or the one negotiated above.
        FSSH2Params.MacAlgorithmCS = i;
        FMacAlgorithmCS = (short)(i);                                    
        if ((FEncryptionAlgorithmSC == 31) || (FEncryptionAlgorithmSC == 33))
          i = 16;
        else if ((FEncryptionAlgorithmSC == 32) || (FEncryptionAlgorithmSC == 34))
          i = 17;
        else if ((FEncryptionAlgorithmSC == 35) || (FEncryptionAlgorithmSC == 36))
          i = 18;
        else
        {                
        	st.setSourceString( Strings.getString(5));                  
          	for(;;)                                              
          	{                  
          		String[] Token = {S};
          		boolean Found = st.getNext(Token);
          		S = Token[0];
          		if (!Found)            
          		{                   
          			i = -1;              
          			break;              
          		}                              
            
          		i = ssh2GetMacAlgorithmByName(S);            
          		if ((i == -1) || !(getMACAlgorithm((short)(i))))            
          		{
          			String[] Released = {S};
          			SBUtils.releaseString(Released);
          			S = Released[0];
          		}
          		else              
          			break;                
          	}
          if (i == -1)
          {                  
          	doError(6);         	
            closeByError(2, "Invalid packet");
            return;            
          } 
          
          if (i == 16)        		
          {
          	FSSH2Params.EncryptionAlgorithmSC = 31;            
          	FEncryptionAlgorithmSC = 31;          
          }
          
          if (i == 17)        		
          {            
          	FSSH2Params.EncryptionAlgorithmSC = 32;        		
          	FEncryptionAlgorithmSC = 32;          
          }
          
          if (i == 18)        		
          {
	          FSSH2Params.EncryptionAlgorithmSC = 35;
      	    FEncryptionAlgorithmSC = 35;                    
          }
        } 
        FSSH2Params.MacAlgorithmSC = i;              
        FMacAlgorithmSC = (short)(i);              
        st.setSourceString( Strings.getString(6));                  
        for(;;)                                                     
        {
        	String[] Token = {S};
        	boolean Found = st.getNext(Token);
        	S = Token[0];
        	if (!Found)        
        	{        
        		i = -1;          
   	      	break;          
        	}                                                           
        
        	i = ssh2GetCompressionAlgorithmByName(S);        
        	if ((i == -1) || !(getCompressionAlgorithm((short)(i))))                     
        	{
        		String[] Released = {S};
        		SBUtils.releaseString(Released);
        		S = Released[0];
        	}
        else                  
          break;             
      }
      
      // A failed C->S compression match is fatal only when FRequestCompression is set. Otherwise
      // -1 is stored as the C->S compression algorithm.
      if ((FRequestCompression) && (i == -1))
      {                
      	doError(6);        
        closeByError(2, "Invalid packet");          
        return;        
      } 
      FSSH2Params.CompAlgorithmCS = i;              
      FCompressionAlgorithmCS = (short)(i);        
                                                            
      st.setSourceString( Strings.getString(7));                  
      for(;;)                                                     
      {
      	String[] Token = {S};
      	boolean Found = st.getNext(Token);
      	S = Token[0];
      	if (!Found)        
      	{               
      		i = -1;          
          break;          
        }                                                           
        
        i = ssh2GetCompressionAlgorithmByName(S);        	
        if ((i == -1) || !(getCompressionAlgorithm((short)(i))))                
        {
        	String[] Released = {S};
        	SBUtils.releaseString(Released);
        	S = Released[0];
        }
        else                  
          break;             
      }      
      // Unlike C->S, a failed S->C compression match always closes the connection.
      if (i == -1)
      {                
      	doError(6);        
        closeByError(2, "Invalid packet");          
        return;        
      } 
      
      FSSH2Params.CompAlgorithmSC = i;      
      FCompressionAlgorithmSC = (short)(i);                    
      // Logs the numeric ids of every negotiated algorithm, one per line, at trace level.
      if ((SBDumper.dumper() != null) && (SBDumper.dumper().getLevel().fpcOrdinal() != 0))
      {                                                   
      	S = "Negotiated algorithms: \r\n";        
        S = ((String) S ) + ((String) ( "KEX: " ) ) + ((String) ( SBStrUtils.intToStr(FSSH2Params.KexAlgorithm) ) ) + ((String) ( "\r\n" ) );                
        S = ((String) S ) + ((String) ( "Server host key: " ) ) + ((String) ( SBStrUtils.intToStr(FSSH2Params.ServerHostKeyAlgorithm) ) ) + ((String) ( "\r\n" ) );
        S = ((String) S ) + ((String) ( "Encryption C->S: " ) ) + ((String) ( SBStrUtils.intToStr(FSSH2Params.EncryptionAlgorithmCS) ) ) + ((String) ( "\r\n" ) );
        S = ((String) S ) + ((String) ( "Encryption S->C: " ) ) + ((String) ( SBStrUtils.intToStr(FSSH2Params.EncryptionAlgorithmSC) ) ) + ((String) ( "\r\n" ) );
        S = ((String) S ) + ((String) ( "MAC C->S: " ) ) + ((String) ( SBStrUtils.intToStr(FSSH2Params.MacAlgorithmCS) ) ) + ((String) ( "\r\n" ) );                                      
        S = ((String) S ) + ((String) ( "MAC S->C: " ) ) + ((String) ( SBStrUtils.intToStr(FSSH2Params.MacAlgorithmSC) ) ) + ((String) ( "\r\n" ) );                                          
        S = ((String) S ) + ((String) ( "Compression C->S: " ) ) + ((String) ( SBStrUtils.intToStr(FSSH2Params.CompAlgorithmCS) ) ) + ((String) ( "\r\n" ) );                
        S = ((String) S ) + ((String) ( "Compression S->C: " ) ) + ((String) ( SBStrUtils.intToStr(FSSH2Params.CompAlgorithmSC) ) ) + ((String) ( "\r\n" ) );
        S = ((String) S ) + ((String) ( "Hash: " ) ) + ((String) ( SBStrUtils.intToStr(FSSH2Params.HashAlgorithm) ) ) + ((String) ( "\r\n" ) );                                    
        SBDumper.dumper().writeString(TSBDumperDetailLevel.ddlTrace, getInternalObjectID(), "SSH", "SBSSHServer", "TElSSHServer", "SSH2ChooseAlgorithms", S);          
      }
      
      // Mode ordinal 3 always requires strict kex from the peer. Mode ordinal 2 requires it only
      // when cipher 35/36 or MAC 19/20 was chosen in either direction.
      if ((FStrictKexMode.fpcOrdinal() == 3) && !(FPeerSupportsStrictKex))
      {                
      	// No return follows, so the method ends here and the tokenizer is still freed in finally.
      	doError(7);         
        closeByError( 2, "Strict kex violation: the peer does not support strict kex.");                      
      } else if ((FStrictKexMode.fpcOrdinal() == 2) && !(FPeerSupportsStrictKex))    
      {
      	if (((FSSH2Params.EncryptionAlgorithmCS == 35) || (FSSH2Params.EncryptionAlgorithmCS == 36)) ||                       
          ((FSSH2Params.EncryptionAlgorithmSC == 35) || (FSSH2Params.EncryptionAlgorithmSC == 36)) || 
          ((FSSH2Params.MacAlgorithmCS == 19) || (FSSH2Params.MacAlgorithmCS == 20)) ||
          ((FSSH2Params.MacAlgorithmSC == 19) || (FSSH2Params.MacAlgorithmSC == 20))) 
        {                    	              
        	doError(7);
        	closeByError( 2, "Strict kex violation: the peer does not support strict kex.");
        }        
      }                                    
    } 
    finally      
    {        
        // The tokenizer is freed in finally, so every early return after a failed match also frees
        // it.
        Object[] Freed = {st};
        SBUtils.freeAndNil(Freed);                
    }          
  }

  
  protected final void ssh2ParseClientServiceRequest(byte[] Buffer, int Buflen)
  {
  	byte[] BufName = new byte[0];			
  	// The whole packet, Buflen bytes from offset 0, is dumped before parsing.
  	if ((SBDumper.dumper() != null) && (SBDumper.dumper().getLevel().fpcOrdinal() != 0))    		
  	{                        		
  		doDebug("Executing SSH2ParseClientServiceRequest", 2);        			
  		SBDumper.dumper().writeBinary(TSBDumperDetailLevel.ddlDebug, getInternalObjectID(), "SSH", "SBSSHServer", "TElSSHServer", "SSH2ParseClientServiceRequest", Buffer,                                    
  				0, Buflen);    		
  	} 
  	try	
  	{		
  		try	
  		{
  			// The service name is read starting at offset 1, past the packet's first byte.
  			BufName = SBSSHUtils.readBuffer(Buffer, 1, Buflen);
  		} catch (Exception e)
  		{			
  			// A true result from the handler means the exception is rethrown. Otherwise the packet
  			// is treated as malformed.
  			if (SBBaseClasses.defaultExceptionHandler(e, getInternalObjectID()))				
  			{
  				throw e;                                                                                       
  			}			
  			
  			doError(6);     	
  			closeByError(2, "Invalid packet");	
  			return;		
  		}								
  		// Only "ssh-userauth" is accepted, and only while no service is active (ordinal 0). A
  		// repeated request, or any other name, closes the connection with code 7.
  		if (!( SBBufferUtils.compareContent(BufName, SBSSHConstants.SSH_CONST_BUF_SSH_USERAUTH) ) ||
  				( FActiveService.fpcOrdinal() >= 1 ))
  		{							
  			doError(107);		
  			closeByError( 7, "Bad service id");          			
  		} else
  		{        
  			// The active service is set before the accept is sent, so a second request is refused.
  			FActiveService = TSSHServerProtService.spsAuth;
  			ssh2SendClientServiceAccept(TByteArrayConst.assign(SBSSHConstants.SSH_CONST_BUF_SSH_USERAUTH));        		
  		}     	
  	} finally		
  	{			
  		// Released in finally, so this also runs after the early return on a malformed packet.
  		byte[][] Released = {BufName};
  		SBUtils.releaseArray(Released);
  	}  	    
  }

  protected final void ssh2SendClientServiceAccept(byte[] ServiceName)
  {
	   if ((SBDumper.dumper() != null) && (SBDumper.dumper().getLevel().fpcOrdinal() != 0))
	   {
		   doDebug("Executing SSH2SendClientServiceAccept", 2);
		   SBDumper.dumper().writeString(TSBDumperDetailLevel.ddlTrace, getInternalObjectID(), "SSH", "SBSSHServer", "TElSSHServer", "SSH2SendClientServiceAccept", "");
	   }
	   // 6 is SSH_MSG_SERVICE_ACCEPT; the payload is the service name as a length-prefixed string.
	   FOutBuffer[5] = 6;
	   byte[] ABuffer = SBSSHUtils.writeString(ServiceName, false);
	   int BufLen = (ABuffer != null ? ABuffer.length : 0);
	   SBBufferUtils.sbMove(ABuffer, 0, FOutBuffer, 6, BufLen);
	   byte[][] ars13 = new byte[1][];
	   ars13[0] = ABuffer;
	   // The temporary is released only after its bytes have been copied into FOutBuffer.
	   SBUtils.releaseArray(ars13);
	   ABuffer = ars13[0];
	   ssh2SendOnTransportLayer(BufLen + 1);
  }

  protected final int ssh2GetKexByName(String Name)
  {
	  
	   boolean found;
	   int result = -1,i;
	   found = false;
	   i = -1;
	   // The do-while tests after the increment, so indices 0 through 28 are compared and
	   // SSH2KexStrings needs at least 29 entries; the result is -1 when nothing matches exactly.
	   do {
		   i++;
		   if (SBStrUtils.compareStr(SBSSHConstants.SSH2KexStrings[i], Name) == 0)
		   {
			   result = i;
			   found = true;
			   break;
		   }
	   } while(!(i >= 28));

	   if (!found)
		   result = -1;
	   return result;
  }

  protected final int ssh2GetEncryptionAlgorithmByName(String Name)
  {
	   boolean found;
	   int result = -1,i;
	   found = false;
	   i = -1;
	   // Indices 0 through 36 are compared, so SSH2CipherStrings needs at least 37 entries; no
	   // match gives -1.
	   do {
		   i++;
		   if (SBStrUtils.compareStr(SBSSHConstants.SSH2CipherStrings[i], Name) == 0)
		   {
			   result = i;
			   found = true;
			   break;
		   }
	   } while(!(i >= 36));

	   if (!found)
		   result = -1;
	   return result;
  }

  protected final int ssh2GetPublicKeyAlgorithmByName(String Name)
  {
	   boolean found;
	   int result = -1,i;
	   found = false;
	   i = -1;
	   // Indices 0 through 40 are compared, so SSH2PublicStrings needs at least 41 entries; no
	   // match gives -1.
	   do {
		   i++;
		   if (SBStrUtils.compareStr(SBSSHConstants.SSH2PublicStrings[i], Name) == 0)
		   {
			   result = i;
			   found = true;
			   break;
		   }
	   } while(!(i >= 40));

	   if (!found)
		   result = -1;
	   return result;
  }

  protected final int ssh2GetMacAlgorithmByName(String Name)
  {
	   boolean found;
	   int result = -1,i;
	   found = false;
	   i = -1;
	   // Indices 0 through 20 are compared, so SSH2MacStrings needs at least 21 entries; no match
	   // gives -1.
	   do {
		   i++;
		   if (SBStrUtils.compareStr(SBSSHConstants.SSH2MacStrings[i], Name) == 0)
		   {
			   result = i;
			   found = true;
			   break;
		   }
	   } while(!(i >= 20));

	   if (!found)
		   result = -1;
	   return result;
  }

  protected final int ssh2GetCompressionAlgorithmByName(String Name)
  {
	   boolean found;
	   int result = -1,i;
	   found = false;
	   i = -1;
	   // Indices 0 through 2 are compared, so SSH2CompStrings needs at least 3 entries; no match
	   // gives -1.
	   do {
		   i++;
		   if (SBStrUtils.compareStr(SBSSHConstants.SSH2CompStrings[i], Name) == 0)
		   {
			   result = i;
			   found = true;
			   break;
		   }
	   } while(!(i >= 2));

	   if (!found)
		   result = -1;
	   return result;
  }

  protected final void ssh2SendKexDHReply(byte[] Key, byte[] Signature, int Op)
  {
	  byte[] AMpInt;
	   if ((SBDumper.dumper() != null) && (SBDumper.dumper().getLevel().fpcOrdinal() != 0))
	   {
		   doDebug("Executing SSH2SendKexDHReply", 2);
		   SBDumper.dumper().writeString(TSBDumperDetailLevel.ddlTrace, getInternalObjectID(), "SSH", "SBSSHServer", "TElSSHServer", "SSH2SendKexDHReply", "");
	   }
	   // Op is chosen by the caller and only its low byte is kept as the message type.
	   FOutBuffer[5] = (byte)(Op & 0xff);
	   int offset = 6;
	   byte[] ABuffer = SBSSHUtils.writeString(Key, false);
	   SBBufferUtils.sbMove(ABuffer, 0, FOutBuffer, offset, (ABuffer != null ? ABuffer.length : 0));
	   offset += (ABuffer != null ? ABuffer.length : 0);
	   byte[][] ars19 = new byte[1][];
	   ars19[0] = ABuffer;
	   SBUtils.releaseArray(ars19);
	   ABuffer = ars19[0];
	   // E.Length counts 32-bit words, so the byte size is four times that: for example, 64 words
	   // give a 256-byte buffer.
	   int ESize = FDHParams.E.Length << 2;
	   ABuffer = (byte[])system.fpc_setlength_dynarr_generic(ABuffer, new byte[ESize], false, true);
	   // serialize the server's DH public value E into the buffer
	   byte[][] EBufRef = new byte[1][];
	   EBufRef[0] = ABuffer;
	   int[] ESizeRef = {ESize};
	   SBMath.lIntToPointer(FDHParams.E, EBufRef, ESizeRef);
	   ABuffer = EBufRef[0];
	   // The raw bytes are re-encoded as an SSH mpint before copying, so what goes out differs
	   // from ABuffer's length.
	   AMpInt = SBSSHUtils.writeSSH2MPInt(ABuffer, (ABuffer != null ? ABuffer.length : 0));
	   byte[][] ars21 = new byte[1][];
	   ars21[0] = ABuffer;
	   SBUtils.releaseArray(ars21);
	   ABuffer = ars21[0];
	   SBBufferUtils.sbMove(AMpInt, 0, FOutBuffer, offset, (AMpInt != null ? AMpInt.length : 0));
	   offset += (AMpInt != null ? AMpInt.length : 0);
	   byte[][] ars22 = new byte[1][];
	   ars22[0] = AMpInt;
	   SBUtils.releaseArray(ars22);
	   AMpInt = ars22[0];
	   ABuffer = SBSSHUtils.writeString(Signature, false);
	   SBBufferUtils.sbMove(ABuffer, 0, FOutBuffer, offset, (ABuffer != null ? ABuffer.length : 0));
	   offset += (ABuffer != null ? ABuffer.length : 0);
	   byte[][] ars24 =  new byte[1][];
	   ars24[0] = ABuffer;
	   SBUtils.releaseArray(ars24);
	   ABuffer = ars24[0];
	   // Bytes from offset 6 onward plus the type byte at index 5 make the payload length handed
	   // to the transport layer.
	   ssh2SendOnTransportLayer(offset - 6 + 1);
	   // The server's part of the exchange ends here, so its NEWKEYS follows at once (RFC 4253,
	   // section 7.3); a client may wait for it before sending its own.
	   ssh2SendNewKeys();
  }

  protected final void ssh2SendKexECDHReply(byte[] Key, byte[] Signature, int Op)
  {
	   if ((SBDumper.dumper() != null) && (SBDumper.dumper().getLevel().fpcOrdinal() != 0))
	   {
		   doDebug("Executing SSH2SendKexECDHReply", 2);
		   SBDumper.dumper().writeString(TSBDumperDetailLevel.ddlTrace, getInternalObjectID(), "SSH", "SBSSHServer", "TElSSHServer", "SSH2SendKexECDHReply", "");
	   }
	   // The reply holds the host key, the server's ECDH public point Q and the signature, each as
	   // a length-prefixed string.
	   FOutBuffer[5] = (byte)(Op & 0xff);
	   int offset = 6;
	   byte[] ABuffer = SBSSHUtils.writeString(Key, false);
	   SBBufferUtils.sbMove(ABuffer, 0, FOutBuffer, offset, (ABuffer != null ? ABuffer.length : 0));
	   offset += (ABuffer != null ? ABuffer.length : 0);
	   byte[][] ars26 = new byte[1][];
	   ars26[0] = ABuffer;
	   SBUtils.releaseArray(ars26);
	   ABuffer = ars26[0];
	   ABuffer = SBSSHUtils.writeString(FECDHParams.Q, false);
	   SBBufferUtils.sbMove(ABuffer, 0, FOutBuffer, offset, (ABuffer != null ? ABuffer.length : 0));
	   offset += (ABuffer != null ? ABuffer.length : 0);
	   byte[][] ars28 = new byte[1][];
	   ars28[0] = ABuffer;
	   SBUtils.releaseArray(ars28);
	   ABuffer = ars28[0];
	   ABuffer = SBSSHUtils.writeString(Signature, false);
	   SBBufferUtils.sbMove(ABuffer, 0, FOutBuffer, offset, (ABuffer != null ? ABuffer.length : 0));
	   offset += (ABuffer != null ? ABuffer.length : 0);
	   byte[][] ars30 =  new byte[1][];
	   ars30[0] = ABuffer;
	   SBUtils.releaseArray(ars30);
	   ABuffer = ars30[0];
	   ssh2SendOnTransportLayer(offset - 6 + 1);
	   // The server's part of the exchange ends here, so its NEWKEYS follows at once (RFC 4253,
	   // section 7.3); a client may wait for it before sending its own.
	   ssh2SendNewKeys();
  }

  protected final void ssh2SendKexC25519Reply(byte[] Key, byte[] Signature, int Op)
  {
	   if ((SBDumper.dumper() != null) && (SBDumper.dumper().getLevel().fpcOrdinal() != 0))
	   {
		   doDebug("Executing SSH2SendKexC25519Reply", 2);
		   SBDumper.dumper().writeString(TSBDumperDetailLevel.ddlTrace, getInternalObjectID(), "SSH", "SBSSHServer", "TElSSHServer", "SSH2SendKexC25519Reply", "");
	   }
	   // The reply holds the host key, the server's curve25519 public key and the signature, each
	   // as a length-prefixed string.
	   FOutBuffer[5] = (byte)(Op & 0xff);
	   int offset = 6;
	   byte[] ABuffer = SBSSHUtils.writeString(Key, false);
	   SBBufferUtils.sbMove(ABuffer, 0, FOutBuffer, offset, (ABuffer != null ? ABuffer.length : 0));
	   offset += (ABuffer != null ? ABuffer.length : 0);
	   byte[][] ars32 = new byte[1][];
	   ars32[0] = ABuffer;
	   SBUtils.releaseArray(ars32);
	   ABuffer = ars32[0];
	   ABuffer = SBSSHUtils.writeString(FC25519Params.PublicKey, false);
	   SBBufferUtils.sbMove(ABuffer, 0, FOutBuffer, offset, (ABuffer != null ? ABuffer.length : 0));
	   offset += (ABuffer != null ? ABuffer.length : 0);
	   byte[][] ars34 = new byte[1][];
	   ars34[0] = ABuffer;
	   SBUtils.releaseArray(ars34);
	   ABuffer = ars34[0];
	   ABuffer = SBSSHUtils.writeString(Signature, false);
	   SBBufferUtils.sbMove(ABuffer, 0, FOutBuffer, offset, (ABuffer != null ? ABuffer.length : 0));
	   offset += (ABuffer != null ? ABuffer.length : 0);
	   byte[][] ars36 = new byte[1][];
	   ars36[0] = ABuffer;
	   SBUtils.releaseArray(ars36);
	   ABuffer = ars36[0];
	   ssh2SendOnTransportLayer(offset - 6 + 1);
	   // The server's part of the exchange ends here, so its NEWKEYS follows at once (RFC 4253,
	   // section 7.3); a client may wait for it before sending its own.
	   ssh2SendNewKeys();
  }

  protected final void ssh2SendKexC448Reply(byte[] Key, byte[] Signature, int Op)
  {
	   if ((SBDumper.dumper() != null) && (SBDumper.dumper().getLevel().fpcOrdinal() != 0))
	   {
		   doDebug("Executing SSH2SendKexC448Reply", 2);
		   SBDumper.dumper().writeString(TSBDumperDetailLevel.ddlTrace, getInternalObjectID(), "SSH", "SBSSHServer", "TElSSHServer", "SSH2SendKexC448Reply", "");
	   }
	   // The reply holds the host key, the server's curve448 public key and the signature, each as
	   // a length-prefixed string.
	   FOutBuffer[5] = (byte)(Op & 0xff);
	   int offset = 6;
	   byte[] ABuffer = SBSSHUtils.writeString(Key, false);
	   SBBufferUtils.sbMove(ABuffer, 0, FOutBuffer, offset, (ABuffer != null ? ABuffer.length : 0));
	   offset += (ABuffer != null ? ABuffer.length : 0);
	   byte[][] ars38 = new byte[1][];
	   ars38[0] = ABuffer;
	   SBUtils.releaseArray(ars38);
	   ABuffer = ars38[0];
	   ABuffer = SBSSHUtils.writeString(FC448Params.PublicKey, false);
	   SBBufferUtils.sbMove(ABuffer, 0, FOutBuffer, offset, (ABuffer != null ? ABuffer.length : 0));
	   offset += (ABuffer != null ? ABuffer.length : 0);
	   byte[][] ars40 = new byte[1][];
	   ars40[0] = ABuffer;
	   SBUtils.releaseArray(ars40);
	   ABuffer = ars40[0];
	   ABuffer = SBSSHUtils.writeString(Signature, false);
	   SBBufferUtils.sbMove(ABuffer, 0, FOutBuffer, offset, (ABuffer != null ? ABuffer.length : 0));
	   offset += (ABuffer != null ? ABuffer.length : 0);
	   byte[][] ars42 = new byte[1][];
	   ars42[0] = ABuffer;
	   SBUtils.releaseArray(ars42);
	   ABuffer = ars42[0];
	   ssh2SendOnTransportLayer(offset - 6 + 1);
	   // The server's part of the exchange ends here, so its NEWKEYS follows at once (RFC 4253,
	   // section 7.3); a client may wait for it before sending its own.
	   ssh2SendNewKeys();
  }

  protected final void ssh2SendKexRSAPubKey(byte[] N, byte[] E)
  {
	   if ((SBDumper.dumper() != null) && (SBDumper.dumper().getLevel().fpcOrdinal() != 0))
	   {
		   SBDumper.dumper().writeString(TSBDumperDetailLevel.ddlTrace, getInternalObjectID(), "SSH", "SBSSHServer", "TElSSHServer", "SSH2SendKexRSAPubKey", "");
	   }
	   // 30 is SSH_MSG_KEXRSA_PUBKEY; both fields are written with explicit 4-byte big-endian
	   // lengths rather than through writeString.
	   FOutBuffer[5] = 30;
	   byte[] ABuffer = SBBufferUtils.getByteArrayFromDWordBE((N != null ? N.length : 0));
	   SBBufferUtils.sbMove(ABuffer, 0, FOutBuffer, 6, 4);
	   SBBufferUtils.sbMove(N, 0, FOutBuffer, 10, (N != null ? N.length : 0));
	   byte[][] ars43 = new byte[1][];
	   ars43[0] = ABuffer;
	   SBUtils.releaseArray(ars43);
	   ABuffer = ars43[0];
	   int offset = 10 + (N != null ? N.length : 0);
	   ABuffer = SBBufferUtils.getByteArrayFromDWordBE((E != null ? E.length : 0));
	   SBBufferUtils.sbMove(ABuffer, 0, FOutBuffer, offset, 4);
	   byte[][] ars44 = new byte[1][];
	   ars44[0] = ABuffer;
	   SBUtils.releaseArray(ars44);
	   ABuffer = ars44[0];
	   SBBufferUtils.sbMove(E, 0, FOutBuffer, offset + 4, (E != null ? E.length : 0));
	   // The payload is the type byte, a 4-byte length, N, another 4-byte length and E: for
	   // example, N of 100 bytes and E of 20 give 1 + 4 + 100 + 4 + 20 = 129.
	   ssh2SendOnTransportLayer(((N != null ? N.length : 0) + 9) + (E != null ? E.length : 0));
  }

  protected final void ssh2SendKexRSADone(byte[] EncRand)
  {
	   if ((SBDumper.dumper() != null) && (SBDumper.dumper().getLevel().fpcOrdinal() != 0))
	   {
		   SBDumper.dumper().writeString(TSBDumperDetailLevel.ddlTrace, getInternalObjectID(), "SSH", "SBSSHServer", "TElSSHServer", "SSH2SendKexRSADone", "");
	   }
	   // 32 is SSH_MSG_KEXRSA_DONE.
	   FOutBuffer[5] = 32;
	   byte[] ABuffer = SBBufferUtils.getByteArrayFromDWordBE((EncRand != null ? EncRand.length : 0));
	   SBBufferUtils.sbMove(ABuffer, 0, FOutBuffer, 6, 4);
	   SBBufferUtils.sbMove(EncRand, 0, FOutBuffer, 10, (EncRand != null ? EncRand.length : 0));
	   byte[][] ars45 =  new byte[1][];
	   ars45[0] = ABuffer;
	   SBUtils.releaseArray(ars45);
	   ABuffer = ars45[0];
	   // The payload is the type byte, the 4-byte length and EncRand: for example, 128 bytes of
	   // EncRand give 133.
	   ssh2SendOnTransportLayer((EncRand != null ? EncRand.length : 0) + 5);
	   // The server's part of the exchange ends here, so its NEWKEYS follows at once (RFC 4253,
	   // section 7.3); a client may wait for it before sending its own.
	   ssh2SendNewKeys();
  }

  protected final void ssh2SendNewKeys()
  {
	   if ((SBDumper.dumper() != null) && (SBDumper.dumper().getLevel().fpcOrdinal() != 0))
	   {
		   doDebug("Executing SSH2SendNewKeys", 2);
		   SBDumper.dumper().writeString(TSBDumperDetailLevel.ddlTrace, getInternalObjectID(), "SSH", "SBSSHServer", "TElSSHServer", "SSH2SendNewKeys", "");
	   }
	   // 21 is SSH_MSG_NEWKEYS, which has no payload beyond its type byte.
	   FOutBuffer[5] = 21;
	   ssh2SendOnTransportLayer(1);
	   // After its NEWKEYS the server sends under the new keys (RFC 4253, section 7.3), even before
	   // the client's NEWKEYS makes ssh2ActualizeKeys switch the client's direction.
	   FSSH2Params.MacKeySC = SBBufferUtils.cloneArray(((TElSSHPendingKeys)(FPendingKeys)).IKSC);
	   ssh2SetEncryptionKeys(((TElSSHPendingKeys)(FPendingKeys)).EKSC, ((TElSSHPendingKeys)(FPendingKeys)).IVSC);
	   FSSH2Params.EncSCBlockSize = obnorix.SSH.SBSSHConstants.SSH2CipherBlockSizes[FSSH2Params.EncryptionAlgorithmSC];
	   FKexInitSent = false;
	   FAfterSendKexInit = false;
	   // Reset only after NEWKEYS has gone out, so that packet still carries the old sequence
	   // number; from here the server counts from 0 again, and only when strict key exchange is
	   // enabled locally and the peer supports it.
	   if (FStrictKexMode.fpcOrdinal() != 0 && FPeerSupportsStrictKex)
		   FSSH2ServerSequenceNumber = 0;
  }

  protected final void ssh2SendExtensions()
  {
	   if ((SBDumper.dumper() != null) && (SBDumper.dumper().getLevel().fpcOrdinal() != 0))
	   {
		   doDebug("Executing SSH2SendExtensions", 2);
		   SBDumper.dumper().writeString(TSBDumperDetailLevel.ddlTrace, getInternalObjectID(), "SSH", "SBSSHServer", "TElSSHServer", "SSH2SendExtensions", "");
	   }
	   int i;
	   String Algs = "";
	   i = -1;
	   // The do-while tests after the increment, so indices 0 through 40 are all checked;
	   // SSH2PublicStrings needs at least 41 entries.
	   do {
		   i++;
		   if (getPublicKeyAlgorithm((short)i))
		   {
			   String [] algsRef = new String[1];
			   algsRef[0] = Algs;
			   String[] parts = new String[] {Algs, SBSSHConstants.SSH2PublicStrings[i], ","};
				  system.fpc_unicodestr_concat_multi(algsRef, parts);
				  Algs = algsRef[0];
		   }
	   } while(i < 40);

	   // drop the trailing comma
	   if ((Algs == null ? 0 : Algs.length()) > 0)
	   {
			// For example, "a,b," becomes "a,b"; when no algorithm is enabled, Algs stays empty
			// and an empty list is sent.
			Algs = SBStrUtils.stringSubstring(Algs, 1, (Algs == null ? 0 : Algs.length()) - 1);
	   }

	   byte[] Buf = SBBufferUtils.sbConcatArrays(SBSSHUtils.writeString(SBUtils.bytesOfString("server-sig-algs"), false), SBSSHUtils.writeString(SBUtils.bytesOfString(Algs), false));

	   int BufLen = (Buf != null ? Buf.length : 0);
	   // 7 is SSH_MSG_EXT_INFO.
	   FOutBuffer[5] = 7;
	   // Bytes 6 to 9 hold the big-endian extension count, fixed at 1 because only server-sig-algs
	   // is sent.
	   FOutBuffer[6] = 0;
	   FOutBuffer[7] = 0;
	   FOutBuffer[8] = 0;
	   FOutBuffer[9] = 1;
	   SBBufferUtils.sbMove(Buf, 0, FOutBuffer, 10, BufLen);
	   // The type byte plus the 4-byte count plus Buf.
	   ssh2SendOnTransportLayer(BufLen + 5);
	   FExtensionsSent = true;
  }

    /**
     * Sets up the server side of finite-field Diffie-Hellman. It chooses P from KexAlgorithm,
     * fixes G at 2, derives Q, has generateDHX produce X, and then computes E = G^X mod P.
     */
    protected final void ssh2KexDHGroupGenerate() {
        if (SBDumper.dumper() != null && SBDumper.dumper().getLevel().fpcOrdinal() != 0) {
            doDebug("Executing SSH2KexDHGroupGenerate", 2);
            SBDumper.dumper().writeString(TSBDumperDetailLevel.ddlTrace,
                    getInternalObjectID(), "SSH", "SBSSHServer", "TElSSHServer",
                    "SSH2KexDHGroupGenerate", "");
        }

        // for any other algorithm the current prime is kept
        TLInt[] prime = {FDHParams.P};
        if (FSSH2Params.KexAlgorithm == 1) {
            // Oakley group 2
            SBMath.lInit(prime, "FFFFFFFFFFFFFFFFC90FDAA22168C234C4C6628B80DC1CD129024E088A67CC74020BBEA63B139B22514A08798E3404DDEF9519B3CD3A431B302B0A6DF25F14374FE1356D6D51C245E485B576625E7EC6F44C42E9A637ED6B0BFF5CB6F406B7EDEE386BFB5A899FA5AE9F24117C4B1FE649286651ECE65381FFFFFFFFFFFFFFFF");
        } else if ((FSSH2Params.KexAlgorithm == 2)
                || (FSSH2Params.KexAlgorithm == 24)) {
            // Oakley group 14
            SBMath.lInit(prime, "FFFFFFFFFFFFFFFFC90FDAA22168C234C4C6628B80DC1CD129024E088A67CC74020BBEA63B139B22514A08798E3404DDEF9519B3CD3A431B302B0A6DF25F14374FE1356D6D51C245E485B576625E7EC6F44C42E9A637ED6B0BFF5CB6F406B7EDEE386BFB5A899FA5AE9F24117C4B1FE649286651ECE45B3DC2007CB8A163BF0598DA48361C55D39A69163FA8FD24CF5F83655D23DCA3AD961C62F356208552BB9ED529077096966D670C354E4ABC9804F1746C08CA18217C32905E462E36CE3BE39E772C180E86039B2783A2EC07A28FB5C55DF06F4C52C9DE2BCBF6955817183995497CEA956AE515D2261898FA051015728E5A8AACAA68FFFFFFFFFFFFFFFF");
        } else if (FSSH2Params.KexAlgorithm == 25) {
            // Oakley group 15
            SBMath.lInit(prime, "FFFFFFFFFFFFFFFFC90FDAA22168C234C4C6628B80DC1CD129024E088A67CC74020BBEA63B139B22514A08798E3404DDEF9519B3CD3A431B302B0A6DF25F14374FE1356D6D51C245E485B576625E7EC6F44C42E9A637ED6B0BFF5CB6F406B7EDEE386BFB5A899FA5AE9F24117C4B1FE649286651ECE45B3DC2007CB8A163BF0598DA48361C55D39A69163FA8FD24CF5F83655D23DCA3AD961C62F356208552BB9ED529077096966D670C354E4ABC9804F1746C08CA18217C32905E462E36CE3BE39E772C180E86039B2783A2EC07A28FB5C55DF06F4C52C9DE2BCBF6955817183995497CEA956AE515D2261898FA051015728E5A8AAAC42DAD33170D04507A33A85521ABDF1CBA64ECFB850458DBEF0A8AEA71575D060C7DB3970F85A6E1E4C7ABF5AE8CDB0933D71E8C94E04A25619DCEE3D2261AD2EE6BF12FFA06D98A0864D87602733EC86A64521F2B18177B200CBBE117577A615D6C770988C0BAD946E208E24FA074E5AB3143DB5BFCE0FD108E4B82D120A93AD2CAFFFFFFFFFFFFFFFF");
        } else if (FSSH2Params.KexAlgorithm == 26) {
            // Oakley group 16
            SBMath.lInit(prime, "FFFFFFFFFFFFFFFFC90FDAA22168C234C4C6628B80DC1CD129024E088A67CC74020BBEA63B139B22514A08798E3404DDEF9519B3CD3A431B302B0A6DF25F14374FE1356D6D51C245E485B576625E7EC6F44C42E9A637ED6B0BFF5CB6F406B7EDEE386BFB5A899FA5AE9F24117C4B1FE649286651ECE45B3DC2007CB8A163BF0598DA48361C55D39A69163FA8FD24CF5F83655D23DCA3AD961C62F356208552BB9ED529077096966D670C354E4ABC9804F1746C08CA18217C32905E462E36CE3BE39E772C180E86039B2783A2EC07A28FB5C55DF06F4C52C9DE2BCBF6955817183995497CEA956AE515D2261898FA051015728E5A8AAAC42DAD33170D04507A33A85521ABDF1CBA64ECFB850458DBEF0A8AEA71575D060C7DB3970F85A6E1E4C7ABF5AE8CDB0933D71E8C94E04A25619DCEE3D2261AD2EE6BF12FFA06D98A0864D87602733EC86A64521F2B18177B200CBBE117577A615D6C770988C0BAD946E208E24FA074E5AB3143DB5BFCE0FD108E4B82D120A92108011A723C12A787E6D788719A10BDBA5B2699C327186AF4E23C1A946834B6150BDA2583E9CA2AD44CE8DBBBC2DB04DE8EF92E8EFC141FBECAA6287C59474E6BC05D99B2964FA090C3A2233BA186515BE7ED1F612970CEE2D7AFB81BDD762170481CD0069127D5B05AA993B4EA988D8FDDC186FFB7DC90A6C08F4DF435C934063199FFFFFFFFFFFFFFFF");
        } else if (FSSH2Params.KexAlgorithm == 27) {
            // Oakley group 17
            SBMath.lInit(prime, "FFFFFFFFFFFFFFFFC90FDAA22168C234C4C6628B80DC1CD129024E088A67CC74020BBEA63B139B22514A08798E3404DDEF9519B3CD3A431B302B0A6DF25F14374FE1356D6D51C245E485B576625E7EC6F44C42E9A637ED6B0BFF5CB6F406B7EDEE386BFB5A899FA5AE9F24117C4B1FE649286651ECE45B3DC2007CB8A163BF0598DA48361C55D39A69163FA8FD24CF5F83655D23DCA3AD961C62F356208552BB9ED529077096966D670C354E4ABC9804F1746C08CA18217C32905E462E36CE3BE39E772C180E86039B2783A2EC07A28FB5C55DF06F4C52C9DE2BCBF6955817183995497CEA956AE515D2261898FA051015728E5A8AAAC42DAD33170D04507A33A85521ABDF1CBA64ECFB850458DBEF0A8AEA71575D060C7DB3970F85A6E1E4C7ABF5AE8CDB0933D71E8C94E04A25619DCEE3D2261AD2EE6BF12FFA06D98A0864D87602733EC86A64521F2B18177B200CBBE117577A615D6C770988C0BAD946E208E24FA074E5AB3143DB5BFCE0FD108E4B82D120A92108011A723C12A787E6D788719A10BDBA5B2699C327186AF4E23C1A946834B6150BDA2583E9CA2AD44CE8DBBBC2DB04DE8EF92E8EFC141FBECAA6287C59474E6BC05D99B2964FA090C3A2233BA186515BE7ED1F612970CEE2D7AFB81BDD762170481CD0069127D5B05AA993B4EA988D8FDDC186FFB7DC90A6C08F4DF435C93402849236C3FAB4D27C7026C1D4DCB2602646DEC9751E763DBA37BDF8FF9406AD9E530EE5DB382F413001AEB06A53ED9027D831179727B0865A8918DA3EDBEBCF9B14ED44CE6CBACED4BB1BDB7F1447E6CC254B332051512BD7AF426FB8F401378CD2BF5983CA01C64B92ECF032EA15D1721D03F482D7CE6E74FEF6D55E702F46980C82B5A84031900B1C9E59E7C97FBEC7E8F323A97A7E36CC88BE0F1D45B7FF585AC54BD407B22B4154AACC8F6D7EBF48E1D814CC5ED20F8037E0A79715EEF29BE32806A1D58BB7C5DA76F550AA3D8A1FBFF0EB19CCB1A313D55CDA56C9EC2EF29632387FE8D76E3C0468043E8F663F4860EE12BF2D5B0B7474D6E694F91E6DCC4024FFFFFFFFFFFFFFFF");
        } else if (FSSH2Params.KexAlgorithm == 28) {
            // Oakley group 18
            SBMath.lInit(prime, "FFFFFFFFFFFFFFFFC90FDAA22168C234C4C6628B80DC1CD129024E088A67CC74020BBEA63B139B22514A08798E3404DDEF9519B3CD3A431B302B0A6DF25F14374FE1356D6D51C245E485B576625E7EC6F44C42E9A637ED6B0BFF5CB6F406B7EDEE386BFB5A899FA5AE9F24117C4B1FE649286651ECE45B3DC2007CB8A163BF0598DA48361C55D39A69163FA8FD24CF5F83655D23DCA3AD961C62F356208552BB9ED529077096966D670C354E4ABC9804F1746C08CA18217C32905E462E36CE3BE39E772C180E86039B2783A2EC07A28FB5C55DF06F4C52C9DE2BCBF6955817183995497CEA956AE515D2261898FA051015728E5A8AAAC42DAD33170D04507A33A85521ABDF1CBA64ECFB850458DBEF0A8AEA71575D060C7DB3970F85A6E1E4C7ABF5AE8CDB0933D71E8C94E04A25619DCEE3D2261AD2EE6BF12FFA06D98A0864D87602733EC86A64521F2B18177B200CBBE117577A615D6C770988C0BAD946E208E24FA074E5AB3143DB5BFCE0FD108E4B82D120A92108011A723C12A787E6D788719A10BDBA5B2699C327186AF4E23C1A946834B6150BDA2583E9CA2AD44CE8DBBBC2DB04DE8EF92E8EFC141FBECAA6287C59474E6BC05D99B2964FA090C3A2233BA186515BE7ED1F612970CEE2D7AFB81BDD762170481CD0069127D5B05AA993B4EA988D8FDDC186FFB7DC90A6C08F4DF435C93402849236C3FAB4D27C7026C1D4DCB2602646DEC9751E763DBA37BDF8FF9406AD9E530EE5DB382F413001AEB06A53ED9027D831179727B0865A8918DA3EDBEBCF9B14ED44CE6CBACED4BB1BDB7F1447E6CC254B332051512BD7AF426FB8F401378CD2BF5983CA01C64B92ECF032EA15D1721D03F482D7CE6E74FEF6D55E702F46980C82B5A84031900B1C9E59E7C97FBEC7E8F323A97A7E36CC88BE0F1D45B7FF585AC54BD407B22B4154AACC8F6D7EBF48E1D814CC5ED20F8037E0A79715EEF29BE32806A1D58BB7C5DA76F550AA3D8A1FBFF0EB19CCB1A313D55CDA56C9EC2EF29632387FE8D76E3C0468043E8F663F4860EE12BF2D5B0B7474D6E694F91E6DBE115974A3926F12FEE5E438777CB6A932DF8CD8BEC4D073B931BA3BC832B68D9DD300741FA7BF8AFC47ED2576F6936BA424663AAB639C5AE4F5683423B4742BF1C978238F16CBE39D652DE3FDB8BEFC848AD922222E04A4037C0713EB57A81A23F0C73473FC646CEA306B4BCBC8862F8385DDFA9D4B7FA2C087E879683303ED5BDD3A062B3CF5B3A278A66D2A13F83F44F82DDF310EE074AB6A364597E899A0255DC164F31CC50846851DF9AB48195DED7EA1B1D510BD7EE74D73FAF36BC31ECFA268359046F4EB879F924009438B481C6CD7889A002ED5EE382BC9190DA6FC026E479558E4475677E9AA9E3050E2765694DFC81F56E880B96E7160C980DD98EDD3DFFFFFFFFFFFFFFFFF");
        }
        // lInit writes through the one-element array, so the result must be copied back into
        // FDHParams.
        FDHParams.P = prime[0];

        TLInt[] generator = {FDHParams.G};
        // G is 2 for every algorithm, including the ones that keep the existing P.
        SBMath.lInit(generator, "02");
        FDHParams.G = generator[0];

        // Q = (P - 1) / 2
        TLInt[] one = new TLInt[1];
        SBMath.lCreate(one);
        TLInt[] order = {FDHParams.Q};
        SBMath.lSub(FDHParams.P, one[0], order);
        FDHParams.Q = order[0];
        // lSub left its result in order[0], so the array is rebuilt around the updated Q before
        // the in-place shift.
        order = new TLInt[]{FDHParams.Q};
        SBMath.lShr(order);
        FDHParams.Q = order[0];
        SBMath.lDestroy(one);

        // This must run before E is computed, because the exponentiation below reads FDHParams.X.
        generateDHX();

        TSBMathProgressFunc progressFunc = new TSBMathProgressFunc();
        TLInt[] exchangeValue = {FDHParams.E};
        // E is the value sent to the peer; P must already be final here.
        SBMath.lmModPower(FDHParams.G, FDHParams.X, FDHParams.P, exchangeValue,
                progressFunc, null, false);
        FDHParams.E = exchangeValue[0];
    }

    /**
     * Generates an ephemeral ECDH key pair on the curve selected by KexAlgorithm. It stores D,
     * fixed-width X and Y, and the uncompressed point Q.
     */
    protected final void ssh2KexECDHGroupGenerate() {
        int bitLen = 0;

        if (SBDumper.dumper() != null && SBDumper.dumper().getLevel().fpcOrdinal() != 0) {
            doDebug("Executing SSH2KexECDHGroupGenerate", 2);
            SBDumper.dumper().writeString(TSBDumperDetailLevel.ddlTrace,
                    getInternalObjectID(), "SSH", "SBSSHServer", "TElSSHServer",
                    "SSH2KexECDHGroupGenerate", "");
        }

        int i;
        i = -1;
        // Scans table entries 0 through 13, so the table must hold at least 14 entries. If no
        // entry matches KexAlgorithm, CurveID keeps whatever value it had before this call.
        do {
            i++;
            if (FSSH2Params.KexAlgorithm == SBSSHConstants.SSH2EllipticCurvesKexTable[i]) {
                FECDHParams.CurveID = i;
                break;
            }
        } while (i < 13);

        TElECKeyMaterial keyMaterial = new TElECKeyMaterial(FCryptoProviderManager, null);
        try {
            keyMaterial.setCurve(SBSSHConstants.SSH2EllipticCurvesConversionTable[FECDHParams.CurveID]);

            byte[] p = keyMaterial.getP();
            int pLength = p != null ? p.length : 0;
            // Converts the bit count of P to a byte length, rounding up. For a prime field it
            // is (bits + 7) >>> 3; for any other type one bit fewer is counted. A 256-bit P gives
            // 32 bytes either way, but a 521-bit P gives 66 bytes for a prime field and 65 bytes
            // otherwise.
            bitLen = keyMaterial.getFieldType() != TElECKeyMaterial.SB_EC_FLD_TYPE_FP
                    ? SBBufferUtils.bufferBitCount(p, 0, pLength) + 7 - 1
                    : SBBufferUtils.bufferBitCount(p, 0, pLength) + 7;

            // The same byte length is used for both coordinates.
            bitLen = bitLen >>> 3;

            keyMaterial.generate();

            byte[] d = keyMaterial.getD();
            int dLength = d != null ? d.length : 0;
            // The private value D is copied at its own length, unlike QX and QY, which are padded.
            FECDHParams.D = (byte[]) system.fpc_setlength_dynarr_generic(FECDHParams.D, new byte[dLength], false, true);
            SBBufferUtils.sbMove(d, 0, FECDHParams.D, 0, dLength);

            byte[] qx = keyMaterial.getQX();
            int qxLength = qx != null ? qx.length : 0;
            // The coordinate is right-aligned in a buffer of exactly bitLen bytes, so X and Y
            // always have the same fixed width. For example, a 31-byte qx in a 32-byte field
            // starts at offset 1, and byte 0 is zeroed by the loop below.
            FECDHParams.QX = (byte[]) system.fpc_setlength_dynarr_generic(FECDHParams.QX, new byte[bitLen], false, true);
            SBBufferUtils.sbMove(qx, 0, FECDHParams.QX,
                    bitLen - qxLength, qxLength);
            for (i = bitLen - qxLength - 1; i >= 0; i--) {
                FECDHParams.QX[i] = 0;
            }

            byte[] qy = keyMaterial.getQY();
            int qyLength = qy != null ? qy.length : 0;
            FECDHParams.QY = (byte[]) system.fpc_setlength_dynarr_generic(FECDHParams.QY, new byte[bitLen], false, true);
            SBBufferUtils.sbMove(qy, 0, FECDHParams.QY,
                    bitLen - qyLength, qyLength);
            for (i = bitLen - qyLength - 1; i >= 0; i--) {
                FECDHParams.QY[i] = 0;
            }

            // uncompressed point: 0x04 || X || Y
            FECDHParams.Q = SBBufferUtils.sbConcatArrays((byte) 4, FECDHParams.QX, FECDHParams.QY);
        } catch (Exception E) {
            if (SBDumper.dumper() != null && SBDumper.dumper().getLevel().fpcOrdinal() != 0) {
                SBDumper.dumper().writeException(TSBDumperDetailLevel.ddlDebug, getInternalObjectID(),
                        "SSHServer", "SBSSHServer", "TElSSHServer", "SSH2KexECDHGroupGenerate", E);
            }
            throw rethrow$(E);
        } finally {
            // The key material is released on every path, including failure, and the local
            // reference is cleared.
            Object[] ref = {keyMaterial};
            SBUtils.freeAndNil(ref);
            keyMaterial = (TElECKeyMaterial) ref[0];
        }
    }

    /**
     * Loads buffer into dest[0], then, when a template is given, zero-fills the digits above the
     * loaded value. Length always ends equal to template.Length, whether the loaded value was
     * shorter or longer. Digits must already have room for template.Length entries.
     */
    public static final void $ssh2KexECDHPower$2180$bufferToFieldElement(TSSH2KexECDHPowerFrame nestedVars, byte[] buffer,
            TLInt[] dest, TLInt template) {
        TLInt[] a = {dest[0]};
        SBMath.pointerToLInt(a, buffer);
        dest[0] = a[0];

        if (template != null) {
            // pad the value with zero digits up to the template's length
            for (int i = dest[0].Length; i < template.Length; i++) {
                dest[0].Digits[i] = 0;
            }

            dest[0].Length = template.Length;
        }
    }

    protected final void ssh2KexECDHPower(byte[] serverPublicKeyX, byte[] serverPublicKeyY)
    {
        try
        {
            TSSH2KexECDHPowerFrame nestedVars = new TSSH2KexECDHPowerFrame();
            int i;
            int len;

            byte[] k = new byte[0];

            if (SBDumper.dumper() != null)
            {
                if (SBDumper.dumper().getLevel().fpcOrdinal() != 0)
                {
                    //Dumping internal object id if Logger is set
                    doDebug("Executing SSH2KexECDHGroupGenerate", 2);
                    SBDumper.dumper().writeString(TSBDumperDetailLevel.ddlTrace, getInternalObjectID(), "SSH", "SBSSHServer", "TElSSHServer",
                        "SSH2KexECDHPower", "");
                }
            }

            // Looks up the negotiated kex algorithm's index among the 14 table entries. That index
            // picks the curve below. If nothing matches, CurveID keeps whatever value it already
            // had.
            for (i = 0; i <= 13; i++)
            {
                if (FSSH2Params.KexAlgorithm == SBSSHConstants.SSH2EllipticCurvesKexTable[i])
                {
                    FECDHParams.CurveID = i;
                    break;
                }
            }

            TLInt[] lX = new TLInt[1];
            SBMath.lCreate(lX);
            TLInt[] lY = new TLInt[1];
            SBMath.lCreate(lY);
            TLInt[] lA = new TLInt[1];
            SBMath.lCreate(lA);
            TLInt[] lB = new TLInt[1];
            SBMath.lCreate(lB);
            TLInt[] lP = new TLInt[1];
            SBMath.lCreate(lP);
            TLInt[] lS = new TLInt[1];
            SBMath.lCreate(lS);
            TLInt[] lH = new TLInt[1];
            SBMath.lCreate(lH);
            TLInt[] lR0 = new TLInt[1];
            SBMath.lCreate(lR0);
            TLInt[] lR1 = new TLInt[1];
            SBMath.lCreate(lR1);

            TElECKeyMaterial ecpMaterial = new TElECKeyMaterial(FCryptoProviderManager, null);
            try
            {
                try
                {
                    ecpMaterial.setCurve(SBSSHConstants.SSH2EllipticCurvesConversionTable[FECDHParams.CurveID]);
                    if (ecpMaterial.getFieldType() == TElECKeyMaterial.SB_EC_FLD_TYPE_FP)
                    {
                        // Prime field: byte length of P rounded up. A 521-bit P gives (521 + 7)
                        // >>> 3 = 66 bytes.
                        len = (SBBufferUtils.bufferBitCount(ecpMaterial.getP(), 0, ecpMaterial.getP() == null ? 0 : ecpMaterial.getP().length) + 7) >>> 3;
                    }
                    else
                    {
                        len = (SBBufferUtils.bufferBitCount(ecpMaterial.getP(), 0, ecpMaterial.getP() == null ? 0 : ecpMaterial.getP().length) + 7 - 1) >>> 3;
                    }

                    SBMath.pointerToLInt(lP, ecpMaterial.getP(), ecpMaterial.getP() == null ? 0 : ecpMaterial.getP().length);

                    // The own private scalar, the peer point and the curve coefficients are all
                    // loaded as integers bound to P before any multiplication.
                    $ssh2KexECDHPower$2180$bufferToFieldElement(nestedVars, FECDHParams.D, lS, lP[0]);
                    $ssh2KexECDHPower$2180$bufferToFieldElement(nestedVars, serverPublicKeyX, lX, lP[0]);
                    $ssh2KexECDHPower$2180$bufferToFieldElement(nestedVars, serverPublicKeyY, lY, lP[0]);
                    $ssh2KexECDHPower$2180$bufferToFieldElement(nestedVars, ecpMaterial.getA(), lA, lP[0]);
                    $ssh2KexECDHPower$2180$bufferToFieldElement(nestedVars, ecpMaterial.getB(), lB, lP[0]);

                    // multiply the private scalar by the cofactor through repeated addition
                    if (ecpMaterial.getH() > 1)
                    {
                        // lH holds the original scalar. Adding it h - 1 more times gives S·h, so h
                        // = 4 means three additions.
                        SBMath.lCopy(lH, lS[0]);
                        int h = ecpMaterial.getH();
                        if (h >= 2)
                        {
                            for (i = 1; i <= h - 1; i++)
                            {
                                SBMath.lAdd(lS[0], lH[0], lS);
                            }
                        }
                    }

                    // Only prime and binary fields run a point multiplication. Any other type
                    // leaves lR0 as it was created.
                    if (ecpMaterial.getFieldType() != TElECKeyMaterial.SB_EC_FLD_TYPE_FP)
                    {
                        if (ecpMaterial.getFieldType() == TElECKeyMaterial.SB_EC_FLD_TYPE_F2MP)
                        {
                            SBECMath.ecpf2mPExpLDA(lX[0], lY[0], lA[0], lB[0], lP[0], lS[0], lR0, lR1, ecpMaterial.getField());
                        }
                    }
                    else
                    {
                        SBECMath.ecpFpExpJA(lX[0], lY[0], lP[0], lA[0], lS[0], lR0, lR1, ecpMaterial.getField());
                    }

                    // The output buffer is twice the field length. kLen is passed by reference and
                    // may be changed by the call.
                    int[] kLen = { len << 1 };
                    k = new byte[kLen[0]];
                    byte[][] kRef = { k };
                    SBMath.lIntToPointer(lR0[0], kRef, kLen);
                    k = kRef[0];
                    // K takes the last len bytes of what was written, so its length always equals
                    // the field byte length from above; a shorter x-coordinate is right-aligned
                    // behind zero bytes, as QX and QY are in ssh2KexECDHGroupGenerate.
                    FECDHParams.K = new byte[len];
                    SBBufferUtils.sbMove(k, SBSSHServer.max(0, kLen[0] - len), FECDHParams.K, SBSSHServer.max(0, len - kLen[0]),
                            len - SBSSHServer.max(0, len - kLen[0]));
                }
                catch (Exception e)
                {
                    if (SBDumper.dumper() != null)
                    {
                        if (SBDumper.dumper().getLevel().fpcOrdinal() != 0)
                        {
                            //Dumping exception message if Dumper is set
                            SBDumper.dumper().writeException(TSBDumperDetailLevel.ddlDebug, getInternalObjectID(), "SSHServer", "SBSSHServer", "TElSSHServer", "SSH2KexECDHPower", e);
                        }
                    }
                    throw e;
                }
            }
            finally
            {
                // Runs on every path. It frees the key material and the big integers, and releases
                // k whether or not it was filled.
                Object[] materialRef = { ecpMaterial };
                SBUtils.freeAndNil(materialRef);

                SBMath.lDestroy(lX);
                SBMath.lDestroy(lY);
                SBMath.lDestroy(lA);
                SBMath.lDestroy(lB);
                SBMath.lDestroy(lP);
                SBMath.lDestroy(lS);
                SBMath.lDestroy(lH);
                SBMath.lDestroy(lR0);
                SBMath.lDestroy(lR1);

                byte[][] kRef = { k };
                SBUtils.releaseArray(kRef);
            }
        }
        catch (Throwable undeclared)
        {
            // Checked exceptions leave as unchecked ones, so the method declares no throws clause.
            throw rethrow$(undeclared);
        }
    }

    protected final void ssh2KexC25519Generate()
    {
        byte[] basePoint = new byte[0];

        if (SBDumper.dumper() != null)
        {
            if (SBDumper.dumper().getLevel().fpcOrdinal() != 0)
            {
                //Dumping internal object id if Logger is set
                doDebug("Executing SSH2KexC25519Generate", 2);
                SBDumper.dumper().writeString(TSBDumperDetailLevel.ddlTrace, getInternalObjectID(), "SSH", "SBSSHServer", "TElSSHServer",
                    "SSH2KexC25519Generate", "");
            }
        }

        // The 32-byte X25519 private key is filled one random byte at a time.
        FC25519Params.PrivateKey = new byte[32];
        for (int i = 0; i <= 31; i++)
        {
            FC25519Params.PrivateKey[i] = (byte)(0xFF & SBRandom.sbRndGenerate(255));
        }
        try
        {
            basePoint = new byte[32];
            // 9 is the standard X25519 base point u-coordinate, written as 32 little-endian bytes.
            basePoint[0] = 9;
            for (int i = 1; i <= 31; i++)
            {
                basePoint[i] = 0;
            }
            FC25519Params.PublicKey = new byte[32];
            // Only the public key is kept. The base point buffer is released in finally.
            SBEdMath.cryptoScalarMult25519(FC25519Params.PrivateKey, basePoint, FC25519Params.PublicKey);
        }
        finally
        {
            byte[][] basePointRef = { basePoint };
            SBUtils.releaseArray(basePointRef);
        }
    }

    /**
     * key is the peer's 32-byte public value. It must be called after ssh2KexC25519Generate,
     * because it uses the PrivateKey set there.
     */
    protected final void ssh2KexC25519Power(byte[] key)
    {
        if (SBDumper.dumper() != null)
        {
            if (SBDumper.dumper().getLevel().fpcOrdinal() != 0)
            {
                //Dumping internal object id if Logger is set
                doDebug("Executing SSH2KexC25519Power", 2);
                SBDumper.dumper().writeString(TSBDumperDetailLevel.ddlTrace, getInternalObjectID(), "SSH", "SBSSHServer", "TElSSHServer",
                    "SSH2KexC25519Power", "");
            }
        }

        // The X25519 shared secret is always 32 bytes.
        FC25519Params.K = new byte[32];

        SBEdMath.cryptoScalarMult25519(FC25519Params.PrivateKey, key, FC25519Params.K);
    }

    protected final void ssh2KexC448Generate()
    {
        byte[] basePoint = new byte[0];

        if (SBDumper.dumper() != null)
        {
            if (SBDumper.dumper().getLevel().fpcOrdinal() != 0)
            {
                //Dumping internal object id if Logger is set
                doDebug("Executing SSH2KexC448Generate", 2);
                SBDumper.dumper().writeString(TSBDumperDetailLevel.ddlTrace, getInternalObjectID(), "SSH", "SBSSHServer", "TElSSHServer",
                    "SSH2KexC448Generate", "");
            }
        }

        // The 56-byte X448 private key is filled one random byte at a time.
        FC448Params.PrivateKey = new byte[56];
        for (int i = 0; i <= 55; i++)
        {
            FC448Params.PrivateKey[i] = (byte)(0xFF & SBRandom.sbRndGenerate(255));
        }
        try
        {
            basePoint = new byte[56];
            // 5 is the standard X448 base point u-coordinate, written as 56 little-endian bytes.
            basePoint[0] = 5;
            for (int i = 1; i <= 55; i++)
            {
                basePoint[i] = 0;
            }
            FC448Params.PublicKey = new byte[56];
            SBEdMath.cryptoScalarMult448(FC448Params.PrivateKey, basePoint, FC448Params.PublicKey);
        }
        finally
        {
            byte[][] basePointRef = { basePoint };
            SBUtils.releaseArray(basePointRef);
        }
    }

	/**
	 * Logging runs only when a dumper is installed and its level is nonzero; the same guard
	 * appears in each method below.
	 */
	protected final void ssh2KexC448Power(byte[] Peer) {
		{
			if (SBDumper.dumper() != null && SBDumper.dumper().getLevel().fpcOrdinal() != 0) {
				doDebug("Executing SSH2KexC448Power", 2);
				SBDumper.dumper().writeString(TSBDumperDetailLevel.ddlTrace, getInternalObjectID(), "SSH", "SBSSHServer", "TElSSHServer", "SSH2KexC448Power", "");
			}
		}
		TC448Params params = FC448Params;
		// The shared secret is 56 bytes long
		params.K = (byte[]) system.fpc_setlength_dynarr_generic(params.K, new byte[56], false, true);
		SBEdMath.cryptoScalarMult448(FC448Params.PrivateKey, Peer, FC448Params.K);
	}

	protected final void ssh2KexGexDHGroupGenerate() {
		{
			if (SBDumper.dumper() != null && SBDumper.dumper().getLevel().fpcOrdinal() != 0) {
				doDebug("Executing SSH2KexGexDHGroupGenerate", 2);
			}
			if (SBDumper.dumper() != null && SBDumper.dumper().getLevel().fpcOrdinal() != 0)
				SBDumper.dumper().writeString(TSBDumperDetailLevel.ddlTrace, getInternalObjectID(), "SSH", "SBSSHServer", "TElSSHServer", "SSH2KexGexDHGroupGenerate", "");
		}
		TLInt I;
		// One-element arrays act as out parameters, so every result is read back from index 0.
		TLInt[] GenHolder_0 = new TLInt[1];
		SBMath.lCreate(GenHolder_0);
		I = GenHolder_0[0];

		/* Q = (P - I) shr 1, then E = G^X mod P */
		TLInt[] GenHolder_1 = {FDHParams.Q};
		SBMath.lSub(FDHParams.P, I, GenHolder_1);
		FDHParams.Q = GenHolder_1[0];
		TLInt[] GenHolder_2 = {FDHParams.Q};
		SBMath.lShr(GenHolder_2);
		FDHParams.Q = GenHolder_2[0];

		TLInt[] GenHolder_3 = {I};
		SBMath.lDestroy(GenHolder_3);
		// X must exist before E is computed from it below.
		generateDHX();

		TSBMathProgressFunc pf = new TSBMathProgressFunc();
		TLInt[] GenHolder_4 = {FDHParams.E};
		SBMath.lmModPower(FDHParams.G, FDHParams.X, FDHParams.P, GenHolder_4, pf, null, false);
		FDHParams.E = GenHolder_4[0];
	}

	protected final void generateDHX() {
		{
			if (SBDumper.dumper() != null && SBDumper.dumper().getLevel().fpcOrdinal() != 0)
				SBDumper.dumper().writeString(TSBDumperDetailLevel.ddlTrace, getInternalObjectID(), "SSH", "SBSSHServer", "TElSSHServer", "GenerateDHX", "");
		}
		TLInt[] GenHolder_5 = {FDHParams.X};
		// X gets the same Length as P.
		SBRandom.sbRndGenerateLInt(GenHolder_5, FDHParams.P.Length);
		FDHParams.X = GenHolder_5[0];
	}

  protected final void ssh2ParseKexDHInit(byte[] buf, int bufLen){
  	try {
  		TMessageDigest160 digest1 = new TMessageDigest160();
  		TMessageDigest256 digest2 = new TMessageDigest256();
  		TMessageDigest512 digest3 = new TMessageDigest512();
  		byte[] keyBlob = new byte[0];
  		byte[] ClientPublicKey = new byte[0];
  		byte[] buffer = new byte[0];
  		byte[] keyBlobBuffer = new byte[0];
  		byte[] bnBuffer = new byte[0];
  		byte[] sessid = new byte[0];
  		byte[] sig = new byte[0];
  		byte[][] releaseRef;
  		if (SBDumper.dumper() != null && SBDumper.dumper().getLevel().fpcOrdinal() != 0) {
  			doDebug("Executing SSH2ParseKexDHInit", 2);
  			SBDumper.dumper().writeBinary(TSBDumperDetailLevel.ddlDebug, getInternalObjectID(), "SSH", "SBSSHServer", "TElSSHServer", "SSH2ParseKexDHInit", buf, 0, bufLen);
  		}
  		if (getKeyStorage() != null) {
  			TElSSHKey key;
  			int index;
  			try {
  				index = findKeyByAlgorithm(getNegotiatedPublicKeyAlgorithm());
  				key = getKeyStorage().getKey(index);
  				// The index is recorded only after the key lookup succeeds.
  				FUsedServerKeyIndex = index;
  			} catch (Exception e) {
  				// If the default handler returns true, the exception propagates. Otherwise the
  				// connection is closed with a key exchange error.
  				if (SBBaseClasses.defaultExceptionHandler(e, getInternalObjectID())) {
  					throw e;
  				}
  				doError(103);
  				closeByError(3, "Key exchange failed");
  				return;
  			}
  			// hash algorithm and digest size depend on the negotiated key exchange algorithm
  			int algorithm;
  			int keySize;
  			// keySize must equal the byte length of the chosen hash's output: 20, 32 or 64.
  			// SessionID and sessid are sized from it and filled from the matching digest.
  			if (FSSH2Params.KexAlgorithm < 25 || FSSH2Params.KexAlgorithm > 28) {
  				if (FSSH2Params.KexAlgorithm != 24) {
  					algorithm = TElHashFunction.SB_ALGORITHM_DGST_SHA1;
  					keySize = 20;
  				} else {
  					keySize = 32;
  					algorithm = TElHashFunction.SB_ALGORITHM_DGST_SHA256;
  				}
  			} else {
  				keySize = 64;
  				algorithm = TElHashFunction.SB_ALGORITHM_DGST_SHA512;
  			}
  			try {
  				try {
  					int[] readSize = {0};
  					// Reading starts at offset 1, skipping the leading byte of the packet. A
  					// malformed MPInt is reported as an invalid packet.
  					ClientPublicKey = SBSSHUtils.readSSH2MPInt(buf, 1, bufLen, readSize);
  				} catch (Exception e) {
  					if (SBBaseClasses.defaultExceptionHandler(e, getInternalObjectID())) {
  						throw e;
  					}
  					doError(6);
  					closeByError(2, "Invalid packet");
  					return;
  				}
  				keyBlob = getKeyBlob(key);
  				try {
  					// The key blob is parsed only as a check. If it cannot be read, the connection
  					// is closed as an invalid packet.
  					keyBlobBuffer = SBSSHUtils.readBuffer(keyBlob, 0, keyBlob == null ? 0 : keyBlob.length);
  				} catch (Exception e) {
  					if (SBBaseClasses.defaultExceptionHandler(e, getInternalObjectID())) {
  						throw e;
  					}
  					doError(6);
  					closeByError(2, "Invalid packet");
  					return;
  				}
  				// This must run before the range check and the power step, because both of them
  				// read FDHParams.P and FDHParams.X.
  				ssh2KexDHGroupGenerate();
  				TLInt[] bn = new TLInt[1];
  				SBMath.lCreate(bn);
  				try {
  					try {
  						SBMath.pointerToLInt(bn, ClientPublicKey);
  						// The client value is checked before the shared secret is computed, so an
  						// out-of-range value ends the exchange without any key material being
  						// derived from it.
  						if (!dhPublicValueInRange(bn[0], FDHParams.P)) {
  							doError(103);
  							closeByError(3, "Key exchange failed");
  							return;
  						}
  						TLInt[] sharedKey = { FDHParams.K };
  						// The one-element array lets ssh2KexDHPower return the new shared secret,
  						// which is then written back to FDHParams.K.
  						ssh2KexDHPower(bn[0], FDHParams.X, FDHParams.P, sharedKey);
  						FDHParams.K = sharedKey[0];
  						TElHashFunction hash = new TElHashFunction(algorithm, (TElCPParameters) null, FCryptoProviderManager, (TElCustomCryptoProvider) null);
  						try {
  							// Every string in the exchange hash gets a 4-byte big-endian length
  							// prefix, and a null field hashes as length 0. The order of the fields
  							// must match what the client hashes, or the signature will not verify.
  							buffer = SBBufferUtils.getByteArrayFromDWordBE(FHandshakeParams.ClientVersionString == null ? 0 : FHandshakeParams.ClientVersionString.length);
  							hash.update(buffer, 0, 4);
  							hash.update(FHandshakeParams.ClientVersionString, 0, FHandshakeParams.ClientVersionString == null ? 0 : FHandshakeParams.ClientVersionString.length);
  							releaseRef = new byte[][]{ buffer };
  							SBUtils.releaseArray(releaseRef);
  							buffer = releaseRef[0];
  							buffer = SBBufferUtils.getByteArrayFromDWordBE(FHandshakeParams.ServerVersionString == null ? 0 : FHandshakeParams.ServerVersionString.length);
  							hash.update(buffer, 0, 4);
  							hash.update(FHandshakeParams.ServerVersionString, 0, FHandshakeParams.ServerVersionString == null ? 0 : FHandshakeParams.ServerVersionString.length);
  							releaseRef = new byte[][]{ buffer };
  							SBUtils.releaseArray(releaseRef);
  							buffer = releaseRef[0];
  							buffer = SBBufferUtils.getByteArrayFromDWordBE(FHandshakeParams.ClientKexInit == null ? 0 : FHandshakeParams.ClientKexInit.length);
  							hash.update(buffer, 0, 4);
  							hash.update(FHandshakeParams.ClientKexInit, 0, FHandshakeParams.ClientKexInit == null ? 0 : FHandshakeParams.ClientKexInit.length);
  							releaseRef = new byte[][]{ buffer };
  							SBUtils.releaseArray(releaseRef);
  							buffer = releaseRef[0];
  							buffer = SBBufferUtils.getByteArrayFromDWordBE(FHandshakeParams.ServerKexInit == null ? 0 : FHandshakeParams.ServerKexInit.length);
  							hash.update(buffer, 0, 4);
  							hash.update(FHandshakeParams.ServerKexInit, 0, FHandshakeParams.ServerKexInit == null ? 0 : FHandshakeParams.ServerKexInit.length);
  							releaseRef = new byte[][]{ buffer };
  							SBUtils.releaseArray(releaseRef);
  							buffer = releaseRef[0];
  							buffer = SBBufferUtils.getByteArrayFromDWordBE(keyBlob == null ? 0 : keyBlob.length);
  							hash.update(buffer, 0, 4);
  							hash.update(keyBlob, 0, keyBlob == null ? 0 : keyBlob.length);
  							releaseRef = new byte[][]{ buffer };
  							SBUtils.releaseArray(releaseRef);
  							buffer = releaseRef[0];
  							// client public value
  							int size = bn[0].Length << 2;
  							bnBuffer = (byte[]) system.fpc_setlength_dynarr_generic(bnBuffer, new byte[size], false, true);
  							byte[][] bnRef = { bnBuffer };
  							int[] sizeRef = { size };
  							SBMath.lIntToPointer(bn[0], bnRef, sizeRef);
  							bnBuffer = bnRef[0];
  							size = sizeRef[0];
  							bnBuffer = (byte[]) system.fpc_setlength_dynarr_generic(bnBuffer, new byte[size], false, true);
  							buffer = SBSSHUtils.writeSSH2MPInt(bnBuffer, size);
  							hash.update(buffer, 0, buffer == null ? 0 : buffer.length);
  							releaseRef = new byte[][]{ buffer };
  							SBUtils.releaseArray(releaseRef);
  							buffer = releaseRef[0];
  							releaseRef = new byte[][]{ bnBuffer };
  							SBUtils.releaseArray(releaseRef);
  							bnBuffer = releaseRef[0];
  							// server public value
  							size = FDHParams.E.Length << 2;
  							bnBuffer = (byte[]) system.fpc_setlength_dynarr_generic(bnBuffer, new byte[size], false, true);
  							bnRef = new byte[][]{ bnBuffer };
  							sizeRef = new int[]{ size };
  							SBMath.lIntToPointer(FDHParams.E, bnRef, sizeRef);
  							bnBuffer = bnRef[0];
  							size = sizeRef[0];
  							bnBuffer = (byte[]) system.fpc_setlength_dynarr_generic(bnBuffer, new byte[size], false, true);
  							buffer = SBSSHUtils.writeSSH2MPInt(bnBuffer, size);
  							hash.update(buffer, 0, buffer == null ? 0 : buffer.length);
  							releaseRef = new byte[][]{ buffer };
  							SBUtils.releaseArray(releaseRef);
  							buffer = releaseRef[0];
  							releaseRef = new byte[][]{ bnBuffer };
  							SBUtils.releaseArray(releaseRef);
  							bnBuffer = releaseRef[0];
  							// shared secret; its encoding stays in buffer for key generation
  							size = FDHParams.K.Length << 2;
  							bnBuffer = (byte[]) system.fpc_setlength_dynarr_generic(bnBuffer, new byte[FDHParams.K.Length << 2], false, true);
  							bnRef = new byte[][]{ bnBuffer };
  							sizeRef = new int[]{ size };
  							SBMath.lIntToPointer(FDHParams.K, bnRef, sizeRef);
  							bnBuffer = bnRef[0];
  							size = sizeRef[0];
  							bnBuffer = (byte[]) system.fpc_setlength_dynarr_generic(bnBuffer, new byte[size], false, true);
  							buffer = SBSSHUtils.writeSSH2MPInt(bnBuffer, size);
  							hash.update(buffer, 0, buffer == null ? 0 : buffer.length);
  							// Only bnBuffer is released here. The encoded shared secret in buffer
  							// is still needed by ssh2GenerateKeys.
  							releaseRef = new byte[][]{ bnBuffer };
  							SBUtils.releaseArray(releaseRef);
  							bnBuffer = releaseRef[0];
  							byte[] hashValue = hash.finish();
  							if (algorithm == TElHashFunction.SB_ALGORITHM_DGST_SHA256) {
  								SBBufferUtils.byteArrayToDigest256(hashValue, 0, digest2);
  							} else if (algorithm == TElHashFunction.SB_ALGORITHM_DGST_SHA512) {
  								SBBufferUtils.byteArrayToDigest512(hashValue, 0, digest3);
  							} else {
  								SBBufferUtils.byteArrayToDigest160(hashValue, 0, digest1);
  							}
  						} finally {
  							Object[] hashRef = { hash };
  							SBUtils.freeAndNil(hashRef);
  							hash = (TElHashFunction) hashRef[0];
  						}
  					} finally {
  						SBMath.lDestroy(bn);
  					}
  				} catch (Exception e) {
  					if (SBBaseClasses.defaultExceptionHandler(e, getInternalObjectID())) {
  						throw e;
  					}
  					doError(103);
  					closeByError(3, "Key exchange failed");
  					return;
  				}
  				// When the state ordinal is 1, the existing SessionID is left unchanged. sessid,
  				// by contrast, always receives this exchange's hash.
  				if (FSSH2State.fpcOrdinal() != 1) {
  					FSSH2Params.SessionID = (byte[]) system.fpc_setlength_dynarr_generic(FSSH2Params.SessionID, new byte[keySize], false, true);
  				}
  				sessid = (byte[]) system.fpc_setlength_dynarr_generic(sessid, new byte[keySize], false, true);
  				if (algorithm == TElHashFunction.SB_ALGORITHM_DGST_SHA256) {
  					if (FSSH2State.fpcOrdinal() != 1) {
  						SBBufferUtils.sbMove(SBBufferUtils.digestToByteArray256(digest2), 0, FSSH2Params.SessionID, 0, keySize);
  					}
  					SBBufferUtils.sbMove(SBBufferUtils.digestToByteArray256(digest2), 0, sessid, 0, keySize);
  					ssh2GenerateKeys(buffer, SBBufferUtils.digestToByteArray256(digest2), keySize);
  				} else if (algorithm == TElHashFunction.SB_ALGORITHM_DGST_SHA512) {
  					if (FSSH2State.fpcOrdinal() != 1) {
  						SBBufferUtils.sbMove(SBBufferUtils.digestToByteArray512(digest3), 0, FSSH2Params.SessionID, 0, keySize);
  					}
  					SBBufferUtils.sbMove(SBBufferUtils.digestToByteArray512(digest3), 0, sessid, 0, keySize);
  					ssh2GenerateKeys(buffer, SBBufferUtils.digestToByteArray512(digest3), keySize);
  				} else {
  					if (FSSH2State.fpcOrdinal() != 1) {
  						SBBufferUtils.sbMove(SBBufferUtils.digestToByteArray160(digest1), 0, FSSH2Params.SessionID, 0, keySize);
  					}
  					SBBufferUtils.sbMove(SBBufferUtils.digestToByteArray160(digest1), 0, sessid, 0, keySize);
  					ssh2GenerateKeys(buffer, SBBufferUtils.digestToByteArray160(digest1), keySize);
  				}
  				// The host key signature covers sessid, which is the current exchange hash, not
  				// the stored SessionID.
  				sig = ssh2CalculateSignature(sessid, index);
  				ssh2SendKexDHReply(getKeyBlob(key), sig, 31);
  			} finally {
  				releaseRef = new byte[][]{ keyBlob };
  				SBUtils.releaseArray(releaseRef);
  				releaseRef = new byte[][]{ ClientPublicKey };
  				SBUtils.releaseArray(releaseRef);
  				releaseRef = new byte[][]{ buffer };
  				SBUtils.releaseArray(releaseRef);
  				releaseRef = new byte[][]{ keyBlobBuffer };
  				SBUtils.releaseArray(releaseRef);
  				releaseRef = new byte[][]{ bnBuffer };
  				SBUtils.releaseArray(releaseRef);
  				releaseRef = new byte[][]{ sessid };
  				SBUtils.releaseArray(releaseRef);
  				releaseRef = new byte[][]{ sig };
  				SBUtils.releaseArray(releaseRef);
  			}
  		} else {
  			// Without key storage no host key can be chosen, so the exchange fails at once.
  			doError(103);
  			closeByError(3, "Key exchange failed");
  		}
  	} catch (Throwable undeclared$) {
  		throw rethrow$(undeclared$);
  	}
  }

  /**
   * Handles SSH_MSG_KEX_DH_GEX_INIT: computes f and K in the group sent with KEX_DH_GEX_GROUP,
   * hashes V_C, V_S, I_C, I_S, K_S, min, n, max (only n after an old-style request), p, g, e, f
   * and K (RFC 4419), derives the keys and answers with KEX_DH_GEX_REPLY (33).
   */
  protected final void ssh2ParseKexDHGexInit(byte[] buf, int bufLen){
  	try {
  		if (SBDumper.dumper() != null && SBDumper.dumper().getLevel().fpcOrdinal() != 0) {
  			doDebug("Executing SSH2ParseKexDHGexInit", 2);
  			SBDumper.dumper().writeBinary(TSBDumperDetailLevel.ddlDebug, getInternalObjectID(), "SSH", "SBSSHServer", "TElSSHServer", "SSH2ParseKexDHGexInit", buf, 0, bufLen);
  		}
  		if (getKeyStorage() == null) {
  			doError(103);
  			closeByError(3, "Key exchange failed");
  			return;
  		}
  		TElSSHKey key;
  		int index;
  		byte[] clientPublicKey;
  		try {
  			index = findKeyByAlgorithm(getNegotiatedPublicKeyAlgorithm());
  			key = getKeyStorage().getKey(index);
  			FUsedServerKeyIndex = index;
  			clientPublicKey = SBSSHUtils.readSSH2MPInt(buf, 1, bufLen, new int[]{ 0 });
  		} catch (Exception e) {
  			if (SBBaseClasses.defaultExceptionHandler(e, getInternalObjectID())) {
  				throw e;
  			}
  			doError(103);
  			closeByError(3, "Key exchange failed");
  			return;
  		}
  		// diffie-hellman-group-exchange-sha256 (3) hashes with SHA-256, -sha1 (0) with SHA-1
  		int algorithm = FSSH2Params.KexAlgorithm == 3 ? TElHashFunction.SB_ALGORITHM_DGST_SHA256 : TElHashFunction.SB_ALGORITHM_DGST_SHA1;
  		java.util.function.Function<TLInt, byte[]> mpInt = v -> {
  			byte[][] ref = { null };
  			int[] size = { 0 };
  			SBMath.lIntToPointer(v, ref, size);
  			return SBSSHUtils.writeSSH2MPInt(ref[0], size[0]);
  		};
  		byte[] keyBlob = getKeyBlob(key);
  		byte[] sharedSecret;
  		byte[] exchangeHash;
  		TLInt[] bn = new TLInt[1];
  		SBMath.lCreate(bn);
  		try {
  			SBMath.pointerToLInt(bn, clientPublicKey);
  			if (!dhPublicValueInRange(bn[0], FDHParams.P)) {
  				doError(103);
  				closeByError(3, "Key exchange failed");
  				return;
  			}
  			ssh2KexGexDHGroupGenerate();
  			TLInt[] sharedKey = { FDHParams.K };
  			ssh2KexDHPower(bn[0], FDHParams.X, FDHParams.P, sharedKey);
  			FDHParams.K = sharedKey[0];
  			sharedSecret = mpInt.apply(FDHParams.K);
  			TElHashFunction hash = new TElHashFunction(algorithm, (TElCPParameters) null, FCryptoProviderManager, (TElCustomCryptoProvider) null);
  			try {
  				for (byte[] s : new byte[][]{ FHandshakeParams.ClientVersionString, FHandshakeParams.ServerVersionString,
  						FHandshakeParams.ClientKexInit, FHandshakeParams.ServerKexInit, keyBlob }) {
  					hash.update(SBBufferUtils.getByteArrayFromDWordBE(s == null ? 0 : s.length), 0, 4);
  					hash.update(s, 0, s == null ? 0 : s.length);
  				}
  				if (!FOldGexUsed) {
  					hash.update(SBBufferUtils.getByteArrayFromDWordBE(dhNMi), 0, 4);
  				}
  				hash.update(SBBufferUtils.getByteArrayFromDWordBE(dhN), 0, 4);
  				if (!FOldGexUsed) {
  					hash.update(SBBufferUtils.getByteArrayFromDWordBE(dhNMa), 0, 4);
  				}
  				for (TLInt v : new TLInt[]{ FDHParams.P, FDHParams.G, bn[0], FDHParams.E }) {
  					byte[] m = mpInt.apply(v);
  					hash.update(m, 0, m.length);
  				}
  				hash.update(sharedSecret, 0, sharedSecret.length);
  				exchangeHash = hash.finish();
  			} finally {
  				SBUtils.freeAndNil(new Object[]{ hash });
  			}
  		} catch (Exception e) {
  			if (SBBaseClasses.defaultExceptionHandler(e, getInternalObjectID())) {
  				throw e;
  			}
  			doError(103);
  			closeByError(3, "Key exchange failed");
  			return;
  		} finally {
  			SBMath.lDestroy(bn);
  		}
  		// As in the other exchanges, the first exchange hash stays the session identifier.
  		if (FSSH2State.fpcOrdinal() != 1) {
  			FSSH2Params.SessionID = SBBufferUtils.cloneArray(exchangeHash);
  		}
  		ssh2GenerateKeys(sharedSecret, exchangeHash, exchangeHash.length);
  		ssh2SendKexDHReply(keyBlob, ssh2CalculateSignature(exchangeHash, index), 33);
  	} catch (Throwable undeclared$) {
  		throw rethrow$(undeclared$);
  	}
  }

  /**
   * Accepts a DH public value only if 1 < value < modulus - 1. Values 0, 1, p - 1 and anything at
   * or above p are rejected, since each of them would give a shared secret outside the group's
   * useful range.
   */
  private boolean dhPublicValueInRange(TLInt value, TLInt modulus){
  	try {
  		TLInt[] one = new TLInt[1];
  		TLInt[] upper = new TLInt[1];
  		SBMath.lCreate(one);
  		SBMath.lCreate(upper);
  		try {
  			SBMath.pointerToLInt(one, new byte[]{ 1 });
  			int size = modulus.Length << 2;
  			byte[][] ref = { new byte[size] };
  			int[] sizeRef = { size };
  			SBMath.lIntToPointer(modulus, ref, sizeRef);
  			byte[] m = java.util.Arrays.copyOf(ref[0], sizeRef[0]);
  			// Subtracts one from the big-endian byte string with borrow. For example, bytes 0x01
  			// 0x00 become 0x00 0xFF. The result becomes the exclusive upper bound.
  			for (int i = m.length - 1; i >= 0; i--) {
  				if (m[i] != 0) {
  					m[i]--;
  					break;
  				}
  				m[i] = (byte) 0xFF;
  			}
  			SBMath.pointerToLInt(upper, m);
  			// Both comparisons are strict, so the bounds 1 and modulus - 1 are themselves
  			// rejected.
  			return SBMath.lGreater(value, one[0]) && SBMath.lGreater(upper[0], value);
  		} finally {
  			SBMath.lDestroy(one);
  			SBMath.lDestroy(upper);
  		}
  	} catch (Throwable undeclared$) {
  		throw rethrow$(undeclared$);
  	}
  }

    protected final void ssh2ParseKexECDHInit(byte[] data, int length) {
        try {
            TMessageDigest256 sha256 = new TMessageDigest256();
            TMessageDigest384 sha384 = new TMessageDigest384();
            TMessageDigest512 sha512 = new TMessageDigest512();
            byte[] keyblob = new byte[0];
            byte[] other = new byte[0];
            byte[] q_s = new byte[0];
            byte[] q_c = new byte[0];
            byte[] bbuf = new byte[0];
            byte[] bytes = new byte[0];
            byte[] buf = new byte[0];
            byte[] exchhash = new byte[0];
            byte[] sign = new byte[0];
            // Packet bytes are dumped only when a dumper exists and its level is nonzero.
            if (((SBDumper.dumper() != null) && (SBDumper.dumper().getLevel().fpcOrdinal() != 0))) {
                doDebug("Executing SSH2ParseKexECDHInit", 2);
                SBDumper.dumper().writeBinary(TSBDumperDetailLevel.ddlDebug, (getInternalObjectID()), "SSH", "SBSSHServer", "TElSSHServer", "SSH2ParseKexECDHInit", data, 0, length);
            }
            // Without key storage there is no host key to sign with, so the exchange fails before
            // the packet is read.
            if (!((getKeyStorage() != null))) {
                doError(103);
                closeByError(3, "Key exchange failed");
                return;
            }
            int idx;
            TElSSHKey key;
            try {
                idx = findKeyByAlgorithm(getNegotiatedPublicKeyAlgorithm());
                key = getKeyStorage().getKey(idx);
                // The index is recorded only after getKey succeeds, so a failed lookup leaves the
                // previous value in place.
                FUsedServerKeyIndex = idx;
            } catch (java.lang.Exception e_2) {
                // When the default handler returns true, the exception is rethrown. Otherwise the
                // error is reported, the connection is closed, and the method returns without
                // sending a reply. Each stage below follows the same pattern.
                if (SBBaseClasses.defaultExceptionHandler(e_2, (getInternalObjectID()))) {
                    throw e_2;
                }

                doError(103);
                closeByError(3, "Key exchange failed");
                return;
            }
            try {
                try {
                    // Reading starts at offset 1 of the packet. An empty result fails the index
                    // check below and is reported as an invalid packet.
                    other = SBSSHUtils.readBuffer(data, 1, length);
                    // 0x04 marks an uncompressed point; split it into its two coordinates
                    if (((other[0] & 0xFF) == 4)) {
                        // Each coordinate gets half of what follows the prefix byte. A 65-byte
                        // point leaves 64 bytes, so q_s and q_c get 32 bytes each.
                        q_s = (byte[]) system.fpc_setlength_dynarr_generic(q_s, new byte[((((other != null) ? other.length : 0) - 1) >>> 1)], false, true);
                        q_c = (byte[]) system.fpc_setlength_dynarr_generic(q_c, new byte[((((other != null) ? other.length : 0) - 1) >>> 1)], false, true);
                        SBBufferUtils.sbMove(other, 1, q_s, 0, (((other != null) ? other.length : 0) - 1) >>> 1);
                        SBBufferUtils.sbMove(other, ((((other != null) ? other.length : 0) - 1) >>> 1) + 1, q_c, 0, (((other != null) ? other.length : 0) - 1) >>> 1);
                    } else {
                        throw new EElSSHError("Unsupported key type");
                    }

                } catch (java.lang.Exception e_1) {
                    if (SBBaseClasses.defaultExceptionHandler(e_1, (getInternalObjectID()))) {
                        throw e_1;
                    }

                    doError(6);
                    closeByError(2, "Invalid packet");
                    return;
                }
                keyblob = getKeyBlob(key);
                try {
                    // A key blob that readBuffer rejects is reported as an invalid packet before
                    // any hashing starts.
                    bbuf = SBSSHUtils.readBuffer(keyblob, 0, (((keyblob != null) ? keyblob.length : 0)));
                } catch (java.lang.Exception e_3) {
                    if (SBBaseClasses.defaultExceptionHandler(e_3, (getInternalObjectID()))) {
                        throw e_3;
                    }

                    doError(6);
                    closeByError(2, "Invalid packet");
                    return;
                }
                int hashalg;
                int hsize;
                try {
                    // Both calls run before hashing starts, because hashing reads FECDHParams.Q
                    // and FECDHParams.K.
                    ssh2KexECDHGroupGenerate();
                    ssh2KexECDHPower(q_s, q_c);

                    // choose the exchange hash by key exchange algorithm
                    int alg = FSSH2Params.KexAlgorithm;
                    TElHashFunction hash;
                    // hsize must match the digest that hashalg produces. SHA-384 goes with 48 bytes
                    // and SHA-512 with 64 bytes; every other algorithm value falls back to SHA-256
                    // with 32 bytes.
                    if ((((alg) == 7) || ((alg) == 14))) {
                        hsize = 48;
                        hashalg = TElHashFunction.SB_ALGORITHM_DGST_SHA384;
                    } else if ((((alg) == 8) || ((alg >= 15) && (alg <= 17)))) {
                        hsize = 64;
                        hashalg = TElHashFunction.SB_ALGORITHM_DGST_SHA512;
                    } else {
                        hsize = 32;
                        hashalg = TElHashFunction.SB_ALGORITHM_DGST_SHA256;
                    }
                    hash = new TElHashFunction((hashalg), ((TElCPParameters) (null)), FCryptoProviderManager, ((TElCustomCryptoProvider) (null)));
                    try {
                        // Each exchange-hash field goes in as a 4-byte big-endian length followed
                        // by its bytes. The client hashes the same fields in this same order, so
                        // reordering a field or dropping a prefix makes the signature fail on the
                        // other side.
                        bytes = SBBufferUtils.getByteArrayFromDWordBE(((FHandshakeParams.ClientVersionString != null) ? FHandshakeParams.ClientVersionString.length : 0));
                        hash.update(bytes, 0, 4);
                        hash.update(FHandshakeParams.ClientVersionString, 0, ((FHandshakeParams.ClientVersionString != null) ? FHandshakeParams.ClientVersionString.length : 0));
                        {
                            // The length prefix is released before the variable is reused for the
                            // next field.
                            byte[][] acopy = new byte[1][];
                            system.fpc_initialize_array_dynarr(acopy, 0);
                            acopy[0] = bytes;
                            SBUtils.releaseArray(acopy);
                            bytes = acopy[0];
                        }

                        bytes = SBBufferUtils.getByteArrayFromDWordBE(((FHandshakeParams.ServerVersionString != null) ? FHandshakeParams.ServerVersionString.length : 0));
                        hash.update(bytes, 0, 4);
                        hash.update(FHandshakeParams.ServerVersionString, 0, ((FHandshakeParams.ServerVersionString != null) ? FHandshakeParams.ServerVersionString.length : 0));
                        {
                            byte[][] acopy = new byte[1][];
                            system.fpc_initialize_array_dynarr(acopy, 0);
                            acopy[0] = bytes;
                            SBUtils.releaseArray(acopy);
                            bytes = acopy[0];
                        }

                        bytes = SBBufferUtils.getByteArrayFromDWordBE(((FHandshakeParams.ClientKexInit != null) ? FHandshakeParams.ClientKexInit.length : 0));
                        hash.update(bytes, 0, 4);
                        hash.update(FHandshakeParams.ClientKexInit, 0, ((FHandshakeParams.ClientKexInit != null) ? FHandshakeParams.ClientKexInit.length : 0));
                        {
                            byte[][] acopy = new byte[1][];
                            system.fpc_initialize_array_dynarr(acopy, 0);
                            acopy[0] = bytes;
                            SBUtils.releaseArray(acopy);
                            bytes = acopy[0];
                        }

                        bytes = SBBufferUtils.getByteArrayFromDWordBE(((FHandshakeParams.ServerKexInit != null) ? FHandshakeParams.ServerKexInit.length : 0));
                        hash.update(bytes, 0, 4);
                        hash.update(FHandshakeParams.ServerKexInit, 0, ((FHandshakeParams.ServerKexInit != null) ? FHandshakeParams.ServerKexInit.length : 0));
                        {
                            byte[][] acopy = new byte[1][];
                            system.fpc_initialize_array_dynarr(acopy, 0);
                            acopy[0] = bytes;
                            SBUtils.releaseArray(acopy);
                            bytes = acopy[0];
                        }

                        bytes = SBBufferUtils.getByteArrayFromDWordBE((((keyblob != null) ? keyblob.length : 0)));
                        hash.update(bytes, 0, 4);
                        hash.update(keyblob, 0, (((keyblob != null) ? keyblob.length : 0)));
                        {
                            byte[][] acopy = new byte[1][];
                            system.fpc_initialize_array_dynarr(acopy, 0);
                            acopy[0] = bytes;
                            SBUtils.releaseArray(acopy);
                            bytes = acopy[0];
                        }

                        // The client's point is hashed exactly as received, with its leading 0x04,
                        // not as the split coordinates.
                        bytes = SBBufferUtils.getByteArrayFromDWordBE(((other != null) ? other.length : 0));
                        hash.update(bytes, 0, 4);
                        hash.update(other, 0, ((other != null) ? other.length : 0));
                        {
                            byte[][] acopy = new byte[1][];
                            system.fpc_initialize_array_dynarr(acopy, 0);
                            acopy[0] = bytes;
                            SBUtils.releaseArray(acopy);
                            bytes = acopy[0];
                        }

                        bytes = SBBufferUtils.getByteArrayFromDWordBE(((FECDHParams.Q != null) ? FECDHParams.Q.length : 0));
                        hash.update(bytes, 0, 4);
                        hash.update(FECDHParams.Q, 0, ((FECDHParams.Q != null) ? FECDHParams.Q.length : 0));
                        {
                            byte[][] acopy = new byte[1][];
                            system.fpc_initialize_array_dynarr(acopy, 0);
                            acopy[0] = bytes;
                            SBUtils.releaseArray(acopy);
                            bytes = acopy[0];
                        }

                        // K is hashed as an SSH mpint, not with a plain length prefix, and that
                        // encoded form is also what is passed to key derivation below.
                        bytes = SBSSHUtils.writeSSH2MPInt(FECDHParams.K, ((FECDHParams.K != null) ? FECDHParams.K.length : 0));
                        hash.update(bytes, 0, (((bytes != null) ? bytes.length : 0)));
                        buf = hash.finish();
                        // This switch uses the same hashalg values as the hsize choice above.
                        // Offset 0 fills the 48-byte digest, offset 1 the 64-byte one, and
                        // anything else the 32-byte one.
                        if ((hashalg >= TElHashFunction.SB_ALGORITHM_DGST_SHA384)) {
                            switch ((hashalg - TElHashFunction.SB_ALGORITHM_DGST_SHA384)) {
                                case 0:
                                    SBBufferUtils.byteArrayToDigest384(buf, 0, sha384);
                                    break;
                                case 1:
                                    SBBufferUtils.byteArrayToDigest512(buf, 0, sha512);
                                    break;
                                default:
                                    SBBufferUtils.byteArrayToDigest256(buf, 0, sha256);
                                    break;
                            }
                        } else {
                            SBBufferUtils.byteArrayToDigest256(buf, 0, sha256);
                        }
                    } finally {
                        {
                            // The hash object is freed here on both the normal and the exception
                            // path.
                            Object[] vars = new Object[1];
                            try {
                                {
                                    vars[0] = hash;
                                    SBUtils.freeAndNil(vars);
                                    hash = ((TElHashFunction) (vars[0]));
                                }

                            } finally {
                            }

                        }

                    }
                } catch (java.lang.Exception e_4) {
                    if (SBBaseClasses.defaultExceptionHandler(e_4, (getInternalObjectID()))) {
                        throw e_4;
                    }

                    doError(103);
                    closeByError(3, "Key exchange failed");
                    return;
                }

                // SessionID is left untouched only when the state ordinal is 1. In every other
                // state it is resized to hsize and overwritten with this exchange hash.
                switch (FSSH2State.fpcOrdinal()) {
                    case 1:
                        break;
                    default:
                        FSSH2Params.SessionID = (byte[]) system.fpc_setlength_dynarr_generic(FSSH2Params.SessionID, new byte[hsize], false, true);
                        break;
                }
                exchhash = (byte[]) system.fpc_setlength_dynarr_generic(exchhash, new byte[hsize], false, true);
                switch ((hashalg)) {
                    case TElHashFunction.SB_ALGORITHM_DGST_SHA384:
                        if ((FSSH2State.fpcOrdinal() != 1)) {
                            SBBufferUtils.sbMove(SBBufferUtils.digestToByteArray384(sha384), 0, FSSH2Params.SessionID, 0, hsize);
                        }

                        SBBufferUtils.sbMove(SBBufferUtils.digestToByteArray384(sha384), 0, exchhash, 0, hsize);
                        ssh2GenerateKeys(bytes, SBBufferUtils.digestToByteArray384(sha384), hsize);
                        break;
                    case TElHashFunction.SB_ALGORITHM_DGST_SHA512:
                        if ((FSSH2State.fpcOrdinal() != 1)) {
                            SBBufferUtils.sbMove(SBBufferUtils.digestToByteArray512(sha512), 0, FSSH2Params.SessionID, 0, hsize);
                        }

                        SBBufferUtils.sbMove(SBBufferUtils.digestToByteArray512(sha512), 0, exchhash, 0, hsize);
                        ssh2GenerateKeys(bytes, SBBufferUtils.digestToByteArray512(sha512), hsize);
                        break;
                    default:
                        if ((FSSH2State.fpcOrdinal() != 1)) {
                            SBBufferUtils.sbMove(SBBufferUtils.digestToByteArray256(sha256), 0, FSSH2Params.SessionID, 0, hsize);
                        }

                        SBBufferUtils.sbMove(SBBufferUtils.digestToByteArray256(sha256), 0, exchhash, 0, hsize);
                        ssh2GenerateKeys(bytes, SBBufferUtils.digestToByteArray256(sha256), hsize);
                        break;
                }
                // The signature uses the key index chosen at the start, so it matches the key blob
                // sent in the reply.
                sign = ssh2CalculateSignature(exchhash, idx);
                ssh2SendKexECDHReply(getKeyBlob(key), sign, 31);
            } finally {
                // release the temporary buffers
                {
                    // This block runs on every exit, including the early returns after an error,
                    // so each temporary buffer is released however the method ends.
                    byte[][] acopy = new byte[1][];
                    system.fpc_initialize_array_dynarr(acopy, 0);
                    acopy[0] = keyblob;
                    SBUtils.releaseArray(acopy);
                    keyblob = acopy[0];
                }

                {
                    byte[][] acopy = new byte[1][];
                    system.fpc_initialize_array_dynarr(acopy, 0);
                    acopy[0] = other;
                    SBUtils.releaseArray(acopy);
                    other = acopy[0];
                }

                {
                    byte[][] acopy = new byte[1][];
                    system.fpc_initialize_array_dynarr(acopy, 0);
                    acopy[0] = q_s;
                    SBUtils.releaseArray(acopy);
                    q_s = acopy[0];
                }

                {
                    byte[][] acopy = new byte[1][];
                    system.fpc_initialize_array_dynarr(acopy, 0);
                    acopy[0] = q_c;
                    SBUtils.releaseArray(acopy);
                    q_c = acopy[0];
                }

                {
                    byte[][] acopy = new byte[1][];
                    system.fpc_initialize_array_dynarr(acopy, 0);
                    acopy[0] = bytes;
                    SBUtils.releaseArray(acopy);
                    bytes = acopy[0];
                }

                {
                    byte[][] acopy = new byte[1][];
                    system.fpc_initialize_array_dynarr(acopy, 0);
                    acopy[0] = bbuf;
                    SBUtils.releaseArray(acopy);
                    bbuf = acopy[0];
                }

                {
                    byte[][] acopy = new byte[1][];
                    system.fpc_initialize_array_dynarr(acopy, 0);
                    acopy[0] = buf;
                    SBUtils.releaseArray(acopy);
                    buf = acopy[0];
                }

                {
                    byte[][] acopy = new byte[1][];
                    system.fpc_initialize_array_dynarr(acopy, 0);
                    acopy[0] = exchhash;
                    SBUtils.releaseArray(acopy);
                    exchhash = acopy[0];
                }

                {
                    byte[][] acopy = new byte[1][];
                    system.fpc_initialize_array_dynarr(acopy, 0);
                    acopy[0] = sign;
                    SBUtils.releaseArray(acopy);
                    sign = acopy[0];
                }

            }
        } catch (Throwable undeclared$) {
            throw rethrow$(undeclared$);
        }

    }

	/**
	 * Handles the client's Curve25519 key exchange init. It parses the client key, derives the
	 * shared secret and exchange hash, generates session keys, signs the hash with the host key
	 * and sends the reply. Every failure path reports an error and closes the connection.
	 */
	protected final void ssh2ParseKexC25519Init(byte[] buf, int bufSize)
    {
        try
        {
            int keyIndex = 0;
            TElSSHKey key = null;
            byte[] sharedSecretEncoded = new byte[0];
            byte[] clientPublicKey = new byte[0];
            byte[] keyBlob = new byte[0];
            byte[] k1 = new byte[0];
            byte[] h1 = new byte[0];
            byte[] hash = new byte[0];
            byte[] signature = new byte[0];
            TMessageDigest256 sessionHash = new TMessageDigest256();
            TElHashFunction auxHash = null;
            byte[][] releaseHolder = new byte[1][];

            if ((SBDumper.dumper() != null) && (SBDumper.dumper().getLevel().fpcOrdinal() != 0))
            {
                doDebug("Executing SSH2ParseKexC25519Init", 2);
                SBDumper.dumper().writeBinary(TSBDumperDetailLevel.ddlDebug, getInternalObjectID(), "SSH", "SBSSHServer", 
                    "TElSSHServer", "SSH2ParseKexC25519Init", buf, 0, bufSize);
            }

            // Without key storage no host key can be chosen, so the exchange fails with disconnect
            // reason 3, key exchange failed.
            if (getKeyStorage() == null)
            {
                doError(103);
                closeByError(3, "Key exchange failed");
                return;
            }

            try
            {
                keyIndex = findKeyByAlgorithm(getNegotiatedPublicKeyAlgorithm());
                key = getKeyStorage().getKey(keyIndex);
                // The chosen key index is recorded before the client packet is parsed, so it is
                // already set even if parsing then fails.
                FUsedServerKeyIndex = keyIndex;
            }
            catch (Exception e)
            {
                // The shared handler decides whether the exception propagates; otherwise the
                // connection is closed and the method returns.
                if (SBBaseClasses.defaultExceptionHandler(e, getInternalObjectID()))
                    throw e;
                doError(103);
                closeByError(3, "Key exchange failed");
                return;
            }            

            try
            {
                try
                {
                    // Offset 1 skips the message type byte. A null buffer counts as length 0, so
                    // anything other than a 32-byte Curve25519 key is rejected as an invalid
                    // packet (disconnect reason 2, protocol error).
                    clientPublicKey = SBSSHUtils.readBuffer(buf, 1, bufSize);
                    if ((clientPublicKey != null ? clientPublicKey.length : 0) != 32)
                        throw new EElSSHError("Unsupported key type"); 
                }
                catch (Exception e)
                {
                    if (SBBaseClasses.defaultExceptionHandler(e, getInternalObjectID()))
                        throw e;
                    doError(6);
                    closeByError(2, "Invalid packet");
                    return;
                }
                
                keyBlob = getKeyBlob(key);
                try
                {
                    k1 = SBSSHUtils.readBuffer(keyBlob, 0, keyBlob != null ? keyBlob.length : 0 );
                }
                catch (Exception e)
                {
                    if (SBBaseClasses.defaultExceptionHandler(e, getInternalObjectID()))
                        throw e;
                    doError(6);
                    closeByError( 2, "Invalid packet");
                    return;
                }
                
                // The ephemeral key pair must exist and the shared secret must be computed before
                // hashing, since both the server public key and K are hash inputs.
                ssh2KexC25519Generate();
                ssh2KexC25519Power(clientPublicKey);
     
                try
                {
                    // SHA-256 exchange hash
                    auxHash = new TElHashFunction(TElHashFunction.SB_ALGORITHM_DGST_SHA256, (TElCPParameters) null, FCryptoProviderManager,
                        (TElCustomCryptoProvider) null);
                    try
                    {
                        h1 = SBBufferUtils.getByteArrayFromDWordBE(FHandshakeParams.ClientVersionString != null ? FHandshakeParams.ClientVersionString.length : 0);
                        auxHash.update(h1, 0, 4);
                        auxHash.update(FHandshakeParams.ClientVersionString, 0, 
                            FHandshakeParams.ClientVersionString != null ? FHandshakeParams.ClientVersionString.length : 0);
                        // Each length prefix is released before the variable is reused for the
                        // next one.
                        releaseHolder[0] = h1;
                        SBUtils.releaseArray(releaseHolder);
                        h1 = releaseHolder[0];
                        h1 = SBBufferUtils.getByteArrayFromDWordBE(FHandshakeParams.ServerVersionString != null ? FHandshakeParams.ServerVersionString.length : 0);
                        auxHash.update(h1, 0, 4);
                        auxHash.update(FHandshakeParams.ServerVersionString, 0, 
                            FHandshakeParams.ServerVersionString != null ? FHandshakeParams.ServerVersionString.length : 0);
                        releaseHolder[0] = h1;
                        SBUtils.releaseArray(releaseHolder);
                        h1 = releaseHolder[0];
                        h1 = SBBufferUtils.getByteArrayFromDWordBE(FHandshakeParams.ClientKexInit != null ? FHandshakeParams.ClientKexInit.length : 0);
                        auxHash.update(h1, 0, 4);
                        auxHash.update(FHandshakeParams.ClientKexInit, 0, 
                            FHandshakeParams.ClientKexInit != null ? FHandshakeParams.ClientKexInit.length : 0);
                        releaseHolder[0] = h1;
                        SBUtils.releaseArray(releaseHolder);
                        h1 = releaseHolder[0];
                        h1 = SBBufferUtils.getByteArrayFromDWordBE(FHandshakeParams.ServerKexInit != null ? FHandshakeParams.ServerKexInit.length : 0);
                        auxHash.update(h1, 0, 4);
                        auxHash.update(FHandshakeParams.ServerKexInit, 0, 
                            FHandshakeParams.ServerKexInit != null ? FHandshakeParams.ServerKexInit.length : 0);
                        releaseHolder[0] = h1;
                        SBUtils.releaseArray(releaseHolder);
                        h1 = releaseHolder[0];
                        h1 = SBBufferUtils.getByteArrayFromDWordBE(keyBlob != null ? keyBlob.length : 0);
                        auxHash.update(h1, 0, 4);
                        auxHash.update(keyBlob, 0, keyBlob != null ? keyBlob.length : 0);
                        releaseHolder[0] = h1;
                        SBUtils.releaseArray(releaseHolder);
                        h1 = releaseHolder[0];
                        h1 = SBBufferUtils.getByteArrayFromDWordBE(clientPublicKey != null ? clientPublicKey.length : 0);
                        auxHash.update(h1, 0, 4);
                        auxHash.update(clientPublicKey, 0, clientPublicKey != null ? clientPublicKey.length : 0);
                        releaseHolder[0] = h1;
                        SBUtils.releaseArray(releaseHolder);
                        h1 = releaseHolder[0];
                        h1 = SBBufferUtils.getByteArrayFromDWordBE(FC25519Params.PublicKey != null ? FC25519Params.PublicKey.length : 0);
                        auxHash.update(h1, 0, 4);
                        auxHash.update(FC25519Params.PublicKey, 0, 
                            FC25519Params.PublicKey != null ? FC25519Params.PublicKey.length : 0);
                        releaseHolder[0] = h1;
                        SBUtils.releaseArray(releaseHolder);
                        h1 = releaseHolder[0];
                        // K is hashed in mpint form, which carries its own length, so it gets no
                        // extra prefix. The same encoded bytes feed key derivation below.
                        sharedSecretEncoded = SBSSHUtils.writeSSH2MPInt(FC25519Params.K, 
                            FC25519Params.K != null ? FC25519Params.K.length : 0);
                        auxHash.update(sharedSecretEncoded, 0, sharedSecretEncoded != null ? sharedSecretEncoded.length : 0);

                        SBBufferUtils.byteArrayToDigest256(auxHash.finish(), 0, sessionHash);
                    }
                    finally
                    {
                        // The holder array lets freeAndNil update the reference, and the result is
                        // read back into auxHash.
                        Object[] hashHolder = new Object[] { auxHash };
                        SBUtils.freeAndNil(hashHolder);
                        auxHash = (TElHashFunction) hashHolder[0];
                    }
                }
                catch (Exception e)
                {
                    if (SBBaseClasses.defaultExceptionHandler(e, getInternalObjectID()))
                        throw e;
                    doError(103);
                    closeByError(3, "Key exchange failed");
                    return;
                }            

                // The session identifier is overwritten only when the state ordinal is not 1; in
                // that state it keeps its earlier value, while the new hash still drives key
                // derivation and the signature.
                if (FSSH2State.fpcOrdinal() != 1)
                {
                    FSSH2Params.SessionID = new byte[32];
                }

                // The signature is computed over a separate copy of this exchange's hash, not over
                // the session identifier.
                hash = new byte[32];

                if (FSSH2State.fpcOrdinal() != 1)
                {
                    SBBufferUtils.sbMove(SBBufferUtils.digestToByteArray256(sessionHash) , 0, FSSH2Params.SessionID , 0, 32);
                }

                SBBufferUtils.sbMove(SBBufferUtils.digestToByteArray256(sessionHash) , 0, hash , 0, 32);

                ssh2GenerateKeys(sharedSecretEncoded, SBBufferUtils.digestToByteArray256(sessionHash) , 32);
                signature = ssh2CalculateSignature(hash, keyIndex);
                // 31 is the SSH message number of the ECDH key exchange reply.
                ssh2SendKexC25519Reply(getKeyBlob(key), signature, 31);
            }
            finally
            {
                // Release the temporary buffers
                releaseHolder[0] = keyBlob;
                SBUtils.releaseArray(releaseHolder);
                releaseHolder[0] = clientPublicKey;
                SBUtils.releaseArray(releaseHolder);
                releaseHolder[0] = sharedSecretEncoded;
                SBUtils.releaseArray(releaseHolder);
                releaseHolder[0] = k1;
                SBUtils.releaseArray(releaseHolder);
                releaseHolder[0] = h1;
                SBUtils.releaseArray(releaseHolder);
                releaseHolder[0] = hash;
                SBUtils.releaseArray(releaseHolder);
                releaseHolder[0] = signature;
                SBUtils.releaseArray(releaseHolder);
            }
        }
        catch (Throwable undeclared)
        {
            // Undeclared checked exceptions are passed through without changing the method
            // signature.
            throw rethrow$(undeclared);
        }

    }

	
	/**
	 * Handles the client's curve448 key exchange init. It derives the session keys from the
	 * exchange hash and replies with the host key blob and a signature.
	 */
	protected final void ssh2ParseKexC448Init(byte[] aBuffer, int aLen)
	{
		try
		{
		TMessageDigest512 digest = new TMessageDigest512();
		byte[] keyBlob = new byte[0];
		byte[] clientPubKey = new byte[0];
		byte[] buf = new byte[0];
		byte[] hostKey = new byte[0];
		byte[] sign = new byte[0];
		byte[] exchangeHash = new byte[0];
		byte[] K = new byte[0];
		
		if (SBDumper.dumper() != null && SBDumper.dumper().getLevel().fpcOrdinal() != 0)
		{
			doDebug("Executing SSH2ParseKexC448Init", 2);
			SBDumper.dumper().writeBinary(TSBDumperDetailLevel.ddlDebug, getInternalObjectID(), "SSH", "SBSSHServer", "TElSSHServer", "SSH2ParseKexC448Init", aBuffer, 0, aLen);
		}
		
	    if (getKeyStorage() == null)
	    {
	      doError(103);
	      closeByError(3, "Key exchange failed");
	      return;
	    }
	    
	    // obtaining the server's current public key...
	    int keyIndex;
	    TElSSHKey key;
	    try
	    {
			  keyIndex = findKeyByAlgorithm(getNegotiatedPublicKeyAlgorithm());
			  key = getKeyStorage().getKey(keyIndex);
			  // The index is stored only after getKey has returned without throwing.
			  FUsedServerKeyIndex = keyIndex;
	    }
	    catch(Exception y)
	    {
			  // If the default handler claims the exception it is rethrown. Otherwise it becomes
			  // error 103 and the connection is closed.
			  if (SBBaseClasses.defaultExceptionHandler(y, getInternalObjectID()))
				  throw(y);
			  doError(103);
			  closeByError(3, "Key exchange failed");
			  return;
	    }
	    
		try
		{
	  	try 
	  	{
	  		// extracting the client's public key from incoming packet
			  clientPubKey = SBSSHUtils.readBuffer(aBuffer, 1, aLen);
			  
			  
			  // The client's curve448 public key must be exactly 56 bytes. Any other length,
			  // including an empty or unreadable buffer, ends the connection as an invalid packet.
			  if ((clientPubKey != null ? clientPubKey.length : 0) != 56)
			  {
			    throw new EElSSHError("Unsupported key type");
			  }				  
			  
			  
		} 
		catch(Exception y)
		{
			if (SBBaseClasses.defaultExceptionHandler(y, getInternalObjectID()))
				throw(y);
			doError(6);
			closeByError(2, "Invalid packet");
			return;   
		}

		keyBlob = getKeyBlob(key);

		try
		{
			 hostKey = SBSSHUtils.readBuffer(keyBlob, 0, keyBlob != null ? keyBlob.length : 0);
		}
		catch(Exception y)
		{
		   if (SBBaseClasses.defaultExceptionHandler(y, getInternalObjectID()))
			   throw(y);
		   doError(6);
		   closeByError(2, "Invalid packet");
		   return;   
		}
		
			// Our key pair and the shared secret must exist before hashing, because
			// FC448Params.PublicKey and FC448Params.K are both hashed.
			ssh2KexC448Generate();
			ssh2KexC448Power(clientPubKey);
		    try
		    {
		      int i;
		      byte[][] bufRef = new byte[1][];
		      
		      TElHashFunction hashFunction = new TElHashFunction(TElHashFunction.SB_ALGORITHM_DGST_SHA512, (TElCPParameters) null, FCryptoProviderManager, (TElCustomCryptoProvider) null);
		      try
		      {
		      
				  {
				  	// The hash covers, in this fixed order, the client version, server version,
				  	// client KEXINIT, server KEXINIT, host key blob, client key, server key, and
				  	// K. The peer must hash the same sequence, so reordering breaks the key
				  	// exchange.
				  	i = FHandshakeParams.ClientVersionString != null ? FHandshakeParams.ClientVersionString.length : 0;
		              // Each field is preceded by its length as 4 big-endian bytes. For example, a
		              // 21-byte string is preceded by 00 00 00 15.
		              buf = SBBufferUtils.getByteArrayFromDWordBE(i);
		              hashFunction.update(buf, 0, 4);
		              hashFunction.update(FHandshakeParams.ClientVersionString, 0, FHandshakeParams.ClientVersionString != null ? FHandshakeParams.ClientVersionString.length : 0);			  
		              bufRef[0] = buf;
		              SBUtils.releaseArray(bufRef);
		              buf = bufRef[0];
					  
					  i = FHandshakeParams.ServerVersionString != null ? FHandshakeParams.ServerVersionString.length : 0;
		              buf = SBBufferUtils.getByteArrayFromDWordBE(i);
		              hashFunction.update(buf, 0, 4);				  
		              hashFunction.update(FHandshakeParams.ServerVersionString, 0, FHandshakeParams.ServerVersionString != null ? FHandshakeParams.ServerVersionString.length : 0);
		              bufRef[0] = buf;
		              SBUtils.releaseArray(bufRef);
		              buf = bufRef[0];
					  
					  i = FHandshakeParams.ClientKexInit != null ? FHandshakeParams.ClientKexInit.length : 0;					  
		              buf = SBBufferUtils.getByteArrayFromDWordBE(i);
		              hashFunction.update(buf, 0, 4);
		              hashFunction.update(FHandshakeParams.ClientKexInit, 0, FHandshakeParams.ClientKexInit != null ? FHandshakeParams.ClientKexInit.length : 0);
		              bufRef[0] = buf;
		              SBUtils.releaseArray(bufRef);
		              buf = bufRef[0];
			         				  					  
					  i = FHandshakeParams.ServerKexInit != null ? FHandshakeParams.ServerKexInit.length : 0;
		              buf = SBBufferUtils.getByteArrayFromDWordBE(i);
		              hashFunction.update(buf, 0, 4);			   
		              hashFunction.update(FHandshakeParams.ServerKexInit, 0, FHandshakeParams.ServerKexInit != null ? FHandshakeParams.ServerKexInit.length : 0);			   
		              bufRef[0] = buf;
		              SBUtils.releaseArray(bufRef);
		              buf = bufRef[0];

					  i = (keyBlob != null ? keyBlob.length : 0);
		              buf = SBBufferUtils.getByteArrayFromDWordBE(i);
		              hashFunction.update(buf, 0, 4);				  
		              hashFunction.update(keyBlob, 0, keyBlob != null ? keyBlob.length : 0);					  
		              bufRef[0] = buf;
		              SBUtils.releaseArray(bufRef);
		              buf = bufRef[0];

					  i = (clientPubKey != null ? clientPubKey.length : 0);
		              buf = SBBufferUtils.getByteArrayFromDWordBE(i);
		              hashFunction.update(buf, 0, 4);
		              hashFunction.update(clientPubKey, 0, clientPubKey != null ? clientPubKey.length : 0);				 
		              bufRef[0] = buf;
		              SBUtils.releaseArray(bufRef);
		              buf = bufRef[0];

					  i = (FC448Params.PublicKey != null ? FC448Params.PublicKey.length : 0);
		              buf = SBBufferUtils.getByteArrayFromDWordBE(i);
		              hashFunction.update(buf, 0, 4);
		              hashFunction.update(FC448Params.PublicKey, 0, FC448Params.PublicKey != null ? FC448Params.PublicKey.length : 0); 					  
		              bufRef[0] = buf;
		              SBUtils.releaseArray(bufRef);
		              buf = bufRef[0];

					  // K is written as an SSH mpint, which carries its own length prefix, so no
					  // separate 4-byte length is hashed before it.
					  buf = SBSSHUtils.writeSSH2MPInt(FC448Params.K, FC448Params.K != null ? FC448Params.K.length : 0);
		              hashFunction.update(buf, 0, buf != null ? buf.length : 0);			  
					  
					  // The hash result is read into a 64-byte digest, which is the size used for
					  // the session ID and the exchange hash.
					  SBBufferUtils.byteArrayToDigest512(hashFunction.finish(), 0, digest);
		          
		  		  
				  }
			  }
			  
              finally
              {
                  // The hash object is freed even when an update throws.
                  Object[] hashRef = new Object[1];
                  hashRef[0] = hashFunction;
                  SBUtils.freeAndNil(hashRef);
              }
		      
		    }
		    catch(Exception y)
		    {
		      if (SBBaseClasses.defaultExceptionHandler(y, getInternalObjectID()))
				  throw(y);
			  doError(103);
			  closeByError(3, "Key exchange failed");
			  return;
		    }

		    // When FSSH2State has ordinal 1, the session ID already held is kept. Otherwise it is
		    // resized to 64 bytes and set to this exchange hash.
		    if (FSSH2State.fpcOrdinal() != 1)  
		      {
		        FSSH2Params.SessionID = (byte[]) system.fpc_setlength_dynarr_generic(FSSH2Params.SessionID, new byte[64], false, true);
		      }
		    exchangeHash = new byte[64];

		    // handling distribution of digest
		    if (FSSH2State.fpcOrdinal() != 1)
		    {
		        SBBufferUtils.sbMove(SBBufferUtils.digestToByteArray512(digest), 0, FSSH2Params.SessionID, 0, 64);
		    }
		    SBBufferUtils.sbMove(SBBufferUtils.digestToByteArray512(digest), 0, exchangeHash, 0, 64);

		    // At this point buf still holds K encoded as an mpint by the last hashing step, and
		    // that encoding is what the key derivation receives.
		    ssh2GenerateKeys(buf, SBBufferUtils.digestToByteArray512(digest), 64);
		    sign = ssh2CalculateSignature(exchangeHash, keyIndex);
		    ssh2SendKexC448Reply(getKeyBlob(key), sign, 31);

		}
		finally
		{
			// These arrays are released on every exit from the outer try, including the early
			// returns.
			byte[][] ref = new byte[1][];
			ref[0] = keyBlob;
			SBUtils.releaseArray(ref);
			keyBlob = ref[0];
			ref[0] = clientPubKey;
			SBUtils.releaseArray(ref);
			clientPubKey = ref[0];
			ref[0] = buf;
			SBUtils.releaseArray(ref);
			buf = ref[0];
			ref[0] = hostKey;
			SBUtils.releaseArray(ref);
			hostKey = ref[0];
			ref[0] = K;
			SBUtils.releaseArray(ref);
			K = ref[0];
			ref[0] = exchangeHash;
			SBUtils.releaseArray(ref);
			exchangeHash = ref[0];
			ref[0] = sign;
			SBUtils.releaseArray(ref);
			sign = ref[0];
		} 		
		}
		catch (Throwable t)
		{
			throw rethrow$(t);
		}
	}

	
	/**
	 * <p>Finds key by the specified algorithm.</p>
	 * @param keyAlg An algorithm that is used to sign with the key.
	 * @return The index of the specified key. -1 is returned if no key is found.
	 */
	protected final int findKeyByAlgorithm(short keyAlg)
	{
		// With no key storage, neither the handlers nor the stored keys are searched.
		if (getKeyStorage() == null)
		{
			return -1;
		}
		int idx = -1;
		// Auth handlers are asked in index order. The search stops at the first handler that finds
		// a key or when getAuthHandler returns null.
		for (int i = 0;; i++)
		{
			TElSSHAuthHandler handler = getAuthHandler(i);
			if (handler != null)
			{				
				idx = handler.findKeyByAlgorithm(getKeyStorage(), keyAlg);
			}
			if ((handler == null) || (idx != -1))
			{
				break;
			}
		}
		if (idx != -1)
		{
			return idx;
		}
		else
		{
			// key format 4 keeps the key in a certificate
			int i = -1;
			for (i = 0; i <= (getKeyStorage().getCount() - 1); i++)
			{
				if ((getKeyStorage().getKey(i).getKeyFormat().fpcOrdinal() != 4) && (getKeyStorage().getKey(i).getAlgorithm() == 0) && 
					(keyAlg == 1 || keyAlg == 39 || keyAlg == 40) )
				{
					return i;
				}
				if ((getKeyStorage().getKey(i).getAlgorithm() == 1) && (keyAlg == 0))
				{
					return i;
				}
				if ((getKeyStorage().getKey(i).getKeyFormat().fpcOrdinal() == 4) && (getKeyStorage().getKey(i).getCertificate().getPublicKeyAlgorithm() == 0) && 
						(keyAlg == 1 || keyAlg == 39 || keyAlg == 40))
				{
						return i;
				}
				if ((getKeyStorage().getKey(i).getKeyFormat().fpcOrdinal() == 4) && (getKeyStorage().getKey(i).getCertificate().getPublicKeyAlgorithm() == 0) && 
						(keyAlg == 2))
				{
						return i;
				}
				if ((getKeyStorage().getKey(i).getKeyFormat().fpcOrdinal() == 4) && (getKeyStorage().getKey(i).getCertificate().getPublicKeyAlgorithm() == 0) && 
						(keyAlg == 21))
				{
						return i;
				}
				// For keyAlg 23, a certificate key also needs RSA key material of at least 2048
				// bits.
				if ((getKeyStorage().getKey(i).getKeyFormat().fpcOrdinal() == 4) && (getKeyStorage().getKey(i).getCertificate().getPublicKeyAlgorithm() == 0) && (keyAlg == 23) && 
					(((TElRSAKeyMaterial) (getKeyStorage().getKey(i).getCertificate().getKeyMaterial())).getBits() >= 2048))
				{
					return i;
				}
				if ((getKeyStorage().getKey(i).getKeyFormat().fpcOrdinal() == 4) && (getKeyStorage().getKey(i).getCertificate().getPublicKeyAlgorithm() == 4) && (keyAlg == 3))
				{
					return i;
				}
				if ((getKeyStorage().getKey(i).getKeyFormat().fpcOrdinal() == 4) && (getKeyStorage().getKey(i).getCertificate().getPublicKeyAlgorithm() == 4) && (keyAlg == 22))
				{
					return i;
				}
				// Non-certificate keys with algorithm 2 match only when the table entry for their
				// curve ID equals keyAlg, and only for keyAlg from 8 through 20.
				if ((getKeyStorage().getKey(i).getKeyFormat().fpcOrdinal() != 4) && (getKeyStorage().getKey(i).getAlgorithm() == 2) &&
						(keyAlg >= 8) &&
						(keyAlg <= 20) &&
						SBSSHConstants.SSH2EllipticCurvesPublickKeyTable[getKeyStorage().getKey(i).getCurveID()] == keyAlg)
				{
						return i;
				}
				if ((getKeyStorage().getKey(i).getKeyFormat().fpcOrdinal() != 4) && (getKeyStorage().getKey(i).getAlgorithm() == 3) && (keyAlg == (getKeyStorage().getKey(i).getCurveID() == 13 ? 38 : 37)))
				{
						return i;
				}
				// Certificate keys with algorithm 2 match through sshCurveIDToAlgID, and only for
				// keyAlg from 24 through 36.
				if ((getKeyStorage().getKey(i).getKeyFormat().fpcOrdinal() == 4) && (getKeyStorage().getKey(i).getAlgorithm() == 2) && (keyAlg >= 24) && (keyAlg <= 36) && (sshCurveIDToAlgID(getKeyStorage().getKey(i).getCurveID()) == keyAlg))
				{
					return i;
				}
			}
		}
		return -1;

	}

    /**
     * Decrypts the client's secret with the RSA key, builds and signs the exchange hash, derives
     * keys and answers. Any failure the default handler doesn't rethrow closes the connection.
     */
    protected final void ssh2ParseKexRSASecret(byte[] buffer, int bufferLen) {
        byte[] hashInput = {};
        byte[] keyBlob = {};
        byte[] exchangeHash = {};
        byte[] signature = {};
        byte[] premasterSecret = {};
        byte[] encrypted = {};
        byte[] privateKeyBlob = {};
        TSBSSHKeyFormat prevKeyFormat = TSBSSHKeyFormat.kfOpenSSH;
        if (SBDumper.dumper() != null) {
            if (SBDumper.dumper().getLevel().fpcOrdinal() != 0) {
                SBDumper.dumper().writeBinary(TSBDumperDetailLevel.ddlDebug, this.getInternalObjectID(), "SSH", "SBSSHServer", "TElSSHServer", "SSH2ParseKexRSASecret", buffer, 0, bufferLen);
            }
        }
        try {
            TSBInteger secLen = new TSBInteger();
            // Reading starts at offset 1, so the leading byte of the message is skipped.
            encrypted = SBSSHUtils.readBuffer(buffer, 1, bufferLen);
            TElSSHKey kexKey = this.getKexKeyStorage().getKey(FKexKeyIndex);
            prevKeyFormat = kexKey.getKeyFormat();
            try {
                // The secret must be exported in OpenSSH format for loadSecret below; the finally
                // block restores the caller's format even if export fails.
                kexKey.setKeyFormat(TSBSSHKeyFormat.kfOpenSSH);
                // A zero size makes the first save call a size query.
                TSBInteger.assign(0).fpcDeepCopy(secLen);
                // the first call only reports the required buffer size
                kexKey.savePrivateKey(privateKeyBlob, secLen, "");
                privateKeyBlob = (byte[]) system.fpc_setlength_dynarr_generic(privateKeyBlob, new byte[TSBInteger.assign(secLen)], false, true);
                kexKey.savePrivateKey(privateKeyBlob, secLen, "");
            } finally 
            {
                kexKey.setKeyFormat(prevKeyFormat);
            }
            keyBlob = getKeyBlob(kexKey);
            int hashAlgorithm;
            TElRSAPublicKeyCrypto rsapub = new TElRSAPublicKeyCrypto(this.FCryptoProviderManager, null);
            try 
            {
                TElRSAKeyMaterial rsap = new TElRSAKeyMaterial(this.FCryptoProviderManager,null);
                try 
                {
                    rsap.loadSecret(privateKeyBlob, 0, TSBInteger.assign(secLen));
                    rsapub.setCryptoType(TSBRSAPublicKeyCryptoType.rsapktOAEP);
                    // the OAEP hash depends on the negotiated RSA key exchange variant
                    if (this.FSSH2Params.KexAlgorithm != 4)
                    {
                        hashAlgorithm = TElHashFunction.SB_ALGORITHM_DGST_SHA256;
                    } else {
                        hashAlgorithm = TElHashFunction.SB_ALGORITHM_DGST_SHA1;
                    }
                    rsapub.setHashAlgorithm(hashAlgorithm);
                    rsapub.setKeyMaterial(rsap);
                    int enclen = encrypted != null ? encrypted.length : 0;
                    // the first call only reports the required output size
                    int seclen = rsapub.decrypt(encrypted, 0, enclen, premasterSecret, 0, 0);
                    premasterSecret = (byte[]) system.fpc_setlength_dynarr_generic(premasterSecret, new byte[seclen], false, true);
                    enclen = encrypted != null ? encrypted.length : 0;
                    seclen = rsapub.decrypt(encrypted, 0, enclen, premasterSecret, 0, seclen);
                    // Shrinks the buffer to the length the second decrypt actually produced.
                    premasterSecret = (byte[]) system.fpc_setlength_dynarr_generic(premasterSecret, new byte[seclen], false, true);
                } finally 
                {
                    Object[] rsapRef = {rsap};
                    SBUtils.freeAndNil(rsapRef);
                    rsap = (TElRSAKeyMaterial) rsapRef[0];
                }
            } finally 
            {
                Object[] rsapubRef = {rsapub};
                SBUtils.freeAndNil(rsapubRef);
                rsapub = (TElRSAPublicKeyCrypto) rsapubRef[0];
            }
            // The exchange hash reuses the OAEP hash chosen above, so both change together with
            // the key exchange variant.
            TElHashFunction hash = new TElHashFunction(hashAlgorithm, (TElCustomCryptoProvider) (null));
            try {
                // Each field is hashed as a 4-byte big-endian length followed by its bytes; a null
                // field counts as length 0 with no bytes.
                hashInput = SBBufferUtils.getByteArrayFromDWordBE(this.FHandshakeParams.ClientVersionString != null ? this.FHandshakeParams.ClientVersionString.length : 0);
                hash.update(hashInput, 0, 4);
                hash.update(this.FHandshakeParams.ClientVersionString, 0, this.FHandshakeParams.ClientVersionString != null ? this.FHandshakeParams.ClientVersionString.length : 0);
                hashInput = SBBufferUtils.getByteArrayFromDWordBE(this.FHandshakeParams.ServerVersionString != null ? this.FHandshakeParams.ServerVersionString.length : 0);
                hash.update(hashInput, 0, 4);
                hash.update(this.FHandshakeParams.ServerVersionString, 0, this.FHandshakeParams.ServerVersionString != null ? this.FHandshakeParams.ServerVersionString.length : 0);
                hashInput = SBBufferUtils.getByteArrayFromDWordBE(this.FHandshakeParams.ClientKexInit != null ? this.FHandshakeParams.ClientKexInit.length : 0);
                hash.update(hashInput, 0, 4);
                hash.update(this.FHandshakeParams.ClientKexInit, 0, this.FHandshakeParams.ClientKexInit != null ? this.FHandshakeParams.ClientKexInit.length : 0);
                hashInput = SBBufferUtils.getByteArrayFromDWordBE(this.FHandshakeParams.ServerKexInit != null ? this.FHandshakeParams.ServerKexInit.length : 0);
                hash.update(hashInput, 0, 4);
                hash.update(this.FHandshakeParams.ServerKexInit, 0, this.FHandshakeParams.ServerKexInit != null ? this.FHandshakeParams.ServerKexInit.length : 0);
                // The host key and the decrypted secret are hashed raw, without the length prefix
                // the other fields get.
                hash.update(this.FHandshakeParams.PubHostKey, 0, this.FHandshakeParams.PubHostKey != null ? this.FHandshakeParams.PubHostKey.length : 0);
                hashInput = SBBufferUtils.getByteArrayFromDWordBE(keyBlob != null ? keyBlob.length : 0);
                hash.update(hashInput, 0, 4);
                hash.update(keyBlob, 0, keyBlob != null ? keyBlob.length : 0);
                hashInput = SBBufferUtils.getByteArrayFromDWordBE(encrypted != null ? encrypted.length : 0);
                hash.update(hashInput, 0, 4);
                hash.update(encrypted, 0, encrypted != null ? encrypted.length : 0);
                hash.update(premasterSecret, 0, premasterSecret != null ? premasterSecret.length : 0);
                exchangeHash = hash.finish();
            } finally 
            {
                Object[] hashRef = {hash};
                SBUtils.freeAndNil(hashRef);
                hash = (TElHashFunction) hashRef[0];
            }
            // Signed with the authentication key, not the key-exchange key.
            signature = ssh2CalculateSignature(exchangeHash, FAuthKeyIndex);
            // The session ID is replaced by this exchange hash only when the state ordinal is not
            // 1; otherwise the existing ID is kept.
            if (this.FSSH2State.fpcOrdinal() != 1) {
                FSSH2Params.SessionID = (byte[]) system.fpc_setlength_dynarr_generic(FSSH2Params.SessionID, new byte[exchangeHash != null ? exchangeHash.length : 0], false, true);
            }
            if (this.FSSH2State.fpcOrdinal() != 1) {
                SBBufferUtils.sbMove(exchangeHash, 0, this.FSSH2Params.SessionID, 0, exchangeHash != null ? exchangeHash.length : 0);
            }
            ssh2GenerateKeys(premasterSecret, exchangeHash, exchangeHash != null ? exchangeHash.length : 0);
            ssh2SendKexRSADone(signature);
        } catch (Exception e) {
            if (SBBaseClasses.defaultExceptionHandler(e,this.getInternalObjectID())) {
                throw rethrow$(e);
            } else {
                // Reached only when the default handler declines to rethrow.
                this.doError(6);
                this.closeByError(3, "Key exchange failed" );
            }
        } finally 
        {
            {
                // Drops the references to the secret and derived values whatever the outcome.
                encrypted = (byte[]) (null);
                premasterSecret = (byte[]) (null);
                hashInput = (byte[]) (null);
                keyBlob = (byte[]) (null);
                exchangeHash = (byte[]) (null);
                signature = (byte[]) (null);
                privateKeyBlob = (byte[]) (null);
            }

        }
    }

    /**
     * Returns false and leaves prime and genNum untouched when no group size lies within the
     * requested and global bounds.
     */
    protected final boolean findSuitableDHGroup(TLInt prime, TLInt genNum) {
        boolean result = false;
        int minsize = 0;
        int maxsize = 0;
        int s = 0;
        int c = 0;
        int e = 0;

        // no requested range: use the preferred size for both bounds
        if ((this.dhNMi == 0) && (this.dhNMa == 0)) {
            e = dhN;
            c = e;
        } else {
            e = this.dhNMi;
            c = this.dhNMa;
        };

        // Global limits only narrow the range, and only when set above zero.
        if (SBSSHServer.G_MinDHGroupSize > 0 && SBSSHServer.G_MinDHGroupSize > e) {
            e = SBSSHServer.G_MinDHGroupSize;
        }
        if (SBSSHServer.G_MaxDHGroupSize > 0 && SBSSHServer.G_MaxDHGroupSize < c) {
            c = SBSSHServer.G_MaxDHGroupSize;
        }

        // Treats index 0 as the smallest and index 227 as the largest size, so the table must keep
        // 228 entries in ascending order.
        if ((SBSSHServer.SSH_MODULI_SIZES[227] >= e) && (SBSSHServer.SSH_MODULI_SIZES[0] <= c) && (c >= e)) {
            result = true;

            // A configured group wins whenever its size lies within the bounds.
            if ((SBSSHServer.G_CustomDHGroupIndex >= 0) && (SBSSHServer.SSH_MODULI_SIZES[SBSSHServer.G_CustomDHGroupIndex] >= e) && (SBSSHServer.SSH_MODULI_SIZES[SBSSHServer.G_CustomDHGroupIndex] <= c)) {
                s = SBSSHServer.G_CustomDHGroupIndex;
            } else {
                minsize = 0;
                while ((minsize <= 227) && (SBSSHServer.SSH_MODULI_SIZES[minsize] < e))
                {
                    minsize++;
                }
                // maxsize ends as the last index whose size is at most c.
                maxsize = minsize + 1;
                while ((maxsize <= 227) && (SBSSHServer.SSH_MODULI_SIZES[maxsize] <= c))
                {
                    maxsize++;
                }
                maxsize--;
                if (minsize > 227) {
                    minsize = 0;
                }
                if (maxsize > 227) {
                    maxsize = minsize;
                }
                // pick randomly among the groups of the smallest suitable size
                int cnt = minsize;
                while ((cnt <= maxsize) && (SBSSHServer.SSH_MODULI_SIZES[minsize] == SBSSHServer.SSH_MODULI_SIZES[cnt]))
                {
                    cnt++;
                }
                // For example, if indices 10 to 14 all hold the smallest size not below e, cnt
                // stops at 15 and the result is 10 plus the random value.
                s = minsize + SBRandom.sbRndGenerate(cnt - minsize);
                // An out-of-range pick falls back to index 0.
                if ((s < 0) || (s > 227)) {
                    s = 0;
                }
            }

            TLInt[] primeRef = new TLInt[]{prime};
            SBMath.lInit(primeRef, SBSSHConstants.SSH_MODULI[s]);
            prime = primeRef[0];
            // The generator is always a single digit.
            genNum.Length = 1;
            genNum.Digits[0] = SBSSHServer.SSH_GENERATORS[s];
        }

        return result;
    }

	
	protected final void ssh2ProcessKexDHGexRequest()
	{
		byte[] buf = new byte[0];
		
		if ((SBDumper.dumper() != null) && (SBDumper.dumper().getLevel().fpcOrdinal() != 0)) {
			SBDumper.dumper().writeString(TSBDumperDetailLevel.ddlTrace, getInternalObjectID(), "SSH", "SBSSHServer", "TElSSHServer", "SSH2ProcessKexDHGexRequest", "");
		}

		// If no group fits, the connection is closed and no group message is sent.
		if (!findSuitableDHGroup(FDHParams.P, FDHParams.G)) {
			doError(103);
			closeByError(3, "Key exchange failed");
			return;
		}
		
		/* Key exchange strength in bits, from the prime's size in 32-bit words */
		FKexBits = FDHParams.P.Length << 5;

		// SSH_MSG_KEX_DH_GEX_GROUP
		FOutBuffer[5] = 31;

		buf = (byte[]) system.fpc_setlength_dynarr_generic(buf, new byte[10000], false, true);

		// Write group prime
		byte[][] primeRef = new byte[1][];
		system.fpc_initialize_array_dynarr(primeRef, 0);
		primeRef[0] = buf;
		// On entry this holds the buffer capacity; the length read back is what writeSSH2MPInt
		// encodes.
		int[] primeLen = {10000};
		SBMath.lIntToPointer(FDHParams.P, primeRef, primeLen);
		buf = primeRef[0];
		byte[] buf2 = SBSSHUtils.writeSSH2MPInt(buf, primeLen[0]);

		// Write group generator
		byte[][] genRef = new byte[1][];
		system.fpc_initialize_array_dynarr(genRef, 0);
		// The same buffer is reused for the generator once the prime has been encoded into buf2.
		genRef[0] = buf;
		int[] genLen = {10000};
		SBMath.lIntToPointer(FDHParams.G, genRef, genLen);
		buf = genRef[0];
		byte[] b = SBSSHUtils.writeSSH2MPInt(buf, genLen[0]);

		// Append the generator after the prime
		int oldLen = (buf2 != null ? buf2.length : 0);
		// Grow buf2 to hold the prime, followed by the generator.
		buf2 = (byte[]) system.fpc_setlength_dynarr_generic(buf2, new byte[(b != null ? b.length : 0) + oldLen], false, true);
		SBBufferUtils.sbMove(b, 0, buf2, oldLen, (b != null ? b.length : 0));

		// Put buffer into outBuffer, and release
		SBBufferUtils.sbMove(buf2, 0, FOutBuffer, 6, (buf2 != null ? buf2.length : 0));

		// The length is taken before buf2 is released below, because the release may clear it.
		int bufLen1 = (buf2 != null ? buf2.length : 0);

		byte[][] releaseRef = new byte[1][];
		system.fpc_initialize_array_dynarr(releaseRef, 0);
		releaseRef[0] = buf;
		SBUtils.releaseArray(releaseRef);
		buf = releaseRef[0];

		releaseRef = new byte[1][];
		system.fpc_initialize_array_dynarr(releaseRef, 0);
		releaseRef[0] = buf2;
		SBUtils.releaseArray(releaseRef);
		buf2 = releaseRef[0];

		releaseRef = new byte[1][];
		system.fpc_initialize_array_dynarr(releaseRef, 0);
		releaseRef[0] = b;
		SBUtils.releaseArray(releaseRef);
		b = releaseRef[0];

		// The length sent is the encoded prime and generator plus the one message-type byte.
		ssh2SendOnTransportLayer(bufLen1 + 1);
	}

	
	protected final void ssh2ParseKexDHGexRequest(byte[] buf, int bufsiz)
	{
		if ((SBDumper.dumper() != null) && (SBDumper.dumper().getLevel().fpcOrdinal() != 0)) {
			doDebug("Executing SSH2ParseKexDHGexRequest", 2);
			SBDumper.dumper().writeBinary(TSBDumperDetailLevel.ddlDebug, getInternalObjectID(), "SSH", "SBSSHServer", "TElSSHServer", "SSH2ParseKexDHGexRequest", buf, 0, bufsiz);
		}  

		// Skip the message-type byte at buf[0].
		int pos = 1;

		try {
			// Fields are read in the order min, n, max; a truncated packet throws and is rejected
			// below.
			dhNMi = SBSSHUtils.readLength(buf, pos, bufsiz);
			dhN = SBSSHUtils.readLength(buf, pos + 4, bufsiz);
			dhNMa = SBSSHUtils.readLength(buf, pos + 8, bufsiz);
			FOldGexUsed = false;
		}
		catch (Exception __exception) {
			if (SBBaseClasses.defaultExceptionHandler(__exception, getInternalObjectID())) {
				throw __exception;
			}

			doError(6);
			closeByError(2, "Invalid packet");
			return;
		}
		
		ssh2ProcessKexDHGexRequest();
	}

	
	protected final void ssh2ParseKexDHGexRequestOld(byte[] buf, int bufsiz)
	{
	
		if ((SBDumper.dumper() != null) && (SBDumper.dumper().getLevel().fpcOrdinal() != 0)) {
			SBDumper.dumper().writeBinary(TSBDumperDetailLevel.ddlDebug, getInternalObjectID(), "SSH", "SBSSHServer", "TElSSHServer", "SSH2ParseKexDHGexRequestOld", buf, 0, bufsiz);
			doDebug("Executing SSH2ParseKexDHGexRequest", 2);
		}

		int pos = 1;

		try {
			dhN = SBSSHUtils.readLength(buf, pos, bufsiz);
			// The old request carries only n, so min and max are set to zero.
			dhNMi = 0;
			dhNMa = 0;
			FOldGexUsed = true;
		}
		catch (Exception __exception) {
			if (SBBaseClasses.defaultExceptionHandler(__exception, getInternalObjectID())) {
				throw __exception;
			}

			doError(6);
			closeByError(2, "Invalid packet");
			return;
		}
		
		ssh2ProcessKexDHGexRequest();
	}

    // Computes the server's signature over the supplied data with the host key at keyIndex,
    // selecting the hash and signature scheme from the key type and the authentication handlers.
    protected final byte[] ssh2CalculateSignature(byte[] data, int keyIndex) 
    {
        try
        {
            TSBInteger sz = new TSBInteger();
            byte[] bKey = new byte[0];
            byte[] edId = new byte[0];
            byte[] dec = new byte[0];
            byte[] rtemp = new byte[0];
            byte[] stemp = new byte[0];
            TSBSSHKeyFormat kf = TSBSSHKeyFormat.kfOpenSSH;

            if (SBDumper.dumper() != null && SBDumper.dumper().getLevel().fpcOrdinal() != 0)
            {
                doDebug("Executing SSH2CalculateSignature", 2);
                if (SBDumper.dumper() != null && SBDumper.dumper().getLevel().fpcOrdinal() != 0)
                    SBDumper.dumper().writeString(TSBDumperDetailLevel.ddlTrace, getInternalObjectID(), "SSH", "SBSSHServer", "TElSSHServer", "SSH2CalculateSignature", "");
            }

            byte[] signature = SBUtils.emptyArray();
            // An index outside the key storage raises error 200 and closes the connection with an
            // internal error, and an empty signature is returned.
            if (getKeyStorage() == null || FKeyStorage.getCount() <= keyIndex || keyIndex < 0)
            {
                doError(200);
                closeByError(1, "Internal error");
                return signature;
            }

            try
            {
                try
                {
                    int hashAlg = -1;
                    int i = 0;
                    TElSSHAuthHandler handler;
                    // Let the authentication handlers choose the hash algorithm first.
                    do
                    {
                        handler = getAuthHandler(i);
                        i++;
                        if (handler != null)
                            hashAlg = handler.hashAlgFromKey(FKeyStorage.getKey(keyIndex));
                    } while (handler != null && hashAlg == -1);

                    // No handler chose a hash algorithm: derive it from the key type.
                    if (hashAlg == -1)
                    {
                        // A certificate-backed key (format ordinal 4) is classified by its
                        // certificate's public key algorithm, not by getAlgorithm.
                        if (FKeyStorage.getKey(keyIndex).getAlgorithm() == 1 || (FKeyStorage.getKey(keyIndex).getKeyFormat().fpcOrdinal() == 4 && FKeyStorage.getKey(keyIndex).getCertificate().getPublicKeyAlgorithm() == 4))
                            hashAlg = TElHashFunction.SB_ALGORITHM_DGST_SHA1;
                        else if (FKeyStorage.getKey(keyIndex).getAlgorithm() == 2)
                        {
                            int curveID = FKeyStorage.getKey(keyIndex).getCurveID();
                            // Curves 9 to 11 share the hash chosen for curve 2. Any curve ID not
                            // listed falls to the last case.
                            if (curveID == 1 || curveID == 8)
                                hashAlg = TElHashFunction.SB_ALGORITHM_DGST_SHA384;
                            else if (curveID == 2)
                                hashAlg = TElHashFunction.SB_ALGORITHM_DGST_SHA512;
                            else if (curveID >= 9 && curveID <= 11)
                                hashAlg = TElHashFunction.SB_ALGORITHM_DGST_SHA512;
                            else
                                hashAlg = TElHashFunction.SB_ALGORITHM_DGST_SHA256;
                        }
                        else if (FKeyStorage.getKey(keyIndex).getAlgorithm() == 0 && !FAdditionalSettings.getUseKexHashAlgorithmForInnerHash())
                        {
                            if (FPublicKeyAlgorithm == 23 || FPublicKeyAlgorithm == 39)
                                hashAlg = TElHashFunction.SB_ALGORITHM_DGST_SHA256;
                            else if (FPublicKeyAlgorithm == 40)
                                hashAlg = TElHashFunction.SB_ALGORITHM_DGST_SHA512;
                            else
                                hashAlg = TElHashFunction.SB_ALGORITHM_DGST_SHA1;
                        }
                        else if (FKeyStorage.getKey(keyIndex).getAlgorithm() == 3)
                            hashAlg = TElHashFunction.SB_ALGORITHM_DGST_SHA512;
                        else
                            hashAlg = FSSH2Params.HashAlgorithm;
                    }

                    TElHashFunction hash = new TElHashFunction(hashAlg, (TElCustomCryptoProvider) null);
                    try
                    {
                        // Null data is hashed as zero-length input.
                        hash.update(data, 0, data != null ? data.length : 0);
                        bKey = hash.finish();
                    }
                    finally
                    {
                        Object[] hashRef = {hash};
                        SBUtils.freeAndNil(hashRef);
                    }

                    // Authentication handlers get the first chance to produce the whole encoded
                    // signature. The first non-empty result wins, and the built-in signing below
                    // runs only when every handler returns null or an empty array.
                    signature = SBUtils.emptyArray();
                    i = 0;
                    do
                    {
                        handler = getAuthHandler(i);
                        i++;
                        if (handler != null)
                        {
                            TElSSHKey key = FKeyStorage.getKey(keyIndex);
                            signature = handler.calculateServerSignature(key, data);
                        }
                    } while (handler != null && (signature != null ? signature.length : 0) <= 0);

                    if ((signature != null ? signature.length : 0) == 0)
                    {
                        int algorithm = FKeyStorage.getKey(keyIndex).getAlgorithm();
                        // The RSA test comes first, so a certificate key whose certificate reports
                        // public key algorithm 0 is signed here whatever getAlgorithm returns.
                        if (algorithm == 0 || (FKeyStorage.getKey(keyIndex).getKeyFormat().fpcOrdinal() == 4 && FKeyStorage.getKey(keyIndex).getCertificate().getPublicKeyAlgorithm() == 0))
                        {
                            // RSA.
                            TElPublicKeyMaterial localMaterial;
                            boolean ownMaterial;
                            if (FKeyStorage.getKey(keyIndex).getKeyFormat().fpcOrdinal() == 4)
                            {
                                localMaterial = FKeyStorage.getKey(keyIndex).getCertificate().getKeyMaterial();
                                // Certificate material belongs to the certificate, so it is marked
                                // as not owned and left unfreed.
                                ownMaterial = false;
                            }
                            else
                            {
                                // Obtain the secret key itself.
                                localMaterial = new TElRSAKeyMaterial(FCryptoProviderManager, null);
                                try
                                {
                                    // The key's format is switched to binary only to export the
                                    // private key, and it is restored in the finally even if
                                    // export fails. The shared key object is therefore altered
                                    // while this runs.
                                    TSBSSHKeyFormat kf1 = FKeyStorage.getKey(keyIndex).getKeyFormat();
                                    try
                                    {
                                        FKeyStorage.getKey(keyIndex).setKeyFormat(TSBSSHKeyFormat.kfBinary);
                                        // The export uses two passes. The first call, with an
                                        // empty buffer and size 0, reports the needed size in sz;
                                        // dec is then resized and the second call fills it.
                                        TSBInteger.assign(0).fpcDeepCopy(sz);
                                        FKeyStorage.getKey(keyIndex).savePrivateKey(dec, sz, "");
                                        dec = (byte[]) system.fpc_setlength_dynarr_generic(dec, new byte[TSBInteger.assign(sz)], false, true);
                                        FKeyStorage.getKey(keyIndex).savePrivateKey(dec, sz, "");
                                        localMaterial.loadSecret(dec, 0, TSBInteger.assign(sz));
                                    }
                                    finally
                                    {
                                        FKeyStorage.getKey(keyIndex).setKeyFormat(kf1);
                                    }
                                }
                                catch (Throwable t)
                                {
                                    Object[] materialRef = {localMaterial};
                                    SBUtils.freeAndNil(materialRef);
                                    throw t;
                                }
                                ownMaterial = true;
                            }

                            byte[] tempSig;
                            try
                            {
                                TElPublicKeyCrypto RSA = new TElRSAPublicKeyCrypto(FCryptoProviderManager, null);
                                try
                                {
                                    RSA.setKeyMaterial(localMaterial);
                                    RSA.setInputIsHash(true);
                                    RSA.setHashAlgorithm(hashAlg);
                                    // Calling with an output size of 0 returns the required size.
                                    // The second call returns the actual length, and tempSig is
                                    // cut to that.
                                    int size = RSA.signDetached(bKey, 0, bKey != null ? bKey.length : 0, signature, 0, 0);
                                    byte[] buf = (byte[]) system.fpc_setlength_dynarr_generic(signature, new byte[size], false, true);
                                    tempSig = (byte[]) system.fpc_setlength_dynarr_generic(buf,
                                            new byte[RSA.signDetached(bKey, 0, bKey != null ? bKey.length : 0, buf, 0, size)], false, true);
                                }
                                finally
                                {
                                    Object[] cryptoRef = {RSA};
                                    SBUtils.freeAndNil(cryptoRef);
                                }
                            }
                            finally
                            {
                                if (ownMaterial)
                                {
                                    Object[] materialRef = {localMaterial};
                                    SBUtils.freeAndNil(materialRef);
                                }
                            }

                            // Encode signature into the Ssh2-format.
                            byte[] algName;
                            // For certificate keys the signature name follows the negotiated
                            // ServerHostKeyAlgorithm. For plain RSA keys it follows
                            // FPublicKeyAlgorithm, which must agree with the hash picked above.
                            if (FKeyStorage.getKey(keyIndex).getKeyFormat().fpcOrdinal() == 4)
                            {
                                if (FSSH2Params.ServerHostKeyAlgorithm == 23)
                                    algName = SBSSHConstants.SSH_RSA2048_ID;
                                else if (FSSH2Params.ServerHostKeyAlgorithm == 2)
                                    algName = TByteArrayConst.assign(SBSSHConstants.SSH_X509_SIGN_RSA_ID);
                                else
                                    algName = SBSSHConstants.SSH_RSA_ID;
                            }
                            else if (FPublicKeyAlgorithm == 23)
                                algName = SBSSHConstants.SSH_RSA2048_ID;
                            else if (FPublicKeyAlgorithm == 39)
                                algName = SBSSHConstants.SSH_RSA_SHA256_ID;
                            else if (FPublicKeyAlgorithm == 40)
                                algName = SBSSHConstants.SSH_RSA_SHA512_ID;
                            else
                                algName = SBSSHConstants.SSH_RSA_ID;

                            // The result is two SSH strings: the algorithm name, then the raw
                            // signature.
                            byte[] head = SBSSHUtils.writeString(algName, false);
                            byte[] body = SBSSHUtils.writeString(tempSig, false);
                            signature = SBBufferUtils.sbConcatArrays(head, body);
                            byte[][] headRef = {head};
                            SBUtils.releaseArray(headRef);
                            byte[][] bodyRef = {body};
                            SBUtils.releaseArray(bodyRef);
                        }
                        else if (FKeyStorage.getKey(keyIndex).getAlgorithm() == 1 || (FKeyStorage.getKey(keyIndex).getKeyFormat().fpcOrdinal() == 4 && FKeyStorage.getKey(keyIndex).getCertificate().getPublicKeyAlgorithm() == 4))
                        {
                            TElPublicKeyMaterial localMaterial;
                            boolean ownMaterial;
                            if (FKeyStorage.getKey(keyIndex).getKeyFormat().fpcOrdinal() == 4)
                            {
                                localMaterial = FKeyStorage.getKey(keyIndex).getCertificate().getKeyMaterial();
                                ownMaterial = false;
                            }
                            else
                            {
                                // Obtain the secret key itself.
                                localMaterial = new TElDSAKeyMaterial(FCryptoProviderManager, null);
                                try
                                {
                                    TSBSSHKeyFormat kf1 = FKeyStorage.getKey(keyIndex).getKeyFormat();
                                    try
                                    {
                                        FKeyStorage.getKey(keyIndex).setKeyFormat(TSBSSHKeyFormat.kfBinary);
                                        TSBInteger.assign(0).fpcDeepCopy(sz);
                                        FKeyStorage.getKey(keyIndex).savePrivateKey(dec, sz, "");
                                        dec = (byte[]) system.fpc_setlength_dynarr_generic(dec, new byte[TSBInteger.assign(sz)], false, true);
                                        FKeyStorage.getKey(keyIndex).savePrivateKey(dec, sz, "");
                                        localMaterial.loadSecret(dec, 0, TSBInteger.assign(sz));
                                    }
                                    finally
                                    {
                                        FKeyStorage.getKey(keyIndex).setKeyFormat(kf1);
                                    }
                                }
                                catch (Throwable t)
                                {
                                    Object[] materialRef = {localMaterial};
                                    SBUtils.freeAndNil(materialRef);
                                    throw t;
                                }
                                ownMaterial = true;
                            }

                            byte[] tempSig;
                            try
                            {
                                TElDSAPublicKeyCrypto Dsa = new TElDSAPublicKeyCrypto(FCryptoProviderManager, null);
                                try
                                {
                                    Dsa.setKeyMaterial(localMaterial);
                                    Dsa.setInputIsHash(true);
                                    Dsa.setHashAlgorithm(hashAlg);
                                    int size = Dsa.signDetached(bKey, 0, bKey != null ? bKey.length : 0, signature, 0, 0);
                                    byte[] buf = (byte[]) system.fpc_setlength_dynarr_generic(signature, new byte[size], false, true);
                                    int sigLen = Dsa.signDetached(bKey, 0, bKey != null ? bKey.length : 0, buf, 0, size);

                                    // Query the sizes of r and s, then decode them.
                                    byte[][] rRef = {rtemp};
                                    int[] rSize = {0};
                                    byte[][] sRef = {stemp};
                                    int[] sSize = {0};
                                    Dsa.decodeSignature(buf, 0, sigLen, rRef, 0, rSize, sRef, 0, sSize);
                                    byte[] r = (byte[]) system.fpc_setlength_dynarr_generic(rRef[0], new byte[rSize[0]], false, true);
                                    byte[] s = (byte[]) system.fpc_setlength_dynarr_generic(sRef[0], new byte[sSize[0]], false, true);
                                    rRef[0] = r;
                                    sRef[0] = s;
                                    Dsa.decodeSignature(buf, 0, sigLen, rRef, 0, rSize, sRef, 0, sSize);
                                    r = (byte[]) system.fpc_setlength_dynarr_generic(rRef[0], new byte[rSize[0]], false, true);
                                    s = (byte[]) system.fpc_setlength_dynarr_generic(sRef[0], new byte[sSize[0]], false, true);

                                    byte[] rTrim = SBBufferUtils.trimLeadingZeros(r);
                                    byte[][] rRelease = {r};
                                    SBUtils.releaseArray(rRelease);
                                    byte[] sTrim = SBBufferUtils.trimLeadingZeros(s);
                                    byte[][] sRelease = {s};
                                    SBUtils.releaseArray(sRelease);

                                    // r and s are each padded to 20 bytes.
                                    byte[] rPad = SBBufferUtils.prefixByteArray(rTrim, 20 - (rTrim != null ? rTrim.length : 0), (byte) 0);
                                    byte[][] rTrimRelease = {rTrim};
                                    SBUtils.releaseArray(rTrimRelease);
                                    byte[] sPad = SBBufferUtils.prefixByteArray(sTrim, 20 - (sTrim != null ? sTrim.length : 0), (byte) 0);
                                    byte[][] sTrimRelease = {sTrim};
                                    SBUtils.releaseArray(sTrimRelease);

                                    byte[] rs = SBBufferUtils.sbConcatArrays(rPad, sPad);
                                    // For DSA the r||s blob is wrapped as a string here already,
                                    // so the name is joined to tempSig directly at the end,
                                    // without a second wrap.
                                    tempSig = SBSSHUtils.writeString(rs, false);
                                    byte[][] rsRelease = {rs};
                                    SBUtils.releaseArray(rsRelease);
                                    byte[][] rPadRelease = {rPad};
                                    SBUtils.releaseArray(rPadRelease);
                                    byte[][] sPadRelease = {sPad};
                                    SBUtils.releaseArray(sPadRelease);
                                }
                                finally
                                {
                                    Object[] cryptoRef = {Dsa};
                                    SBUtils.freeAndNil(cryptoRef);
                                }
                            }
                            finally
                            {
                                if (ownMaterial)
                                {
                                    Object[] materialRef = {localMaterial};
                                    SBUtils.freeAndNil(materialRef);
                                }
                            }

                            // The X.509 DSS name is used only for a certificate key when
                            // ServerHostKeyAlgorithm is 3. Every other DSA case uses the plain DSS
                            // name.
                            byte[] head = SBSSHUtils.writeString(FKeyStorage.getKey(keyIndex).getKeyFormat().fpcOrdinal() == 4
                                    && FSSH2Params.ServerHostKeyAlgorithm == 3
                                    ? TByteArrayConst.assign(SBSSHConstants.SSH_X509_SIGN_DSS_ID)
                                    : SBSSHConstants.SSH_DSS_ID, false);
                            signature = SBBufferUtils.sbConcatArrays(head, tempSig);
                            byte[][] headRef = {head};
                            SBUtils.releaseArray(headRef);
                            byte[][] tempSigRef = {tempSig};
                            SBUtils.releaseArray(tempSigRef);
                        }
                        else if (FKeyStorage.getKey(keyIndex).getAlgorithm() == 2)
                        {
                            TElPublicKeyMaterial localMaterial;
                            boolean ownMaterial;
                            if (FKeyStorage.getKey(keyIndex).getKeyFormat().fpcOrdinal() == 4)
                            { // cert
                                localMaterial = FKeyStorage.getKey(keyIndex).getCertificate().getKeyMaterial();
                                ownMaterial = false;
                            }
                            else
                            {
                                // Obtain the secret key itself.
                                TElECKeyMaterial ecMaterial = new TElECKeyMaterial(FCryptoProviderManager, null);
                                try
                                {
                                    TSBSSHKeyFormat kf1 = FKeyStorage.getKey(keyIndex).getKeyFormat();
                                    // The curve must be set before loadSecret. The key's curve ID
                                    // indexes the conversion table directly, so it must lie within
                                    // that table.
                                    ecMaterial.setCurve(SBSSHConstants.SSH2EllipticCurvesConversionTable[FKeyStorage.getKey(keyIndex).getCurveID()]);
                                    try
                                    {
                                        FKeyStorage.getKey(keyIndex).setKeyFormat(TSBSSHKeyFormat.kfBinary);
                                        TSBInteger.assign(0).fpcDeepCopy(sz);
                                        FKeyStorage.getKey(keyIndex).savePrivateKey(dec, sz, "");
                                        dec = (byte[]) system.fpc_setlength_dynarr_generic(dec, new byte[TSBInteger.assign(sz)], false, true);
                                        FKeyStorage.getKey(keyIndex).savePrivateKey(dec, sz, "");
                                        ecMaterial.loadSecret(dec, 0, TSBInteger.assign(sz));
                                    }
                                    finally
                                    {
                                        FKeyStorage.getKey(keyIndex).setKeyFormat(kf1);
                                    }
                                }
                                catch (Throwable t)
                                {
                                    Object[] materialRef = {ecMaterial};
                                    SBUtils.freeAndNil(materialRef);
                                    throw t;
                                }
                                localMaterial = ecMaterial;
                                ownMaterial = true;
                            }

                            byte[] tempSig;
                            try
                            {
                                TElECDSAPublicKeyCrypto ECDsa = new TElECDSAPublicKeyCrypto(FCryptoProviderManager, null);
                                try
                                {
                                    ECDsa.setKeyMaterial(localMaterial);
                                    ECDsa.setInputIsHash(true);
                                    ECDsa.setHashAlgorithm(hashAlg);
                                    int size = ECDsa.signDetached(bKey, 0, bKey != null ? bKey.length : 0, signature, 0, 0);
                                    byte[] buf = (byte[]) system.fpc_setlength_dynarr_generic(signature, new byte[size], false, true);
                                    int sigLen = ECDsa.signDetached(bKey, 0, bKey != null ? bKey.length : 0, buf, 0, size);

                                    // Query the sizes of r and s, then decode them.
                                    byte[][] rRef = {rtemp};
                                    int[] rSize = {0};
                                    byte[][] sRef = {stemp};
                                    int[] sSize = {0};
                                    ECDsa.decodeSignature(buf, 0, sigLen, rRef, 0, rSize, sRef, 0, sSize);
                                    byte[] r = (byte[]) system.fpc_setlength_dynarr_generic(rRef[0], new byte[rSize[0]], false, true);
                                    byte[] s = (byte[]) system.fpc_setlength_dynarr_generic(sRef[0], new byte[sSize[0]], false, true);
                                    rRef[0] = r;
                                    sRef[0] = s;
                                    ECDsa.decodeSignature(buf, 0, sigLen, rRef, 0, rSize, sRef, 0, sSize);
                                    r = (byte[]) system.fpc_setlength_dynarr_generic(rRef[0], new byte[rSize[0]], false, true);
                                    s = (byte[]) system.fpc_setlength_dynarr_generic(sRef[0], new byte[sSize[0]], false, true);

                                    byte[] rTrim = SBBufferUtils.trimLeadingZeros(r);
                                    byte[][] rRelease = {r};
                                    SBUtils.releaseArray(rRelease);
                                    byte[] sTrim = SBBufferUtils.trimLeadingZeros(s);
                                    byte[][] sRelease = {s};
                                    SBUtils.releaseArray(sRelease);

                                    // Unlike DSA, ECDSA r and s are written without fixed-width
                                    // padding. Each trimmed value is written by writeInt, and the
                                    // pair is wrapped as one string below.
                                    tempSig = SBBufferUtils.sbConcatArrays(SBSSHServer.writeInt(rTrim), SBSSHServer.writeInt(sTrim));
                                    byte[][] rTrimRelease = {rTrim};
                                    SBUtils.releaseArray(rTrimRelease);
                                    byte[][] sTrimRelease = {sTrim};
                                    SBUtils.releaseArray(sTrimRelease);
                                }
                                finally
                                {
                                    Object[] cryptoRef = {ECDsa};
                                    SBUtils.freeAndNil(cryptoRef);
                                }
                            }
                            finally
                            {
                                if (ownMaterial)
                                {
                                    Object[] materialRef = {localMaterial};
                                    SBUtils.freeAndNil(materialRef);
                                }
                            }

                            // The signature name is the ECDSA prefix joined with the curve's
                            // identifier string, indexed by the same curve ID.
                            byte[] head = SBSSHUtils.writeString(SBBufferUtils.sbConcatArrays(SBSSHConstants.SSH_ECDSA_ID,
                                    SBUtils.bytesOfString(SBSSHConstants.SSH2CurveIdentifierStrings[FKeyStorage.getKey(keyIndex).getCurveID()])), false);
                            byte[] body = SBSSHUtils.writeString(tempSig, false);
                            signature = SBBufferUtils.sbConcatArrays(head, body);
                            byte[][] headRef = {head};
                            SBUtils.releaseArray(headRef);
                            byte[][] bodyRef = {body};
                            SBUtils.releaseArray(bodyRef);
                        }
                        else if (FKeyStorage.getKey(keyIndex).getAlgorithm() == 3)
                        {
                            TElEdDSAKeyMaterial localEdDSAMaterial = new TElEdDSAKeyMaterial(FCryptoProviderManager, null);
                            byte[] tempSig;
                            try
                            {
                                // Only curve IDs 12 and 13 set a variant and a name. The secret
                                // and public shares are both taken from the stored key.
                                if (FKeyStorage.getKey(keyIndex).getCurveID() == 12)
                                {
                                    localEdDSAMaterial.setVariant(TSBEdDSAAlgorithmVariant.edvEd25519);
                                    edId = TByteArrayConst.assign(SBSSHConstants.SSH_ED25519_ID);
                                }
                                else if (FKeyStorage.getKey(keyIndex).getCurveID() == 13)
                                {
                                    localEdDSAMaterial.setVariant(TSBEdDSAAlgorithmVariant.edvEd448);
                                    edId = TByteArrayConst.assign(SBSSHConstants.SSH_ED448_ID);
                                }
                                localEdDSAMaterial.setSecretShare(FKeyStorage.getKey(keyIndex).getEdPrivate());
                                localEdDSAMaterial.setPublicShare(FKeyStorage.getKey(keyIndex).getEdPublic());

                                TElPublicKeyCrypto EdDsa = new TElEdDSAPublicKeyCrypto(FCryptoProviderManager, null);
                                try
                                {
                                    EdDsa.setKeyMaterial(localEdDSAMaterial);
                                    EdDsa.setHashAlgorithm(hashAlg);
                                    // The EdDSA signer is given the original data, not the digest
                                    // in bKey, and input-is-hash is not set. The hash computed
                                    // above goes unused on this path except as the configured hash
                                    // algorithm.
                                    int size = EdDsa.signDetached(data, 0, data != null ? data.length : 0, signature, 0, 0);
                                    byte[] buf = (byte[]) system.fpc_setlength_dynarr_generic(signature, new byte[size], false, true);
                                    tempSig = (byte[]) system.fpc_setlength_dynarr_generic(buf,
                                            new byte[EdDsa.signDetached(data, 0, data != null ? data.length : 0, buf, 0, size)], false, true);
                                }
                                finally
                                {
                                    Object[] cryptoRef = {EdDsa};
                                    SBUtils.freeAndNil(cryptoRef);
                                }
                            }
                            finally
                            {
                                Object[] materialRef = {localEdDSAMaterial};
                                SBUtils.freeAndNil(materialRef);
                            }

                            byte[] head = SBSSHUtils.writeString(edId, false);
                            byte[] body = SBSSHUtils.writeString(tempSig, false);
                            signature = SBBufferUtils.sbConcatArrays(head, body);
                            byte[][] headRef = {head};
                            SBUtils.releaseArray(headRef);
                            byte[][] bodyRef = {body};
                            SBUtils.releaseArray(bodyRef);
                        }

                        // dec holds the exported private key bytes and is released once built-in
                        // signing finishes. This step is reached only when no handler supplied a
                        // signature.
                        byte[][] decRef = {dec};
                        SBUtils.releaseArray(decRef);
                    }
                }
                catch (Exception e)
                {
                    // If the default handler returns true, the exception propagates. Otherwise it
                    // is swallowed and an empty signature is returned, so callers must treat an
                    // empty result as failure.
                    if (SBBaseClasses.defaultExceptionHandler(e, getInternalObjectID()))
                        throw e;
                    signature = SBUtils.emptyArray();
                }
            }
            finally
            {
                // The digest is released on every exit path, including exceptions.
                byte[][] bKeyRef = {bKey};
                SBUtils.releaseArray(bKeyRef);
            }

            return signature;
        }
        catch (Throwable t)
        {
            throw rethrow$(t);
        }
    }

    static int ssh2KexDHPowerShift = 4369;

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

        // The server's NEWKEYS went out with its key exchange reply, its own keys with it; now
        // ssh2ActualizeKeys replaces the client's keys and ciphers with the pending ones.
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
     * Installs the values left in FPendingKeys by ssh2GenerateKeys for the client's direction:
     * EKCS and IVCS go to the decrypting side (ssh2SendNewKeys has set the encrypting side). A null
     * pending array becomes a zero-length key.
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
        // match the new ciphers (the server's side is set in ssh2SendNewKeys).
        FSSH2Params.EncCSBlockSize = obnorix.SSH.SBSSHConstants.SSH2CipherBlockSizes[FSSH2Params.EncryptionAlgorithmCS];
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

	protected final void ssh2SendUserauthChangePwdReq() 
	{
		byte[] chPartBuf;
		byte[] nlBuf;
		byte[] buf;
		int bufLen;
		if (SBDumper.dumper() != null && SBDumper.dumper().getLevel().fpcOrdinal() != 0)
					{
				doDebug("Executing SSH2SendUserauthChangePwdReq", 2);
			}
			if (SBDumper.dumper() != null && SBDumper.dumper().getLevel().fpcOrdinal() != 0)
					{
				SBDumper.dumper().writeString(TSBDumperDetailLevel.ddlTrace, getInternalObjectID(), "SSH", "SBSSHServer", "TElSSHServer", "SSH2SendUserauthChangePwdReq", "");
			}
			// The message code goes at index 5 and the payload starts at index 6. The length
			// passed to ssh2SendOnTransportLayer counts the code byte plus the payload, which is
			// why it is bufLen + 1.
			FOutBuffer[5] = 60;
			// The password-change request carries the prompt and then a language tag. This method
			// and ssh2SendUserauthPkOk both use code 60 and differ only in payload.
			chPartBuf = SBSSHUtils.writeString(FChangePwdPrompt , false);
			// empty language tag
			nlBuf = SBBufferUtils.getByteArrayFromDWordBE(0);
			buf = SBBufferUtils.sbConcatArrays(chPartBuf, nlBuf);
			chPartBuf = null;
			nlBuf = null;
			bufLen = buf != null ? buf.length : 0;
			SBBufferUtils.sbMove(buf, 0, FOutBuffer, 6 , bufLen) ;
			{ buf = null; };
			ssh2SendOnTransportLayer(bufLen + 1);
	}

	protected final void ssh2SendUserauthBanner() 
	{
		byte[] buf;
		byte[] innerBuf;
		byte[] langBuf;
		byte[] bannerBuffer;
		int bannerLen;
		String banner = "";
		String languageTag = "en-US";
		TSSHAuthBannerEventParams defaultParams;

		if (SBDumper.dumper() != null && SBDumper.dumper().getLevel().fpcOrdinal() != 0)
					{
				doDebug("Executing SSH2SendUserauthBanner", 2);
			}

			if (SBDumper.dumper() != null && SBDumper.dumper().getLevel().fpcOrdinal() != 0)
					{
				SBDumper.dumper().writeString(TSBDumperDetailLevel.ddlTrace, getInternalObjectID(), "SSH", "SBSSHServer", "TElSSHServer", "SSH2SendUserauthBanner", "");
			}

		// With no handler assigned, the banner stays empty and nothing is sent.
		if (FOnAuthBanner.method.code != null)
		{
			defaultParams = new TSSHAuthBannerEventParams();
			try {
				defaultParams.Banner = "";
				defaultParams.LanguageTag = "en-US";
				FOnAuthBanner.invoke(this, FUserName, FSSH2LastUserauthMethod, defaultParams);
				banner = defaultParams.Banner;
				languageTag = defaultParams.LanguageTag;
			} finally {
				// The params object is freed even if the handler throws. Banner and LanguageTag
				// are read only when the handler returns normally.
				Object[] o2 = new Object[] { defaultParams };
				SBUtils.freeAndNil(o2);defaultParams =  (TSSHAuthBannerEventParams)o2[0];
			}
		}
		// A null or empty banner from the handler means no banner message is sent at all.
		if((banner == null ? 0 : banner.length()) != 0)
				{
			// The banner text goes through encodeString, while the language tag is written from
			// bytesOfString.
			buf = encodeString(banner);

			FOutBuffer[5] = 53;
			innerBuf = SBSSHUtils.writeString(buf, false);
			langBuf = SBSSHUtils.writeString(SBUtils.bytesOfString(languageTag), false);
			bannerBuffer = SBBufferUtils.sbConcatArrays(innerBuf, langBuf);
			innerBuf = null;
			langBuf = null;
			buf = null;
			bannerLen = bannerBuffer != null ? bannerBuffer.length : 0;
			SBBufferUtils.sbMove(bannerBuffer, 0, FOutBuffer, 6 , bannerLen) ;
			{ bannerBuffer = null; };
			ssh2SendOnTransportLayer(bannerLen + 1);
		}
	}

	protected final void ssh2SendUserauthSuccess() 
	{
		if (SBDumper.dumper() != null && SBDumper.dumper().getLevel().fpcOrdinal() != 0)
					{
				doDebug("Executing SSH2SendUserauthSuccess", 2);
			}
			if (SBDumper.dumper() != null && SBDumper.dumper().getLevel().fpcOrdinal() != 0)
					{
				SBDumper.dumper().writeString(TSBDumperDetailLevel.ddlTrace, getInternalObjectID(), "SSH", "SBSSHServer", "TElSSHServer", "SSH2SendUserauthSuccess", "");
			}
			// The banner is sent here, before the success message, only when a handler exists and
			// the send stage has ordinal 1.
			if ((FOnAuthBanner.method.code != null) && (FBannerSendStage.fpcOrdinal() == 1)) 
			{
				ssh2SendUserauthBanner();
			}
			FOutBuffer[5] = 52;
			// Authentication state is marked passed and the connection service is made active
			// before the success packet goes out.
			FSSH2AuthenticationPassed = true;
			FActive = true;
			FActiveService = TSSHServerProtService.spsConn;
			ssh2SendOnTransportLayer(1);

			// The compression contexts are set up only after the success message has been sent.
			// The success packet therefore leaves before any new contexts exist.
			if (FSSH2Params.CompAlgorithmCS == 2 || FSSH2Params.CompAlgorithmSC == 2) {
				// Old contexts are finalized first so they are never initialized twice when this
				// runs again.
				if (FZlibInitialized)
					finalizeZlib();

				SBZlib.initializeCompression(FSSH2CompressionCtx, FCompressionLevel);
				SBZlib.initializeDecompression(FSSH2DecompressionCtx);
				FZlibInitialized = true;
			}
	}

	protected final void ssh2SendUserauthPkOk() 
	{
		byte[] chPartBuf;
		byte[] nlBuf;
		byte[] buf;
		int bufLen;

		if (SBDumper.dumper() != null && SBDumper.dumper().getLevel().fpcOrdinal() != 0)
					{
				doDebug("Executing SSH2SendUserauthPKOK", 2);
			}
			if (SBDumper.dumper() != null && SBDumper.dumper().getLevel().fpcOrdinal() != 0)
					{
				SBDumper.dumper().writeString(TSBDumperDetailLevel.ddlTrace, getInternalObjectID(), "SSH", "SBSSHServer", "TElSSHServer", "SSH2SendUserauthPkOk", "");
			}
			FOutBuffer[5] = 60;

			chPartBuf = SBSSHUtils.writeString(FSSH2UserauthAlgName, false);
			nlBuf = SBSSHUtils.writeString(FSSH2UserauthKeyBlob, false);
			buf = SBBufferUtils.sbConcatArrays(chPartBuf, nlBuf);
			chPartBuf = null;
			nlBuf = null;
			bufLen = buf != null ? buf.length : 0;
			SBBufferUtils.sbMove(buf, 0, FOutBuffer, 6, bufLen);
			{ buf = null; };
			ssh2SendOnTransportLayer(bufLen + 1);
	}

	protected final void ssh2SendUserauthFailure(byte[] authmethods,
			boolean partSucc) 
	{
		byte[] chPartBuf;
		byte[] nlBuf;
		byte[] buf;
		int bufLen;
		if (SBDumper.dumper() != null && SBDumper.dumper().getLevel().fpcOrdinal() != 0)
					{
				doDebug("Executing SSH2SendUserauthFailure", 2);
				SBDumper.dumper().writeString(TSBDumperDetailLevel.ddlTrace, getInternalObjectID(), "SSH", "SBSSHServer", "TElSSHServer", "SSH2SendUserauthFailure", "");
			}

			FOutBuffer[5] = 51;
			chPartBuf = SBSSHUtils.writeString(authmethods , false);
			nlBuf = SBSSHUtils.writeBoolean(partSucc);
			buf = SBBufferUtils.sbConcatArrays(chPartBuf, nlBuf);
			chPartBuf = null;
			nlBuf = null;
			bufLen = buf != null ? buf.length : 0;
			SBBufferUtils.sbMove(buf, 0, FOutBuffer, 6 , bufLen);
			{ buf = null; };

			// On a full failure, the attempted user, key and method are cleared so the next
			// request starts fresh. On partial success they are kept.
			if (partSucc == false) 
			{
				FUserName = "";
				FPassword = "";
				FSSH2UserauthAlgName = new byte[0];
				FSSH2UserauthKeyBlob = new byte[0];
				FClientUserName = "";
				FClientHostName = "";
				FSSH2LastUserauthMethod = -1;
			}

			ssh2SendOnTransportLayer(bufLen + 1);
	}

	public static final void $ssh2ValidateUserauthSignature$2129$raiseInvalidKeyException(TSSH2ValidateUserauthSignatureFrame VS) {
		throw new EElSSHError("Algorithm does not match key");
	}

	public static final void $ssh2ValidateUserauthSignature$2129$raiseInvalidSignatureException(TSSH2ValidateUserauthSignatureFrame VS) {
		throw new EElSSHError("Invalid signature");
	}

	/**
	 * This builds the data a userauth signature covers and returns its digest, optionally with an
	 * OAEP prefix.
	 */
	public static final byte[] $ssh2ValidateUserauthSignature$2129$calculateHash(TSSH2ValidateUserauthSignatureFrame VS, int RSAHashAlgorithm, boolean AccountForOAEP) {

		byte[] serializedBytes;
		byte[] sessionID = VS.$self.FSSH2Params.SessionID;
		// Src starts with the 4-byte big-endian session ID length. For example, a 32-byte ID gives
		// 00 00 00 20.
		VS.Src = SBBufferUtils.getByteArrayFromDWordBE(sessionID != null ? sessionID.length : 0);
		byte[] headerBuf;
		byte[] dlgPkBuf;
		byte[] publicKeyAuthBuf;
		byte[] usernameField;
		byte[] serviceField;
		usernameField = SBSSHUtils.writeString(VS.Username , false);
		serviceField = SBSSHUtils.writeString(VS.ServiceName , false);
		// SSH_MSG_USERAUTH_REQUEST message code followed by user and service names
		headerBuf = SBBufferUtils.sbConcatArrays((byte) 50, usernameField, serviceField);
		usernameField = null;
		serviceField = null;
		// Hostbased data appends the client host and user names after the key. Publickey data
		// instead puts TRUE before the algorithm name.
		if(!VS.PublicKeyAuth) {
			dlgPkBuf = SBSSHUtils.writeString(TByteArrayConst.assign(SBSSHConstants.SSH_CONST_BUF_HOSTBASED) , false);
			publicKeyAuthBuf = SBSSHUtils.writeString(VS.AlgName , false);
			byte[] pkFldBuf = SBSSHUtils.writeString(VS.KeyBlob , false);
			byte[] clnHNameBuf = SBSSHUtils.writeString(VS.ClientHostname , false);
			byte[] clnUNameBuf = SBSSHUtils.writeString(VS.ClientUsername , false);
			serializedBytes = SBBufferUtils.sbConcatMultipleArrays(new byte[][] { headerBuf, dlgPkBuf, publicKeyAuthBuf,
                                                                                 pkFldBuf, clnHNameBuf, clnUNameBuf });
			headerBuf = null;
			dlgPkBuf = null;
			publicKeyAuthBuf = null;
			pkFldBuf = null;
			clnHNameBuf = null;
			clnUNameBuf = null;
		} else 
			{
				dlgPkBuf = SBSSHUtils.writeString(TByteArrayConst.assign(SBSSHConstants.SSH_CONST_BUF_PUBLICKEY) , false);
				byte[] boolBuf = SBSSHUtils.writeBoolean(true);
				publicKeyAuthBuf = SBSSHUtils.writeString(VS.AlgName , false);
				byte[] pkFldBuf = SBSSHUtils.writeString(VS.KeyBlob , false);
				serializedBytes = SBBufferUtils.sbConcatArrays(headerBuf, dlgPkBuf, boolBuf, publicKeyAuthBuf, pkFldBuf);
				headerBuf = null;
				dlgPkBuf = null;
				boolBuf = null;
				publicKeyAuthBuf = null;
				pkFldBuf = null;
			}
		// length-prefixed session identifier followed by the request data
		VS.Src = SBBufferUtils.sbConcatArrays(VS.Src, VS.$self.FSSH2Params.SessionID, serializedBytes);
		{ serializedBytes = null; };
		{
			TElHashFunction hash = new TElHashFunction(RSAHashAlgorithm, (TElCPParameters)null, VS.$self.FCryptoProviderManager , (TElCustomCryptoProvider)null);
			// The hash object is freed even if update or finish throws.
			try {
				{
					hash.update(VS.Src, 0, VS.Src != null ? VS.Src.length : 0);
					serializedBytes = hash.finish();
			}
		} finally {
			Object[] o4 = new Object[] { hash };
			SBUtils.freeAndNil(o4);hash =  (TElHashFunction)o4[0];
				;
			}
		};
		// For any hash other than the three listed, the bare digest is returned without a prefix.
		if (AccountForOAEP) 
		{
			switch(RSAHashAlgorithm) {
				case TElHashFunction.SB_ALGORITHM_DGST_SHA1:
					serializedBytes = SBBufferUtils.sbConcatArrays(TByteArrayConst.assign(SBSSHConstants.SSH_CONST_BUF_DIGESTINFO_SHA1), serializedBytes);
					break;
				case TElHashFunction.SB_ALGORITHM_DGST_SHA256:
					serializedBytes = SBBufferUtils.sbConcatArrays(TByteArrayConst.assign(SBSSHConstants.SSH_CONST_BUF_DIGESTINFO_SHA256), serializedBytes);
					break;
				case TElHashFunction.SB_ALGORITHM_DGST_SHA512:
					serializedBytes = SBBufferUtils.sbConcatArrays(TByteArrayConst.assign(SBSSHConstants.SSH_CONST_BUF_DIGESTINFO_SHA512), serializedBytes);	
					break;
				default:
					break;
			}
		}

		return serializedBytes;
	}

	public static final byte[] $ssh2ValidateUserauthSignature$2129$calculateHash(TSSH2ValidateUserauthSignatureFrame VS, boolean AccountForOAEP) {
		// SHA-1
		byte[] result = $ssh2ValidateUserauthSignature$2129$calculateHash(VS, TElHashFunction.SB_ALGORITHM_DGST_SHA1, AccountForOAEP);
		return result;
	}

	/**
	 * Builds the data a client signs for public-key or host-based authentication, then hashes it
	 * with HashAlgorithm; it includes the session identifier, so it differs per connection.
	 */
	public static final byte[] $ssh2ValidateUserauthSignature$2129$calculateHash2(
			TSSH2ValidateUserauthSignatureFrame $locals, int HashAlgorithm) {
		TElHashFunction HashObj;
		byte[] ServicePart, AuthPart;

		byte[] SessionID = $locals.$self.FSSH2Params.SessionID;
		// length prefix of the session identifier
		$locals.Src = SBBufferUtils.getByteArrayFromDWordBE(SessionID != null ? SessionID.length : 0);
		// message code 50, user name and service name
		ServicePart = SBBufferUtils.sbConcatArrays((byte) 50,
				SBSSHUtils.writeString($locals.Username, false),
				SBSSHUtils.writeString($locals.ServiceName, false));

		// Public-key requests carry a TRUE flag before the algorithm name; host-based requests
		// carry no flag and add client host and user names after the key blob.
		if ($locals.PublicKeyAuth) {
			AuthPart = SBBufferUtils.sbConcatArrays(ServicePart,
					SBSSHUtils.writeString(TByteArrayConst
							.assign(SBSSHConstants.SSH_CONST_BUF_PUBLICKEY), false),
					SBSSHUtils.writeBoolean(true),
					SBSSHUtils.writeString($locals.AlgName, false),
					SBSSHUtils.writeString($locals.KeyBlob, false));
		} else {
			byte[][] Parts = new byte[6][];
			Parts[0] = ServicePart;
			Parts[1] = SBSSHUtils.writeString(TByteArrayConst
					.assign(SBSSHConstants.SSH_CONST_BUF_HOSTBASED), false);
			Parts[2] = SBSSHUtils.writeString($locals.AlgName, false);
			Parts[3] = SBSSHUtils.writeString($locals.KeyBlob, false);
			Parts[4] = SBSSHUtils.writeString($locals.ClientHostname, false);
			Parts[5] = SBSSHUtils.writeString($locals.ClientUsername, false);
			AuthPart = SBBufferUtils.sbConcatMultipleArrays(Parts);
		}

		// The length prefix written earlier plus the raw SessionID together form one
		// length-prefixed string.
		$locals.Src = SBBufferUtils.sbConcatArrays($locals.Src,
				$locals.$self.FSSH2Params.SessionID, AuthPart);

		// this algorithm id returns the data without hashing it
		if (HashAlgorithm == 29182) {
			return $locals.Src;
		} else {
			HashObj = new TElHashFunction(HashAlgorithm, (TElCPParameters) null,
					$locals.$self.FCryptoProviderManager, (TElCustomCryptoProvider) null);
			// freeAndNil runs on every exit, including when update or finish throws.
			try {
				HashObj.update($locals.Src, 0, $locals.Src != null ? $locals.Src.length : 0);
				return HashObj.finish();

			} finally {
				Object[] __Temp0 = new Object[] { HashObj };

				SBUtils.freeAndNil(__Temp0);

				HashObj = (TElHashFunction) __Temp0[0];
			}
		}
	}

    /**
     * Checks a client's SSH2 userauth signature against the key blob it sent. It picks the check
     * by the key type at the start of the blob and returns true only when a verify call reports
     * success. Any exception turns the result into false and is rethrown only when the default
     * exception handler asks for it.
     */
    protected final boolean ssh2ValidateUserauthSignature(byte[] username, byte[] serviceName, byte[] algName, byte[] keyBlob, byte[] signature, byte[] clientUsername, byte[] clientHostname, boolean publicKeyAuth) {
        boolean result = false;
        TSBBoolean tsbb = new TSBBoolean();
        // The nested state object carries the parameters into the calculateHash helpers, which
        // build the data each branch verifies. Every field must be assigned before the first
        // helper call in the handler loop.
        TSSH2ValidateUserauthSignatureFrame state = new TSSH2ValidateUserauthSignatureFrame();
        state.$hiddenSrc = new byte[0];

        byte[] p = new byte[0];
        byte[] q = new byte[0];
        byte[] g = new byte[0];
        byte[] y = new byte[0];
        byte[] r = new byte[0];
        byte[] s = new byte[0];
        byte[] e = new byte[0];
        byte[] n = new byte[0];
        byte[] hash = new byte[0];
        // Holds the key type read from the key blob first, later the parts of the signature
        byte[] buffer = new byte[0];

        state.ClientUsername = clientUsername;
        state.ClientHostname = clientHostname;
        state.KeyBlob = keyBlob;
        state.AlgName = algName;
        state.PublicKeyAuth = publicKeyAuth;
        state.ServiceName = serviceName;
        state.Username = username;
        state.$self = this;

        if ((SBDumper.dumper() != null) && (SBDumper.dumper().getLevel().fpcOrdinal() != 0)) {
            SBDumper.dumper().writeString(TSBDumperDetailLevel.ddlTrace, getInternalObjectID(), "SSH", "SBSSHServer", "TElSSHServer", "SSH2ValidateUserauthSignature", "");
        }
        // A null key blob is treated as zero length, so the reads below see an empty source
        // instead of dereferencing null.
        int keyBlobLen = (state.KeyBlob != null) ? state.KeyBlob.length : 0;

        try {
            try {
                buffer = SBSSHUtils.readBuffer(state.KeyBlob, 0, keyBlobLen);

                // rsa-sha2-* algorithms are used with ssh-rsa keys
                byte[] altAlgName;
                // The key type in the blob must equal the algorithm name the client sent. The one
                // exception is that an rsa-sha2-* algorithm name may also pair with an ssh-rsa
                // key.
                if (SBBufferUtils.compareContent(state.AlgName, SBSSHConstants.SSH_RSA_SHA256_ID)
                        || SBBufferUtils.compareContent(state.AlgName, SBSSHConstants.SSH_RSA_SHA512_ID)) {
                    altAlgName = SBSSHConstants.SSH_RSA_ID;
                } else {
                    altAlgName = SBUtils.emptyArray();
                }

                if (!SBBufferUtils.compareContent(buffer, state.AlgName) && !SBBufferUtils.compareContent(buffer, altAlgName)) {
                    $ssh2ValidateUserauthSignature$2129$raiseInvalidKeyException(state);
                }

                // This is the offset just past the length-prefixed key type in the blob, where the
                // key fields start. For example, a 7-byte type name gives 4 + 7 = 11.
                int pos = ((buffer != null) ? buffer.length : 0) + 4;

                // The registered authentication handlers get the first chance to validate the signature
                boolean handled = false;
                // getAuthHandler is asked for increasing indexes until it returns null or one
                // handler reports the signature as handled. Handlers are tried in index order, and
                // the first one that handles the signature decides the result.
                int handlerIndex = 0;
                TElSSHAuthHandler authHandler;
                do {
                    authHandler = getAuthHandler(handlerIndex);
                    handlerIndex++;
                    if (authHandler != null) {
                        // The hash is recomputed for every handler that is asked, before that
                        // handler sees it.
                        handled = authHandler.serverValidateClientSignature(buffer, state.KeyBlob, signature,
                                $ssh2ValidateUserauthSignature$2129$calculateHash(state, false), tsbb);
                        result = TSBBoolean.assign(tsbb);
                    }
                } while (authHandler != null && !handled);

                // A handler that took the signature but rejected it ends validation here; the
                // built-in checks below are skipped.
                if (handled) {
                    if (!result) {
                        $ssh2ValidateUserauthSignature$2129$raiseInvalidSignatureException(state);
                    }
                } else if (SBBufferUtils.compareContent(buffer, SBSSHConstants.SSH_DSS_ID)) {
                    int[] extra = {0};
                    int offset = pos;
                    // The four mpints lie back to back, so each offset moves past the previous
                    // value plus the extra prefix bytes reported by readSSH2MPInt.
                    p = SBSSHUtils.readSSH2MPInt(state.KeyBlob, offset, keyBlobLen, extra);
                    offset += ((p != null) ? p.length : 0) + extra[0];
                    q = SBSSHUtils.readSSH2MPInt(state.KeyBlob, offset, keyBlobLen, extra);
                    offset += ((q != null) ? q.length : 0) + extra[0];
                    g = SBSSHUtils.readSSH2MPInt(state.KeyBlob, offset, keyBlobLen, extra);
                    offset += ((g != null) ? g.length : 0) + extra[0];
                    y = SBSSHUtils.readSSH2MPInt(state.KeyBlob, offset, keyBlobLen, extra);

                    buffer = SBSSHUtils.readBuffer(signature, 0, (signature != null) ? signature.length : 0);
                    if (!SBBufferUtils.compareContent(buffer, SBSSHConstants.SSH_DSS_ID)) {
                        $ssh2ValidateUserauthSignature$2129$raiseInvalidSignatureException(state);
                    }
                    // The fixed offset 11 is the 4-byte length plus a 7-byte type name. It only
                    // lines up when the name matched just above has that length.
                    buffer = SBSSHUtils.readBuffer(signature, 11, (signature != null) ? signature.length : 0);
                    // The DSS signature body must be exactly 40 bytes: r in the first 20 and s in
                    // the last 20.
                    if (((buffer != null) ? buffer.length : 0) != 40) {
                        $ssh2ValidateUserauthSignature$2129$raiseInvalidSignatureException(state);
                    }

                    // r and s are sized to 20 bytes each before the copy, because sbMove writes
                    // into the existing arrays.
                    r = (byte[]) system.fpc_setlength_dynarr_generic(r, new byte[20], false, true);
                    s = (byte[]) system.fpc_setlength_dynarr_generic(s, new byte[20], false, true);
                    SBBufferUtils.sbMove(buffer, 0, r, 0, 20);
                    SBBufferUtils.sbMove(buffer, 20, s, 0, 20);

                    hash = $ssh2ValidateUserauthSignature$2129$calculateHash(state, false);

                    TElPublicKeyCrypto crypto = new TElDSAPublicKeyCrypto(5, FCryptoProviderManager, null);
                    TElDSAKeyMaterial material = new TElDSAKeyMaterial(FCryptoProviderManager, null);
                    try {
                        material.setP(p);
                        material.setQ(q);
                        material.setG(g);
                        material.setY(y);

                        // The first call returns the required size, the second one encodes r and s
                        byte[][] signatureRef = {buffer};
                        int[] signatureSize = {0};
                        SBDSA.encodeDSASignature(r, s, signatureRef, signatureSize);
                        buffer = signatureRef[0];
                        // Sized to the length from the first call so the second call has room to
                        // write the encoding.
                        buffer = (byte[]) system.fpc_setlength_dynarr_generic(buffer, new byte[signatureSize[0]], false, true);
                        signatureRef = new byte[][]{buffer};
                        SBDSA.encodeDSASignature(r, s, signatureRef, signatureSize);
                        buffer = signatureRef[0];
                        // Trims the buffer to the length the second call actually wrote, so
                        // verifyDetached sees no trailing bytes.
                        buffer = (byte[]) system.fpc_setlength_dynarr_generic(buffer, new byte[signatureSize[0]], false, true);

                        crypto.setInputIsHash(true);
                        crypto.setKeyMaterial(material);
                        result = crypto.verifyDetached(hash, 0, (hash != null) ? hash.length : 0, buffer, 0,
                                (buffer != null) ? buffer.length : 0).fpcOrdinal() == 0;
                    } finally {
                        SBUtils.freeAndNil(new Object[]{crypto});
                        SBUtils.freeAndNil(new Object[]{material});
                    }
                } else if (SBBufferUtils.compareContent(buffer, SBSSHConstants.SSH_RSA_ID)
                        || SBBufferUtils.compareContent(buffer, SBSSHConstants.SSH_RSA_SHA256_ID)
                        || SBBufferUtils.compareContent(buffer, SBSSHConstants.SSH_RSA_SHA512_ID)) {
                    // SHA-256 unless the signature names another algorithm
                    int hashAlg = TElHashFunction.SB_ALGORITHM_DGST_SHA256;
                    int[] extra = {0};
                    // e comes before n in the blob, so n's offset is pos plus e's length and e's
                    // length prefix.
                    e = SBSSHUtils.readSSH2MPInt(state.KeyBlob, pos, keyBlobLen, extra);
                    int offset = ((e != null) ? e.length : 0) + extra[0] + pos;
                    n = SBSSHUtils.readSSH2MPInt(state.KeyBlob, offset, keyBlobLen, extra);

                    // The hash algorithm follows the name inside the signature, not the name in
                    // the key blob. This lets an ssh-rsa key carry any of the three signature
                    // names.
                    buffer = SBSSHUtils.readBuffer(signature, 0, (signature != null) ? signature.length : 0);
                    if (SBBufferUtils.compareContent(buffer, SBSSHConstants.SSH_RSA_ID)) {
                        // SHA-1
                        hashAlg = TElHashFunction.SB_ALGORITHM_DGST_SHA1;
                    } else if (SBBufferUtils.compareContent(buffer, SBSSHConstants.SSH_RSA_SHA256_ID)) {
                        // keeps SHA-256
                    } else if (SBBufferUtils.compareContent(buffer, SBSSHConstants.SSH_RSA_SHA512_ID)) {
                        // SHA-512
                        hashAlg = TElHashFunction.SB_ALGORITHM_DGST_SHA512;
                    } else {
                        $ssh2ValidateUserauthSignature$2129$raiseInvalidSignatureException(state);
                        hashAlg = 0;
                    }
                    // The signature bytes start after the signature's own length-prefixed name, at
                    // name length + 4.
                    buffer = SBSSHUtils.readBuffer(signature, ((buffer != null) ? buffer.length : 0) + 4,
                            (signature != null) ? signature.length : 0);
                    // A signature longer than the modulus plus one byte is rejected before any
                    // hashing or key loading.
                    if (((buffer != null) ? buffer.length : 0) > ((n != null) ? n.length : 0) + 1) {
                        $ssh2ValidateUserauthSignature$2129$raiseInvalidSignatureException(state);
                    }

                    hash = $ssh2ValidateUserauthSignature$2129$calculateHash(state, hashAlg, true);

                    TElRSAPublicKeyCrypto crypto = new TElRSAPublicKeyCrypto(0, FCryptoProviderManager, null);
                    TElRSAKeyMaterial material = new TElRSAKeyMaterial(FCryptoProviderManager, null);
                    try {
                        material.loadPublic(n, 0, (n != null) ? n.length : 0, e, 0, (e != null) ? e.length : 0);
                        crypto.setInputIsHash(true);
                        crypto.setKeyMaterial(material);
                        crypto.setHashAlgorithm(hashAlg);
                        crypto.setUseAlgorithmPrefix(false);
                        result = crypto.verifyDetached(hash, 0, (hash != null) ? hash.length : 0, buffer, 0,
                                (buffer != null) ? buffer.length : 0).fpcOrdinal() == 0;
                    } finally {
                        SBUtils.freeAndNil(new Object[]{crypto});
                        SBUtils.freeAndNil(new Object[]{material});
                    }
                } else if (SBBufferUtils.compareContent(buffer, SBSSHConstants.SSH_CONST_BUF_X509V3_SIGN_RSA)) {
                    TElX509Certificate peerCert = new TElX509Certificate(null);
                    try {
                        // Everything in the blob after the key type is parsed as the certificate,
                        // so the length is keyBlobLen - pos.
                        peerCert.loadFromBuffer(state.KeyBlob, pos, keyBlobLen - pos);
                        if (peerCert.getPublicKeyAlgorithm() != 0) {
                            $ssh2ValidateUserauthSignature$2129$raiseInvalidSignatureException(state);
                        }

                        buffer = SBSSHUtils.readBuffer(signature, 0, (signature != null) ? signature.length : 0);
                        if (!SBBufferUtils.compareContent(buffer, SBSSHConstants.SSH_CONST_BUF_X509V3_SIGN_RSA)) {
                            $ssh2ValidateUserauthSignature$2129$raiseInvalidSignatureException(state);
                        }
                        // The fixed offset 19 is the 4-byte length plus a 15-byte name. It only
                        // lines up when the name matched above has that length.
                        buffer = SBSSHUtils.readBuffer(signature, 19, (signature != null) ? signature.length : 0);
                        // The cast to TElRSAKeyMaterial relies on the public key algorithm check
                        // above.
                        byte[] publicModulus = ((TElRSAKeyMaterial) peerCert.getKeyMaterial()).getPublicModulus();
                        // Here the signature may be no longer than the modulus, without the extra
                        // byte allowed for a plain ssh-rsa key.
                        if (((buffer != null) ? buffer.length : 0) > ((publicModulus != null) ? publicModulus.length : 0)) {
                            $ssh2ValidateUserauthSignature$2129$raiseInvalidSignatureException(state);
                        }

                        hash = $ssh2ValidateUserauthSignature$2129$calculateHash(state, true);

                        TElRSAPublicKeyCrypto crypto = new TElRSAPublicKeyCrypto(0, FCryptoProviderManager, null);
                        try {
                            crypto.setInputIsHash(true);
                            crypto.setUseAlgorithmPrefix(false);
                            crypto.setKeyMaterial(peerCert.getKeyMaterial());
                            result = crypto.verifyDetached(hash, 0, (hash != null) ? hash.length : 0, buffer, 0,
                                    (buffer != null) ? buffer.length : 0).fpcOrdinal() == 0;
                        } finally {
                            SBUtils.freeAndNil(new Object[]{crypto});
                        }
                    } finally {
                        SBUtils.freeAndNil(new Object[]{peerCert});
                    }
                } else if (SBBufferUtils.compareContent(buffer, SBSSHConstants.SSH_CONST_BUF_X509V3_SIGN_DSS)) {
                    TElX509Certificate peerCert1 = new TElX509Certificate(null);
                    try {
                        peerCert1.loadFromBuffer(state.KeyBlob, pos, keyBlobLen - pos);
                        if (peerCert1.getPublicKeyAlgorithm() != 4) {
                            $ssh2ValidateUserauthSignature$2129$raiseInvalidSignatureException(state);
                        }

                        buffer = SBSSHUtils.readBuffer(signature, 0, (signature != null) ? signature.length : 0);
                        if (!SBBufferUtils.compareContent(buffer, SBSSHConstants.SSH_CONST_BUF_X509V3_SIGN_DSS)) {
                            $ssh2ValidateUserauthSignature$2129$raiseInvalidSignatureException(state);
                        }
                        // The same fixed 19-byte offset applies, and the body again must be the
                        // 40-byte r and s pair.
                        buffer = SBSSHUtils.readBuffer(signature, 19, (signature != null) ? signature.length : 0);
                        if (((buffer != null) ? buffer.length : 0) != 40) {
                            $ssh2ValidateUserauthSignature$2129$raiseInvalidSignatureException(state);
                        }

                        r = (byte[]) system.fpc_setlength_dynarr_generic(r, new byte[20], false, true);
                        s = (byte[]) system.fpc_setlength_dynarr_generic(s, new byte[20], false, true);
                        SBBufferUtils.sbMove(buffer, 0, r, 0, 20);
                        SBBufferUtils.sbMove(buffer, 20, s, 0, 20);

                        hash = $ssh2ValidateUserauthSignature$2129$calculateHash(state, false);

                        TElPublicKeyCrypto crypto = new TElDSAPublicKeyCrypto(5, FCryptoProviderManager, null);
                        try {
                            // The first call returns the required size, the second one encodes r and s
                            byte[][] signatureRef = {buffer};
                            int[] signatureSize = {0};
                            SBDSA.encodeDSASignature(r, s, signatureRef, signatureSize);
                            buffer = signatureRef[0];
                            buffer = (byte[]) system.fpc_setlength_dynarr_generic(buffer, new byte[signatureSize[0]], false, true);
                            signatureRef = new byte[][]{buffer};
                            SBDSA.encodeDSASignature(r, s, signatureRef, signatureSize);
                            buffer = signatureRef[0];
                            buffer = (byte[]) system.fpc_setlength_dynarr_generic(buffer, new byte[signatureSize[0]], false, true);

                            crypto.setInputIsHash(true);
                            crypto.setKeyMaterial(peerCert1.getKeyMaterial());
                            result = crypto.verifyDetached(hash, 0, (hash != null) ? hash.length : 0, buffer, 0,
                                    (buffer != null) ? buffer.length : 0).fpcOrdinal() == 0;
                        } finally {
                            SBUtils.freeAndNil(new Object[]{crypto});
                        }
                    } finally {
                        SBUtils.freeAndNil(new Object[]{peerCert1});
                    }
                } else if (SBBufferUtils.compareMem(buffer, 0, SBSSHConstants.SSH_ECDSA_ID, 0,
                        (SBSSHConstants.SSH_ECDSA_ID != null) ? SBSSHConstants.SSH_ECDSA_ID.length : 0)) {
                    // p holds the curve name and q the public point here
                    int[] extra = {0};
                    // The first mpint after the key type is the curve name. It must match one of
                    // the 14 identifier strings.
                    p = SBSSHUtils.readSSH2MPInt(state.KeyBlob, pos, keyBlobLen, extra);

                    int CI = -1;
                    // Indexes 0..13 are also used for SSH2EllipticCurvesConversionTable and the
                    // switch below. Both tables must keep the same order and hold at least 14
                    // entries.
                    for (int i = 0; i <= 13; i++) {
                        if (SBBufferUtils.compareContent(p, SBUtils.bytesOfString(SBSSHConstants.SSH2CurveIdentifierStrings[i]))) {
                            CI = i;
                            break;
                        }
                    }
                    if (CI == -1) {
                        $ssh2ValidateUserauthSignature$2129$raiseInvalidKeyException(state);
                    }

                    int offset = ((p != null) ? p.length : 0) + extra[0] + pos;
                    q = SBSSHUtils.readSSH2MPInt(state.KeyBlob, offset, keyBlobLen, extra);

                    buffer = SBSSHUtils.readBuffer(signature, 0, (signature != null) ? signature.length : 0);
                    if (!SBBufferUtils.compareMem(buffer, 0, SBSSHConstants.SSH_ECDSA_ID, 0,
                            (SBSSHConstants.SSH_ECDSA_ID != null) ? SBSSHConstants.SSH_ECDSA_ID.length : 0)) {
                        $ssh2ValidateUserauthSignature$2129$raiseInvalidSignatureException(state);
                    }
                    // The fixed offsets 23 and 25 are a 4-byte length plus a 19- or 21-byte type
                    // name. Which one applies depends on whether the signature starts with
                    // SSHKEY_PREFIX_ECDSA_CURVE25519.
                    buffer = SBSSHUtils.readBuffer(signature,
                            SBBufferUtils.arrayStartsWith(TByteArrayConst.assign(SBSSHConstants.SSHKEY_PREFIX_ECDSA_CURVE25519), signature) ? 25 : 23,
                            (signature != null) ? signature.length : 0);
                    r = SBSSHUtils.readBuffer(buffer, 0, (buffer != null) ? buffer.length : 0);
                    // r and s are length-prefixed strings inside the signature body, so s starts
                    // at r's length + 4.
                    s = SBSSHUtils.readBuffer(buffer, ((r != null) ? r.length : 0) + 4, (buffer != null) ? buffer.length : 0);

                    TElPublicKeyCrypto crypto;
                    // The curve index picks both the crypto object and the hash passed to
                    // calculateHash2. A curve index not listed here falls to the default pair.
                    switch (CI) {
                        case 1:
                        case 8:
                            crypto = new TElECDSAPublicKeyCrypto(TElPublicKeyCrypto.SB_ALGORITHM_PK_ECDSA_SHA384, FCryptoProviderManager, null);
                            hash = $ssh2ValidateUserauthSignature$2129$calculateHash2(state, TElHashFunction.SB_ALGORITHM_DGST_SHA384);
                            break;
                        case 2:
                        case 9:
                        case 10:
                        case 11:
                            crypto = new TElECDSAPublicKeyCrypto(TElPublicKeyCrypto.SB_ALGORITHM_PK_ECDSA_SHA512, FCryptoProviderManager, null);
                            hash = $ssh2ValidateUserauthSignature$2129$calculateHash2(state, TElHashFunction.SB_ALGORITHM_DGST_SHA512);
                            break;
                        default:
                            crypto = new TElECDSAPublicKeyCrypto(TElPublicKeyCrypto.SB_ALGORITHM_PK_ECDSA_SHA256, FCryptoProviderManager, null);
                            hash = $ssh2ValidateUserauthSignature$2129$calculateHash2(state, TElHashFunction.SB_ALGORITHM_DGST_SHA256);
                            break;
                    }

                    TElECKeyMaterial material = new TElECKeyMaterial(FCryptoProviderManager, null);
                    try {
                        try {
                            material.setCurve(SBSSHConstants.SSH2EllipticCurvesConversionTable[CI]);
                        } catch (Exception curveException) {
                            if ((SBDumper.dumper() != null) && (SBDumper.dumper().getLevel().fpcOrdinal() != 0)) {
                                SBDumper.dumper().writeException(TSBDumperDetailLevel.ddlDebug, getInternalObjectID(), "SSHServer", "SBSSHServer", "TElSSHServer", "SSH2ValidateUserauthSignature", curveException);
                            }
                            $ssh2ValidateUserauthSignature$2129$raiseInvalidSignatureException(state);
                        }
                        // The public point is set only after the curve, because it is read in the
                        // context of that curve.
                        material.setQ(q);

                        // The first call returns the required size, the second one encodes r and s
                        byte[][] signatureRef = {buffer};
                        int[] signatureSize = {0};
                        SBDSA.encodeDSASignature(r, s, signatureRef, signatureSize);
                        buffer = signatureRef[0];
                        buffer = (byte[]) system.fpc_setlength_dynarr_generic(buffer, new byte[signatureSize[0]], false, true);
                        signatureRef = new byte[][]{buffer};
                        SBDSA.encodeDSASignature(r, s, signatureRef, signatureSize);
                        buffer = signatureRef[0];
                        buffer = (byte[]) system.fpc_setlength_dynarr_generic(buffer, new byte[signatureSize[0]], false, true);

                        crypto.setInputIsHash(true);
                        crypto.setKeyMaterial(material);
                        result = crypto.verifyDetached(hash, 0, (hash != null) ? hash.length : 0, buffer, 0,
                                (buffer != null) ? buffer.length : 0).fpcOrdinal() == 0;
                    } finally {
                        SBUtils.freeAndNil(new Object[]{crypto});
                        SBUtils.freeAndNil(new Object[]{material});
                    }
                } else if (SBBufferUtils.compareMem(buffer, 0, SBSSHConstants.SSH_ED25519_ID, 0, SBUtils.constLength(SBSSHConstants.SSH_ED25519_ID))
                        || SBBufferUtils.compareMem(buffer, 0, SBSSHConstants.SSH_ED448_ID, 0, SBUtils.constLength(SBSSHConstants.SSH_ED448_ID))) {
                    boolean isEd25519 = SBBufferUtils.compareMem(buffer, 0, SBSSHConstants.SSH_ED25519_ID, 0, SBUtils.constLength(SBSSHConstants.SSH_ED25519_ID));

                    // p holds the public key and q the key type named in the signature here
                    int[] extra = {0};
                    // The public key is read with the mpint reader from the field after the key
                    // type.
                    p = SBSSHUtils.readSSH2MPInt(state.KeyBlob, pos, keyBlobLen, extra);
                    q = SBSSHUtils.readBuffer(signature, 0, (signature != null) ? signature.length : 0);
                    long keyTypeLen = (buffer != null) ? buffer.length : 0;
                    long signatureTypeLen = (q != null) ? q.length : 0;
                    if (!SBBufferUtils.compareMem(buffer, 0, q, 0, (int) SBUtils.min(keyTypeLen, signatureTypeLen))) {
                        $ssh2ValidateUserauthSignature$2129$raiseInvalidSignatureException(state);
                    }
                    // Skip the length-prefixed "ssh-ed25519" or "ssh-ed448" name
                    buffer = SBSSHUtils.readBuffer(signature, isEd25519 ? 15 : 13, (signature != null) ? signature.length : 0);

                    hash = $ssh2ValidateUserauthSignature$2129$calculateHash2(state, 29182);

                    // The EdDSA path verifies the hash from calculateHash2 directly, with no
                    // setInputIsHash call and no r/s re-encoding.
                    TElPublicKeyCrypto crypto = new TElEdDSAPublicKeyCrypto(FCryptoProviderManager, null);
                    try {
                        TElEdDSAKeyMaterial material = new TElEdDSAKeyMaterial(FCryptoProviderManager, null);
                        try {
                            if (!isEd25519) {
                                material.setVariant(TSBEdDSAAlgorithmVariant.edvEd448);
                            } else {
                                material.setVariant(TSBEdDSAAlgorithmVariant.edvEd25519);
                            }
                            // The variant is set before the public share so the key length is read
                            // for the right curve.
                            material.setPublicShare(p);
                            crypto.setKeyMaterial(material);
                            result = crypto.verifyDetached(hash, 0, (hash != null) ? hash.length : 0, buffer, 0,
                                    (buffer != null) ? buffer.length : 0).fpcOrdinal() == 0;
                        } finally {
                            SBUtils.freeAndNil(new Object[]{material});
                        }
                    } finally {
                        SBUtils.freeAndNil(new Object[]{crypto});
                    }
                } else if (SBBufferUtils.compareMem(buffer, 0, SBSSHConstants.SSH_X509V3_ECDSA_SHA2_ID, 0,
                        (SBSSHConstants.SSH_X509V3_ECDSA_SHA2_ID != null) ? SBSSHConstants.SSH_X509V3_ECDSA_SHA2_ID.length : 0)) {
                    // The curve name follows the algorithm prefix
                    int prefixLen = (SBSSHConstants.SSH_X509V3_ECDSA_SHA2_ID != null) ? SBSSHConstants.SSH_X509V3_ECDSA_SHA2_ID.length : 0;
                    // Dropping the prefix leaves only the curve name, which must match an
                    // identifier exactly.
                    buffer = SBStrUtils.sbCopy(buffer, prefixLen, ((buffer != null) ? buffer.length : 0) - prefixLen);

                    int CI = -1;
                    for (int i = 0; i <= 13; i++) {
                        if (SBBufferUtils.compareContent(buffer, SBUtils.bytesOfString(SBSSHConstants.SSH2CurveIdentifierStrings[i]))) {
                            CI = i;
                            break;
                        }
                    }
                    if (CI == -1) {
                        $ssh2ValidateUserauthSignature$2129$raiseInvalidKeyException(state);
                    }

                    // The X.509 ECDSA branch verifies against FPeerCert, not against anything
                    // parsed from the key blob. A null FPeerCert is reported as an invalid
                    // signature.
                    if (FPeerCert == null) {
                        $ssh2ValidateUserauthSignature$2129$raiseInvalidSignatureException(state);
                    }
                    // The certificate's key algorithm must pass ecdsaCheckAlgorithm before its key
                    // material is handed to the ECDSA crypto object.
                    if (!ecdsaCheckAlgorithm(FPeerCert.getPublicKeyAlgorithm())) {
                        $ssh2ValidateUserauthSignature$2129$raiseInvalidSignatureException(state);
                    }

                    buffer = SBSSHUtils.readBuffer(signature, 0, (signature != null) ? signature.length : 0);
                    if (!SBBufferUtils.compareMem(buffer, 0, SBSSHConstants.SSH_ECDSA_ID, 0,
                            (SBSSHConstants.SSH_ECDSA_ID != null) ? SBSSHConstants.SSH_ECDSA_ID.length : 0)) {
                        $ssh2ValidateUserauthSignature$2129$raiseInvalidSignatureException(state);
                    }
                    buffer = SBSSHUtils.readBuffer(signature,
                            SBBufferUtils.arrayStartsWith(TByteArrayConst.assign(SBSSHConstants.SSHKEY_PREFIX_ECDSA_CURVE25519), signature) ? 25 : 23,
                            (signature != null) ? signature.length : 0);
                    r = SBSSHUtils.readBuffer(buffer, 0, (buffer != null) ? buffer.length : 0);
                    s = SBSSHUtils.readBuffer(buffer, ((r != null) ? r.length : 0) + 4, (buffer != null) ? buffer.length : 0);

                    TElPublicKeyCrypto crypto;
                    // The curve named in the key type picks the crypto object and hash, just as in
                    // the plain ECDSA branch.
                    switch (CI) {
                        case 1:
                        case 8:
                            crypto = new TElECDSAPublicKeyCrypto(TElPublicKeyCrypto.SB_ALGORITHM_PK_ECDSA_SHA384, FCryptoProviderManager, null);
                            hash = $ssh2ValidateUserauthSignature$2129$calculateHash2(state, TElHashFunction.SB_ALGORITHM_DGST_SHA384);
                            break;
                        case 2:
                        case 9:
                        case 10:
                        case 11:
                            crypto = new TElECDSAPublicKeyCrypto(TElPublicKeyCrypto.SB_ALGORITHM_PK_ECDSA_SHA512, FCryptoProviderManager, null);
                            hash = $ssh2ValidateUserauthSignature$2129$calculateHash2(state, TElHashFunction.SB_ALGORITHM_DGST_SHA512);
                            break;
                        default:
                            crypto = new TElECDSAPublicKeyCrypto(TElPublicKeyCrypto.SB_ALGORITHM_PK_ECDSA_SHA256, FCryptoProviderManager, null);
                            hash = $ssh2ValidateUserauthSignature$2129$calculateHash2(state, TElHashFunction.SB_ALGORITHM_DGST_SHA256);
                            break;
                    }

                    try {
                        // The first call returns the required size, the second one encodes r and s
                        byte[][] signatureRef = {buffer};
                        int[] signatureSize = {0};
                        SBDSA.encodeDSASignature(r, s, signatureRef, signatureSize);
                        buffer = signatureRef[0];
                        buffer = (byte[]) system.fpc_setlength_dynarr_generic(buffer, new byte[signatureSize[0]], false, true);
                        signatureRef = new byte[][]{buffer};
                        SBDSA.encodeDSASignature(r, s, signatureRef, signatureSize);
                        buffer = signatureRef[0];
                        buffer = (byte[]) system.fpc_setlength_dynarr_generic(buffer, new byte[signatureSize[0]], false, true);

                        crypto.setInputIsHash(true);
                        // The key material comes from the peer certificate, so no TElECKeyMaterial
                        // is created or freed in this branch.
                        crypto.setKeyMaterial(FPeerCert.getKeyMaterial());
                        result = crypto.verifyDetached(hash, 0, (hash != null) ? hash.length : 0, buffer, 0,
                                (buffer != null) ? buffer.length : 0).fpcOrdinal() == 0;
                    } finally {
                        SBUtils.freeAndNil(new Object[]{crypto});
                    }
                } else if (SBBufferUtils.compareMem(buffer, 0, SBSSHConstants.SSH_X509V3_SSH_RSA_ID, 0,
                        (SBSSHConstants.SSH_X509V3_SSH_RSA_ID != null) ? SBSSHConstants.SSH_X509V3_SSH_RSA_ID.length : 0)) {
                    if (FPeerCert == null) {
                        $ssh2ValidateUserauthSignature$2129$raiseInvalidSignatureException(state);
                    }
                    // The cast to TElRSAKeyMaterial below depends on this algorithm check.
                    if (FPeerCert.getPublicKeyAlgorithm() != 0) {
                        $ssh2ValidateUserauthSignature$2129$raiseInvalidSignatureException(state);
                    }

                    buffer = SBSSHUtils.readBuffer(signature, 0, (signature != null) ? signature.length : 0);
                    // The inner signature name must be ssh-rsa, even though the key type is the
                    // X.509 RSA identifier.
                    if (!SBBufferUtils.compareContent(buffer, SBSSHConstants.SSH_RSA_ID)) {
                        $ssh2ValidateUserauthSignature$2129$raiseInvalidSignatureException(state);
                    }
                    buffer = SBSSHUtils.readBuffer(signature, ((buffer != null) ? buffer.length : 0) + 4,
                            (signature != null) ? signature.length : 0);
                    byte[] publicModulus = ((TElRSAKeyMaterial) FPeerCert.getKeyMaterial()).getPublicModulus();
                    if (((buffer != null) ? buffer.length : 0) > ((publicModulus != null) ? publicModulus.length : 0)) {
                        $ssh2ValidateUserauthSignature$2129$raiseInvalidSignatureException(state);
                    }

                    hash = $ssh2ValidateUserauthSignature$2129$calculateHash(state, true);

                    TElRSAPublicKeyCrypto crypto = new TElRSAPublicKeyCrypto(0, FCryptoProviderManager, null);
                    try {
                        crypto.setInputIsHash(true);
                        crypto.setUseAlgorithmPrefix(false);
                        crypto.setKeyMaterial(FPeerCert.getKeyMaterial());
                        result = crypto.verifyDetached(hash, 0, (hash != null) ? hash.length : 0, buffer, 0,
                                (buffer != null) ? buffer.length : 0).fpcOrdinal() == 0;
                    } finally {
                        SBUtils.freeAndNil(new Object[]{crypto});
                    }
                } else if (SBBufferUtils.compareMem(buffer, 0, SBSSHConstants.SSH_X509V3_SSH_DSS_ID, 0,
                        (SBSSHConstants.SSH_X509V3_SSH_DSS_ID != null) ? SBSSHConstants.SSH_X509V3_SSH_DSS_ID.length : 0)) {
                    if (FPeerCert == null) {
                        $ssh2ValidateUserauthSignature$2129$raiseInvalidSignatureException(state);
                    }
                    if (FPeerCert.getPublicKeyAlgorithm() != 4) {
                        $ssh2ValidateUserauthSignature$2129$raiseInvalidSignatureException(state);
                    }

                    buffer = SBSSHUtils.readBuffer(signature, 0, (signature != null) ? signature.length : 0);
                    if (!SBBufferUtils.compareContent(buffer, SBSSHConstants.SSH_DSS_ID)) {
                        $ssh2ValidateUserauthSignature$2129$raiseInvalidSignatureException(state);
                    }
                    buffer = SBSSHUtils.readBuffer(signature, ((buffer != null) ? buffer.length : 0) + 4,
                            (signature != null) ? signature.length : 0);
                    // As in the x509v3-sign-dss branch, the body must be the 40-byte r and s pair.
                    if (((buffer != null) ? buffer.length : 0) != 40) {
                        $ssh2ValidateUserauthSignature$2129$raiseInvalidSignatureException(state);
                    }
                    TElX509Certificate dssCertificate = FPeerCert;
                    r = (byte[]) system.fpc_setlength_dynarr_generic(r, new byte[20], false, true);
                    s = (byte[]) system.fpc_setlength_dynarr_generic(s, new byte[20], false, true);
                    SBBufferUtils.sbMove(buffer, 0, r, 0, 20);
                    SBBufferUtils.sbMove(buffer, 20, s, 0, 20);

                    hash = $ssh2ValidateUserauthSignature$2129$calculateHash(state, false);

                    TElPublicKeyCrypto crypto = new TElDSAPublicKeyCrypto(5, FCryptoProviderManager, null);
                    try {
                        // The first call returns the required size, the second one encodes r and s
                        byte[][] signatureRef = {buffer};
                        int[] signatureSize = {0};
                        SBDSA.encodeDSASignature(r, s, signatureRef, signatureSize);
                        buffer = signatureRef[0];
                        buffer = (byte[]) system.fpc_setlength_dynarr_generic(buffer, new byte[signatureSize[0]], false, true);
                        signatureRef = new byte[][]{buffer};
                        SBDSA.encodeDSASignature(r, s, signatureRef, signatureSize);
                        buffer = signatureRef[0];
                        buffer = (byte[]) system.fpc_setlength_dynarr_generic(buffer, new byte[signatureSize[0]], false, true);

                        crypto.setInputIsHash(true);
                        crypto.setKeyMaterial(dssCertificate.getKeyMaterial());
                        result = crypto.verifyDetached(hash, 0, (hash != null) ? hash.length : 0, buffer, 0,
                                (buffer != null) ? buffer.length : 0).fpcOrdinal() == 0;
                    } finally {
                        SBUtils.freeAndNil(new Object[]{crypto});
                    }
                } else if (SBBufferUtils.compareMem(buffer, 0, SBSSHConstants.SSH_X509V3_RSA2048_SHA2_ID, 0,
                        (SBSSHConstants.SSH_X509V3_RSA2048_SHA2_ID != null) ? SBSSHConstants.SSH_X509V3_RSA2048_SHA2_ID.length : 0)) {
                    if (FPeerCert == null) {
                        $ssh2ValidateUserauthSignature$2129$raiseInvalidSignatureException(state);
                    }
                    if (FPeerCert.getPublicKeyAlgorithm() != 0) {
                        $ssh2ValidateUserauthSignature$2129$raiseInvalidSignatureException(state);
                    }
                    byte[] publicModulus = ((TElRSAKeyMaterial) FPeerCert.getKeyMaterial()).getPublicModulus();
                    // The modulus must be at least 256 bytes, which is 2048 bits (256 * 8).
                    if (((publicModulus != null) ? publicModulus.length : 0) < 256) {
                        $ssh2ValidateUserauthSignature$2129$raiseInvalidSignatureException(state);
                    }

                    buffer = SBSSHUtils.readBuffer(signature, 0, (signature != null) ? signature.length : 0);
                    if (!SBBufferUtils.compareContent(buffer, SBSSHConstants.SSH_RSA2048_ID)) {
                        $ssh2ValidateUserauthSignature$2129$raiseInvalidSignatureException(state);
                    }
                    buffer = SBSSHUtils.readBuffer(signature, ((buffer != null) ? buffer.length : 0) + 4,
                            (signature != null) ? signature.length : 0);
                    byte[] publicModulus1 = ((TElRSAKeyMaterial) FPeerCert.getKeyMaterial()).getPublicModulus();
                    // In this branch the signature must be at least as long as the modulus, the
                    // reverse of the upper bound used in the other RSA branches.
                    if (((buffer != null) ? buffer.length : 0) < ((publicModulus1 != null) ? publicModulus1.length : 0)) {
                        $ssh2ValidateUserauthSignature$2129$raiseInvalidSignatureException(state);
                    }

                    // The hash algorithm is fixed here and does not depend on the signature name.
                    hash = $ssh2ValidateUserauthSignature$2129$calculateHash(state, TElHashFunction.SB_ALGORITHM_DGST_SHA256, false);

                    TElRSAPublicKeyCrypto crypto = new TElRSAPublicKeyCrypto(TElPublicKeyCrypto.SB_ALGORITHM_PK_RSA_SHA256, FCryptoProviderManager, null);
                    try {
                        crypto.setInputIsHash(true);
                        crypto.setUseAlgorithmPrefix(false);
                        crypto.setKeyMaterial(FPeerCert.getKeyMaterial());
                        result = crypto.verifyDetached(hash, 0, (hash != null) ? hash.length : 0, buffer, 0,
                                (buffer != null) ? buffer.length : 0).fpcOrdinal() == 0;
                    } finally {
                        SBUtils.freeAndNil(new Object[]{crypto});
                    }
                } else {
                    // Key types not matched by any handler or branch raise this error. The outer
                    // catch turns it into a false result unless the default handler asks for a
                    // rethrow.
                    throw new EElSSHError("Unsupported public key algorithm");
                }
            } finally {
                // The working arrays are released whether verification passed, failed or threw.
                SBUtils.releaseArray(new byte[][]{buffer});
                // state.Src is passed through a holder array so the released reference is written
                // back into the state object.
                byte[][] srcRef = {state.Src};
                SBUtils.releaseArray(srcRef);
                state.Src = srcRef[0];
                SBUtils.releaseArray(new byte[][]{p});
                SBUtils.releaseArray(new byte[][]{q});
                SBUtils.releaseArray(new byte[][]{g});
                SBUtils.releaseArray(new byte[][]{y});
                SBUtils.releaseArray(new byte[][]{r});
                SBUtils.releaseArray(new byte[][]{s});
                SBUtils.releaseArray(new byte[][]{e});
                SBUtils.releaseArray(new byte[][]{n});
                SBUtils.releaseArray(new byte[][]{hash});
            }
        } catch (Exception __exception__) {
            // The result is cleared before deciding whether to rethrow, so a swallowed exception
            // always yields false.
            result = false;
            if (SBBaseClasses.defaultExceptionHandler(__exception__, getInternalObjectID())) {
                throw rethrow$(__exception__);
            }
        }
        return result;
    }

	protected final void ssh2SendUserauthInfoRequest(byte[] name, byte[] instruction, byte[] language, TElStringList requests, TElBits echoFlags)
	{
		byte[][] p = new byte[0][];
		system.fpc_initialize_array_dynarr(p, 0);
		
		if ((SBDumper.dumper() != null) && (SBDumper.dumper().getLevel().fpcOrdinal() != 0))
			doDebug("Executing SSH2SendUserauthInfoRequest", 2);
		if ((SBDumper.dumper() != null) && (SBDumper.dumper().getLevel().fpcOrdinal() != 0))
			SBDumper.dumper().writeString(TSBDumperDetailLevel.ddlTrace,getInternalObjectID(),"SSH","SBSSHServer","TElSSHServer","SSH2SendUserauthInfoRequest","");
		if ((requests != null) && (requests.getCount() >= 1))
		{
			// Message type 60 goes in byte 5 and the payload starts at byte 6, so the length
			// passed below is the payload size plus one.
			FOutBuffer[5] = 60;
			// The first four slots hold name, instruction, language and the prompt count, and the
			// remaining slots hold one prompt each.
			p = (byte[][])system.fpc_setlength_dynarr_generic(p, new byte[requests.getCount() + 4][], false, true);
			p[0] = SBSSHUtils.writeString(name, false);
			p[1] = SBSSHUtils.writeString(instruction, false);
			p[2] = SBSSHUtils.writeString(language, false);
			p[3] = SBBufferUtils.getByteArrayFromDWordBE(requests.getCount());
			for (int stop = requests.getCount() - 1, index = 0; index <= stop; index ++)
			{
				byte[] t = encodeString(requests.getString(index));
				byte[] k = SBSSHUtils.writeString(t, false);
				// This reads one echo bit per prompt, so echoFlags must have at least
				// requests.getCount() bits.
				byte[] l = SBSSHUtils.writeBoolean(echoFlags.getBits(index));
				// The prompt and its echo flag are joined into m, and the separate pieces are
				// released afterwards.
				byte[] m = SBBufferUtils.sbConcatArrays(k, l);
				byte[][] kRef = new byte[1][];
				system.fpc_initialize_array_dynarr(kRef, 0);
				kRef[0] = k;
				SBUtils.releaseArray(kRef);
				k = kRef[0];
				byte[][] lRef = new byte[1][];
				system.fpc_initialize_array_dynarr(lRef, 0);
				lRef[0] = l;
				SBUtils.releaseArray(lRef);
				l = lRef[0];
				byte[][] tRef = new byte[1][];
				system.fpc_initialize_array_dynarr(tRef, 0);
				tRef[0] = t;
				SBUtils.releaseArray(tRef);
				t = tRef[0];
				p[index + 4] = m;
			}
			byte[] q = SBBufferUtils.sbConcatMultipleArrays(p);
			// The pieces are released only after q has been built from them.
			for (int stop = (p != null ? p.length : 0) - 1, index = 0; index <= stop; index ++)
			{
				byte[][] pRef = new byte[1][];
				system.fpc_initialize_array_dynarr(pRef, 0);
				pRef[0] = p[index];
				SBUtils.releaseArray(pRef);
				p[index] = pRef[0];
			}
			int sz = q != null ? q.length : 0;
			SBBufferUtils.sbMove(q, 0, FOutBuffer, 6, sz);
			ssh2SendOnTransportLayer(sz + 1);
		}
		else
			ssh2SendUserauthFailure(ssh2FormatSupportedAuthTypes(), false);
	}

	protected final void ssh2ParseClientUserauthInfoResponse(byte[] buf, int offset)
	{
		String instruction = (""), name = ("");
		
		if ((SBDumper.dumper() != null) && (SBDumper.dumper().getLevel().fpcOrdinal() != 0))
		{
			doDebug("Executing SSH2ParseClientUserauthInfoResponse", 2);
			SBDumper.dumper().writeBinary(TSBDumperDetailLevel.ddlDebug,getInternalObjectID(),"SSH","SBSSHServer","TElSSHServer","SSH2ParseClientUserauthInfoResponse",buf,0,offset);
		}
		TElStringList responses = new TElStringList();
		try
		{
			// Byte 0 is the message type, and the response count follows it as a 4-byte length.
			int cnt = SBSSHUtils.readLength(buf, 1, offset);
			int i = 0;
			if (cnt >= 1)
			{
				int index = 0;
				do
				{
					try
					{
						String t = SBSSHUtils.readString(buf, 5 + i, offset);
						responses.add(t);
						String t1 = responses.getString(responses.getCount() - 1);
						// Moves i past this response's 4-byte length prefix and its text.
						i += 4 + ((t1 == null) ? 0 : t1.length());
					}
					catch (Exception e1)
					{
						// On a malformed response the connection is closed and the handler is
						// never called.
						if (SBBaseClasses.defaultExceptionHandler(e1,getInternalObjectID()))
							throw e1;
						else
						{
							doError(6);
							closeByError(2, "Invalid packet");
							return;
						}
					}
					index ++;
				}
				while (cnt > index);
			}
			TElStringList requests = new TElStringList();
			try
			{
				// The answered prompts are copied before FKeyboardRequests is cleared, so the
				// handler can fill it with the next round.
				requests.assign(FKeyboardRequests);
				TElBits echoFlags = new TElBits();
				try
				{
					FKeyboardRequests.clear();
					String[] fpcHelperTempVar0 = new String[1];
					system.fpc_initialize_array_unicodestring(fpcHelperTempVar0, 0);
					fpcHelperTempVar0[0] = name;
					String[] fpcHelperTempVar1 = new String[1];
					system.fpc_initialize_array_unicodestring(fpcHelperTempVar1, 0);
					fpcHelperTempVar1[0] = instruction;
					// name and instruction are passed as one-element arrays so the handler can
					// replace them.
					boolean done = doAuthKeyboardResponse(requests, responses, fpcHelperTempVar0, fpcHelperTempVar1, FKeyboardRequests, echoFlags);
					name = fpcHelperTempVar0[0];
					instruction = fpcHelperTempVar1[0];
					if (!done)
					{
						if (FKeyboardRequests.getCount() > 0)
						{
							// Prompts added without an echo flag are padded with false, because
							// each prompt needs one bit.
							int l = echoFlags.getSize();
							echoFlags.setSize(FKeyboardRequests.getCount());
							for (int index = l; index <= echoFlags.getSize() - 1; index ++)
								echoFlags.setBits(index, false);
							ssh2SendUserauthInfoRequest(SBStrUtils.strToUTF8(name), SBStrUtils.strToUTF8(instruction), SBUtils.emptyArray(), FKeyboardRequests, echoFlags);
						}
						else
						{
							// banner stage 2: banner is sent together with the failure reply
							if ((FOnAuthBanner.method.code != null) && (FBannerSendStage.fpcOrdinal() == 2))
								ssh2SendUserauthBanner();
							ssh2SendUserauthFailure(ssh2FormatSupportedAuthTypes(), false);
						}
					}
					else
					{
						if (!doFurtherAuthNeeded(FUserName))
						{
							doAuthSucceeded(FSSH2LastUserauthMethod);
							ssh2SendUserauthSuccess();
							doOpenConnection();
							FKexInitSent = false;
							FAfterSendKexInit = false;
						}
						else
						{
							// This failure reply passes true, unlike the other failure replies.
							ssh2SendUserauthFailure(ssh2FormatSupportedAuthTypes(), true);
						}
					}
				}
				finally
				{
					Object[] echoFlagsRef = {echoFlags};
					SBUtils.freeAndNil(echoFlagsRef);
				}
			}
			finally
			{
				Object[] requestsRef = {requests};
				SBUtils.freeAndNil(requestsRef);
			}
		}
		finally
		{
			Object[] responsesRef = {responses};
			SBUtils.freeAndNil(responsesRef);
		}
	}

  /**
   * Parses a user authentication request from ABuffer[0..ASize). The user, service and method
   * fields are read first, then the fields for that method. Every path either sends exactly one
   * success, failure, PK_OK, change-request or info-request reply, or closes the connection.
   */
  protected final void ssh2ParseClientUserauthRequest(byte[] ABuffer, int ASize)
  {
    byte[] kbLang = new byte[0];
    byte[] kbSubmeth = new byte[0];
    TSBString paramName = new TSBString();
    TSBString paramValue = new TSBString();
    TSBBoolean isChReq = new TSBBoolean();
    byte[] userBuf = new byte[0];
    byte[] serviceBuf = new byte[0];
    byte[] methodBuf = new byte[0];
    byte[] passwordBuf = new byte[0];
    byte[] clientHostBuf = new byte[0];
    byte[] clientUserBuf = new byte[0];
    byte[] newPasswordBuf = new byte[0];
    byte[] signatureBuf = new byte[0];
    // The packet is dumped up to ASize only when a dumper exists with a nonzero level.
    if ((SBDumper.dumper() != null) && (SBDumper.dumper().getLevel().fpcOrdinal() != 0))
    {
      doDebug("Executing SSH2ParseClientUserauthRequest", 2);
      SBDumper.dumper().writeBinary(TSBDumperDetailLevel.ddlDebug, getInternalObjectID(), "SSH", "SBSSHServer", "TElSSHServer", "SSH2ParseClientUserauthRequest", ABuffer, 0, ASize);
    }
    try
    {
      // Reading starts at 1 to skip the message code byte. Each SSH string field is a 4-byte
      // length plus its bytes, so the offset moves by 4 + length. A null result counts as length
      // 0.
      int offset = 1;
      try
      {
        userBuf = SBSSHUtils.readBuffer(ABuffer, offset, ASize);
        offset += 4 + (userBuf != null ? userBuf.length : 0);
        serviceBuf = SBSSHUtils.readBuffer(ABuffer, offset, ASize);
        offset += 4 + (serviceBuf != null ? serviceBuf.length : 0);
        methodBuf = SBSSHUtils.readBuffer(ABuffer, offset, ASize);
        offset += 4 + (methodBuf != null ? methodBuf.length : 0);
      }
      catch (java.lang.Exception e)
      {
        // If the shared handler claims the exception, it is rethrown. Otherwise the packet is
        // treated as malformed, the connection is closed, and nothing is sent.
        if (SBBaseClasses.defaultExceptionHandler(e, getInternalObjectID()))
          throw e;
        doError(6);
        closeByError(2, "Invalid packet");
        return;
      }
      FUserName = decodeString(userBuf);
      // The method is stored before the service check, so it is updated even when the request is
      // rejected.
      FSSH2LastUserauthMethod = SBSSHServer.lookupAuthMethod(methodBuf);

      if (SBBufferUtils.compareContent(serviceBuf, SBSSHConstants.SSH_CONST_BUF_SSH_CONNECTION))
      {
        // Checking whether authentication is allowed
        if (doAuthAttempt(FUserName, FSSH2LastUserauthMethod))
        {
          switch (FSSH2LastUserauthMethod)
          {
            case 4: // password
              boolean fChangeReq = false;
              try
              {
                // The flag is one byte on the wire, which is why the offset moves by only 1.
                fChangeReq = SBSSHUtils.readBoolean(ABuffer, offset, ASize);
                offset++;
                passwordBuf = SBSSHUtils.readBuffer(ABuffer, offset, ASize);
                offset += 4 + (passwordBuf != null ? passwordBuf.length : 0);
              }
              catch (java.lang.Exception e)
              {
                if (SBBaseClasses.defaultExceptionHandler(e, getInternalObjectID()))
                  throw e;
                doError(6);
                closeByError(2, "Invalid packet");
                return;
              }
              FPassword = decodeString(passwordBuf);

              if (fChangeReq)
              {
                // oldPassword keeps it. After the next read, FPassword holds the new one, and
                // both go to doAuthPasswordChange.
                String oldPassword = FPassword;
                try
                {
                  // The new password is the last field, so the offset is not advanced. The same
                  // holds for signatureBuf and kbSubmeth.
                  newPasswordBuf = SBSSHUtils.readBuffer(ABuffer, offset, ASize);
                }
                catch (java.lang.Exception e)
                {
                  if (SBBaseClasses.defaultExceptionHandler(e, getInternalObjectID()))
                    throw e;
                  doError(6);
                  closeByError(2, "Invalid packet");
                  return;
                }

                FPassword = decodeString(newPasswordBuf);

                if (doAuthPasswordChange(FUserName, oldPassword, FPassword))
                {
                  if (!doFurtherAuthNeeded(FUserName))
                  {
                    doAuthSucceeded(FSSH2LastUserauthMethod);
                    ssh2SendUserauthSuccess();
                    doOpenConnection();

                    // Every success path clears both key-exchange flags. A new success branch must
                    // do the same.
                    FKexInitSent = false;
                    FAfterSendKexInit = false;
                  }
                  else
                  {
                    // The user is accepted, but more methods are still required, so failure is
                    // sent with the partial-success flag set.
                    ssh2SendUserauthFailure(ssh2FormatSupportedAuthTypes(), true);
                  }
                }
                else
                {
                  // On a failed check, the banner is sent only when a banner handler is assigned
                  // and the stage ordinal is 2. All later failure branches follow this rule.
                  if ((FOnAuthBanner.method.code != null) && (FBannerSendStage.fpcOrdinal() == 2))
                    ssh2SendUserauthBanner();
                  ssh2SendUserauthFailure(ssh2FormatSupportedAuthTypes(), false);
                }
              }
              else
              {
                if (doAuthPassword(FUserName, FPassword, isChReq))
                {
                  // isChReq is set by doAuthPassword. When true, the server asks for a password
                  // change instead of reporting success, even though the check passed.
                  if (TSBBoolean.assign(isChReq))
                    ssh2SendUserauthChangePwdReq();
                  else
                  {
                    if (!doFurtherAuthNeeded(FUserName))
                    {
                      doAuthSucceeded(FSSH2LastUserauthMethod);
                      ssh2SendUserauthSuccess();
                      doOpenConnection();

                      FKexInitSent = false;
                      FAfterSendKexInit = false;
                    }
                    else
                    {
                      ssh2SendUserauthFailure(ssh2FormatSupportedAuthTypes(), true);
                    }
                  }
                }
                else
                {
                  if ((FOnAuthBanner.method.code != null) && (FBannerSendStage.fpcOrdinal() == 2))
                    ssh2SendUserauthBanner();
                  ssh2SendUserauthFailure(ssh2FormatSupportedAuthTypes(), false);
                }
              }

              break;
            case 2: // publickey
              boolean okFirst = false;

              try
              {
                okFirst = SBSSHUtils.readBoolean(ABuffer, offset, ASize);
                offset++;
                FSSH2UserauthAlgName = SBSSHUtils.readBuffer(ABuffer, offset, ASize);
                offset += 4 + (FSSH2UserauthAlgName != null ? FSSH2UserauthAlgName.length : 0);
                FSSH2UserauthKeyBlob = SBSSHUtils.readBuffer(ABuffer, offset, ASize);
                offset += 4 + (FSSH2UserauthKeyBlob != null ? FSSH2UserauthKeyBlob.length : 0);
              }
              catch (java.lang.Exception e)
              {
                if (SBBaseClasses.defaultExceptionHandler(e, getInternalObjectID()))
                  throw e;
                doError(6);
                closeByError(2, "Invalid packet");
                return;
              }

              if (doAuthPublicKey(FUserName, FSSH2UserauthKeyBlob))
              {
                // With the flag false, the client is only asking whether the key is acceptable. No
                // signature is read, and a PK_OK reply is sent.
                if (!okFirst)
                  ssh2SendUserauthPkOk();
                else
                {
                  try
                  {
                    signatureBuf = SBSSHUtils.readBuffer(ABuffer, offset, ASize);
                  }
                  catch (java.lang.Exception e)
                  {
                    if (SBBaseClasses.defaultExceptionHandler(e, getInternalObjectID()))
                      throw e;
                    doError(6);
                    closeByError(2, "Invalid packet");
                    return;
                  }

                  // The publickey signature check passes empty client user and host values and
                  // true. The hostbased path passes clientUserBuf, clientHostBuf and false.
                  if (ssh2ValidateUserauthSignature(userBuf, serviceBuf, FSSH2UserauthAlgName, FSSH2UserauthKeyBlob, signatureBuf, SBUtils.bytesOfString(""), SBUtils.bytesOfString(""), true))
                  {
                    if (!doFurtherAuthNeeded(FUserName))
                    {
                      doAuthSucceeded(FSSH2LastUserauthMethod);
                      ssh2SendUserauthSuccess();
                      doOpenConnection();

                      FKexInitSent = false;
                      FAfterSendKexInit = false;
                    }
                    else
                    {
                      ssh2SendUserauthFailure(ssh2FormatSupportedAuthTypes(), true);
                    }
                  }
                  else
                  {
                    if ((FOnAuthBanner.method.code != null) && (FBannerSendStage.fpcOrdinal() == 2))
                      ssh2SendUserauthBanner();
                    ssh2SendUserauthFailure(ssh2FormatSupportedAuthTypes(), false);
                  }
                }
              }
              else
              {
                if ((FOnAuthBanner.method.code != null) && (FBannerSendStage.fpcOrdinal() == 2))
                  ssh2SendUserauthBanner();
                ssh2SendUserauthFailure(ssh2FormatSupportedAuthTypes(), false);
              }

              break;
            case 8: // hostbased
              try
              {
                FSSH2UserauthAlgName = SBSSHUtils.readBuffer(ABuffer, offset, ASize);
                offset += 4 + (FSSH2UserauthAlgName != null ? FSSH2UserauthAlgName.length : 0);
                FSSH2UserauthKeyBlob = SBSSHUtils.readBuffer(ABuffer, offset, ASize);
                offset += 4 + (FSSH2UserauthKeyBlob != null ? FSSH2UserauthKeyBlob.length : 0);
                clientHostBuf = SBSSHUtils.readBuffer(ABuffer, offset, ASize);
                offset += 4 + (clientHostBuf != null ? clientHostBuf.length : 0);
                clientUserBuf = SBSSHUtils.readBuffer(ABuffer, offset, ASize);
                offset += 4 + (clientUserBuf != null ? clientUserBuf.length : 0);
                signatureBuf = SBSSHUtils.readBuffer(ABuffer, offset, ASize);
              }
              catch (java.lang.Exception e)
              {
                if (SBBaseClasses.defaultExceptionHandler(e, getInternalObjectID()))
                  throw e;
                doError(6);
                closeByError(2, "Invalid packet");
                return;
              }

              FClientUserName = decodeString(clientUserBuf);
              // The host name uses the default encoding, while the client user name goes through
              // decodeString like the other names.
              FClientHostName = SBStrUtils.defEncodingToStr(clientHostBuf);

              if (doAuthHostbased(FUserName, FClientUserName, FClientHostName, FSSH2UserauthKeyBlob))
              {
                if (ssh2ValidateUserauthSignature(userBuf, serviceBuf, FSSH2UserauthAlgName, FSSH2UserauthKeyBlob, signatureBuf, clientUserBuf, clientHostBuf, false))
                {
                  if (!doFurtherAuthNeeded(FUserName))
                  {
                    doAuthSucceeded(FSSH2LastUserauthMethod);
                    ssh2SendUserauthSuccess();
                    doOpenConnection();

                    FKexInitSent = false;
                    FAfterSendKexInit = false;
                  }
                  else
                  {
                    ssh2SendUserauthFailure(ssh2FormatSupportedAuthTypes(), true);
                  }
                }
                else
                {
                  if ((FOnAuthBanner.method.code != null) && (FBannerSendStage.fpcOrdinal() == 2))
                      ssh2SendUserauthBanner();
                  ssh2SendUserauthFailure(ssh2FormatSupportedAuthTypes(), false);
                }
              }
              else
              {
                if ((FOnAuthBanner.method.code != null) && (FBannerSendStage.fpcOrdinal() == 2))
                  ssh2SendUserauthBanner();
                ssh2SendUserauthFailure(ssh2FormatSupportedAuthTypes(), false);
              }

              break;
            case 16: // keyboard-interactive
              // Without a keyboard handler, the method always fails and its fields are not read.
              if (FOnAuthKeyboard.method.code != null)
              {
                try
                {
                  kbLang = SBSSHUtils.readBuffer(ABuffer, offset, ASize);
                  offset += 4 + (kbLang != null ? kbLang.length : 0);
                  kbSubmeth = SBSSHUtils.readBuffer(ABuffer, offset, ASize);
                }
                catch (java.lang.Exception e)
                {
                  if (SBBaseClasses.defaultExceptionHandler(e, getInternalObjectID()))
                    throw e;
                  doError(6);
                  closeByError(2, "Invalid packet");
                  return;
                }

                TElStringList methods;
                int mask;
                TElStringTokenizer tokenizer = new TElStringTokenizer();
                try
                {
                  // Submethods are a comma list. Empty tokens are dropped and spaces trimmed, so
                  // "a, ,b" gives two entries.
                  tokenizer.setDelimiters(",");
                  tokenizer.setReturnEmptyTokens(false);
                  tokenizer.setTrimSpaces(true);
                  tokenizer.setSourceString(SBUtils.stringOfBytes(kbSubmeth));
                  methods = tokenizer.getAll();
                }
                finally
                {
                  // The tokenizer is freed even if reading fails. The list it returned is freed in
                  // the later finally block.
                  Object[] a = new Object[1];
                  a[0] = tokenizer;
                  SBUtils.freeAndNil(a);
                  tokenizer = (TElStringTokenizer)a[0];
                }

                TElBits responseMask = new TElBits();
                // Requests left from an earlier round are cleared, so the list holds only what
                // this handler call adds.
                FKeyboardRequests.clear();
                try
                {
                  if (FOnAuthKeyboard.method.code != null)
                  {
                    FOnAuthKeyboard.invoke(this, FUserName, methods, paramName, paramValue, FKeyboardRequests, responseMask);
                    mask = responseMask.getSize();
                    responseMask.setSize(FKeyboardRequests.getCount());
                    // Example: if the handler sized responseMask to 2 and added 4 requests, the
                    // mask grows to 4 and bits 2 and 3 are cleared. If it holds more bits than
                    // requests, setSize shrinks it and the loop does nothing.
                    for (int i = mask; i <= responseMask.getSize() - 1; i++)
                      responseMask.setBits(i, false);

                    // If the handler adds no requests, the attempt fails instead of sending an
                    // empty info request.
                    if (FKeyboardRequests.getCount() != 0)
                    {
                      // kbLang and kbSubmeth are reused to carry the encoded paramName and
                      // paramValue set by the handler. The third argument goes out empty.
                      kbLang = encodeString(TSBString.assign(paramName));
                      kbSubmeth = encodeString(TSBString.assign(paramValue));
                      ssh2SendUserauthInfoRequest(kbLang, kbSubmeth, SBUtils.emptyArray(), FKeyboardRequests, responseMask);
                    }
                    else
                    {
                      if ((FOnAuthBanner.method.code != null) && (FBannerSendStage.fpcOrdinal() == 2))
                        ssh2SendUserauthBanner();
                      ssh2SendUserauthFailure(ssh2FormatSupportedAuthTypes(), false);
                    }
                  }
                  else
                  {
                    if ((FOnAuthBanner.method.code != null) && (FBannerSendStage.fpcOrdinal() == 2))
                      ssh2SendUserauthBanner();
                    ssh2SendUserauthFailure(ssh2FormatSupportedAuthTypes(), false);
                  }
                }
                finally
                {
                  Object[] a = new Object[1];
                  a[0] = methods;
                  SBUtils.freeAndNil(a);
                  methods = (TElStringList)a[0];
                  Object[] b = new Object[1];
                  b[0] = responseMask;
                  SBUtils.freeAndNil(b);
                  responseMask = (TElBits)b[0];
                }
              }
              else
              {
                if ((FOnAuthBanner.method.code != null) && (FBannerSendStage.fpcOrdinal() == 2))
                  ssh2SendUserauthBanner();
                ssh2SendUserauthFailure(ssh2FormatSupportedAuthTypes(), false);
              }

              break;
            default:
              if ((FOnAuthBanner.method.code != null) && (FBannerSendStage.fpcOrdinal() == 2))
                ssh2SendUserauthBanner();
              ssh2SendUserauthFailure(ssh2FormatSupportedAuthTypes(), false);
          }
        }
        else
        {
          doAuthFailed(FSSH2LastUserauthMethod);

          if (FOnAuthBanner.method.code != null)
          {
            // On a refused attempt, the banner goes out for method 0 only at stage ordinal 0, and
            // for any other method only at stage ordinal 2.
            if ((FSSH2LastUserauthMethod == 0) && (FBannerSendStage.fpcOrdinal() == 0))
            {
              ssh2SendUserauthBanner();
            }
            else
            {
              if ((FSSH2LastUserauthMethod != 0) && (FBannerSendStage.fpcOrdinal() == 2))
                ssh2SendUserauthBanner();
            }
          }

          ssh2SendUserauthFailure(ssh2FormatSupportedAuthTypes(), false);
        }
      }
      else
      {
        // For any other service, failure is sent without calling doAuthAttempt or doAuthFailed.
        ssh2SendUserauthFailure(ssh2FormatSupportedAuthTypes(), false);
      }
    }
    finally
    {
      // References are dropped on every exit, including early returns after a close.
      userBuf = null;
      serviceBuf = null;
      methodBuf = null;
      passwordBuf = null;
      clientHostBuf = null;
      clientUserBuf = null;
      newPasswordBuf = null;
      signatureBuf = null;
      kbLang = null;
      kbSubmeth = null;
      paramName = null;
      paramValue = null;
    }
  }

    /**
     * Is used internally to retrieve the tunnel connection by its local channel.
     */
    protected final TElSSHServerTunnelConnection ssh2GetTunnelConnectionByLocalChannel(int LocalChannel) {
        TElSSHServerTunnelConnection result = null;
        int i = 0;
        // A linear scan that returns the first match, or null if none matches. Every item in
        // FChannels is assumed to be a TElSSHServerTunnelConnection.
        for (int stop = FChannels.getCount() - 1; i <= stop; i++) {
            if (((TElSSHServerTunnelConnection) FChannels.getItem(i)).getLocalChannel() == LocalChannel) {
                result = (TElSSHServerTunnelConnection) FChannels.getItem(i);
                break;
            }
        }
        return result;
    }

    /**
     * Is used internally to retrieve the tunnel connection by its remote channel.
     */
    protected final TElSSHServerTunnelConnection ssh2GetTunnelConnectionByRemoteChannel(int RemoteChannel) {
        TElSSHServerTunnelConnection result = null;
        int i = 0;
        // Before confirmation, connections hold a remote channel of -1, so a lookup for -1 can
        // match an unconfirmed channel.
        for (int stop = FChannels.getCount() - 1; i <= stop; i++) {
            if (((TElSSHServerTunnelConnection) FChannels.getItem(i)).getRemoteChannel() == RemoteChannel) {
                result = (TElSSHServerTunnelConnection) FChannels.getItem(i);
                break;
            }
        }
        return result;
    }

    /**
     * Is used internally to parse the SSH_MSG_CHANNEL_OPEN_CONFIRMATION packet received from the client.
     */
    protected final void ssh2ParseClientChannelOpenConfirmation(byte[] Buffer, int Size) {
        TElSSHServerTunnelConnection conn = null;
        int LocalChannel = 0;
        int RemoteChannel = 0;
        int RemoteWinSize = 0;
        int RemotePacketSize = 0;
        // The packet is dumped only when a dumper exists and its level is above zero.
        if (SBDumper.dumper() != null && SBDumper.dumper().getLevel().fpcOrdinal() != 0) {
            doDebug("Executing SSH2ParseClientChannelOpenConfirmation", 2);
            (SBDumper.dumper()).writeBinary(TSBDumperDetailLevel.ddlDebug, getInternalObjectID(), "SSH", "SBSSHServer",
                    "TElSSHServer", "SSH2ParseClientChannelOpenConfirmation", Buffer, 0, Size);
        }
        try {
            LocalChannel = SBSSHUtils.readLength(Buffer, 1, Size);
            RemoteChannel = SBSSHUtils.readLength(Buffer, 5, Size);
            RemoteWinSize = SBSSHUtils.readLength(Buffer, 9, Size);
            RemotePacketSize = SBSSHUtils.readLength(Buffer, 13, Size);
        } catch (java.lang.Exception e) {
            // If the default handler claims the exception, it propagates. Otherwise a read past
            // the packet end is treated as a malformed packet and the connection is closed.
            if (SBBaseClasses.defaultExceptionHandler(e, getInternalObjectID())) {
                throw e;
            }
            doError(6);
            closeByError(2, "Invalid packet");
            return;
        }
        conn = ssh2GetTunnelConnectionByLocalChannel(LocalChannel);
        // A remote channel of -1 marks a channel the server opened that the client has not yet
        // confirmed. An unknown channel, or a second confirmation for the same channel, is treated
        // as a protocol error.
        if ((conn == null) || (conn.getRemoteChannel() != -1)) {
            doError(6);
            closeByError(2, "Invalid packet");
            return;
        }
        conn.setRemoteChannel(RemoteChannel);
        conn.setWindowSize(RemoteWinSize);
        conn.setMaxPacketSize(RemotePacketSize);
        // Only server-opened forwardings and X11 channels raise an event. Other confirmations just
        // record the remote parameters.
        if (!conn.FServerPF) {
            if (conn.FX11F) {
                if (FOnOpenX11Forwarding.method.code != null) {
                    FOnOpenX11Forwarding.invoke(this, conn, conn.FX11Host, conn.FX11Port);
                }
            }
        } else {
            if (FOnOpenServerForwarding.method.code != null) {
                FOnOpenServerForwarding.invoke(this, conn);
            }
        }
    }

    /**
     * Is used internally to parse the SSH_MSG_CHANNEL_SUCCESS packet received from the client.
     */
    protected final void ssh2ParseClientChannelSuccess(byte[] Buffer, int Size) {
        TElSSHServerTunnelConnection conn = null;
        int LocalChannel = 0;
        if (SBDumper.dumper() != null && SBDumper.dumper().getLevel().fpcOrdinal() != 0) {
            doDebug("Executing SSH2ParseClientChannelSuccess", 2);
            (SBDumper.dumper()).writeBinary(TSBDumperDetailLevel.ddlDebug, getInternalObjectID(), "SSH", "SBSSHServer",
                    "TElSSHServer", "SSH2ParseClientChannelSuccess", Buffer, 0, Size);
        }
        try {
            LocalChannel = SBSSHUtils.readLength(Buffer, 1, Size);
        } catch (java.lang.Exception e) {
            if (SBBaseClasses.defaultExceptionHandler(e, getInternalObjectID())) {
                throw e;
            }
            doError(6);
            closeByError(2, "Invalid packet");
            return;
        }
        conn = ssh2GetTunnelConnectionByLocalChannel(LocalChannel);
        // Success messages carry no payload beyond the channel. Only the channel's existence is
        // checked.
        if (conn == null) {
            doError(6);
            closeByError(2, "Invalid packet");
        }
    }

    /**
     * Is used internally to parse the SSH_MSG_CHANNEL_FAILURE packet received from the client.
     */
    protected final void ssh2ParseClientChannelFailure(byte[] Buffer, int Size) {
        if (SBDumper.dumper() != null && SBDumper.dumper().getLevel().fpcOrdinal() != 0) {
            doDebug("Executing SSH2ParseClientChannelFailure", 2);
            (SBDumper.dumper()).writeBinary(TSBDumperDetailLevel.ddlDebug, getInternalObjectID(), "SSH", "SBSSHServer",
                    "TElSSHServer", "SSH2ParseClientChannelFailure", Buffer, 0, Size);
        }
        try {
            // Only checks that the channel field is present. The channel number itself is not
            // used.
            SBSSHUtils.readLength(Buffer, 1, Size);
        } catch (java.lang.Exception e) {
            if (SBBaseClasses.defaultExceptionHandler(e, getInternalObjectID())) {
                throw e;
            }
            doError(6);
            closeByError(2, "Invalid packet");
        }
    }

    /**
     * Is used internally to parse the SSH_MSG_CHANNEL_DATA packet received from the client.
     */
    protected final void ssh2ParseClientChannelData(byte[] Buffer, int Size) {
        TElSSHServerTunnelConnection conn = null;
        int LocalChannel = 0;
        int DataSize = 0;
        byte[] Data = new byte[0];
        if (SBDumper.dumper() != null && SBDumper.dumper().getLevel().fpcOrdinal() != 0) {
            doDebug("Executing SSH2ParseClientChannelData", 2);
            (SBDumper.dumper()).writeBinary(TSBDumperDetailLevel.ddlDebug, getInternalObjectID(), "SSH", "SBSSHServer",
                    "TElSSHServer", "SSH2ParseClientChannelData", Buffer, 0, Size);
        }
        try {
            LocalChannel = SBSSHUtils.readLength(Buffer, 1, Size);
            DataSize = SBSSHUtils.readLength(Buffer, 5, Size);
        } catch (java.lang.Exception e) {
            if (SBBaseClasses.defaultExceptionHandler(e, getInternalObjectID())) {
                throw e;
            }
            doError(6);
            closeByError(2, "Invalid packet");
            return;
        }
        conn = ssh2GetTunnelConnectionByLocalChannel(LocalChannel);
        // The payload starts at offset 9 (type byte, 4-byte channel, 4-byte length), so the
        // declared length must fit in what remains. For example, with Size 20 at most 11 bytes are
        // accepted.
        if ((DataSize < 0) || (DataSize > Size - 9)) {
            doError(6);
            closeByError(2, "Invalid packet");
            return;
        }
        // Data for an unknown channel is dropped without error once its length has been validated.
        if (conn != null) {
            if (!conn.getExternalDataWindowMgmt()) {
                // The received bytes are charged against the local window before the data is
                // delivered. This is skipped when the connection manages its window externally.
                conn.setLocalWindowSize(conn.getLocalWindowSize() - DataSize);
                // For example, a window of 1000 with a 600-byte packet leaves 400. If
                // FMinWindowSize is 512, the window grows by FDefaultWindowSize and the same
                // amount is announced to the client, so the two sides keep matching counts.
                if (conn.getLocalWindowSize() < FMinWindowSize) {
                    conn.setLocalWindowSize(conn.getLocalWindowSize() + FDefaultWindowSize);
                    ssh2SendChannelWindowAdjust(conn.getRemoteChannel(), FDefaultWindowSize);
                }
            }
            // The payload is copied into an array of exactly DataSize bytes, so the handler never
            // sees the rest of Buffer. A DataSize of 0 yields an empty array.
            Data = (byte[]) system.fpc_setlength_dynarr_generic(Data, new byte[DataSize], false, true);
            SBBufferUtils.sbMove(Buffer, 9, Data, 0, DataSize);
            conn.doData(Data);
            // release the buffer through a one-element holder (var parameter)
            byte[][] DataRef = new byte[1][];
            // Data is handed to releaseArray once doData returns, so handlers should not keep the
            // array beyond the call.
            system.fpc_initialize_array_dynarr(DataRef, 0);
            DataRef[0] = Data;
            SBUtils.releaseArray(DataRef);
            Data = DataRef[0];
        }
    }

    /**
     * Is used internally to parse the SSH_MSG_CHANNEL_EXTENDED_DATA packet received from the client.
     */
    protected final void ssh2ParseClientChannelExtendedData(byte[] Buffer, int Size) {
        TElSSHServerTunnelConnection conn;
        conn = null;
        int LocalChannel = 0;
        int DataSize = 0;
        byte[] Data = new byte[0];
        if (SBDumper.dumper() != null && SBDumper.dumper().getLevel().fpcOrdinal() != 0) {
            (SBDumper.dumper()).writeBinary(TSBDumperDetailLevel.ddlDebug, getInternalObjectID(), "SSH", "SBSSHServer",
                    "TElSSHServer", "SSH2ParseClientChannelExtendedData", Buffer, 0, Size);
        }
        try {
            LocalChannel = SBSSHUtils.readLength(Buffer, 1, Size);
        } catch (java.lang.Exception e) {
            if (SBBaseClasses.defaultExceptionHandler(e, getInternalObjectID())) {
                throw e;
            }
            doError(6);
            closeByError(2, "Invalid packet");
            return;
        }
        conn = ssh2GetTunnelConnectionByLocalChannel(LocalChannel);
        try {
            // data type code, read but not used
            SBSSHUtils.readLength(Buffer, 5, Size);
            DataSize = SBSSHUtils.readLength(Buffer, 9, Size);
            // Data for an unknown channel is dropped before its length is checked.
            if (conn == null) {
                return;
            }
        } catch (java.lang.Exception e) {
            if (SBBaseClasses.defaultExceptionHandler(e, getInternalObjectID())) {
                throw e;
            }
            doError(6);
            closeByError(2, "Invalid packet");
            return;
        }
        // Extended data has one more 4-byte field, so the payload starts at 13. For example, with
        // Size 20 at most 7 bytes are accepted.
        if ((DataSize < 0) || (DataSize > Size - 13)) {
            doError(6);
            closeByError(2, "Invalid packet");
            return;
        }
        Data = (byte[]) system.fpc_setlength_dynarr_generic(Data, new byte[DataSize], false, true);
        SBBufferUtils.sbMove(Buffer, 13, Data, 0, DataSize);
        conn.doExtendedData(Data);
        // release the buffer through a one-element holder (var parameter)
        byte[][] DataRef = new byte[1][];
        system.fpc_initialize_array_dynarr(DataRef, 0);
        DataRef[0] = Data;
        SBUtils.releaseArray(DataRef);
        Data = DataRef[0];
    }

	/**
	 * Parses a client channel open: a message type byte, the channel type string, then the sender
	 * channel, initial window size and maximum packet size as 4-byte values. Each supported type
	 * is confirmed only after its handler agrees, and its open event fires only after the
	 * confirmation is sent.
	 */
	protected final void ssh2ParseClientChannelOpen(byte[] data, int length)
	{
		try
		{
			int senderChannelInt = 0;
			int initWindowSizeInt = 0;
			int maxPacketSizeInt = 0;
			int rem = 0;
			int port = 0;
			int origPort = 0;
			String channelType = "";
			String str = "";
			String origHost = "";
			TElSSHServerTunnelConnection connection = null;
			TSBString hostToConnect = new TSBString();
			TSBInteger portToConnect = new TSBInteger();

			String fname = "SSH2ParseClientChannelOpen";
			// The packet is dumped only when a dumper is installed and its level is above zero.
			if (SBDumper.dumper() != null && SBDumper.dumper().getLevel().fpcOrdinal() != 0)
			{
				doDebug("Executing " + fname, 2);
				SBDumper.dumper().writeBinary(TSBDumperDetailLevel.ddlDebug, getInternalObjectID(), "SSH", "SBSSHServer", "TElSSHServer", fname, data, 0, length);
			}

			try
			{
				try
				{
					// channel type
					channelType = SBUtils.stringOfBytes(SBSSHUtils.readBuffer(data, 1, length));
					// Offset 1 skips the message type byte and 4 more skip the string's length
					// prefix; for "session" the sender channel starts at 1 + 4 + 7 = 12.
					rem = (channelType != null ? channelType.length() : 0) + 5;
					// sender channel
					senderChannelInt = SBSSHUtils.readLength(data, rem, length);
					rem += 4;
					// init window size
					initWindowSizeInt = SBSSHUtils.readLength(data, rem, length);
					rem += 4;
					// max packet size
					maxPacketSizeInt = SBSSHUtils.readLength(data, rem, length);
					rem += 4;
				}
				catch (Exception e)
				{
					// Exceptions the default handler claims are rethrown; any other read failure
					// means a malformed packet and closes the connection.
					if (SBBaseClasses.defaultExceptionHandler(e, getInternalObjectID()))
					{
						throw e;
					}
					doError(6);
					closeByError(2, "Invalid packet");
					return;
				}

				if (SBStrUtils.compareStr(channelType, "session") == 0)
				{
					// default failure reason, the handler may override it
					FAdditionalSettings.FOperationStatusCode = 1;
					FAdditionalSettings.FOperationStatusString = "Forbidden";
					if (!doBeforeOpenSession())
					{
						// No local channel exists yet, so the failure is addressed to the client's
						// sender channel and carries an empty language tag.
						ssh2SendChannelOpenFailure(senderChannelInt, FAdditionalSettings.FOperationStatusCode, SBStrUtils.strToUTF8(FAdditionalSettings.FOperationStatusString), SBUtils.emptyArray());
						return;
					}

					TElSSHServerTunnelConnection[] connections = {null};
					ssh2CreateChannel(null, connections);
					connection = connections[0];
					connection.setRemoteChannel(senderChannelInt);
					connection.setWindowSize(initWindowSizeInt);
					connection.setMaxPacketSize(maxPacketSizeInt);
					connection.FSessionRequested = true;

					// connection created. sending confirmation.
					ssh2SendChannelOpenConfirmation(connection.getRemoteChannel(), connection.getLocalChannel(), connection.getLocalWindowSize(), connection.getMaxPacketSize());
					// connection confirmed. informing application, that the channel is ready to use
					if (FOnOpenSession.method.code != null)
					{
						FOnOpenSession.invoke(this, connection);
					}

					return;
				}

				if (SBStrUtils.compareStr(channelType, "direct-tcpip") == 0)
				{
					try
					{
						// host to connect
						str = SBSSHUtils.readString(data, rem, length);
						// Steps over the 4-byte length prefix and the host string to reach the
						// port.
						rem = rem + 4 + (str != null ? str.length() : 0);
						// port to connect
						port = SBSSHUtils.readLength(data, rem, length);
						rem += 4;
						// read orig host
						origHost = SBSSHUtils.readString(data, rem, length);
						rem = rem + 4 + (origHost != null ? origHost.length() : 0);
						// read orig port
						origPort = SBSSHUtils.readLength(data, rem, length);
					}
					catch (Exception e)
					{
						if (SBBaseClasses.defaultExceptionHandler(e, getInternalObjectID()))
						{
							throw e;
						}
						doError(6);
						closeByError(2, "Invalid packet");
						return;
					}

					// Same default reason as for sessions; a handler that refuses without setting
					// its own reason sends "Forbidden".
					FAdditionalSettings.FOperationStatusCode = 1;
					FAdditionalSettings.FOperationStatusString = "Forbidden";
					// The destination is passed in holders so the handler can change it before the
					// channel is created.
					TSBString.assign(str).fpcDeepCopy(hostToConnect);
					TSBInteger.assign(port).fpcDeepCopy(portToConnect);
					if (!doBeforeOpenClientForwarding(hostToConnect, portToConnect, origHost, origPort))
					{
						ssh2SendChannelOpenFailure(senderChannelInt, FAdditionalSettings.FOperationStatusCode, SBStrUtils.strToUTF8(FAdditionalSettings.FOperationStatusString), SBUtils.emptyArray());
						return;
					}

					// the handler may have changed the destination
					str = TSBString.assign(hostToConnect);
					port = TSBInteger.assign(portToConnect);

					// create connection
					TElSSHServerTunnelConnection[] connections = {null};
					ssh2CreateChannel(null, connections);
					connection = connections[0];
					connection.setRemoteChannel(senderChannelInt);
					connection.setWindowSize(initWindowSizeInt);
					connection.setMaxPacketSize(maxPacketSizeInt);
					connection.FPFOrigHost = origHost;
					connection.FPFOrigPort = origPort;

					// connection created. sending confirmation.
					ssh2SendChannelOpenConfirmation(connection.getRemoteChannel(), connection.getLocalChannel(), connection.getLocalWindowSize(), connection.getMaxPacketSize());
					// connection confirmed. informing application, that the channel is ready to use
					if (FOnOpenClientForwarding.method.code != null)
					{
						FOnOpenClientForwarding.invoke(this, connection, str, port, origHost, origPort);
					}

					return;
				}

				if (SBStrUtils.compareStr(channelType, "x11") == 0)
				{
					try
					{
						// read orig host
						origHost = SBSSHUtils.readString(data, rem, length);
						rem = rem + 4 + (origHost != null ? origHost.length() : 0);
						// read orig port
						origPort = SBSSHUtils.readLength(data, rem, length);
					}
					catch (Exception e)
					{
						if (SBBaseClasses.defaultExceptionHandler(e, getInternalObjectID()))
						{
							throw e;
						}
						doError(6);
						closeByError(2, "Invalid packet");
						return;
					}

					FAdditionalSettings.FOperationStatusCode = 1;
					FAdditionalSettings.FOperationStatusString = "Forbidden";
					if (!doBeforeOpenX11Forwarding(origHost, origPort))
					{
						ssh2SendChannelOpenFailure(senderChannelInt, FAdditionalSettings.FOperationStatusCode, SBStrUtils.strToUTF8(FAdditionalSettings.FOperationStatusString), SBUtils.emptyArray());
						return;
					}

					// create connection
					TElSSHServerTunnelConnection[] connections = {null};
					ssh2CreateChannel(null, connections);
					connection = connections[0];
					connection.setRemoteChannel(senderChannelInt);
					connection.setWindowSize(initWindowSizeInt);
					connection.setMaxPacketSize(maxPacketSizeInt);

					// connection created. sending confirmation.
					ssh2SendChannelOpenConfirmation(connection.getRemoteChannel(), connection.getLocalChannel(), connection.getLocalWindowSize(), connection.getMaxPacketSize());
					// connection confirmed. informing application, that the channel is ready to use
					if (FOnOpenX11Forwarding.method.code != null)
					{
						FOnOpenX11Forwarding.invoke(this, connection, origHost, origPort);
					}

					return;
				}

				// Any other type is refused with SSH_OPEN_UNKNOWN_CHANNEL_TYPE (RFC 4254, section 5.1).
				ssh2SendChannelOpenFailure(senderChannelInt, 3, SBStrUtils.strToUTF8("Unknown channel type"), SBUtils.emptyArray());
			}
			finally
			{
				// Runs on every exit, including the early returns after a failure reply or a
				// protocol error.
				String[] __dummy__ = {channelType};
				SBUtils.releaseString(__dummy__);
				channelType = __dummy__[0];
				String[] __dummy____1__ = {str};
				SBUtils.releaseString(__dummy____1__);
				str = __dummy____1__[0];
				String[] __dummy____2__ = {origHost};
				SBUtils.releaseString(__dummy____2__);
				origHost = __dummy____2__[0];
			}
		}
		catch (Throwable ex)
		{
			throw rethrow$(ex);
		}
	}

	/**
	 * Handles the client's refusal of a channel this server asked to open; the recipient channel
	 * in the message is our local channel number.
	 */
	protected final void ssh2ParseClientChannelOpenFailure(byte[] data, int length)
	{
		try
		{
			int senderChannel = 0;
			byte[] data1 = new byte[0];
			TElSSHTunnelConnection connection = null;
			String fname = "SSH2ParseClientChannelOpenFailure";

			if (SBDumper.dumper() != null && SBDumper.dumper().getLevel().fpcOrdinal() != 0)
			{
				doDebug("Executing " + fname, 2);
				SBDumper.dumper().writeBinary(TSBDumperDetailLevel.ddlDebug, getInternalObjectID(), "SSH", "SBSSHServer", "TElSSHServer", fname, data, 0, length);
			}

			try
			{
				try
				{
					// recipient channel
					senderChannel = SBSSHUtils.readLength(data, 1, length);
					// reason code
					SBSSHUtils.readLength(data, 5, length);
					// description
					data1 = SBSSHUtils.readBuffer(data, 9, length);
					if ((data1 != null ? data1.length : 0) > 0)
					{
						doDataDebug(data1);
					}

					// destroy connection
					connection = ssh2GetTunnelConnectionByLocalChannel(senderChannel);
					// A failure for a channel this server never opened is treated as a protocol
					// error.
					if (connection == null)
					{
						doError(6);
						closeByError(2, "Invalid packet");
						return;
					}

					if (getOnServerForwardingFailed().method.code != null)
					{
						getOnServerForwardingFailed().invoke(this, connection.getData());
					}

					// The connection leaves the channel list before it is freed, so later lookups
					// by channel number no longer find it.
					FChannels.remove(connection);
					if (!connection.FLockFlag)
					{
						Object[] objects = {connection};
						SBUtils.freeAndNil(objects);
					}

					else
					{
						// the connection is in use, it is released later
						connection.FDirtyFlag = true;
					}
				}
				finally
				{
					byte[][] __dummy__ = {data1};
					SBUtils.releaseArray(__dummy__);
					data1 = __dummy__[0];
				}
			}
			catch (Exception e)
			{
				if (SBBaseClasses.defaultExceptionHandler(e, getInternalObjectID()))
				{
					throw e;
				}
				else
				{
					doError(6);
					closeByError(2, "Invalid packet");
				}
			}
		}
		catch (Throwable ex)
		{
			throw rethrow$(ex);
		}
	}

	/**
	 * Handles the client's EOF on a channel; the connection decides through eofSent whether the
	 * channel should now be closed from this side.
	 */
	protected final void ssh2ParseClientChannelEOF(byte[] data, int length)
	{
		int recipientChannel = 0;
		TElSSHServerTunnelConnection connection = null;
		TSBBoolean eofSent = new TSBBoolean();

		String fname = "SSH2ParseClientChannelEOF";
		if (SBDumper.dumper() != null && SBDumper.dumper().getLevel().fpcOrdinal() != 0)
		{
			doDebug("Executing " + fname, 2);
			SBDumper.dumper().writeBinary(TSBDumperDetailLevel.ddlDebug, getInternalObjectID(), "SSH", "SBSSHServer", "TElSSHServer", fname, data, 0, length);
		}

		// Starts false so a connection that leaves the flag untouched causes no close message.
		TSBBoolean.assign(false).fpcDeepCopy(eofSent);
		try
		{
			// recipient channel
			recipientChannel = SBSSHUtils.readLength(data, 1, length);
		}
		catch (Exception e)
		{
			if (SBBaseClasses.defaultExceptionHandler(e, getInternalObjectID()))
			{
				throw e;
			}
			else
			{
				doError(6);
				closeByError(2, "Invalid packet");
				return;
			}
		}

		connection = ssh2GetTunnelConnectionByLocalChannel(recipientChannel);
		if (connection != null)
		{
			// Once our close has been sent, an EOF needs no further action.
			if (!connection.getLocalChannelClosed())
			{
				connection.doEOF(eofSent);
				if (TSBBoolean.assign(eofSent))
				{
					ssh2SendChannelClose(connection.getRemoteChannel());
					// Marked closed so the close message is not sent a second time when the
					// client's close arrives.
					connection.setLocalChannelClosed(true);
				}

			}

		}

		else
		{
			doError(6);
			closeByError(2, "Invalid packet");
		}

	}

	/**
	 * Handles the client's close: replies with our own close unless it was already sent, then
	 * destroys the channel.
	 */
	protected final void ssh2ParseClientChannelClose(byte[] data, int length)
	{
		int recipientChannel = 0;
		TElSSHServerTunnelConnection connection = null;
		String fname = "SSH2ParseClientChannelClose";
		if (SBDumper.dumper() != null && SBDumper.dumper().getLevel().fpcOrdinal() != 0)
		{
			doDebug("Executing " + fname, 2);
			SBDumper.dumper().writeBinary(TSBDumperDetailLevel.ddlDebug, getInternalObjectID(), "SSH", "SBSSHServer", "TElSSHServer", fname, data, 0, length);
		}

		try
		{
			// recipient channel
			recipientChannel = SBSSHUtils.readLength(data, 1, length);
		}
		catch (Exception e)
		{
			if (SBBaseClasses.defaultExceptionHandler(e, getInternalObjectID()))
			{
				throw e;
			}
			else
			{
				doError(6);
				closeByError(2, "Invalid packet");
				return;
			}
		}

		connection = ssh2GetTunnelConnectionByLocalChannel(recipientChannel);
		if (connection != null)
		{
			// Set before destroying so the connection records that both directions are finished.
			connection.setRemoteChannelClosed(true);
			if (!connection.getLocalChannelClosed())
			{
				ssh2SendChannelClose(connection.getRemoteChannel());
				connection.setLocalChannelClosed(true);
			}

			ssh2DestroyChannel(connection);
		}

		else
		{
			doError(6);
			closeByError(2, "Invalid packet");
		}

	}

	// raises the silent exception used inside ssh2ParseClientChannelRequest
	public static final void $ssh2ParseClientChannelRequest$2071$raiseSpecException(TSSH2ParseClientChannelRequestFrame nestedVars)
	{
		throw new EElSSHSilentException("Internally used and handled exception. Please ignore.");
	}

	
	//Processes incoming SSH2_MSG_CHANNEL_REQUEST packets and raises corresponding events
	protected final void ssh2ParseClientChannelRequest(byte[] buffer, int buffer_len) 
	{
		try
		{
			// Every holder starts as an empty value so the finally block can release all of them
			// even after an early return from any branch.
			byte[] reqName = new byte[0];
			byte[] term_mode_bits = new byte[0];
			byte[] pty_modes = new byte[0];
			byte[] cmd = new byte[0];
			byte[] sig = new byte[0];
			String StrCmd = "";
			String x11_auth_protocol = "";
			String x11_auth_cookie = "";
			int remoteChan = 0;
			int startpos = 0;
			boolean wantReply = false;
			TElSSHServerTunnelConnection conn = null;
			boolean requestResult = false;
			TSSHChannelType conType = TSSHChannelType.ctNone;
			TSBString strCmdHolder = new TSBString();
			TSSH2ParseClientChannelRequestFrame nestedVars = new TSSH2ParseClientChannelRequestFrame();

			boolean doCallMethod = false;

			// The raw packet is dumped only when a dumper exists and its level is non-zero.
			if (SBDumper.dumper() != null && SBDumper.dumper().getLevel().fpcOrdinal() != 0)
			{
				doDebug("Executing SSH2ParseClientChannelRequest", 2);
				TElDumper dumper = SBDumper.dumper();
				dumper.writeBinary(TSBDumperDetailLevel.ddlDebug, getInternalObjectID(), "SSH", "SBSSHServer", "TElSSHServer", "SSH2ParseClientChannelRequest", buffer, 0, buffer_len);
			}

			try
			{
				try
				{
					// Fixed layout: the channel number is at offset 1, the request name (4-byte
					// length plus bytes) is at 5, and want_reply follows the name. For "shell" (5
					// bytes), want_reply is at 14 and the request data starts at 15.
					remoteChan = SBSSHUtils.readLength(buffer, 1, buffer_len);
					reqName = SBSSHUtils.readBuffer(buffer, 5, buffer_len);
					int reqNameLen = (reqName != null) ? reqName.length : 0;
					wantReply = SBSSHUtils.readBoolean(buffer, 9 + reqNameLen, buffer_len);

					// Request-specific fields start right after the one-byte want_reply flag.
					startpos = 10 + reqNameLen;
				}
				catch (Exception ex)
				{
					// A truncated header is not answered on the channel. It closes the whole
					// connection unless the default handler asks for a rethrow.
					if (SBBaseClasses.defaultExceptionHandler(ex, getInternalObjectID()))
						throw ex;
					
					doError(6);
					closeByError(2, "Invalid packet");
					return;
				}

				if (SBBufferUtils.compareContent(reqName, SBSSHConstants.SSH_CONST_BUF_PTY_REQ))
				{
					int cols;
					int rows;
					int width;
					int height;
					try
					{
						// The first string is stored as the terminal type. With "pty-req" (7
						// bytes), startpos is 17; for "xterm", cols sits at 26, rows at 30, width
						// at 34, height at 38, and the mode string at 42.
						term_mode_bits = SBSSHUtils.readBuffer(buffer, startpos, buffer_len);

						// Skips the 4-byte length prefix as well as the string itself.
						startpos += ((term_mode_bits != null) ? term_mode_bits.length : 0) + 4;
						cols = SBSSHUtils.readLength(buffer, startpos, buffer_len);
						rows = SBSSHUtils.readLength(buffer, startpos + 4, buffer_len);
						width = SBSSHUtils.readLength(buffer, startpos + 8, buffer_len);
						height = SBSSHUtils.readLength(buffer, startpos + 12, buffer_len);

						pty_modes = SBSSHUtils.readBuffer(buffer, startpos + 16, buffer_len);

						ssh2DecodePtyModes(pty_modes, FTermInfo);
						FTermInfo.setCols(cols);
						FTermInfo.setRows(rows);
						FTermInfo.setWidth(width);
						FTermInfo.setHeight(height);
						FTermInfo.setTerminalType(SBUtils.stringOfBytes(term_mode_bits));
					}
					catch (Exception ex)
					{
						if (SBBaseClasses.defaultExceptionHandler(ex, getInternalObjectID()))
							throw ex;
						
						doError(6);
						closeByError(2, "Invalid packet");
						return;
					}

					// The channel number from the packet is looked up as our local channel.
					// doTerminalRequest runs only when a session was requested on it.
					conn = ssh2GetTunnelConnectionByLocalChannel(remoteChan);
					requestResult = ((conn != null) && conn.FSessionRequested) && doTerminalRequest(conn, FTermInfo);
				}
				else
				{
					/* X11-forwarding */
					if (SBBufferUtils.compareContent(reqName, SBSSHConstants.SSH_CONST_BUF_X11_REQ))
					{
						boolean TmpBool;
						int ScreenNumber;
						try
						{
							// Fields are read in wire order: single-connection flag, protocol
							// string, cookie string, screen number. Each string advances by its
							// length plus the 4-byte prefix.
							TmpBool = SBSSHUtils.readBoolean(buffer, startpos, buffer_len);	/* single connection */

							startpos++;
							x11_auth_protocol = SBSSHUtils.readString(buffer, startpos, buffer_len);	/* x11 authentication protocol name */

							startpos += ((x11_auth_protocol != null) ? x11_auth_protocol.length() : 0) + 4;
							x11_auth_cookie = SBSSHUtils.readString(buffer, startpos, buffer_len);	/* x11 authentication cookie */
							startpos += ((x11_auth_cookie != null) ? x11_auth_cookie.length() : 0) + 4;

							ScreenNumber = SBSSHUtils.readLength(buffer, startpos, buffer_len);	/* x11 screen number */
						}
						catch (Exception ex)
						{
							if (SBBaseClasses.defaultExceptionHandler(ex, getInternalObjectID()))
								throw ex;
							
							doError(6);
							closeByError(2, "Invalid packet");
							return;
						}

						// X11 forwarding is decided without any channel lookup, so the reply block
						// below still needs a valid channel.
						requestResult = doX11ForwardingRequest(TmpBool, x11_auth_protocol, x11_auth_cookie, ScreenNumber);
					}
					else
					{
						/* Keepalive */
						if (SBBufferUtils.compareContent(reqName, SBSSHConstants.SSH_CONST_BUF_KEEPALIVE))
						{
		                    // Keepalive is never accepted; when a reply is wanted, the client gets
		                    // channel failure.
		                    requestResult = false;
		                }
		                else
		                {
		                    if (SBBufferUtils.compareContent(reqName, SBSSHConstants.SSH_CONST_BUF_ENV))
		                    {
		                        byte[] varNameBuf;
		                        String varName;
		                        String varVal;

		                        try
		                        {
		                            varNameBuf = SBSSHUtils.readBuffer(buffer, startpos, buffer_len);
		                            varName = decodeString(varNameBuf);
		                            // The value string begins after the name's 4-byte prefix and
		                            // bytes.
		                            varVal = decodeString(SBSSHUtils.readBuffer(buffer, startpos + 4 +
		                                    ((varNameBuf != null) ? varNameBuf.length : 0), buffer_len));
		                        }
		                        catch (Exception ex)
		                        {
		                            if (SBBaseClasses.defaultExceptionHandler(ex, getInternalObjectID()))
		                                throw ex;

		                            doError(6);
		                            closeByError(2, "Invalid packet");
		                            return;
		                        }

		                        conn = ssh2GetTunnelConnectionByLocalChannel(remoteChan);
		                        if (conn != null)
		                            doEnvironmentVariableReceived(conn, varName, varVal);

		                        // Accepted even for an unknown channel. With want_reply set, the
		                        // reply block then finds no channel and closes the connection.
		                        requestResult = true;
		                    }
		                    else /* shell/exec/subsystem/window-change/signal */
		                    {
		                        if (SBBufferUtils.compareContent(reqName, SBSSHConstants.SSH_CONST_BUF_SHELL))
		                        {
		                            conn = ssh2GetTunnelConnectionByLocalChannel(remoteChan);
		                            conType = TSSHChannelType.ctShell;

		                            // Shell, exec and subsystem are accepted only once per
		                            // channel, after a session was requested and before one
		                            // completed.
		                            if ((conn != null && !conn.FSessionCompleted && conn.FSessionRequested))
		                            {
		                                requestResult = doBeforeOpenShell(conn);
		                                doCallMethod = true;
		                            }
		                            else
		                            {
		                                // A second start on an already completed session is only
		                                // refused. A missing channel or one without a session
		                                // request closes the connection.
		                                if (conn == null || !conn.FSessionCompleted)
		                                {
		                                    closeByError(2, "Invalid channel ID");
		                                }
		                                requestResult = false;
		                            }
		                        }
		                        else
		                        {
		                            if (SBBufferUtils.compareContent(reqName, SBSSHConstants.SSH_CONST_BUF_EXEC))
		                            {
		                                try
		                                {
		                                    cmd = SBSSHUtils.readBuffer(buffer, startpos, buffer_len);

		                                    StrCmd = decodeString(cmd);
		                                }
		                                catch (Exception ex)
		                                {
		                                    if (SBBaseClasses.defaultExceptionHandler(ex, getInternalObjectID()))
		                                        throw ex;

		                                    doError(6);
		                                    closeByError(2, "Invalid packet");
		                                    return;
		                                }

		                                conn = ssh2GetTunnelConnectionByLocalChannel(remoteChan);
		                                conType = TSSHChannelType.ctCommand;

		                                if ((conn != null && !conn.FSessionCompleted && conn.FSessionRequested))
		                                {
		                                    // The command passes through strCmdHolder so the
		                                    // handler can replace it. OnOpenCommand receives the
		                                    // possibly changed text.
		                                    TSBString.assign(StrCmd).fpcDeepCopy(strCmdHolder);
		                                    requestResult = doBeforeOpenCommand(conn, strCmdHolder);
		                                    StrCmd = TSBString.assign(strCmdHolder);
		                                    doCallMethod = true;
		                                }
		                                else
		                                    requestResult = false;
		                            }
		                            else
		                            {
		                                if (SBBufferUtils.compareContent(reqName, SBSSHConstants.SSH_CONST_BUF_SUBSYSTEM))
		                                {
		                                    try
		                                    {
		                                        cmd = SBSSHUtils.readBuffer(buffer, startpos, buffer_len);

		                                        StrCmd = decodeString(cmd);
		                                    }
		                                    catch (Exception ex)
		                                    {
		                                        if (SBBaseClasses.defaultExceptionHandler(ex, getInternalObjectID()))
		                                            throw ex;

		                                        doError(6);
		                                        closeByError(2, "Invalid packet");
		                                        return;
		                                    }

		                                    conn = ssh2GetTunnelConnectionByLocalChannel(remoteChan);

		                                    if ((conn != null && !conn.FSessionCompleted && conn.FSessionRequested))
		                                    {
		                                        conType = TSSHChannelType.ctSubsystem;

		                                        //Check if the subsystem requested is in the allowed subsystems list
		                                        if (FAllowedSubsystems.indexOf(StrCmd) >= 0)
		                                        {
		                                            TSBString.assign(StrCmd).fpcDeepCopy(strCmdHolder);
		                                            requestResult = doBeforeOpenSubsystem(conn, strCmdHolder);
		                                            StrCmd = TSBString.assign(strCmdHolder);
		                                            doCallMethod = true;
		                                        }
		                                        else
		                                            requestResult = false;
		                                    }
		                                    else
		                                        requestResult = false;
		                                }
		                                else
		                                {
		                                    if (SBBufferUtils.compareContent(reqName, SBSSHConstants.SSH_CONST_BUF_WINDOW_CHANGE))
		                                    {
		                                        int Chars;
		                                        int Pixels;
		                                        int fromRow;
		                                        int toRow;
		                                        try
		                                        {
		                                            // Four uint32 fields are read in wire order and
		                                            // passed on to doWindowChanged in the same order.
		                                            Chars = SBSSHUtils.readLength(buffer, startpos, buffer_len);	// number of columns
		                                            Pixels = SBSSHUtils.readLength(buffer, startpos + 4, buffer_len);	// number of rows
		                                            fromRow = SBSSHUtils.readLength(buffer, startpos + 8, buffer_len);
		                                            toRow = SBSSHUtils.readLength(buffer, startpos + 12, buffer_len);
		                                        }
		                                        catch (Exception ex)
		                                        {
		                                            if (SBBaseClasses.defaultExceptionHandler(ex, getInternalObjectID()))
		                                                throw ex;

		                                            doError(6);
		                                            closeByError(2, "Invalid packet");
		                                            return;
		                                        }

		                                        conn = ssh2GetTunnelConnectionByLocalChannel(remoteChan);
		                                        if (conn != null)
		                                            conn.doWindowChanged(Chars, Pixels, fromRow, toRow);

		                                        requestResult = true;
		                                        // A window-change never gets a reply, whatever the
		                                        // client set.
		                                        wantReply = false;
		                                    }
		                                    else /* signal */
		                                    {
		                                        if (SBBufferUtils.compareContent(reqName, SBSSHConstants.SSH_CONST_BUF_SIGNAL))
		                                        {
		                                            try
		                                            {
		                                                // A signal asking for a reply skips reading the
		                                                // name through the silent exception caught below;
		                                                // it is still answered, not a reason to close.
		                                                if (wantReply == true)
		                                                    $ssh2ParseClientChannelRequest$2071$raiseSpecException(nestedVars);

		                                                sig = SBSSHUtils.readBuffer(buffer, startpos, buffer_len);
		                                            }
		                                            catch (EElSSHSilentException ex)
		                                            {
		                                            }
		                                            catch (Exception ex)
		                                            {
		                                                if (SBBaseClasses.defaultExceptionHandler(ex, getInternalObjectID()))
		                                                    throw ex;

		                                                doError(6);
		                                                closeByError(2, "Invalid packet");
		                                                return;
		                                            }

		                                            conn = ssh2GetTunnelConnectionByLocalChannel(remoteChan);
		                                            // Accepted only when the channel exists.
		                                            requestResult = (conn != null);
		                                        }
		                                        else
		                                        {
		                                            requestResult = false;
		                                        }
		                                    }
		                                }
		                            }
		                        }
		                    }
		                }
		            }
		        }

				if ( (wantReply == true) )
				{
					// Looked up again because the X11 and keepalive branches never set conn.
					conn = ssh2GetTunnelConnectionByLocalChannel(remoteChan);

					if (conn == null)
					{
						//No channel to reply on
						doError(102);
						closeByError(2, "Invalid packet");
					}
					else
					{
						// Replies go to the peer's channel number, not the number from the
						// request.
						if (requestResult == false)
							ssh2SendChannelFailure(conn.getRemoteChannel());
						else
							ssh2SendChannelSuccess(conn.getRemoteChannel());
					}
				}

				// Open events fire only after any success reply has been sent. This ordering lets
				// the client see the success before the handler starts using the channel.
				if ( (doCallMethod == true) && (requestResult == true) && (conn != null) )
				{
					if (conType == TSSHChannelType.ctShell)
					{
						if ( (FOnOpenShell.method.code != null) )
							FOnOpenShell.invoke(this, conn);
					}
					else if (conType == TSSHChannelType.ctCommand)
					{
						if ( (FOnOpenCommand.method.code != null) )
							FOnOpenCommand.invoke(this, conn, StrCmd);
					}
					else if (conType == TSSHChannelType.ctSubsystem)
					{
						if ( (FOnOpenSubsystem.method.code != null) )
							FOnOpenSubsystem.invoke(this, conn, StrCmd);
					}

					// Marking the session completed makes any later shell, exec or subsystem
					// request on this channel fail.
					conn.FSessionCompleted = true;
				}
			}
			finally
			{
				// Each value is wrapped in a one-element array because the release helpers take an
				// array slot rather than the bare value.
				byte[][] sigHolder = new byte[][] { sig };
				SBUtils.releaseArray(sigHolder);
				byte[][] reqNameHolder = new byte[][] { reqName };
				SBUtils.releaseArray(reqNameHolder);
				byte[][] cmdHolder = new byte[][] { cmd };
				SBUtils.releaseArray(cmdHolder);
				String[] protocolHolder = new String[] { x11_auth_protocol };
				SBUtils.releaseString(protocolHolder);
				String[] cookieHolder = new String[] { x11_auth_cookie };
				SBUtils.releaseString(cookieHolder);
				String[] strCmdRelease = new String[] { StrCmd };
				SBUtils.releaseString(strCmdRelease);
				byte[][] termTypeHolder = new byte[][] { term_mode_bits };
				SBUtils.releaseArray(termTypeHolder);
				byte[][] ptyModesHolder = new byte[][] { pty_modes };
				SBUtils.releaseArray(ptyModesHolder);
			}
		}
		catch (Throwable undeclared$)
		{
			// Every throwable, including checked exceptions rethrown by the inner handlers, leaves
			// through rethrow$, so the method needs no throws clause.
			throw rethrow$(undeclared$);
		}
	}

    /**
     * FOutBuffer holds the message code at index 5 and the payload from index 6. The length passed
     * to ssh2SendOnTransportLayer is the code byte plus the payload. Here that is 1 + 4 = 5.
     */
    protected final void ssh2SendChannelEOF(int channel)
    {
        if ((SBDumper.dumper() != null) && (SBDumper.dumper().getLevel().fpcOrdinal() != 0))
        {
            doDebug("Executing SSH2SendChannelEOF",2);
            SBDumper.dumper().writeString(TSBDumperDetailLevel.ddlTrace, getInternalObjectID(), "SSH", "SBSSHServer", "TElSSHServer", "SSH2SendChannelEOF", "");
        }

        // SSH_MSG_CHANNEL_EOF
        FOutBuffer[5] = 96;
        byte[] chan = SBBufferUtils.getByteArrayFromDWordBE(channel);
        SBBufferUtils.sbMove(chan, 0, FOutBuffer, 6, 4);

        // Clear sensitive data
        SBUtils.releaseArray(new byte[][] { chan });
        // The channel bytes are already in FOutBuffer, so releasing chan before sending does not
        // change the packet.
        ssh2SendOnTransportLayer(5);
    }

    /**
     * The payload is channel(4), request type string, want_reply false (1) and exit status(4). It
     * is sent as the payload length + 1 for the message code.
     */
    protected final void ssh2SendChannelExitStatus(int remoteChannel, int exitStatus)
    {
        if ((SBDumper.dumper() != null) && (SBDumper.dumper().getLevel().fpcOrdinal() != 0))
        {
            doDebug("Executing SSH2SendChannelExitStatus",2);
            SBDumper.dumper().writeString(TSBDumperDetailLevel.ddlTrace, getInternalObjectID(), "SSH", "SBSSHServer", "TElSSHServer", "SSH2SendChannelExitStatus", "");
        }

        // SSH_MSG_CHANNEL_REQUEST
        FOutBuffer[5] = 98;
        byte[] chan = SBBufferUtils.getByteArrayFromDWordBE(remoteChannel);
        byte[] bufType = SBSSHUtils.writeString(TByteArrayConst.assign(SBSSHConstants.SSH_CONST_BUF_EXIT_STATUS), false);
        byte[] bufReplyReqd = SBSSHUtils.writeBoolean(false);
        byte[] bufStatusCode = SBBufferUtils.getByteArrayFromDWordBE(exitStatus);
        byte[] buf = SBBufferUtils.sbConcatArrays(chan, bufType, bufReplyReqd, bufStatusCode);

        // Clear sensitive data
        SBUtils.releaseArray(new byte[][] { chan });
        SBUtils.releaseArray(new byte[][] { bufType });
        SBUtils.releaseArray(new byte[][] { bufReplyReqd });
        SBUtils.releaseArray(new byte[][] { bufStatusCode });
        int length = (buf != null) ? buf.length : 0;
        SBBufferUtils.sbMove(buf, 0, FOutBuffer, 6, length);

        // Clear sensitive data
        SBUtils.releaseArray(new byte[][] { buf });
        ssh2SendOnTransportLayer(length + 1);
    }

    protected final void ssh2SendChannelExitSignal(int remoteChannel, String signalName, String errorMessage, boolean coreDumped)
    {
        if ((SBDumper.dumper() != null) && (SBDumper.dumper().getLevel().fpcOrdinal() != 0))
        {
            doDebug("Executing SSH2SendChannelExitSignal",2);
            SBDumper.dumper().writeString(TSBDumperDetailLevel.ddlTrace, getInternalObjectID(), "SSH", "SBSSHServer", "TElSSHServer", "SSH2SendChannelExitSignal", "");
        }

        // SSH_MSG_CHANNEL_REQUEST
        FOutBuffer[5] = 98;
        byte[] signalNameStr = SBStrUtils.strToUTF8(signalName);
        byte[] errorMessageStr = SBStrUtils.strToUTF8(errorMessage);
        byte[][] bufs = new byte[7][];
        bufs[0] = SBBufferUtils.getByteArrayFromDWordBE(remoteChannel);
        bufs[1] = SBSSHUtils.writeString(TByteArrayConst.assign(SBSSHConstants.SSH_CONST_BUF_EXIT_SIGNAL), false);
        bufs[2] = SBSSHUtils.writeBoolean(false);
        bufs[3] = SBSSHUtils.writeString(signalNameStr, false);
        bufs[4] = SBSSHUtils.writeBoolean(coreDumped);
        bufs[5] = SBSSHUtils.writeString(errorMessageStr, false); // message
        // The language tag is always sent as an empty string.
        bufs[6] = SBSSHUtils.writeString(SBUtils.emptyArray(), false); // language
        byte[] buf = SBBufferUtils.sbConcatMultipleArrays(bufs);

        // Clear sensitive data
        {
            // This releases all seven parts, i = 0 through 6, after buf has been built from them.
            // The loop bound must match the size of bufs.
            int i = -1;

            do
            {
                ++i;
                byte[][] ref = { bufs[i] };
                SBUtils.releaseArray(ref);
                bufs[i] = ref[0];
            }
            while (!(i >= 6));
        }

        SBUtils.releaseArray(new byte[][] { signalNameStr });
        SBUtils.releaseArray(new byte[][] { errorMessageStr });
        // A null concatenation result is treated as an empty payload, so only the message code is
        // sent.
        int length = (buf != null) ? buf.length : 0;
        SBBufferUtils.sbMove(buf, 0, FOutBuffer, 6, length);

        // Clear sensitive data
        SBUtils.releaseArray(new byte[][] { buf });
        ssh2SendOnTransportLayer(length + 1);
    }

    /**
     * The first uint32 after the message code, at offset 1, is looked up among local channel
     * numbers. The uint32 at offset 5 is the number of bytes added to that channel's window. If no
     * connection matches, the message is ignored without an error.
     */
    protected final void ssh2ParseClientChannelWindowAdjust(byte[] Buffer, int BufferLength)
    {
        if ((SBDumper.dumper() != null) && (SBDumper.dumper().getLevel().fpcOrdinal() != 0))
        {
            doDebug("Executing SSH2ParseClientChannelWindowAdjust",2);
            SBDumper.dumper().writeBinary(TSBDumperDetailLevel.ddlDebug, getInternalObjectID(), "SSH", "SBSSHServer", "TElSSHServer", "SSH2ParseClientChannelWindowAdjust", Buffer, 0, BufferLength);
        }

        try
        {
            int remoteChannel = (int)SBSSHUtils.readLength(Buffer,1, BufferLength);
            int bytesToAdd = (int)SBSSHUtils.readLength(Buffer,5, BufferLength);
            TElSSHServerTunnelConnection connection = ssh2GetTunnelConnectionByLocalChannel(remoteChannel);
            if (connection != null)
            {
                // The increment adds to the window the client already granted, so each adjust
                // message widens the allowance by bytesToAdd.
                connection.setWindowSize((connection.getWindowSize()) + (bytesToAdd));

                // the transport layer will only send buffered data
                // that doesn't exceed the client's window size, therefore
                // these two methods will both simply try to send data that
                // has already been buffered.
                connection.sendExtendedData(SBUtils.emptyArray());
                connection.sendData(SBUtils.emptyArray());
            }
        }
        catch (java.lang.Exception E)
        {
            if (SBBaseClasses.defaultExceptionHandler(E, getInternalObjectID()))
                throw E;
            doError(6);
            this.closeByError(2, "Invalid packet");
        }
    }

    protected final void ssh2ParseClientGlobalRequest(byte[] Buffer, int BufferLength)
    {
        String requestName = "";
        String requestedHost = "";
        int requestedPort = 0;
        boolean replyNeeded = false;
        TSBInteger dynamicPort = new TSBInteger();
        dynamicPort.value = 0;

        if ((SBDumper.dumper() != null) && (SBDumper.dumper().getLevel().fpcOrdinal() != 0))
        {
            doDebug("Executing SSH2ParseClientGlobalRequest",2);
            SBDumper.dumper().writeBinary(TSBDumperDetailLevel.ddlDebug, getInternalObjectID(), "SSH", "SBSSHServer", "TElSSHServer", "SSH2ParseClientGlobalRequest", Buffer, 0, BufferLength);
        }

        try
        {
            // only the parsing stage is treated as a protocol error
            try
            {
                requestName = SBUtils.stringOfBytes(SBSSHUtils.readBuffer(Buffer,1, BufferLength));
                // The offset skips the message code (1), the string length prefix (4) and the
                // name, one byte per character. For "tcpip-forward" (13) this gives 1 + 4 + 13 =
                // 18, so want_reply is read at 18.
                int offset = 1 + 4 + (requestName == null ? 0 : requestName.length());
                replyNeeded = SBSSHUtils.readBoolean(Buffer,offset, BufferLength);
                if ((system.fpc_unicodestr_compare_equal(requestName, "tcpip-forward") == 0) || (system.fpc_unicodestr_compare_equal(requestName, "cancel-tcpip-forward") == 0))
                {
                    // The host string starts after the 1-byte want_reply flag. For a 9-character
                    // host and offset 18, the port is read at 18 + 1 + 4 + 9 = 32.
                    requestedHost = SBUtils.stringOfBytes(SBSSHUtils.readBuffer(Buffer,offset + 1, BufferLength));
                    offset += 1 + 4 + (requestedHost == null ? 0 : requestedHost.length());
                    requestedPort = (int)SBSSHUtils.readLength(Buffer,offset, BufferLength);
                }
                else if (system.fpc_unicodestr_compare_equal(requestName, "keep-alive@bitvise.com") == 0)
                {
                    // Both keepalive variants are answered here without checking replyNeeded.
                    // Other request names are answered below.
                    ssh2SendRequestSuccess(SBUtils.emptyArray());
                }
                else if (system.fpc_unicodestr_compare_equal(requestName, "keepalive@openssh.com") == 0)
                {
                    ssh2SendRequestFailure();
                }
            }
            catch (java.lang.Exception E)
            {
                if (SBBaseClasses.defaultExceptionHandler(E, getInternalObjectID()))
                    throw E;
                doError(6);
                this.closeByError(2, "Invalid packet");
                return;
            }
            // This stage is outside the inner try, so exceptions from the forwarding handlers
            // propagate instead of closing the connection.
            if (system.fpc_unicodestr_compare_equal(requestName, "tcpip-forward") == 0)
            {
                boolean doForward = doServerForwardingRequest(requestedHost, requestedPort, dynamicPort);
                // When a reply was requested: failure if the handler refused, success otherwise,
                // carrying the bound port when the client asked for port 0 (RFC 4254, section
                // 7.1). A dynamic port of 40000 goes out as the 4 big-endian bytes 00 00 9C 40.
                if ((requestedPort == 0) && (doForward) && (replyNeeded))
                {
                    byte[] buf = SBBufferUtils.getByteArrayFromDWordBE(dynamicPort.value);
                    ssh2SendRequestSuccess(buf);
                }
                else if (replyNeeded)
                {
                    if (doForward)
                        ssh2SendRequestSuccess(SBUtils.emptyArray());
                    else
                        ssh2SendRequestFailure();
                }
            }
            else if (system.fpc_unicodestr_compare_equal(requestName, "cancel-tcpip-forward") == 0)
            {
                doServerForwardingCancel(requestedHost, requestedPort);
                if (replyNeeded)
                    ssh2SendRequestSuccess(SBUtils.emptyArray());
            }
            // Any other request that wants a reply is refused; the keepalives were answered above.
            else if (replyNeeded && (system.fpc_unicodestr_compare_equal(requestName, "keep-alive@bitvise.com") != 0)
                    && (system.fpc_unicodestr_compare_equal(requestName, "keepalive@openssh.com") != 0))
                ssh2SendRequestFailure();
        }
        finally
        {
            SBUtils.releaseString(new String[] { requestName });
            SBUtils.releaseString(new String[] { requestedHost });
        }
    }

    /**
     * Replaces outChannel[0] with a new connection registered in FChannels and, if given, in the
     * tunnel. Its local channel number is the current FLastChannelIndex.
     */
    protected final void ssh2CreateChannel(TElCustomSSHTunnel tunnel, TElSSHServerTunnelConnection[] outChannel)
    {
        if ((SBDumper.dumper() != null) && (SBDumper.dumper().getLevel().fpcOrdinal() != 0))
        {
            doDebug("Executing SSH2CreateChannel",2);
            SBDumper.dumper().writeString(TSBDumperDetailLevel.ddlTrace, getInternalObjectID(), "SSH", "SBSSHServer", "TElSSHServer", "SSH2CreateChannel", "");
        }

        // deallocate the channel object, just in case...
        if (outChannel[0] != null)
        {
            Object[] channelRef = { outChannel[0] };
            SBUtils.freeAndNil(channelRef);
            outChannel[0] = (TElSSHServerTunnelConnection) channelRef[0];
        }

        // create server-side channel
        outChannel[0] = new TElSSHServerTunnelConnection();
        outChannel[0].FServerPF = false;
        outChannel[0].FServerPFLocalHost = "";
        outChannel[0].FServerPFLocalPort = 0;
        outChannel[0].FPFOrigHost = "";
        outChannel[0].FPFOrigPort = 0;
        outChannel[0].FX11F = false;
        outChannel[0].FSessionRequested = false;
        outChannel[0].FSessionCompleted = false;
        outChannel[0].setTunnel(tunnel);
        outChannel[0].setParent(this);

        outChannel[0].setLocalChannelClosed(false);
        outChannel[0].setRemoteChannelClosed(false);
        outChannel[0].setLocalChannel(FLastChannelIndex);
        // The remote channel stays -1 until it is set later. The local window starts at
        // FDefaultWindowSize.
        outChannel[0].setRemoteChannel(-1);
        outChannel[0].setInternalType(0);
        outChannel[0].setInternalState(0);
        outChannel[0].FAppDataCachedDuringKeyRenegotiation = false;
        outChannel[0].setMinWindowSize(FMinWindowSize);
        outChannel[0].setDefaultWindowSize(FDefaultWindowSize);
        outChannel[0].setLocalWindowSize(FDefaultWindowSize);

        // add the channel to the channel list
        FChannels.add(outChannel[0]);

        // add the channel to the tunnel
        if (tunnel != null)
            outChannel[0].getTunnel().addConnection(outChannel[0]);

        // get the new channel number
        FLastChannelIndex++;
    }

    protected final void ssh2SendChannelClose(int channel)
    {
        if ((SBDumper.dumper() != null) && (SBDumper.dumper().getLevel().fpcOrdinal() != 0))
        {
            doDebug("Executing SSH2SendChannelClose",2);
            SBDumper.dumper().writeString(TSBDumperDetailLevel.ddlTrace, getInternalObjectID(), "SSH", "SBSSHServer", "TElSSHServer", "SSH2SendChannelClose", "");
        }

        // SSH_MSG_CHANNEL_CLOSE
        FOutBuffer[5] = 97;
        byte[] chan = SBBufferUtils.getByteArrayFromDWordBE(channel);
        SBBufferUtils.sbMove(chan, 0, FOutBuffer, 6, 4);
        // The try/finally releases chan even if sending throws.
        try
        {
            ssh2SendOnTransportLayer(5);
        }
        finally
        {
            // Clear sensitive data
            SBUtils.releaseArray(new byte[][] { chan });
        }
    }

    /**
     * The channel advertises the connection's local channel number and local window size as the
     * sender channel and initial window.
     */
    protected final void ssh2SendChannelOpenForwardedTcpIp(TElSSHTunnelConnection tunnel, String w_FHost, int w_FPort, String w_FOrigHost, int w_FOrigPort)
    {
        if ((SBDumper.dumper() != null) && (SBDumper.dumper().getLevel().fpcOrdinal() != 0))
            SBDumper.dumper().writeString(TSBDumperDetailLevel.ddlTrace, getInternalObjectID(), "SSH", "SBSSHServer", "TElSSHServer", "SSH2SendChannelOpenForwardedTcpIp", "");
        // SSH_MSG_CHANNEL_OPEN
        FOutBuffer[5] = 90;
        byte[] hostBuf = SBUtils.bytesOfString(w_FHost);
        byte[] origHostBuf = SBUtils.bytesOfString(w_FOrigHost);
        byte[][] bufs = new byte[8][];
        bufs[0] = SBSSHUtils.writeString(TByteArrayConst.assign(SBSSHConstants.SSH_CONST_BUF_FORWARDED_TCPIP), false);
        bufs[1] = SBBufferUtils.getByteArrayFromDWordBE(((TElSSHServerTunnelConnection) tunnel).getLocalChannel());
        bufs[2] = SBBufferUtils.getByteArrayFromDWordBE(((TElSSHServerTunnelConnection) tunnel).getLocalWindowSize());
        // maximum packet size
        bufs[3] = SBBufferUtils.getByteArrayFromDWordBE(16384);
        bufs[4] = SBSSHUtils.writeString(hostBuf, false);
        bufs[5] = SBBufferUtils.getByteArrayFromDWordBE(w_FPort);
        bufs[6] = SBSSHUtils.writeString(origHostBuf, false);
        bufs[7] = SBBufferUtils.getByteArrayFromDWordBE(w_FOrigPort);
        byte[] buf = SBBufferUtils.sbConcatMultipleArrays(bufs);

        // Clear sensitive data
        {
            int i = -1;

            do
            {
                ++i;
                byte[][] ref = { bufs[i] };
                SBUtils.releaseArray(ref);
                bufs[i] = ref[0];
            }
            while (!(i >= 7));
        }

        SBUtils.releaseArray(new byte[][] { hostBuf });
        SBUtils.releaseArray(new byte[][] { origHostBuf });
        int length = (buf != null) ? buf.length : 0;
        SBBufferUtils.sbMove(buf, 0, FOutBuffer, 6, length);

        // Clear sensitive data
        SBUtils.releaseArray(new byte[][] { buf });
        ssh2SendOnTransportLayer(length + 1);
    }

    protected final void ssh2SendChannelOpenX11(TElSSHTunnelConnection tunnel, String w_FOrigHost, int w_FOrigPort)
    {
        if ((SBDumper.dumper() != null) && (SBDumper.dumper().getLevel().fpcOrdinal() != 0))
            SBDumper.dumper().writeString(TSBDumperDetailLevel.ddlTrace, getInternalObjectID(), "SSH", "SBSSHServer", "TElSSHServer", "SSH2SendChannelOpenX11", "");
        // SSH_MSG_CHANNEL_OPEN
        FOutBuffer[5] = 90;
        byte[] origHostBuf = SBUtils.bytesOfString(w_FOrigHost);
        byte[][] bufs = new byte[6][];
        bufs[0] = SBSSHUtils.writeString(TByteArrayConst.assign(SBSSHConstants.SSH_CONST_BUF_X11), false);
        bufs[1] = SBBufferUtils.getByteArrayFromDWordBE(((TElSSHServerTunnelConnection) tunnel).getLocalChannel());
        bufs[2] = SBBufferUtils.getByteArrayFromDWordBE(((TElSSHServerTunnelConnection) tunnel).getLocalWindowSize());
        bufs[3] = SBBufferUtils.getByteArrayFromDWordBE(((TElSSHServerTunnelConnection) tunnel).getMaxPacketSize());
        bufs[4] = SBSSHUtils.writeString(origHostBuf, false);
        bufs[5] = SBBufferUtils.getByteArrayFromDWordBE(w_FOrigPort);
        byte[] buf = SBBufferUtils.sbConcatMultipleArrays(bufs);

        // Clear sensitive data
        {
            // This runs over all six parts, i = 0 through 5. The bound must track the size of
            // bufs.
            int i = -1;

            do
            {
                ++i;
                byte[][] ref = { bufs[i] };
                SBUtils.releaseArray(ref);
                bufs[i] = ref[0];
            }
            while (!(i >= 5));
        }

        int length = (buf != null) ? buf.length : 0;
        SBBufferUtils.sbMove(buf, 0, FOutBuffer, 6, length);

        // Clear sensitive data
        SBUtils.releaseArray(new byte[][] { buf });
        ssh2SendOnTransportLayer(length + 1);
    }

	/**
	 * Sends CHANNEL_OPEN_CONFIRMATION (91) with four 4 byte big-endian fields: recipient channel,
	 * sender channel, initial window and maximum packet size.
	 */
	protected final void ssh2SendChannelOpenConfirmation(int recipientChannel, int senderChannel, int initialWindow,
			int maxPacket) {
		byte[][] aBuf = new byte[4][];
		
		if ((SBDumper.dumper() != null) && (SBDumper.dumper().getLevel().fpcOrdinal() != 0))
        	SBDumper.dumper().writeString(TSBDumperDetailLevel.ddlTrace, this.getInternalObjectID(), "SSH", "SBSSHServer", "TElSSHServer", "SSH2SendChannelOpenConfirmation", "");
        
		if ((SBDumper.dumper() != null) && (SBDumper.dumper().getLevel().fpcOrdinal() != 0))
			doDebug("Executing SSH2SendChannelOpenConfirmation", 2);
		
		// Byte 5 of FOutBuffer holds the message type and the payload starts at offset 6. The
		// length passed to ssh2SendOnTransportLayer is the payload plus this one type byte.
		FOutBuffer[5] = 91;
		aBuf[0] = SBBufferUtils.getByteArrayFromDWordBE(recipientChannel);
		aBuf[1] = SBBufferUtils.getByteArrayFromDWordBE(senderChannel);
		aBuf[2] = SBBufferUtils.getByteArrayFromDWordBE(initialWindow);
		aBuf[3]= SBBufferUtils.getByteArrayFromDWordBE(maxPacket);
		byte[] bufPtr = SBBufferUtils.sbConcatMultipleArrays(aBuf);
		
		for (int i = 0; i < aBuf.length; i++) {
			// releaseArray takes an array of references, and the entry is read back so aBuf holds
			// what releaseArray left there.
			byte[][] holder = new byte[][] { aBuf[i] };
			SBUtils.releaseArray(holder);
			aBuf[i] = holder[0];
		}
		
		int buflen = bufPtr != null? bufPtr.length: 0;
		SBBufferUtils.sbMove(bufPtr, 0, FOutBuffer, 6, buflen);
		byte[][] bufHolder = new byte[][] { bufPtr };
		SBUtils.releaseArray(bufHolder);
		bufPtr = bufHolder[0];
		// 16 payload bytes plus the type byte give 17.
		ssh2SendOnTransportLayer(buflen + 1);
	}

	/**
	 * Sends CHANNEL_OPEN_FAILURE (92): recipient channel and reason code as 4 byte values, then
	 * the description and language as SSH strings.
	 */
	protected final void ssh2SendChannelOpenFailure(int recipientChannel, int reasonCode, byte[] description, byte[] language) {
		byte[] bufPtr;
		byte[][] aBuf = new byte[4][];
		
		if ((SBDumper.dumper() != null) && (SBDumper.dumper().getLevel().fpcOrdinal() != 0))
        	SBDumper.dumper().writeString(TSBDumperDetailLevel.ddlTrace, this.getInternalObjectID(), "SSH", "SBSSHServer", "TElSSHServer", "SSH2SendChannelOpenFailure", "");

		if ((SBDumper.dumper() != null) && (SBDumper.dumper().getLevel().fpcOrdinal() != 0))
			doDebug("Executing SSH2SendChannelOpenFailure", 2);
		FOutBuffer[5] = 92;
		
		aBuf[0] = SBBufferUtils.getByteArrayFromDWordBE(recipientChannel);
		aBuf[1] = SBBufferUtils.getByteArrayFromDWordBE(reasonCode);
		aBuf[2] = SBSSHUtils.writeString(description, false);
		aBuf[3] = SBSSHUtils.writeString(language, false);
		bufPtr = SBBufferUtils.sbConcatMultipleArrays(aBuf);
		for (int i = 0; i < aBuf.length; i++) {
			byte[][] holder = new byte[][] { aBuf[i] };
			SBUtils.releaseArray(holder);
			aBuf[i] = holder[0];
		}
		
		int buflen = bufPtr != null? bufPtr.length: 0;
		SBBufferUtils.sbMove(bufPtr, 0, FOutBuffer, 6, buflen);
		byte[][] bufHolder = new byte[][] { bufPtr };
		SBUtils.releaseArray(bufHolder);
		bufPtr = bufHolder[0];
		ssh2SendOnTransportLayer(buflen + 1);
	}

	/**
	 * Sends CHANNEL_SUCCESS (99). Its payload is only the 4 byte recipient channel, so the length
	 * is 5.
	 */
	protected final void ssh2SendChannelSuccess(int recipientChannel) {
		byte[] bufPtr;
		if ((SBDumper.dumper() != null) && (SBDumper.dumper().getLevel().fpcOrdinal() != 0))
			SBDumper.dumper().writeString(TSBDumperDetailLevel.ddlTrace, this.getInternalObjectID(), "SSH", //$NON-NLS-1$
			"SBSSHServer", "TElSSHServer", "SSH2SendChannelSuccess", ""); //$NON-NLS-1$
		if ((SBDumper.dumper() != null) && (SBDumper.dumper().getLevel().fpcOrdinal() != 0))
			doDebug("Executing SSH2SendChannelSuccess", 2); //$NON-NLS-1$

		FOutBuffer[5] = 99;
		bufPtr = SBBufferUtils.getByteArrayFromDWordBE(recipientChannel);
		SBBufferUtils.sbMove(bufPtr, 0, FOutBuffer, 6, 4);
		byte[][] bufHolder = new byte[][] { bufPtr };
		SBUtils.releaseArray(bufHolder);
		bufPtr = bufHolder[0];
		ssh2SendOnTransportLayer(5);
	}

	/**
	 * Sends CHANNEL_FAILURE (100) with the same 4 byte layout and a length of 5.
	 */
	protected final void ssh2SendChannelFailure(int recipientChannel) {
		byte[] bufPtr;
		
		if ((SBDumper.dumper() != null) && (SBDumper.dumper().getLevel().fpcOrdinal() != 0))
        	SBDumper.dumper().writeString(TSBDumperDetailLevel.ddlTrace, this.getInternalObjectID(), "SSH", "SBSSHServer", "TElSSHServer", "SSH2SendChannelFailure", "");
    
		if ((SBDumper.dumper() != null) && (SBDumper.dumper().getLevel().fpcOrdinal() != 0))
			doDebug("Executing SSH2SendChannelFailure", 2);
		
		FOutBuffer[5] = 100;
		bufPtr = SBBufferUtils.getByteArrayFromDWordBE(recipientChannel);
		SBBufferUtils.sbMove(bufPtr, 0, FOutBuffer, 6, 4);
		byte[][] bufHolder = new byte[][] { bufPtr };
		SBUtils.releaseArray(bufHolder);
		bufPtr = bufHolder[0];
		ssh2SendOnTransportLayer(5);
	}

	/**
	 * The connection is closed while it is still in FChannels and only removed afterwards.
	 */
	protected final void ssh2DestroyChannel(TElSSHServerTunnelConnection addr) {
		if ((SBDumper.dumper() != null) && (SBDumper.dumper().getLevel().fpcOrdinal() != 0))
			doDebug("Executing SSH2DestroyChannel", 2);
		if ((SBDumper.dumper() != null) && (SBDumper.dumper().getLevel().fpcOrdinal() != 0))
	        	SBDumper.dumper().writeString(TSBDumperDetailLevel.ddlTrace, this.getInternalObjectID(), "SSH", "SBSSHServer", "TElSSHServer", "SSH2DestroyChannel", "");
		if (addr != null) {
			addr.doClose(addr.getCloseType());
			FChannels.remove(addr);
			if (!addr.FLockFlag) {
				Object[] holder = new Object[] { addr };
				SBUtils.freeAndNil(holder);
				addr = (TElSSHServerTunnelConnection) holder[0];
			} else {
				// locked connections are only marked and freed later
				addr.FDirtyFlag = true;
			}
		}
		// This runs even when addr is null, so a null call can still end the whole connection once
		// no channels are left.
		if (FCloseIfNoActiveTunnels && FChannels.getCount() == 0)
			doCloseConnection();
	}

	/**
	 * Sends WINDOW_ADJUST (93): recipient channel and bytes to add, 8 payload bytes, so the length
	 * is 9.
	 */
	protected final void ssh2SendChannelWindowAdjust(int recipientChannel, int bytesToAdd) {
		byte[] bufLen, bufPtr, bufPtr2;
		
		if ((SBDumper.dumper() != null) && (SBDumper.dumper().getLevel().fpcOrdinal() != 0))
			doDebug("Executing SSH2SendChannelWindowAdjust", 2);
		if ((SBDumper.dumper() != null) && (SBDumper.dumper().getLevel().fpcOrdinal() != 0))
        	SBDumper.dumper().writeString(TSBDumperDetailLevel.ddlTrace, this.getInternalObjectID(), "SSH", "SBSSHServer", "TElSSHServer", "SSH2SendChannelWindowAdjust", "");

		FOutBuffer[5] = 93;
		bufLen = SBBufferUtils.getByteArrayFromDWordBE(recipientChannel);
		bufPtr2 = SBBufferUtils.getByteArrayFromDWordBE(bytesToAdd);
		bufPtr = SBBufferUtils.sbConcatArrays(bufLen, bufPtr2);
		byte[][] lenHolder = new byte[][] { bufLen };
		SBUtils.releaseArray(lenHolder);
		bufLen = lenHolder[0];
		byte[][] ptr2Holder = new byte[][] { bufPtr2 };
		SBUtils.releaseArray(ptr2Holder);
		bufPtr2 = ptr2Holder[0];
		SBBufferUtils.sbMove(bufPtr, 0, FOutBuffer, 6, 8);
		byte[][] bufHolder = new byte[][] { bufPtr };
		SBUtils.releaseArray(bufHolder);
		bufPtr = bufHolder[0];
		ssh2SendOnTransportLayer(9);
	}

	@Override
	protected void sendTunnelData(int channel, byte[] data, int offset, int count) {
		if ((SBDumper.dumper() != null) && (SBDumper.dumper().getLevel().fpcOrdinal() != 0))
			doDebug("Executing SendTunnelData", 2);
		if ((SBDumper.dumper() != null) && (SBDumper.dumper().getLevel().fpcOrdinal() != 0))
        	SBDumper.dumper().writeString(TSBDumperDetailLevel.ddlTrace, this.getInternalObjectID(), "SSH", "SBSSHServer", "TElSSHServer", "SendTunnelData", "");
		
		if ((SBDumper.dumper() != null) && (SBDumper.dumper().getLevel().fpcOrdinal() != 0))
			doDebug("Sending " + SBStrUtils.intToStr(count) + " bytes to channel " + SBStrUtils.intToStr(channel), 2);
		ssh2SendTunnelData(channel, data, offset, count, false);
	}

	@Override
	protected void sendTunnelEOF(int channel) {
		if ((SBDumper.dumper() != null) && (SBDumper.dumper().getLevel().fpcOrdinal() != 0))
			SBDumper.dumper().writeString(TSBDumperDetailLevel.ddlTrace, this.getInternalObjectID(), "SSH", //$NON-NLS-1$
			"SBSSHServer", "TElSSHServer", "SendTunnelEOF", ""); //$NON-NLS-1$
		// Only protocol version 2 sends an EOF; for any other FVersion this does nothing.
		if (FVersion == 2)
			ssh2SendChannelEOF(channel);
	}

	protected final void sendTunnelExtendedData(int channel, byte[] data, int offset, int count) {
		if ((SBDumper.dumper() != null) && (SBDumper.dumper().getLevel().fpcOrdinal() != 0))
			SBDumper.dumper().writeString(TSBDumperDetailLevel.ddlTrace, this.getInternalObjectID(), "SSH", //$NON-NLS-1$
			"SBSSHServer", "TElSSHServer", "SendTunnelExtendedData", ""); //$NON-NLS-1$
		if ((SBDumper.dumper() != null) && (SBDumper.dumper().getLevel().fpcOrdinal() != 0)) {
			doDebug("Executing SendTunnelExtendedData", 2); //$NON-NLS-1$
			doDebug("Sending " + SBStrUtils.intToStr(count) + //$NON-NLS-1$
			" bytes to channel " + SBStrUtils.intToStr(channel), 2); //$NON-NLS-1$
		}
		ssh2SendTunnelData(channel, data, offset, count, true);
	}

	/**
	 * Sends data as CHANNEL_DATA (94), or with extended set as EXTENDED_DATA (95) with data type
	 * code 1, in chunks of at most 131944 bytes each. For count 300000 it sends 131944, 131944 and
	 * 36112; a count of zero or less sends nothing.
	 */
	protected final void ssh2SendTunnelData(int channel, byte[] data, int offset, int count, boolean extended) {
		byte[] bufPtr, bufPtr2, bufLen, bufLen2;
		int i, limit;
		
		if ((SBDumper.dumper() != null) && (SBDumper.dumper().getLevel().fpcOrdinal() != 0))
			doDebug("Executing SSH2SendTunnelData", 2);
		if ((SBDumper.dumper() != null) && (SBDumper.dumper().getLevel().fpcOrdinal() != 0))
			SBDumper.dumper().writeString(TSBDumperDetailLevel.ddlTrace, this.getInternalObjectID(), "SSH", "SBSSHServer", "TElSSHServer", "SSH2SendTunnelData", "");

		ssh2GetTunnelConnectionByRemoteChannel(channel);
		i = 0;
		// data is sent in chunks of at most 131944 bytes
		while (count > 0) {
			if (!extended) {
				FOutBuffer[5] = 94;
			} else {
				FOutBuffer[5] = 95;
			}
			limit = 131944;
			if (count <= 131944)
				limit = count;
			bufLen = SBBufferUtils.getByteArrayFromDWordBE(channel);
			bufLen2 = SBBufferUtils.getByteArrayFromDWordBE(limit);
			if (!extended) {
				bufPtr = SBBufferUtils.sbConcatArrays(bufLen, bufLen2);
			} else {
				bufPtr2 = SBBufferUtils.getByteArrayFromDWordBE(1);
				bufPtr = SBBufferUtils.sbConcatArrays(bufLen, bufPtr2, bufLen2);
				byte[][] ptr2Holder = new byte[][] { bufPtr2 };
				SBUtils.releaseArray(ptr2Holder);
				bufPtr2 = ptr2Holder[0];
			}
			byte[][] lenHolder = new byte[][] { bufLen };
			SBUtils.releaseArray(lenHolder);
			bufLen = lenHolder[0];
			byte[][] len2Holder = new byte[][] { bufLen2 };
			SBUtils.releaseArray(len2Holder);
			bufLen2 = len2Holder[0];
			try {
				int cc = bufPtr != null? bufPtr.length: 0;
				SBBufferUtils.sbMove(bufPtr, 0, FOutBuffer, 6, cc);
				cc = bufPtr != null? bufPtr.length: 0;
				// The chunk is copied right after the header: 8 bytes for channel and length, or
				// 12 when the data type code sits between them.
				SBBufferUtils.sbMove(data, i + offset, FOutBuffer, cc + 6, limit);
				cc = bufPtr != null? bufPtr.length: 0;
				// The length counts the message type byte, the header and the chunk, so a plain
				// 131944 byte chunk gives 131953.
				ssh2SendOnTransportLayer(cc + 1 + limit);
			} finally {
				byte[][] bufHolder = new byte[][] { bufPtr };
				SBUtils.releaseArray(bufHolder);
				bufPtr = bufHolder[0];
			}
			count -= limit;
			// i advances through data in step with count, so each chunk starts where the last
			// ended.
			i += limit;
		}
	}

	/**
	 * Sends REQUEST_SUCCESS (81) with the payload copied as given. A null payload sends only the
	 * type byte, with a length of 1.
	 */
	protected final void ssh2SendRequestSuccess(byte[] payload) {
		int buflen;
		
		if ((SBDumper.dumper() != null) && (SBDumper.dumper().getLevel().fpcOrdinal() != 0))
			SBDumper.dumper().writeString(TSBDumperDetailLevel.ddlTrace, this.getInternalObjectID(), "SSH", //$NON-NLS-1$
			"SBSSHServer", "TElSSHServer", "SSH2SendRequestSuccess", ""); //$NON-NLS-1$
		FOutBuffer[5] = 81;
		buflen = payload != null? payload.length: 0;
		SBBufferUtils.sbMove(payload, 0, FOutBuffer, 6, buflen);
		buflen++;
		ssh2SendOnTransportLayer(buflen);
	}

	/**
	 * Sends REQUEST_FAILURE (82), which has no payload, so the length is 1.
	 */
	protected final void ssh2SendRequestFailure() {
		if ((SBDumper.dumper() != null) && (SBDumper.dumper().getLevel().fpcOrdinal() != 0))
			SBDumper.dumper().writeString(TSBDumperDetailLevel.ddlTrace, this.getInternalObjectID(), "SSH", //$NON-NLS-1$
			"SBSSHServer", "TElSSHServer", "SSH2SendRequestFailure", ""); //$NON-NLS-1$
		FOutBuffer[5] = 82;
		ssh2SendOnTransportLayer(1);
	}

    // Auth type bits: 2 = publickey, 4 = password, 8 = hostbased, 16 = keyboard-interactive
    protected final byte[] ssh2FormatSupportedAuthTypes() {
        byte[] result = SBUtils.emptyArray();
        byte[][] authParts = new byte[0][];
        int authPartsCount = 0;

        // each method name is followed by a comma, so at most 4 names and 4 commas
        authParts = (byte[][])system.fpc_setlength_dynarr_generic(authParts, new byte[8][], false, true);

        // The advertised order depends on FAuthOrder: ordinal 1 gives publickey, password,
        // hostbased, keyboard-interactive; ordinal 0 gives password, publickey,
        // keyboard-interactive, hostbased; any other ordinal orders by the configured priorities.
        // Methods whose bit is not set in FAuthenticationTypes are always skipped.
        switch (FAuthOrder.fpcOrdinal()) {
        case 1:
            if ((FAuthenticationTypes & 2) > 0) {
                byte[] tmpBuf = TByteArrayConst.assign(SBSSHConstants.SSH_CONST_BUF_PUBLICKEY);

                // Each accepted method takes two slots: the name at 2k and a comma at 2k+1, where
                // k is the count before it. For example, the third method (count 2) fills slots 4
                // and 5. The fixed capacity of 8 holds all four methods.
                authParts[((authPartsCount + 1) << 1) - 2] = tmpBuf;
                authParts[((authPartsCount + 1) << 1) - 1] = TByteArrayConst.assign(SBConstants.CommaByteArray);
                authPartsCount++;
            }

            if ((FAuthenticationTypes & 4) > 0) {
                byte[] tmpBuf = TByteArrayConst.assign(SBSSHConstants.SSH_CONST_BUF_PASSWORD);

                authParts[((authPartsCount + 1) << 1) - 2] = tmpBuf;
                authParts[((authPartsCount + 1) << 1) - 1] = TByteArrayConst.assign(SBConstants.CommaByteArray);
                authPartsCount++;
            }

            if ((FAuthenticationTypes & 8) > 0) {
                byte[] tmpBuf = TByteArrayConst.assign(SBSSHConstants.SSH_CONST_BUF_HOSTBASED);
                authParts[((authPartsCount + 1) << 1) - 2] = tmpBuf;
                authParts[((authPartsCount + 1) << 1) - 1] = TByteArrayConst.assign(SBConstants.CommaByteArray);
                authPartsCount++;
            }

            if ((FAuthenticationTypes & 0x10) > 0) {
                byte[] tmpBuf = TByteArrayConst.assign(SBSSHConstants.SSH_CONST_BUF_KEYBOARD_INTERACTIVE);

                authParts[((authPartsCount + 1) << 1) - 2] = tmpBuf;
                authParts[((authPartsCount + 1) << 1) - 1] = TByteArrayConst.assign(SBConstants.CommaByteArray);
                authPartsCount++;
            }
            break;
        default:
            int[] types = new int[0];
            int tmpInt = 0;

            types = (int[])system.fpc_setlength_dynarr_generic(types, new int[4], false, true);
            types[0] = 2;
            types[1] = 4;
            types[2] = 8;
            types[3] = 16;

            // order the methods by their configured priority, highest first
            for (int i = 0; i <= types.length - 2; i++)
                for (int j = 0; j <= types.length - 2; j++)
                    if (getAuthTypePriorities(types[j + 1])
                            > getAuthTypePriorities(types[j])) {
                        // The swap only happens on a strictly higher priority, so methods with
                        // equal priority keep the default order 2, 4, 8, 16.
                        tmpInt = types[j];
                        types[j] = types[j + 1];
                        types[j + 1] = tmpInt;
                    }

            // Walk the sorted list and emit only the methods that are enabled, so a high priority
            // alone does not advertise a method.
            for (int i = 0; i <= types.length - 1; i++) {
                if ((types[i] == 2) && ((FAuthenticationTypes & 2) > 0)) {
                    byte[] tmpBuf = TByteArrayConst.assign(SBSSHConstants.SSH_CONST_BUF_PUBLICKEY);

                    authParts[((authPartsCount + 1) << 1) - 2] = tmpBuf;
                    authParts[((authPartsCount + 1) << 1) - 1] = TByteArrayConst.assign(SBConstants.CommaByteArray);
                    authPartsCount++;
                }

                if ((types[i] == 4) && ((FAuthenticationTypes & 4) > 0)) {
                    byte[] tmpBuf = TByteArrayConst.assign(SBSSHConstants.SSH_CONST_BUF_PASSWORD);

                    authParts[((authPartsCount + 1) << 1) - 2] = tmpBuf;
                    authParts[((authPartsCount + 1) << 1) - 1] = TByteArrayConst.assign(SBConstants.CommaByteArray);
                    authPartsCount++;
                }

                if ((types[i] == 8) && ((FAuthenticationTypes & 8) > 0)) {
                    byte[] tmpBuf = TByteArrayConst.assign(SBSSHConstants.SSH_CONST_BUF_HOSTBASED);

                    authParts[((authPartsCount + 1) << 1) - 2] = tmpBuf;
                    authParts[((authPartsCount + 1) << 1) - 1] = TByteArrayConst.assign(SBConstants.CommaByteArray);
                    authPartsCount++;
                }

                if ((types[i] == 16) && ((FAuthenticationTypes & 0x10) > 0)) {
                    byte[] tmpBuf = TByteArrayConst.assign(SBSSHConstants.SSH_CONST_BUF_KEYBOARD_INTERACTIVE);

                    authParts[((authPartsCount + 1) << 1) - 2] = tmpBuf;
                    authParts[((authPartsCount + 1) << 1) - 1] = TByteArrayConst.assign(SBConstants.CommaByteArray);
                    authPartsCount++;
                }
            }

            int[][] fpcVar1 = new int[1][];
            fpcVar1[0] = types;
            SBUtils.releaseArray(fpcVar1);
            types = fpcVar1[0];

            break;
        case 0:
            if ((FAuthenticationTypes & 4) > 0) {
                byte[] tmpBuf = TByteArrayConst.assign(SBSSHConstants.SSH_CONST_BUF_PASSWORD);

                authParts[((authPartsCount + 1) << 1) - 2] = tmpBuf;
                authParts[((authPartsCount + 1) << 1) - 1] = TByteArrayConst.assign(SBConstants.CommaByteArray);
                authPartsCount++;
            }

            if ((FAuthenticationTypes & 2) > 0) {
                byte[] tmpBuf = TByteArrayConst.assign(SBSSHConstants.SSH_CONST_BUF_PUBLICKEY);

                authParts[((authPartsCount + 1) << 1) - 2] = tmpBuf;
                authParts[((authPartsCount + 1) << 1) - 1] = TByteArrayConst.assign(SBConstants.CommaByteArray);
                authPartsCount++;
            }

            if ((FAuthenticationTypes & 0x10) > 0) {
                byte[] tmpBuf = TByteArrayConst.assign(SBSSHConstants.SSH_CONST_BUF_KEYBOARD_INTERACTIVE);

                authParts[((authPartsCount + 1) << 1) - 2] = tmpBuf;
                authParts[((authPartsCount + 1) << 1) - 1] = TByteArrayConst.assign(SBConstants.CommaByteArray);
                authPartsCount++;
            }

            if ((FAuthenticationTypes & 8) > 0) {
                byte[] tmpBuf = TByteArrayConst.assign(SBSSHConstants.SSH_CONST_BUF_HOSTBASED);

                authParts[((authPartsCount + 1) << 1) - 2] = tmpBuf;
                authParts[((authPartsCount + 1) << 1) - 1] = TByteArrayConst.assign(SBConstants.CommaByteArray);
                authPartsCount++;
            }
        }

        // drop the trailing comma
        authParts = (byte[][])system.fpc_setlength_dynarr_generic(authParts, new byte[Math.max((authPartsCount << 1) - 1, 0)][], false, true);
        // With three methods, six parts are trimmed to five, ending on a name. With none enabled,
        // the length clamps to 0 and the empty array from the start is returned.
        if (authParts.length > 0)
            result = SBBufferUtils.sbConcatMultipleArrays(authParts);
        return result;
    }

    /**
     * The user name is recorded before any check, even when the attempt is then rejected. The
     * result is false unless this type is enabled and a handler sets Accept.
     */
    protected final boolean doAuthAttempt(String user, int authType) {
        TSBBoolean Accept = new TSBBoolean();

        TSBBoolean.assign(false).fpcDeepCopy(Accept);
        FUserName = user;

        if ((FAuthenticationTypes & authType) > 0) {
            if (FOnAuthAttempt.method.code != null)
                FOnAuthAttempt.invoke(this, user, authType, Accept);
        }

        return TSBBoolean.assign(Accept);
    }

    /**
     * The event is raised only for enabled types, so a failure on a disabled method is silent.
     */
    protected final void doAuthFailed(int authType) {
        if ((FAuthenticationTypes & authType) > 0) {
            if (FOnAuthFailed.method.code != null)
                FOnAuthFailed.invoke(this, authType);
        }
    }

    protected final void doAuthSucceeded(int authType) {
        if ((FAuthenticationTypes & authType) > 0) {
            if (FOnAuthSucceeded.method.code != null)
                FOnAuthSucceeded.invoke(this, authType);
        }
    }

    /**
     * PasswordChangeIssued is always cleared here and the handler never receives it. The result is
     * taken only from eventParams.Accept, as left by the handler.
     */
    protected final boolean doAuthPassword(String user, String oldpassword, TSBBoolean PasswordChangeIssued) {
        boolean result;
        TSBBoolean Accept = new TSBBoolean();
        TSSHAuthPasswordEventParams eventParams = new TSSHAuthPasswordEventParams();

        TSBBoolean.assign(false).fpcDeepCopy(Accept);
        TSBBoolean.assign(false).fpcDeepCopy(PasswordChangeIssued);

        if (FOnAuthPassword.method.code != null)
            FOnAuthPassword.invoke(this, user, oldpassword, eventParams);

        result = eventParams.Accept;
        return result;
    }

    /**
     * Hashes the raw key blob and copies the 16-byte digest from offset 0. The temporary buffer
     * and the hash object are released even if hashing throws.
     */
    public static final TMessageDigest128 $doAuthPublicKey$2232$hash_MD5(TDoAuthPublicKeyFrame nestedVars, byte[] buf) {
        TMessageDigest128 result = new TMessageDigest128();

        byte[] tmpHash = new byte[0];
        TElHashFunction hash = new TElHashFunction(TElHashFunction.SB_ALGORITHM_DGST_MD5, (TElCustomCryptoProvider) null);
        try {
            hash.update(buf);
            tmpHash = hash.finish();
            SBBufferUtils.byteArrayToDigest128(tmpHash,0, result);
        }
        finally {
            byte[][] fpcVar1 = new byte[1][];
            fpcVar1[0] = tmpHash;
            SBUtils.releaseArray(fpcVar1);
            tmpHash = fpcVar1[0];
            Object[] fpcVar2 = {hash};
            SBUtils.freeAndNil(fpcVar2);
            hash = (TElHashFunction) fpcVar2[0];
        }

        return result;
    }

    /**
     * The cache key is the user name followed by the digest of the key blob. A key already in
     * FPassedKeys for this user is accepted without calling the handler or validating certificates
     * again, because certOK stays true.
     */
    protected final boolean doAuthPublicKey(String user, byte[] key) {
        try {
            boolean result;

            TDoAuthPublicKeyFrame nestedVars = new TDoAuthPublicKeyFrame();
            TSBBoolean result1 = new TSBBoolean();
            TSBBoolean certOK = new TSBBoolean();
            String[] fpcVar1 = new String[1];
            system.fpc_initialize_array_unicodestring(fpcVar1, 0);
            fpcVar1[0] = "";
            system.fpc_unicodestr_concat(fpcVar1,
                    user,
                    SBBufferUtils.digestToStr128($doAuthPublicKey$2232$hash_MD5(nestedVars, key),
                            true));
            String passedKey = fpcVar1[0];

            TSBBoolean.assign(false).fpcDeepCopy(result1);
            // certOK starts true, so a key with no certificates depends only on the handler's
            // decision.
            TSBBoolean.assign(true).fpcDeepCopy(certOK);

            // With no handler and no cached entry, result1 stays false and the key is rejected.
            if (FPassedKeys.indexOf(passedKey) >= 0)
                TSBBoolean.assign(true).fpcDeepCopy(result1);
            else if (FOnAuthPublicKey.method.code != null) {
                TElSSHKey curKeyObj = null;
                TElMemoryCertStorage certStorage = new TElMemoryCertStorage(null);
                TElOCSPResponseStorage ocspStorage = new TElOCSPResponseStorage();
                boolean error = false;
                try {
                    try {
                        try {
                            // If parsing fails and the default exception handler returns false,
                            // the handler is not called and the method returns false. If it
                            // returns true, the exception propagates instead.
                            curKeyObj = keyBlob2Key(key, certStorage, ocspStorage);
                        } catch (Exception ee) {
                            if (SBBaseClasses.defaultExceptionHandler(ee, this.getInternalObjectID()))
                                throw ee;
                            error = true;
                        }
                        if (!error)
                            FOnAuthPublicKey.invoke(this, user, curKeyObj, result1);
                    } finally {
                        // The key object is freed before certificate validation. Only the storages
                        // filled while parsing are used after this point.
                        if (curKeyObj != null) {
                            Object[] fpcVar2 = {curKeyObj};
                            SBUtils.freeAndNil(fpcVar2);
                            curKeyObj = (TElSSHKey) fpcVar2[0];
                        }
                    }
                    if (!error) {
                        doCertificateValidate(certStorage, ocspStorage, certOK);
                        if (TSBBoolean.and(result1, certOK)) {
                            // The key is cached only when both the handler and certificate
                            // validation accept it, so a rejected key is offered to the handler
                            // again on the next attempt.
                            FPassedKeys.add(passedKey);
                            savePeerCertificate(certStorage);
                        }
                    }
                } finally {
                    // Both storages are freed on every path, including a rethrown parse error.
                    Object[] fpcVar3 = {ocspStorage};
                    SBUtils.freeAndNil(fpcVar3);
                    ocspStorage = (TElOCSPResponseStorage) fpcVar3[0];
                    Object[] fpcVar4 = {certStorage};
                    SBUtils.freeAndNil(fpcVar4);
                    certStorage = (TElMemoryCertStorage) fpcVar4[0];
                }
                if (error)
                    return false;
            }

            result = TSBBoolean.and(result1, certOK);

            return result;
        } catch (Throwable undeclared$) {
            throw rethrow$(undeclared$);
        }
    }

    /**
     * There is no cache here, so every hostbased attempt calls the handler and validates
     * certificates again.
     */
    protected final boolean doAuthHostbased(String user, String clientUserName, String clientHostName, byte[] clientKey) {
        try {
            boolean result;

            TSBBoolean result1 = new TSBBoolean();
            TSBBoolean certOK = new TSBBoolean();

            TSBBoolean.assign(false).fpcDeepCopy(result1);
            TSBBoolean.assign(true).fpcDeepCopy(certOK);

            if (FOnAuthHostbased.method.code != null) {
                TElSSHKey curKeyObj = null;
                TElMemoryCertStorage certStorage = new TElMemoryCertStorage(null);
                TElOCSPResponseStorage ocspStorage = new TElOCSPResponseStorage();
                boolean error = false;

                try {
                    try {
                        try {
                            curKeyObj = keyBlob2Key(clientKey, certStorage,
                                    ocspStorage);
                        } catch (Exception ee) {
                            if (SBBaseClasses.defaultExceptionHandler(ee, getInternalObjectID()))
                                throw ee;
                            error = true;
                        }
                        if (!error)
                            FOnAuthHostbased.invoke(this, user, clientUserName,
                                    clientHostName, curKeyObj, result1);
                    } finally {
                        if (curKeyObj != null) {
                            Object[] fpcVar1 = {curKeyObj};
                            SBUtils.freeAndNil(fpcVar1);
                            curKeyObj = (TElSSHKey) fpcVar1[0];
                        }
                    }
                    if (!error) {
                        doCertificateValidate(certStorage, ocspStorage, certOK);
                        // The peer certificate is saved when validation passes, whatever the
                        // handler decided. The return value still requires both the handler and
                        // the certificate check to accept.
                        if (TSBBoolean.assign(certOK))
                            savePeerCertificate(certStorage);
                    }
                } finally {
                    Object[] fpcVar2 = {ocspStorage};
                    SBUtils.freeAndNil(fpcVar2);
                    ocspStorage = (TElOCSPResponseStorage) fpcVar2[0];
                    Object[] fpcVar3 = {certStorage};
                    SBUtils.freeAndNil(fpcVar3);
                    certStorage = (TElMemoryCertStorage) fpcVar3[0];
                }
                // A key blob that cannot be parsed rejects the attempt without calling the
                // handler.
                if (error)
                    return false;
            }

            result = TSBBoolean.and(result1, certOK);

            return result;
        } catch (Throwable undeclared$) {
            throw rethrow$(undeclared$);
        }
    }

    /**
     * name and instruction, the texts of the next round's info request, are one-element in/out
     * holders. The handler may change them, and they are written back only when a handler is
     * assigned. Without a handler they are left untouched and the result is false.
     */
    protected final boolean doAuthKeyboardResponse(TElStringList sList, TElStringList methods, String[] name,
                                                   String[] instruction, TElStringList responses, TElBits responseEcho) {
        TSBBoolean accept = new TSBBoolean();
        TSBString nameHolder = new TSBString();
        TSBString instructionHolder = new TSBString();

        TSBBoolean.assign(false).fpcDeepCopy(accept);

        if (FOnAuthKeyboardResponse.method.code != null) {
            TSBString.assign(name[0]).fpcDeepCopy(nameHolder);
            TSBString.assign(instruction[0]).fpcDeepCopy(instructionHolder);
            FOnAuthKeyboardResponse.invoke(this, sList, methods, nameHolder, instructionHolder, responses, responseEcho, accept);
            name[0] = TSBString.assign(nameHolder);
            instruction[0] = TSBString.assign(instructionHolder);
        }

        return TSBBoolean.assign(accept);
    }

    /**
     * With no handler assigned no further authentication is requested, since the result starts as
     * false.
     */
    protected final boolean doFurtherAuthNeeded(String Account) {
        TSBBoolean result = new TSBBoolean();
        TSBBoolean.assign(false).fpcDeepCopy(result);
        FpcBaseProcVarType handler = FOnFurtherAuthNeeded;
        TSSHFurtherAuthNeededEvent event;
        // The handler object is read again after the check, and only a handler with assigned code
        // is invoked. Its written result is what gets returned.
        if ((event = ((TSSHFurtherAuthNeededEvent)(handler))).method.code != null) {
            TSSHFurtherAuthNeededEvent currentHandler = FOnFurtherAuthNeeded;
            event = ((TSSHFurtherAuthNeededEvent)(currentHandler));
            event.invoke(this, Account, result);
        }
        return TSBBoolean.assign(result);
    }

    /**
     * A password change is refused unless a handler accepts it.
     */
    protected final boolean doAuthPasswordChange(String Account, String Oldpassphrase, String Newpassphrase) {
        TSBBoolean result = new TSBBoolean();
        TSBBoolean.assign(false).fpcDeepCopy(result);
        FpcBaseProcVarType handler = FOnAuthPasswordChange;
        TSSHAuthPasswordChangeEvent event;
        if ((event = ((TSSHAuthPasswordChangeEvent)(handler))).method.code != null) {
            TSSHAuthPasswordChangeEvent currentHandler = FOnAuthPasswordChange;
            event = ((TSSHAuthPasswordChangeEvent)(currentHandler));
            event.invoke(this, Account, Oldpassphrase, Newpassphrase, result);
        }
        return TSBBoolean.assign(result);
    }

    /**
     * The session, shell, command, subsystem and terminal checks start at true, so they are
     * allowed when no handler is assigned.
     */
    protected final boolean doBeforeOpenSession() {
        TSBBoolean result = new TSBBoolean();
        TSBBoolean.assign(true).fpcDeepCopy(result);
        FpcBaseProcVarType handler = FOnBeforeOpenSession;
        TSSHBeforeOpenSessionEvent event;
        if ((event = ((TSSHBeforeOpenSessionEvent)(handler))).method.code != null) {
            TSSHBeforeOpenSessionEvent currentHandler = FOnBeforeOpenSession;
            event = ((TSSHBeforeOpenSessionEvent)(currentHandler));
            event.invoke(this, result);
        }
        return TSBBoolean.assign(result);
    }

    protected final boolean doBeforeOpenShell(TElSSHTunnelConnection Tunnel) {
        TSBBoolean result = new TSBBoolean();
        TSBBoolean.assign(true).fpcDeepCopy(result);
        FpcBaseProcVarType handler = FOnBeforeOpenShell;
        TSSHBeforeOpenShellEvent event;
        if ((event = ((TSSHBeforeOpenShellEvent)(handler))).method.code != null) {
            TSSHBeforeOpenShellEvent currentHandler = FOnBeforeOpenShell;
            event = ((TSSHBeforeOpenShellEvent)(currentHandler));
            event.invoke(this, Tunnel, result);
        }
        return TSBBoolean.assign(result);
    }

    /**
     * Command is passed as the holder, so any change the handler writes into it is seen by the
     * caller.
     */
    protected final boolean doBeforeOpenCommand(TElSSHTunnelConnection Tunnel, TSBString Command) {
        TSBBoolean result = new TSBBoolean();
        TSBBoolean.assign(true).fpcDeepCopy(result);
        FpcBaseProcVarType handler = FOnBeforeOpenCommand;
        TSSHBeforeOpenCommandEvent event;
        if ((event = ((TSSHBeforeOpenCommandEvent)(handler))).method.code != null) {
            TSSHBeforeOpenCommandEvent currentHandler = FOnBeforeOpenCommand;
            event = ((TSSHBeforeOpenCommandEvent)(currentHandler));
            event.invoke(this, Tunnel, Command, result);
        }
        return TSBBoolean.assign(result);
    }

    protected final boolean doBeforeOpenSubsystem(TElSSHTunnelConnection Tunnel, TSBString SubsystemName) {
        TSBBoolean result = new TSBBoolean();
        TSBBoolean.assign(true).fpcDeepCopy(result);
        FpcBaseProcVarType handler = FOnBeforeOpenSubsystem;
        TSSHBeforeOpenSubsystemEvent event;
        if ((event = ((TSSHBeforeOpenSubsystemEvent)(handler))).method.code != null) {
            TSSHBeforeOpenSubsystemEvent currentHandler = FOnBeforeOpenSubsystem;
            event = ((TSSHBeforeOpenSubsystemEvent)(currentHandler));
            // This handler takes the subsystem name before the tunnel, unlike the other tunnel
            // events.
            event.invoke(this, SubsystemName, Tunnel, result);
        }
        return TSBBoolean.assign(result);
    }

    /**
     * Client forwardings are refused unless a handler accepts them. DestHost and DestPort go in as
     * holders the handler may rewrite.
     */
    protected final boolean doBeforeOpenClientForwarding(TSBString DestHost, TSBInteger DestPort, String OriginatorHost, int OriginatorPort) {
        TSBBoolean result = new TSBBoolean();
        TSBBoolean.assign(false).fpcDeepCopy(result);
        FpcBaseProcVarType handler = FOnBeforeOpenClientForwarding;
        TSSHBeforeOpenClientForwardingEvent event;
        if ((event = ((TSSHBeforeOpenClientForwardingEvent)(handler))).method.code != null) {
            TSSHBeforeOpenClientForwardingEvent currentHandler = FOnBeforeOpenClientForwarding;
            event = ((TSSHBeforeOpenClientForwardingEvent)(currentHandler));
            event.invoke(this, DestHost, DestPort, OriginatorHost, OriginatorPort, result);
        }
        return TSBBoolean.assign(result);
    }

    /**
     * X11 channels are refused unless a handler accepts them.
     */
    protected final boolean doBeforeOpenX11Forwarding(String OriginatorHost, int OriginatorPort) {
        TSBBoolean result = new TSBBoolean();
        TSBBoolean.assign(false).fpcDeepCopy(result);
        FpcBaseProcVarType handler = FOnBeforeOpenX11Forwarding;
        TSSHBeforeOpenX11ForwardingEvent event;
        if ((event = ((TSSHBeforeOpenX11ForwardingEvent)(handler))).method.code != null) {
            TSSHBeforeOpenX11ForwardingEvent currentHandler = FOnBeforeOpenX11Forwarding;
            event = ((TSSHBeforeOpenX11ForwardingEvent)(currentHandler));
            event.invoke(this, OriginatorHost, OriginatorPort, result);
        }
        return TSBBoolean.assign(result);
    }

    /**
     * Asks whether a remote forwarding may be opened; false when no handler is set. A granted
     * forwarding is recorded as Host plus BoundPort, so later requests and cancels match against
     * that record.
     */
    protected final boolean doServerForwardingRequest(String Host, int Port, TSBInteger BoundPort) {
        TSBBoolean result = new TSBBoolean();
        TSBBoolean.assign(false).fpcDeepCopy(result);
        FpcBaseProcVarType handler = FOnServerForwardingRequest;
        TSSHServerForwardingRequestEvent event;
        if ((event = ((TSSHServerForwardingRequestEvent)(handler))).method.code != null) {
            // a forwarding already granted for this host and port is refused
            boolean found = false;
            // Host must match exactly as a string and Port must equal the recorded bound port. If
            // the handler bound a different port, for example request 0 bound as 2222, a later
            // request for 0 finds no match.
            for (int i = 0, last = FAllowedServerForwardings.getCount() - 1; i <= last; i++) {
                if (system.fpc_unicodestr_compare_equal(((TElSSHServerForwarding)(FAllowedServerForwardings.getItem(i))).Host, Host) == 0) {
                    if ((((TElSSHServerForwarding)(FAllowedServerForwardings.getItem(i))).Port == Port)) {
                        found = true;
                        break;
                    }
                }
            }
            if (!found) {
                TSSHServerForwardingRequestEvent currentHandler = FOnServerForwardingRequest;
                event = ((TSSHServerForwardingRequestEvent)(currentHandler));
                // BoundPort is passed as the holder so the handler can report the port it actually
                // bound; its value after the call is what gets recorded.
                event.invoke(this, Host, Port, result, BoundPort);
                if (TSBBoolean.assign(result)) {
                    TElSSHServerForwarding forwarding = new TElSSHServerForwarding();
                    forwarding.Host = Host;
                    forwarding.Port = TSBInteger.assign(BoundPort);
                    FAllowedServerForwardings.add(forwarding);
                }
            } else {
                // The handler is not called at all for a duplicate.
                TSBBoolean.assign(false).fpcDeepCopy(result);
            }
        }
        return TSBBoolean.assign(result);
    }

    /**
     * The handler is notified before the record is dropped. The record is removed even when no
     * handler is assigned or the host and port were never granted.
     */
    protected final void doServerForwardingCancel(String Host, int Port) {
        FpcBaseProcVarType handler = FOnServerForwardingCancel;
        TSSHServerForwardingCancelEvent event;
        if ((event = ((TSSHServerForwardingCancelEvent)(handler))).method.code != null) {
            TSSHServerForwardingCancelEvent currentHandler = FOnServerForwardingCancel;
            event = ((TSSHServerForwardingCancelEvent)(currentHandler));
            event.invoke(this, Host, Port);
        }
        TElSSHServerForwarding forwarding = null;
        // Only the first matching record is removed; the break keeps the loop from running on
        // after the list has shrunk.
        for (int i = 0, last = FAllowedServerForwardings.getCount() - 1; i <= last; i++) {
            if (system.fpc_unicodestr_compare_equal(((TElSSHServerForwarding)(FAllowedServerForwardings.getItem(i))).Host, Host) == 0) {
                if ((((TElSSHServerForwarding)(FAllowedServerForwardings.getItem(i))).Port == Port)) {
                    forwarding = ((TElSSHServerForwarding)(FAllowedServerForwardings.getItem(i)));
                    FAllowedServerForwardings.removeAt(i);
                    break;
                }
            }
        }
        if (forwarding != null) {
            // freeAndNil takes a one-element array so it can clear the reference, standing in for
            // a by-reference argument.
            Object[] holder = {forwarding};
            SBUtils.freeAndNil(holder);
            forwarding = ((TElSSHServerForwarding)(holder[0]));
        }
    }

    /**
     * X11 forwarding requests are refused unless a handler accepts them.
     */
    protected final boolean doX11ForwardingRequest(boolean SingleConnection, String Protocol, String AuthenticationCookie, int ScreenNumber) {
        TSBBoolean result = new TSBBoolean();
        TSBBoolean.assign(false).fpcDeepCopy(result);
        FpcBaseProcVarType handler = FOnX11ForwardingRequest;
        TSSHX11ForwardingRequestEvent event;
        if ((event = ((TSSHX11ForwardingRequestEvent)(handler))).method.code != null) {
            TSSHX11ForwardingRequestEvent currentHandler = FOnX11ForwardingRequest;
            event = ((TSSHX11ForwardingRequestEvent)(currentHandler));
            event.invoke(this, SingleConnection, Protocol, AuthenticationCookie, ScreenNumber, result);
        }
        return TSBBoolean.assign(result);
    }

    protected final boolean doTerminalRequest(TElSSHTunnelConnection Tunnel, TElTerminalInfo Info) {
        TSBBoolean result = new TSBBoolean();
        TSBBoolean.assign(true).fpcDeepCopy(result);
        FpcBaseProcVarType handler = FOnTerminalRequest;
        TSSHTerminalRequestEvent event;
        if ((event = ((TSSHTerminalRequestEvent)(handler))).method.code != null) {
            TSSHTerminalRequestEvent currentHandler = FOnTerminalRequest;
            event = ((TSSHTerminalRequestEvent)(currentHandler));
            event.invoke(this, Tunnel, Info, result);
        }
        return TSBBoolean.assign(result);
    }

    /**
     * Notification only: the variable is neither stored nor checked here.
     */
    protected final void doEnvironmentVariableReceived(TElSSHTunnelConnection Tunnel, String Name, String Value) {
        FpcBaseProcVarType handler = FOnEnvironmentVariableReceived;
        TSSHEnvironmentVariableReceivedEvent event;
        if ((event = ((TSSHEnvironmentVariableReceivedEvent)(handler))).method.code != null) {
            TSSHEnvironmentVariableReceivedEvent currentHandler = FOnEnvironmentVariableReceived;
            event = ((TSSHEnvironmentVariableReceivedEvent)(currentHandler));
            event.invoke(this, Tunnel, Name, Value);
        }
    }

    /**
     * Special messages are passed on only when strict key exchange is off, the peer lacks it, or
     * FSSH2State is 1. Otherwise the error is reported and then the connection is closed.
     */
    protected final void doSpecialMessageReceived(int type, byte[] message, int size) {
        // under strict key exchange, special messages are only accepted once the session is established
        if (((FStrictKexMode.fpcOrdinal() == 0) || (!FPeerSupportsStrictKex) || (FSSH2State.fpcOrdinal() == 1))) {
            FpcBaseProcVarType handler = FOnSpecialMessageReceived;
            TSSHSpecialMessageEvent event;
            if ((event = ((TSSHSpecialMessageEvent)(handler))).method.code != null) {
                TSSHSpecialMessageEvent currentHandler = FOnSpecialMessageReceived;
                event = ((TSSHSpecialMessageEvent)(currentHandler));
                event.invoke(this, type, message, size);
            }
        } else {
            // The error is raised before the close.
            doError(6);
            closeByError(2, "Invalid packet");
        }
    }

	
	/**
	 * Decodes an SSH public key blob into a TElSSHKey, choosing the layout by the leading
	 * algorithm name. Throws EElSSHError for unknown names, unknown curves and malformed
	 * certificate lists.
	 */
	protected final TElSSHKey keyBlob2Key(byte[] keyBlob, TElCustomCertStorage certStorage, 
		TElOCSPResponseStorage ocspStorage)
	{
		TElSSHKey result;
		int i;
		int j;
		byte[][] Values = new byte[5][];
		int offset;
		int len;
		int i2;
		TElX509Certificate cert;
		TElOCSPResponse resp;
		String curveID;
		int curveType;
		String s;
		int[] l = {0};
		TElSSHAuthHandler handler;
		Object[] ref;
		
		offset = 0;
		len = ((keyBlob) != null ? keyBlob.length : 0);
		s = SBSSHUtils.readString(keyBlob, 0, len);
		// Skip the uint32 length prefix plus the name, so offset points at the first
		// algorithm-specific field.
		offset = offset + 4 + (((s) == null ? 0 : s.length()));
		/* registered auth handlers get the first chance to decode the blob */
		result = null;
		i = 0;
		// Handlers are asked in index order until getAuthHandler returns null or one of them
		// yields a key. The first non-null key wins and the built-in decoding below is skipped.
		do
		{
			handler = getAuthHandler(i);
			i++;
			if (handler != null)
				result = handler.keyBlobToKey(s, keyBlob);
		} 
		while(!((handler == null) || (result != null)));
		
		if (result != null)
			return result;
		
		// DSS blobs carry four mpints in the order p, q, g, y. After each read, offset advances by
		// the prefix size reported in l[0] plus the value length.
		if (SBStrUtils.compareStr(s, "ssh-dss") == 0)
		{
			for (i = 0; i <= 3; i++)
			{
				Values[i]= SBSSHUtils.readSSH2MPInt(keyBlob, offset, len, l);
				offset = offset + l[0] + ((Values[i]) != null ? Values[i].length : 0);
			}
			
			result = new TElSSHKey();
			result.setDSSP(Values[0]);
			result.setDSSQ(Values[1]);
			result.setDSSG(Values[2]);
			result.setDSSY(Values[3]);
			result.setAlgorithm(1);
		}
		else if ((SBStrUtils.compareStr(s, "ssh-rsa") == 0) || 
			(SBStrUtils.compareStr(s, "rsa-sha2-256") == 0) || 
			(SBStrUtils.compareStr(s, "rsa-sha2-512") == 0))
		{
			for (i = 0; i <= 1; i++)
			{
				Values[i]= SBSSHUtils.readSSH2MPInt(keyBlob, offset, len, l);
				offset = offset + l[0] + ((Values[i]) != null ? Values[i].length : 0);
			}
			
			result = new TElSSHKey();
			result.setRSAPublicExponent(Values[0]);
			result.setRSAPublicModulus(Values[1]);
			result.setAlgorithm(0);
		}
		else if ((SBStrUtils.compareStr(s, "x509v3-sign-rsa") == 0) || (SBStrUtils.compareStr(s, "x509v3-sign-dss") == 0))
		{
			cert = new TElX509Certificate(null);
			cert.loadFromBuffer(keyBlob, offset, len - offset);
			result = new TElSSHKey();
			try 
			{
				result.import_(cert);
			}
			finally
			{
				ref = new Object[] {cert};
				SBUtils.freeAndNil(ref);
				cert = (TElX509Certificate) ref[0];
			}
		}
		else if (SBStrUtils.stringIndexOf(s, "ecdsa-sha2-") == 1)
		{
			// Position 12 is the first character after the 11-character prefix, so
			// "ecdsa-sha2-nistp256" gives "nistp256".
			curveID = SBStrUtils.stringSubstring(s, 12);
			curveType = -1;
			// All 14 entries of SSH2CurveIdentifierStrings are checked. The matching index becomes
			// the curve ID.
			for (i2 = 0; i2 <= 13; i2++)
			{
				if (SBStrUtils.compareStr(curveID, SBSSHConstants.SSH2CurveIdentifierStrings[i2]) == 0)
				{
					curveType = i2;
					break;
				}
			}
			if (curveType == -1)
				throw new EElSSHError("Unsupported key type"); /* unknown curve identifier */
			// The first mpint repeats the curve name and the second is the encoded point Q.
			for (i = 0; i <= 1; i++)
			{
				Values[i]= SBSSHUtils.readSSH2MPInt(keyBlob, offset, len, l);
				offset = offset + l[0] + ((Values[i]) != null ? Values[i].length : 0);
			}
			result = new TElSSHKey();
			result.setCurveID(curveType);
			/* only uncompressed points (0x04 prefix) are supported */
			if ((Values[1] == null) || (Values[1].length < 1) || ((Values[1][0] & 0xFF) != 4))
				throw new EElSSHError("Unsupported key type");
			// Take the X and Y halves of the point after the prefix byte. A 65-byte point gives
			// two 32-byte coordinates. With an odd remainder, the last byte is left unused.
			i2 = (((Values[1]) != null ? Values[1].length : 0) - 1) >>> 1;
			Values[2] = (byte[])system.fpc_setlength_dynarr_generic(Values[2], new byte[i2], false, true);
			Values[3] = (byte[])system.fpc_setlength_dynarr_generic(Values[3], new byte[i2], false, true);
			SBBufferUtils.sbMove(Values[1], 1, Values[2], 0, i2);
			SBBufferUtils.sbMove(Values[1], 1 + i2, Values[3], 0, i2);
			result.setECCQX(Values[2]);
			result.setECCQY(Values[3]);
			result.setAlgorithm(2);
		}
		else if ((SBStrUtils.compareStr(s, "ssh-ed25519") == 0) || (SBStrUtils.compareStr(s, "ssh-ed448") == 0))
		{
			result = new TElSSHKey();
			result.setAlgorithm(3);
			// Curve ID 12 is used for ed25519 and 13 for every other accepted name, which here can
			// only be ed448.
			if (SBStrUtils.compareStr(s, "ssh-ed25519") != 0)
				result.setCurveID(13);
			else
				result.setCurveID(12);
			Values[0]= SBSSHUtils.readSSH2MPInt(keyBlob, offset, len, l);
			result.setEdPublic(Values[0]);
		}
		else if ((SBStrUtils.stringIndexOf(s, "x509v3-ssh-") == 1) || (SBStrUtils.stringIndexOf(s, "x509v3-ecdsa-sha2-") == 1) || 
			SBStrUtils.stringEquals(s, "x509v3-rsa2048-sha256"))
		{
			i2 = SBSSHUtils.readLength(keyBlob, offset, len);
			offset += 4;
			// The certificate count must be between 1 and 1000. Because of this, result is always
			// set by the first certificate.
			if ((i2 <= 0) || (i2 > 1000))
				throw new EElSSHError("Wrong request format");
			for (i = 0; i <= i2 - 1; i++)
			{
				j = SBSSHUtils.readLength(keyBlob, offset, len);
				offset += 4;
				// Each certificate may be at most 32768 bytes and must fit in the bytes left after
				// its length field.
				if ((j < 0) || (j > 32768) || (j > len - offset))
					throw new EElSSHError("Wrong request format");
				cert = new TElX509Certificate(null);
				try 
				{
					cert.loadFromBuffer(keyBlob, offset, j);
					offset += j;
					// Every certificate in the chain goes to certStorage when one is given. Only
					// the first one becomes the key.
					if (certStorage != null)
						certStorage.add(cert, true);
					if (i == 0)
					{
						result = new TElSSHKey();
						result.import_(cert);
					}
				}
				finally
				{
					ref = new Object[] {cert};
					SBUtils.freeAndNil(ref);
					cert = (TElX509Certificate) ref[0];
				}
			}
			j = SBSSHUtils.readLength(keyBlob, offset, len);
			// There can be no more OCSP responses than certificates, and never more than 1000.
			if ((j < 0) || (j > 1000) || (j > i2))
				throw new EElSSHError("Wrong request format");
			offset += 4;
			for (i = 0; i <= j - 1; i++)
			{
				i2 = SBSSHUtils.readLength(keyBlob, offset, len);
				// Each response is capped at 32768 bytes and must fit in what remains. This is
				// checked before anything is loaded.
				if ((i2 < 0) || (i2 > 32768))
					throw new EElSSHError("Wrong request format");
				offset += 4;
				if (i2 > len - offset)
					throw new EElSSHError("Wrong request format");
				resp = new TElOCSPResponse();
				try 
				{
					resp.load(keyBlob, offset, i2);
					offset += i2;
					if (ocspStorage != null)
						ocspStorage.add(resp);
				}
				finally
				{
					ref = new Object[] {resp};
					SBUtils.freeAndNil(ref);
					resp = (TElOCSPResponse) ref[0];
				}
			}
		}
		else
			throw new EElSSHError("Unsupported key type"); /* unknown key type */
		return result;
	}

	
	/**
	 * Fills termInfo from the encoded terminal modes of a pty request. Any previously stored
	 * opcodes are cleared first, even if the input is empty.
	 */
	protected final void ssh2DecodePtyModes(byte[] opcodes, TElTerminalInfo termInfo)
	{
		int offset;
		int tmp;
		int len;
		int opcode;
			
		offset = 0;
		termInfo.clearOpcodes();
		len = ((opcodes) != null ? opcodes.length : 0);
			
		/* each mode is an opcode byte followed by a uint32 argument; 0 or 159+ ends the list */
		while (len > offset)
		{
			try 
			{
				opcode = opcodes[offset] & 0xFF;
				if ((opcode != 0) && (opcode < 159))
				{
					offset++;
					tmp = SBSSHUtils.readLength(opcodes, offset, len);
					offset += 4;
					try 
					{
						// Only the low 16 bits of the uint32 argument are kept.
						termInfo.setOpcode((byte) opcode, (short)tmp);
						continue;
					}
					catch (Exception e)
					{
						// A rejected opcode is skipped and parsing goes on, unless the default
						// handler asks for a rethrow.
						if (SBBaseClasses.defaultExceptionHandler(e, getInternalObjectID()))
							throw e;
						continue;
					}
				}
			}
			catch (Exception e)
			{
				// A read failure, such as a truncated argument, ends parsing with whatever modes
				// were stored so far, unless rethrown.
				if (SBBaseClasses.defaultExceptionHandler(e, getInternalObjectID()))
					throw e;
			}
			// Reached for opcode 0, opcodes of 159 and above, or after a swallowed read error.
			break;
		}
	}

	
	protected final TElSharedResource getSharedResource()
	{
		return FSharedResource;
	}

	
	protected final boolean isTectiaClient()
	{
		// Matches by searching for the marker anywhere in the client's version string. sbPos gives
		// a non-negative position when the marker is found.
		boolean result = (SBStrUtils.sbPos(TByteArrayConst.assign(SBSSHServer.SSH_BUFFER_SECURE_SHELL), FClientSoftwareName, 0) >= 0);
		return result;
	}

	
	protected final boolean isWinFIOLClient()
	{
		boolean result = (SBStrUtils.sbPos(TByteArrayConst.assign(SBSSHServer.SSH_BUFFER_FSECURE_CLIENT), FClientSoftwareName, 0) >= 0);
		return result;
	}

	
	protected final boolean isDropbearClient()
	{
		boolean result = (SBStrUtils.sbPos(TByteArrayConst.assign(SBSSHServer.SSH_BUFFER_DROPBEAR_CLIENT), FClientSoftwareName, 0) >= 0);
		return result;
	}

	
	public final void setKexKeyStorage(TElSSHCustomKeyStorage value)
	{
		if (FKexKeyStorage != value)
		{
			FKexKeyStorage = value;
		}
	}

	/**
	 * Reports whether locking on the shared resource is enabled. It is not a separate flag.
	 */
	public final boolean getThreadSafe()
	{
		return FSharedResource.getEnabled();
	}

	
	public final void setThreadSafe(boolean Value)
	{
		FSharedResource.setEnabled(Value);
	}

	
	/**
	 * Ends both zlib streams at most once. The flag is cleared in finally, so a repeated call does
	 * nothing even if finalization threw.
	 */
	protected final void finalizeZlib()
	{
		byte[] buf;
		int len;
		byte[][] bufRef;
		int[] lenRef;
			
		buf = new byte[0];
		if (FZlibInitialized)
		{
			try 
			{
				// This is a 64 KiB scratch buffer for the trailing compressed output. That output
				// is discarded and the buffer is released below.
				buf = (byte[])system.fpc_setlength_dynarr_generic(buf, new byte[65536], false, true);
				len = 65536;
				bufRef = new byte[][] {buf};
				lenRef = new int[] {len};
				SBZlib.finalizeCompressionEx(FSSH2CompressionCtx, bufRef, lenRef);
				buf = bufRef[0];
				SBZlib.finalizeDecompressionEx(FSSH2DecompressionCtx);
			}
			finally
			{
				FZlibInitialized = false;
				bufRef = new byte[][] {buf};
				SBUtils.releaseArray(bufRef);
				buf = bufRef[0];
			}
		}
	}

	
	/**
	 * Initiates the cipher renegotiation process.
	 */
	@Override
	public void renegotiateCiphers()
	{
		// The write lock keeps other writers from interleaving with the KEXINIT packet. The flag
		// is set before sending so that the exchange is marked as a renegotiation.
		getSharedResource().waitToWrite();
		try
		{
			FRenegotiating = true;
			ssh2SendKexInit();
		}
		finally
		{
			getSharedResource().done();
		}
	}

	public static void fpc_init_typed_consts_helper()
	{
	}

	@Override
	protected void cancelTunnel(TElCustomSSHTunnel tunnel) 
	{
	}

	@Override
	protected void connectTunnel(TElCustomSSHTunnel tunnel, TObject Sender,
			TElCustomSSHTunnelParams params) 
	{
	}

	
	public TElSSHServerAdditionalSettings getAdditionalSettings() {
		return FAdditionalSettings;
	}

	
	public TElStringList getAllowedSubsystems() {
		return FAllowedSubsystems;
	}

	
	public TSBSSHBannerSendStage getBannerSendStage() {
		return FBannerSendStage;
	}

	
	public byte[] getChangePwdPrompt() {
		return FChangePwdPrompt;
	}

	
	public String getClientCloseReason() {
		return FClientCloseReason;
	}

	
	public int getDefaultWindowSize() {
		return FDefaultWindowSize;
	}

	
	public TElSSHCustomKeyStorage getKexKeyStorage() {
		return FKexKeyStorage;
	}

	
	public String getKexLines() {
		return FKexLines;
	}

	
	public int getMinWindowSize() {
		return FMinWindowSize;
	}

	
	/**
	 * Each event getter hands back a fresh object filled by fpcDeepCopy, never the stored field
	 * itself.
	 */
	public TSSHAuthAttemptEvent getOnAuthAttempt() {
		TSSHAuthAttemptEvent result = new TSSHAuthAttemptEvent();
		FOnAuthAttempt.fpcDeepCopy(result);
		return result;
	}

	
	public TSSHAuthBannerEvent getOnAuthBanner() {
		TSSHAuthBannerEvent result = new TSSHAuthBannerEvent();
		FOnAuthBanner.fpcDeepCopy(result);
		return result;
	}

	
	public TSSHAuthenticationFailedEvent getOnAuthFailed() {
		TSSHAuthenticationFailedEvent result = new TSSHAuthenticationFailedEvent();
		FOnAuthFailed.fpcDeepCopy(result);
		return result;
	}

	
	public TSSHAuthHostbasedEvent getOnAuthHostbased() {
		TSSHAuthHostbasedEvent result = new TSSHAuthHostbasedEvent();
		FOnAuthHostbased.fpcDeepCopy(result);
		return result;
	}

	
	public TSSHAuthKeyboardEvent getOnAuthKeyboard() {
		TSSHAuthKeyboardEvent result = new TSSHAuthKeyboardEvent();
		FOnAuthKeyboard.fpcDeepCopy(result);
		return result;
	}

	
	public TSSHAuthKeyboardResponseEvent getOnAuthKeyboardResponse() {
		TSSHAuthKeyboardResponseEvent result = new TSSHAuthKeyboardResponseEvent();
		FOnAuthKeyboardResponse.fpcDeepCopy(result);
		return result;
	}

	
	public TSSHAuthPasswordEvent getOnAuthPassword() {
		TSSHAuthPasswordEvent result = new TSSHAuthPasswordEvent();
		FOnAuthPassword.fpcDeepCopy(result);
		return result;
	}

	
	public TSSHAuthPasswordChangeEvent getOnAuthPasswordChange() {
		TSSHAuthPasswordChangeEvent result = new TSSHAuthPasswordChangeEvent();
		FOnAuthPasswordChange.fpcDeepCopy(result);
		return result;
	}

	
	public TSSHAuthPublicKeyEvent getOnAuthPublicKey() {
		TSSHAuthPublicKeyEvent result = new TSSHAuthPublicKeyEvent();
		FOnAuthPublicKey.fpcDeepCopy(result);
		return result;
	}

	
	public TSSHAuthenticationSucceededEvent getOnAuthSucceeded() {
		TSSHAuthenticationSucceededEvent result = new TSSHAuthenticationSucceededEvent();
		FOnAuthSucceeded.fpcDeepCopy(result);
		return result;
	}

	
	public TSSHBeforeOpenClientForwardingEvent getOnBeforeOpenClientForwarding() {
		TSSHBeforeOpenClientForwardingEvent result = new TSSHBeforeOpenClientForwardingEvent();
		FOnBeforeOpenClientForwarding.fpcDeepCopy(result);
		return result;
	}

	
	public TSSHBeforeOpenCommandEvent getOnBeforeOpenCommand() {
		TSSHBeforeOpenCommandEvent result = new TSSHBeforeOpenCommandEvent();
		FOnBeforeOpenCommand.fpcDeepCopy(result);
		return result;
	}

	
	public TSSHBeforeOpenSessionEvent getOnBeforeOpenSession() {
		TSSHBeforeOpenSessionEvent result = new TSSHBeforeOpenSessionEvent();
		FOnBeforeOpenSession.fpcDeepCopy(result);
		return result;
	}

	
	public TSSHBeforeOpenShellEvent getOnBeforeOpenShell() {
		TSSHBeforeOpenShellEvent result = new TSSHBeforeOpenShellEvent();
		FOnBeforeOpenShell.fpcDeepCopy(result);
		return result;
	}

	
	public TSSHBeforeOpenSubsystemEvent getOnBeforeOpenSubsystem() {
		TSSHBeforeOpenSubsystemEvent result = new TSSHBeforeOpenSubsystemEvent();
		FOnBeforeOpenSubsystem.fpcDeepCopy(result);
		return result;
	}

	
	public TSSHBeforeOpenX11ForwardingEvent getOnBeforeOpenX11Forwarding() {
		TSSHBeforeOpenX11ForwardingEvent result = new TSSHBeforeOpenX11ForwardingEvent();
		FOnBeforeOpenX11Forwarding.fpcDeepCopy(result);
		return result;
	}

	
	public TSSHEnvironmentVariableReceivedEvent getOnEnvironmentVariableReceived() {
		TSSHEnvironmentVariableReceivedEvent result = new TSSHEnvironmentVariableReceivedEvent();
		FOnEnvironmentVariableReceived.fpcDeepCopy(result);
		return result;
	}

	
	public TSSHFurtherAuthNeededEvent getOnFurtherAuthNeeded() {
		TSSHFurtherAuthNeededEvent result = new TSSHFurtherAuthNeededEvent();
		FOnFurtherAuthNeeded.fpcDeepCopy(result);
		return result;
	}

	
	public TSSHOpenClientForwardingEvent getOnOpenClientForwarding() {
		TSSHOpenClientForwardingEvent result = new TSSHOpenClientForwardingEvent();
		FOnOpenClientForwarding.fpcDeepCopy(result);
		return result;
	}

	
	public TSSHOpenCommandEvent getOnOpenCommand() {
		TSSHOpenCommandEvent result = new TSSHOpenCommandEvent();
		FOnOpenCommand.fpcDeepCopy(result);
		return result;
	}

/**
 * Each getter fills a new event object through fpcDeepCopy and returns that object, never the
 * stored field. Changes made to the returned object do not touch the stored field.
 */
public TSSHOpenServerForwardingEvent getOnOpenServerForwarding() {
		TSSHOpenServerForwardingEvent tmp = new TSSHOpenServerForwardingEvent();
		FOnOpenServerForwarding.fpcDeepCopy(tmp); return tmp; }

	public TSSHOpenSessionEvent getOnOpenSession() {
		TSSHOpenSessionEvent tmp = new TSSHOpenSessionEvent();
		FOnOpenSession.fpcDeepCopy(tmp); return tmp; }

	public TSSHOpenShellEvent getOnOpenShell() {
		TSSHOpenShellEvent tmp = new TSSHOpenShellEvent();
		FOnOpenShell.fpcDeepCopy(tmp); return tmp; }

	public TSSHOpenSubsystemEvent getOnOpenSubsystem() {
		TSSHOpenSubsystemEvent tmp = new TSSHOpenSubsystemEvent(); 
		FOnOpenSubsystem.fpcDeepCopy(tmp); return tmp; }

	public TSSHOpenX11ForwardingEvent getOnOpenX11Forwarding() {
		TSSHOpenX11ForwardingEvent  tmp = new TSSHOpenX11ForwardingEvent();
		FOnOpenX11Forwarding.fpcDeepCopy(tmp);
		return tmp; }

	public TSSHServerForwardingCancelEvent getOnServerForwardingCancel() {
		TSSHServerForwardingCancelEvent tmp = new TSSHServerForwardingCancelEvent();
		FOnServerForwardingCancel.fpcDeepCopy(tmp);
		return tmp; }

	public TSSHServerForwardingFailedEvent getOnServerForwardingFailed() {
		TSSHServerForwardingFailedEvent tmp = new TSSHServerForwardingFailedEvent();
		FOnServerForwardingFailed.fpcDeepCopy(tmp); return tmp; }

	public TSSHServerForwardingRequestEvent getOnServerForwardingRequest() {
		TSSHServerForwardingRequestEvent tmp = new TSSHServerForwardingRequestEvent();
		FOnServerForwardingRequest.fpcDeepCopy(tmp); return tmp; }

	public TSSHSpecialMessageEvent getOnSpecialMessageReceived(){
		TSSHSpecialMessageEvent tmp = new TSSHSpecialMessageEvent(); 
		FOnSpecialMessageReceived.fpcDeepCopy(tmp);return tmp;  }

	public TSSHTerminalRequestEvent getOnTerminalRequest(){
		TSSHTerminalRequestEvent tmp = new TSSHTerminalRequestEvent();
		FOnTerminalRequest.fpcDeepCopy(tmp); return tmp; }

	public TSSHX11ForwardingRequestEvent getOnX11ForwardingRequest(){
	TSSHX11ForwardingRequestEvent tmp = new TSSHX11ForwardingRequestEvent();
		FOnX11ForwardingRequest.fpcDeepCopy(tmp);
		return tmp; }

	/**
	 * Returns the stored order as is, which may be null.
	 */
	public TSBSSHAuthOrder getSSHAuthOrder(){
		TSBSSHAuthOrder aoDefault = TSBSSHAuthOrder.aoDefault;
		return FAuthOrder; }

	public int getUsedServerKeyIndex(){
		return FUsedServerKeyIndex;}

	@Override
	public String getUserName() {
		return super.getUserName();
	}

	@Override
	protected void sendTunnelSignal(int AChannelId, byte[] AKeyName) {};

	  /**
	   * Pass-through to setAuthTypePriority. The index and value reach it unchecked.
	   */
	  public final void setAuthTypePriorities(int Index, int Value){ setAuthTypePriority(Index, Value); }

	public void setBannerSendStage(TSBSSHBannerSendStage Value){ FBannerSendStage = Value; };

	/**
	 * Keeps the caller's array reference (see the field). A null value is stored as null.
	 */
	public void setChangePwdPrompt(byte[] Value){  FChangePwdPrompt = Value; };

	public void setDefaultWindowSize(int Value){ FDefaultWindowSize = Value; };

	public void setMinWindowSize(int Value){ FMinWindowSize = Value; };

	/**
	 * Every event setter copies Value into the existing field object instead of replacing the
	 * reference, so the field keeps its identity. Value must be non-null, or the call throws a
	 * NullPointerException.
	 */
	public void setOnAuthAttempt(TSSHAuthAttemptEvent Value){  Value.fpcDeepCopy(FOnAuthAttempt) ;} ;

	public void setOnAuthBanner(TSSHAuthBannerEvent Value){ Value.fpcDeepCopy(FOnAuthBanner); };

	public void setOnAuthFailed(TSSHAuthenticationFailedEvent Value){ Value.fpcDeepCopy(FOnAuthFailed); };

	public void setOnAuthHostbased(TSSHAuthHostbasedEvent Value){ Value.fpcDeepCopy(FOnAuthHostbased); };

	public void setOnAuthKeyboard(TSSHAuthKeyboardEvent Value){ Value.fpcDeepCopy(FOnAuthKeyboard); };

	public void setOnAuthKeyboardResponse(TSSHAuthKeyboardResponseEvent Value){ Value.fpcDeepCopy(FOnAuthKeyboardResponse); };

	public void setOnAuthPassword(TSSHAuthPasswordEvent Value){ Value.fpcDeepCopy(FOnAuthPassword); };

	public void setOnAuthPasswordChange(TSSHAuthPasswordChangeEvent Value){ Value.fpcDeepCopy(FOnAuthPasswordChange); };

	public void setOnAuthPublicKey(TSSHAuthPublicKeyEvent Value){  Value.fpcDeepCopy(FOnAuthPublicKey); };

	public void setOnAuthSucceeded(TSSHAuthenticationSucceededEvent Value){  Value.fpcDeepCopy(FOnAuthSucceeded) ;} ;

	public void setOnBeforeOpenClientForwarding(TSSHBeforeOpenClientForwardingEvent Value){ Value.fpcDeepCopy(FOnBeforeOpenClientForwarding) ;} ;

	public void setOnBeforeOpenCommand(TSSHBeforeOpenCommandEvent Value){ Value.fpcDeepCopy(FOnBeforeOpenCommand); };

	public void setOnBeforeOpenSession(TSSHBeforeOpenSessionEvent Value){ Value.fpcDeepCopy(FOnBeforeOpenSession); };

	public void setOnBeforeOpenShell(TSSHBeforeOpenShellEvent Value){ Value.fpcDeepCopy(FOnBeforeOpenShell) ;} ;

	public void setOnBeforeOpenSubsystem(TSSHBeforeOpenSubsystemEvent Value){ Value.fpcDeepCopy(FOnBeforeOpenSubsystem); };

	public void setOnBeforeOpenX11Forwarding(TSSHBeforeOpenX11ForwardingEvent Value){ Value.fpcDeepCopy(FOnBeforeOpenX11Forwarding) ;} ;

	public void setOnEnvironmentVariableReceived(TSSHEnvironmentVariableReceivedEvent Value){ Value.fpcDeepCopy(FOnEnvironmentVariableReceived); };

	public void setOnFurtherAuthNeeded(TSSHFurtherAuthNeededEvent Value){ Value.fpcDeepCopy(FOnFurtherAuthNeeded) ;} ;

	public void setOnOpenClientForwarding(TSSHOpenClientForwardingEvent Value){ Value.fpcDeepCopy(FOnOpenClientForwarding); };

	public void setOnOpenCommand(TSSHOpenCommandEvent Value){ Value.fpcDeepCopy(FOnOpenCommand) ;} ;

	public void setOnOpenServerForwarding(TSSHOpenServerForwardingEvent Value){ Value.fpcDeepCopy(FOnOpenServerForwarding); };

	public void setOnOpenSession(TSSHOpenSessionEvent Value){  Value.fpcDeepCopy(FOnOpenSession) ;} ;

	public void setOnOpenShell(TSSHOpenShellEvent Value){  Value.fpcDeepCopy(FOnOpenShell) ;} ;

	public void setOnOpenSubsystem(TSSHOpenSubsystemEvent Value){ Value.fpcDeepCopy(FOnOpenSubsystem) ;} ;

	public void setOnOpenX11Forwarding(TSSHOpenX11ForwardingEvent Value){ Value.fpcDeepCopy(FOnOpenX11Forwarding); };

	public void setOnServerForwardingCancel(TSSHServerForwardingCancelEvent Value){ Value.fpcDeepCopy(FOnServerForwardingCancel) ;} ;

	public void setOnServerForwardingFailed(TSSHServerForwardingFailedEvent Value){ Value.fpcDeepCopy(FOnServerForwardingFailed); };

	public void setOnServerForwardingRequest(TSSHServerForwardingRequestEvent Value){ Value.fpcDeepCopy(FOnServerForwardingRequest) ;} ;

	public void setOnSpecialMessageReceived(TSSHSpecialMessageEvent Value) { Value.fpcDeepCopy(FOnSpecialMessageReceived) ;} ;

	public void setOnTerminalRequest(TSSHTerminalRequestEvent Value){ Value.fpcDeepCopy(FOnTerminalRequest) ;};

	public void setOnX11ForwardingRequest(TSSHX11ForwardingRequestEvent Value){ Value.fpcDeepCopy(FOnX11ForwardingRequest); };

	public void setSSHAuthOrder(TSBSSHAuthOrder Value){ FAuthOrder = Value; };

	/**
	 * Reads through getAuthTypePriority with the same index used by setAuthTypePriorities.
	 */
	public final int getAuthTypePriorities(int Index){return getAuthTypePriority(Index);}

  private static <T extends Throwable> RuntimeException rethrow (Throwable t) throws T {
    throw ((T)t);
  }
}
/* end TElSSHServer */
