package obnorix.SSH.Server;
import obnorix.Base.SBBufferUtils;
import obnorix.Base.SBDumper;
import obnorix.Base.SBStrUtils;
import obnorix.Base.SBUtils;
import obnorix.Base.TSBDumperDetailLevel;
import obnorix.SSH.SBSSHUtils;
import obnorix.SSH.TElSSHClass;

public class TElSSHServer extends TElSSHClass {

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
}
