package obnorix.SSH.Server;
import org.freepascal.rtl.system;
import obnorix.Base.SBBufferUtils;
import obnorix.Base.SBDumper;
import obnorix.Base.SBUtils;
import obnorix.Base.TElAEADChaCha20Poly1305SymmetricCrypto;
import obnorix.Base.TSBPoly1305Mode;
import obnorix.SSH.TElSSHClass;

public class TElSSHServer extends TElSSHClass {

    protected final byte[] ssh2EncryptPacket(byte[] Buf, byte[][] OutBuf, int Len) {
  try {
    $SBSSHServer$$_fpc_nestedvars$533 $_fpc_nestedvars = new $SBSSHServer$$_fpc_nestedvars$533();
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
			system.fpc_copy_shallow_array(((TElAEADChaCha20Poly1305SymmetricCrypto) ($_fpc_nestedvars.$self.FOutputCrypto)).getTag_2(), Tag, -1, -1);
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


    public static final byte[] $ssh2DecryptPacket$1936$generateRemoteAEADNonce_OpenSSH($SBSSHServer$$_fpc_nestedvars$534 $_fpc_nestedvars) {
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
    public static final byte[] $ssh2DecryptPacket$1936$generateRemoteAEADNonce($SBSSHServer$$_fpc_nestedvars$534 $_fpc_nestedvars) {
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
    public static final byte[] $ssh2DecryptPacket$1936$generateRemoteChaChaAEADNonce($SBSSHServer$$_fpc_nestedvars$534 $_fpc_nestedvars) {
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

}
