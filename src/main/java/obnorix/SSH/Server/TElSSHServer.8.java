package obnorix.SSH.Server;

import org.freepascal.rtl.system;
import obnorix.Base.SBBaseClasses;
import obnorix.Base.SBBufferUtils;
import obnorix.Base.SBConstants;
import obnorix.Base.SBDumper;
import obnorix.Base.SBUtils;
import obnorix.Base.TByteArrayConst;
import obnorix.Base.TElStringList;
import obnorix.Base.TSBDumperDetailLevel;
import obnorix.SSH.SBSSHConstants;
import obnorix.SSH.SBSSHUtils;
import obnorix.SSH.TElSSHClass;

/**
 * Server side of the SSH handshake. It builds the name-lists this server offers in KEXINIT and
 * parses the client's KEXINIT.
 */
@SuppressWarnings({"unused","RedundantThrows","RedundantCast","ReplaceBufferSetLengthWithZero"})
public class TElSSHServer extends TElSSHClass
{
	// When set, the next reply KEXINIT is skipped once.
	protected boolean FAfterSendKexInit;
	// Recomputed on every parsed KEXINIT from the first_kex_packet_follows byte.
	protected boolean FIgnoreNextKexPacket;
	protected boolean FKexInitSent;
	protected String FKexLines;
	protected boolean FNegotiationInProgress;
	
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
}
