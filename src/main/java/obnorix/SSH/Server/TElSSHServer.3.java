package obnorix.SSH.Server;
import org.freepascal.rtl.system;
import obnorix.Base.SBBaseClasses;
import obnorix.Base.SBBufferUtils;
import obnorix.Base.SBDumper;
import obnorix.Base.SBStrUtils;
import obnorix.Base.SBUtils;
import obnorix.Base.TElHMACKeyMaterial;
import obnorix.Base.TElHashFunction;
import obnorix.Base.TSBDumperDetailLevel;
import obnorix.SSH.SBSSHConstants;
import obnorix.SSH.TElSSHClass;

/**
 * Server side of the SSH2 transport. It dispatches client packets by message number, computes and
 * checks packet MACs, and builds AEAD nonces from the server counters.
 */
public class TElSSHServer extends TElSSHClass 
{
	/**
	 * When set, the next key-exchange message 30 is skipped once.
	 */
	protected boolean FIgnoreNextKexPacket;
	protected byte[] FDecompressionBuffer;
	protected boolean FZlibInitialized;
	protected TSSHServerProtService FActiveService;
	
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

	  if (SBDumper.dumper() != null && SBDumper.dumper().getLevel().fpcOrdinal() != 0)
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
	public static final byte [] /* TBytes */ $ssh2EncryptPacket$1931$generateAEADNonce_OpenSSH($SBSSHServer$$_fpc_nestedvars$533 frame)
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
	public static final byte[] /* TBytes */ $ssh2EncryptPacket$1931$generateAEADNonce($SBSSHServer$$_fpc_nestedvars$533 frame) 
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
	public static final byte[] /* TBytes */ $ssh2EncryptPacket$1931$generateChaChaAEADNonce($SBSSHServer$$_fpc_nestedvars$533 frame)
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
}
