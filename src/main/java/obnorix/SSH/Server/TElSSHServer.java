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

public class TElSSHServer extends TElSSHClass {
	static String sendIdentificationStringTemplate =
			"ObnoRix_EVAL_expires_in_%d_days";

	static int ssh2KexDHPower = 0x1111;
	protected TSSHAuthAttemptEvent FOnAuthAttempt = new TSSHAuthAttemptEvent();
	protected TSSHAuthenticationFailedEvent FOnAuthFailed = new TSSHAuthenticationFailedEvent();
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
	protected TSSHOpenSessionEvent FOnOpenSession = new TSSHOpenSessionEvent();
	protected TSSHOpenShellEvent FOnOpenShell = new TSSHOpenShellEvent();
	protected TSSHOpenCommandEvent FOnOpenCommand = new TSSHOpenCommandEvent();
	protected TSSHOpenSubsystemEvent FOnOpenSubsystem = new TSSHOpenSubsystemEvent();
	protected TSSHOpenClientForwardingEvent FOnOpenClientForwarding = new TSSHOpenClientForwardingEvent();
	protected TSSHOpenServerForwardingEvent FOnOpenServerForwarding = new TSSHOpenServerForwardingEvent();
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
	protected boolean FAfterSendKexInit;
	protected boolean FIgnoreNextKexPacket;
	protected int FKexKeyIndex, FAuthKeyIndex;
	protected  TElSSHCustomKeyStorage FKexKeyStorage;
	protected boolean FKexInitSent;
	protected String FKexLines;
	protected byte[] FDecompressionBuffer;
	protected String FClientCloseReason;
	protected byte[] FChangePwdPrompt;
	protected int dhN, dhNMa, dhNMi;
	protected boolean FOldGexUsed;
	protected boolean FObfuscationInitialized;
	protected boolean FObfuscationSeedReceived;
	protected boolean FObfuscationFailed;
	protected int FDebugLevel = 1;
	protected TSSHServerProtService FActiveService;
	protected TElStringList FPassedKeys,
	FKeyboardRequests;
	protected ArrayList FChannelPool;
	protected TObject FPendingKeys;
	protected TElStringList FAllowedSubsystems;
	protected ArrayList FAllowedServerForwardings;
	protected TElTerminalInfo FTermInfo;
	protected boolean FZlibInitialized;
	protected int FUsedServerKeyIndex;
	protected TSBSSHBannerSendStage FBannerSendStage;
	protected boolean FNegotiationInProgress;
	protected TSBSSHAuthOrder FAuthOrder;
	protected int[] FAuthPriorities;
	protected byte[] FClientIV, FServerIV;
	protected int FMinWindowSize;
	protected int FDefaultWindowSize;
	protected TElSSHServerAdditionalSettings FAdditionalSettings;
	protected boolean FClientSupportsExtensions;
	protected boolean FExtensionsSent;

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

}
