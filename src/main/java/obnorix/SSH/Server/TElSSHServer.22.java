package obnorix.SSH.Server;

import obnorix.Base.SBBufferUtils;
import obnorix.Base.SBDumper;
import obnorix.Base.SBUtils;
import obnorix.Base.SBZlib;
import obnorix.Base.TByteArrayConst;
import obnorix.Base.TElCPParameters;
import obnorix.Base.TElCustomCryptoProvider;
import obnorix.Base.TElHashFunction;
import obnorix.Base.TSBDumperDetailLevel;
import obnorix.SSH.EElSSHError;
import obnorix.SSH.SBSSHConstants;
import obnorix.SSH.SBSSHUtils;
import obnorix.SSH.TElSSHClass;

public class TElSSHServer extends TElSSHClass {
	protected byte[] FChangePwdPrompt;

	protected TSSHAuthBannerEvent FOnAuthBanner = new TSSHAuthBannerEvent();

	protected TSSHServerProtService FActiveService;

	protected boolean FZlibInitialized;

	protected TSBSSHBannerSendStage FBannerSendStage;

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

	public static final void $ssh2ValidateUserauthSignature$2129$raiseInvalidKeyException($SBSSHServer$$_fpc_nestedvars$579 VS) {
		throw new EElSSHError("Algorithm does not match key");
	}

	public static final void $ssh2ValidateUserauthSignature$2129$raiseInvalidSignatureException($SBSSHServer$$_fpc_nestedvars$579 VS) {
		throw new EElSSHError("Invalid signature");
	}

	/**
	 * This builds the data a userauth signature covers and returns its digest, optionally with an
	 * OAEP prefix.
	 */
	public static final byte[] $ssh2ValidateUserauthSignature$2129$calculateHash($SBSSHServer$$_fpc_nestedvars$579 VS, int RSAHashAlgorithm, boolean AccountForOAEP) {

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
				case 28929: // SHA-1
					serializedBytes = SBBufferUtils.sbConcatArrays(TByteArrayConst.assign(SBSSHConstants.SSH_CONST_BUF_OAEP_PREFIX), serializedBytes);
					break;
				case 28932: // SHA-256
					serializedBytes = SBBufferUtils.sbConcatArrays(TByteArrayConst.assign(SBSSHConstants.SSH_CONST_BUF_OAEP_PREFIX_SHA256), serializedBytes);
					break;
				case 28934: // SHA-512
					serializedBytes = SBBufferUtils.sbConcatArrays(TByteArrayConst.assign(SBSSHConstants.SSH_CONST_BUF_OAEP_PREFIX_SHA512), serializedBytes);	
					break;
				default:
					break;
			}
		}

		return serializedBytes;
	}

	public static final byte[] $ssh2ValidateUserauthSignature$2129$calculateHash($SBSSHServer$$_fpc_nestedvars$579 VS, boolean AccountForOAEP) {
		// SHA-1
		byte[] result = $ssh2ValidateUserauthSignature$2129$calculateHash(VS, 28929, AccountForOAEP);
		return result;
	}
}
