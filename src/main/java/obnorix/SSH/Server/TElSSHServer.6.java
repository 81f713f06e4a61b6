package obnorix.SSH.Server;
import org.freepascal.rtl.system;
import obnorix.Base.SBBaseClasses;
import obnorix.Base.SBBufferUtils;
import obnorix.Base.SBConstants;
import obnorix.Base.SBDumper;
import obnorix.Base.SBRandom;
import obnorix.Base.SBStrUtils;
import obnorix.Base.SBUtils;
import obnorix.Base.TByteArrayConst;
import obnorix.Base.TElStringList;
import obnorix.Base.TSBDumperDetailLevel;
import obnorix.SSH.SBSSHConstants;
import obnorix.SSH.SBSSHUtils;
import obnorix.SSH.TElSSHClass;
import obnorix.SSH.TSSH1State;

public class TElSSHServer extends TElSSHClass
{
  static String sendIdentificationString$$496$SB_EVAL_CONTENT_TPL = "ObnoRix_EVAL_expires_in_%d_days";
  protected boolean FAfterSendKexInit;
  protected String FClientCloseReason;
  protected byte[] FClientSoftwareName;
  protected boolean FKexInitSent;
  protected int FKexKeyIndex;
  protected String FKexLines;
  protected boolean FObfuscationFailed;
  protected boolean FObfuscationInitialized;
  protected boolean FObfuscationSeedReceived;
  protected boolean FRenegotiating;
  protected TSSHServerState FServerState;
  protected int FUsedServerKeyIndex;
  protected int dhNMa;
  protected int dhNMi;
  protected TSSHServerProtService FActiveService;
  protected TElStringList FPassedKeys;
  protected boolean FZlibInitialized;
  protected boolean FClientSupportsExtensions;
  protected boolean FExtensionsSent;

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

        FInBufferNeeded = dl;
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

      p2 = SBStrUtils.sbPos(TByteArrayConst.assign_2(SBConstants.DashByteArray), s, 0);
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

      // The stored version string excludes the newline, as the key exchange hash expects.
      FHandshakeParams.ServerVersionString = s;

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
      i2 = FSSH2Params.CompAlgorithmCS;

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
      i2 = SBSSHServer.max(8, FSSH2Params.EncCSBlockSize);
      // Example: dataSize 20 with block 16 gives 16 - 25 % 16 = 7 bytes of padding, packet length
      // 28; in the branch below it gives 16 - 21 % 16 = 11.
      if ((FSSH2State.fpcOrdinal() == 1) &&
        (
          (FEncryptionAlgorithmCS == 31) ||
          (FEncryptionAlgorithmCS == 32) ||
          (FEncryptionAlgorithmCS == 33) ||
          (FEncryptionAlgorithmCS == 34) ||
          (FEncryptionAlgorithmCS == 35) ||
          (FEncryptionAlgorithmCS == 36) ||
          (FMacAlgorithmCS == 19) ||
          (FMacAlgorithmCS == 20))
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

}
