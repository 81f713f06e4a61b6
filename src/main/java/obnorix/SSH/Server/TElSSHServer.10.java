package obnorix.SSH.Server;
import org.freepascal.rtl.system;
import obnorix.Base.SBBufferUtils;
import obnorix.Base.SBDumper;
import obnorix.Base.SBMath;
import obnorix.Base.SBStrUtils;
import obnorix.Base.SBUtils;
import obnorix.Base.TSBDumperDetailLevel;
import obnorix.SSH.SBSSHConstants;
import obnorix.SSH.SBSSHUtils;
import obnorix.SSH.TElSSHClass;

/**
 * Server side of the SSH transport. Each send method writes the message type at FOutBuffer[5] and
 * the payload from index 6, leaving bytes 0 to 4 for the packet length and padding length.
 */
public class TElSSHServer extends TElSSHClass
{



 /**
  * NEWKEYS clears both key-exchange flags so another exchange can begin; FExtensionsSent is set
  * once EXT_INFO has been sent.
  */
 protected boolean FAfterSendKexInit,FKexInitSent,FExtensionsSent;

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
	  
	   boolean vTmp0;
	   int result = -1,i;
	   vTmp0 = false;
	   i = -1;
	   // The do-while tests after the increment, so indices 0 through 28 are compared and
	   // SSH2KexStrings needs at least 29 entries; the result is -1 when nothing matches exactly.
	   do {
		   i++;
		   if (SBStrUtils.compareStr(SBSSHConstants.SSH2KexStrings[i], Name) == 0)
		   {
			   result = i;
			   vTmp0 = true;
			   break;
		   }
	   } while(!(i >= 28));

	   if (!vTmp0)
		   result = -1;
	   return result;
  }

  protected final int ssh2GetEncryptionAlgorithmByName(String Name)
  {
	   boolean vTmp14;
	   int result = -1,i;
	   vTmp14 = false;
	   i = -1;
	   // Indices 0 through 36 are compared, so SSH2CipherStrings needs at least 37 entries; no
	   // match gives -1.
	   do {
		   i++;
		   if (SBStrUtils.compareStr(SBSSHConstants.SSH2CipherStrings[i], Name) == 0)
		   {
			   result = i;
			   vTmp14 = true;
			   break;
		   }
	   } while(!(i >= 36));

	   if (!vTmp14)
		   result = -1;
	   return result;
  }

  protected final int ssh2GetPublicKeyAlgorithmByName(String Name)
  {
	   boolean vTmp15;
	   int result = -1,i;
	   vTmp15 = false;
	   i = -1;
	   // Indices 0 through 40 are compared, so SSH2PublicStrings needs at least 41 entries; no
	   // match gives -1.
	   do {
		   i++;
		   if (SBStrUtils.compareStr(SBSSHConstants.SSH2PublicStrings[i], Name) == 0)
		   {
			   result = i;
			   vTmp15 = true;
			   break;
		   }
	   } while(!(i >= 40));

	   if (!vTmp15)
		   result = -1;
	   return result;
  }

  protected final int ssh2GetMacAlgorithmByName(String Name)
  {
	   boolean vTmp16;
	   int result = -1,i;
	   vTmp16 = false;
	   i = -1;
	   // Indices 0 through 20 are compared, so SSH2MacStrings needs at least 21 entries; no match
	   // gives -1.
	   do {
		   i++;
		   if (SBStrUtils.compareStr(SBSSHConstants.SSH2MacStrings[i], Name) == 0)
		   {
			   result = i;
			   vTmp16 = true;
			   break;
		   }
	   } while(!(i >= 20));

	   if (!vTmp16)
		   result = -1;
	   return result;
  }

  protected final int ssh2GetCompressionAlgorithmByName(String Name)
  {
	   boolean vTmp17;
	   int result = -1,i;
	   vTmp17 = false;
	   i = -1;
	   // Indices 0 through 2 are compared, so SSH2CompStrings needs at least 3 entries; no match
	   // gives -1.
	   do {
		   i++;
		   if (SBStrUtils.compareStr(SBSSHConstants.SSH2CompStrings[i], Name) == 0)
		   {
			   result = i;
			   vTmp17 = true;
			   break;
		   }
	   } while(!(i >= 2));

	   if (!vTmp17)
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
	   byte[][] voidStar20 = new byte[1][];
	   voidStar20[0] = ABuffer;
	   int[] ESizeRef = {ESize};
	   SBMath.lIntToPointer(FDHParams.E, voidStar20, ESizeRef);
	   ABuffer = voidStar20[0];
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
	   int i_;
	   String Algs = "";
	   i_ = -1;
	   // The do-while tests after the increment, so indices 0 through 40 are all checked;
	   // SSH2PublicStrings needs at least 41 entries.
	   do {
		   i_++;
		   if (getPublicKeyAlgorithm((short)i_))
		   {
			   String [] strttmp = new String[1];
			   strttmp[0] = Algs;
			   String[] parts = new String[] {Algs, SBSSHConstants.SSH2PublicStrings[i_], ","};
				  system.fpc_unicodestr_concat_multi(strttmp, parts);
				  Algs = strttmp[0];
		   }
	   } while(i_ < 40);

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


}
