package obnorix.SSH.Server;
import org.freepascal.rtl.TObject;
import org.freepascal.rtl.system;
import obnorix.Base.SBBaseClasses;
import obnorix.Base.SBBufferUtils;
import obnorix.Base.SBStrUtils;
import obnorix.Base.SBUtils;
import obnorix.Base.SBZlib;
import obnorix.Base.TByteArrayConst;
import obnorix.Base.TElCustomCertStorage;
import obnorix.Base.TElOCSPResponse;
import obnorix.Base.TElOCSPResponseStorage;
import obnorix.Base.TElSharedResource;
import obnorix.Base.TElStringList;
import obnorix.Base.TElX509Certificate;
import obnorix.SSH.EElSSHError;
import obnorix.SSH.SBSSHConstants;
import obnorix.SSH.SBSSHUtils;
import obnorix.SSH.TElCustomSSHTunnel;
import obnorix.SSH.TElCustomSSHTunnelParams;
import obnorix.SSH.TElSSHAuthHandler;
import obnorix.SSH.TElSSHClass;
import obnorix.SSH.TElSSHCustomKeyStorage;
import obnorix.SSH.TElSSHKey;
import obnorix.SSH.TElTerminalInfo;
import obnorix.SSH.TSSHAuthenticationFailedEvent;
import obnorix.SSH.TSSHAuthenticationSucceededEvent;

public class TElSSHServer extends TElSSHClass 
{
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
	protected TSSHOpenCommandEvent FOnOpenCommand = new TSSHOpenCommandEvent();
	protected TSSHOpenClientForwardingEvent FOnOpenClientForwarding = new TSSHOpenClientForwardingEvent();
	protected TSSHEnvironmentVariableReceivedEvent FOnEnvironmentVariableReceived = new TSSHEnvironmentVariableReceivedEvent();
	protected byte[] FChangePwdPrompt;
	protected String FKexLines;
	protected String FClientCloseReason;
	protected TElSSHCustomKeyStorage FKexKeyStorage;
	protected TElStringList FAllowedSubsystems;
	protected byte[] FClientSoftwareName;
	protected boolean FZlibInitialized;
	protected TSBSSHBannerSendStage FBannerSendStage;
	protected int FMinWindowSize;
	protected int FDefaultWindowSize;
	protected TElSSHServerAdditionalSettings FAdditionalSettings;
	protected boolean FRenegotiating;
	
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
			i2 = SBSSHUtils.readLength(keyBlob, offset, 4);
			offset += 4;
			// The certificate count must be between 1 and 1000. Because of this, result is always
			// set by the first certificate.
			if ((i2 == 0) || (i2 > 1000))
				throw new EElSSHError("Wrong request format");
			for (i = 0; i <= i2 - 1; i++)
			{
				j = SBSSHUtils.readLength(keyBlob, offset, 4);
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
			j = SBSSHUtils.readLength(keyBlob, offset, len - offset);
			// There can be no more OCSP responses than certificates, and never more than 1000.
			if ((j > 1000) || (j > i2))
				throw new EElSSHError("Wrong request format");
			offset += 4;
			for (i = 0; i <= j - 1; i++)
			{
				i2 = SBSSHUtils.readLength(keyBlob, offset, 4);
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
		boolean result = (SBStrUtils.sbPos(TByteArrayConst.assign_2(SBSSHServer.SSH_BUFFER_SECURE_SHELL), FClientSoftwareName, 0) >= 0);
		return result;
	}
	
	protected final boolean isWinFIOLClient()
	{
		boolean result = (SBStrUtils.sbPos(TByteArrayConst.assign_2(SBSSHServer.SSH_BUFFER_FSECURE_CLIENT), FClientSoftwareName, 0) >= 0);
		return result;
	}
	
	protected final boolean isDropbearClient()
	{
		boolean result = (SBStrUtils.sbPos(TByteArrayConst.assign_2(SBSSHServer.SSH_BUFFER_DROPBEAR_CLIENT), FClientSoftwareName, 0) >= 0);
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
	
}
