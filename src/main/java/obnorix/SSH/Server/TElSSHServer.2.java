package obnorix.SSH.Server;
import org.freepascal.rtl.TObject;
import org.freepascal.rtl.system;
import obnorix.Base.SBBufferUtils;
import obnorix.Base.SBDumper;
import obnorix.Base.SBStrUtils;
import obnorix.Base.SBUtils;
import obnorix.Base.TByteArrayConst;
import obnorix.Base.TSBDumperDetailLevel;
import obnorix.SSH.SBSSHConstants;
import obnorix.SSH.TElSSHClass;
import obnorix.SSH.TSSHReceiveState;

public class TElSSHServer extends TElSSHClass {

	protected boolean FObfuscationFailed;

	protected boolean FObfuscationSeedReceived;

	protected TSSHServerState FServerState;

	protected int FDebugLevel = 1;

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
						if ((i <= 0) || ((FInBuffer[i - 1] & 0xFF & 0xFF) == (byte)'\r'))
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
						// larger of 8 and the block size. For example, a 16-byte block gives 16.
						if (FSSH2State.fpcOrdinal() == 1) {
							if ((FSSH2Params.EncryptionAlgorithmCS == 31 || FSSH2Params.EncryptionAlgorithmCS == 32 || FSSH2Params.EncryptionAlgorithmCS == 33 || FSSH2Params.EncryptionAlgorithmCS == 34 || FSSH2Params.EncryptionAlgorithmCS == 35 || FSSH2Params.EncryptionAlgorithmCS == 36)) {
								FInBufferNeeded = 4;
							}
							else
								FInBufferNeeded = SBSSHServer.max(8, FSSH2Params.EncCSBlockSize);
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
					FInBufferNeeded = SBSSHServer.max(8, FSSH2Params.EncCSBlockSize);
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

}
