package obnorix.SSH.Server;
import org.freepascal.rtl.system;
import obnorix.Base.SBBaseClasses;
import obnorix.Base.SBBufferUtils;
import obnorix.Base.SBDumper;
import obnorix.Base.SBStrUtils;
import obnorix.Base.SBUtils;
import obnorix.Base.TByteArrayConst;
import obnorix.Base.TSBDumperDetailLevel;
import obnorix.Base.TSBInteger;
import obnorix.SSH.SBSSHConstants;
import obnorix.SSH.SBSSHUtils;
import obnorix.SSH.TElCustomSSHTunnel;
import obnorix.SSH.TElSSHClass;
import obnorix.SSH.TElSSHTunnelConnection;

public class TElSSHServer extends TElSSHClass  {

    protected int FMinWindowSize;
    protected int FDefaultWindowSize;

    /**
     * FOutBuffer holds the message code at index 5 and the payload from index 6. The length passed
     * to ssh2SendOnTransportLayer is the code byte plus the payload. Here that is 1 + 4 = 5.
     */
    protected final void ssh2SendChannelEOF(int channel)
    {
        if ((SBDumper.dumper() != null) && (SBDumper.dumper().getLevel().fpcOrdinal() != 0))
        {
            doDebug("Executing SSH2SendChannelEOF",2);
            SBDumper.dumper().writeString(TSBDumperDetailLevel.ddlTrace, getInternalObjectID(), "SSH", "SBSSHServer", "TElSSHServer", "SSH2SendChannelEOF", "");
        }

        // SSH_MSG_CHANNEL_EOF
        FOutBuffer[5] = 96;
        byte[] chan = SBBufferUtils.getByteArrayFromDWordBE(channel);
        SBBufferUtils.sbMove(chan, 0, FOutBuffer, 6, 4);

        // Clear sensitive data
        SBUtils.releaseArray(new byte[][] { chan });
        // The channel bytes are already in FOutBuffer, so releasing chan before sending does not
        // change the packet.
        ssh2SendOnTransportLayer(5);
    }

    /**
     * The payload is channel(4), request type string, want_reply false (1) and exit status(4). It
     * is sent as the payload length + 1 for the message code.
     */
    protected final void ssh2SendChannelExitStatus(int remoteChannel, int exitStatus)
    {
        if ((SBDumper.dumper() != null) && (SBDumper.dumper().getLevel().fpcOrdinal() != 0))
        {
            doDebug("Executing SSH2SendChannelExitStatus",2);
            SBDumper.dumper().writeString(TSBDumperDetailLevel.ddlTrace, getInternalObjectID(), "SSH", "SBSSHServer", "TElSSHServer", "SSH2SendChannelExitStatus", "");
        }

        // SSH_MSG_CHANNEL_REQUEST
        FOutBuffer[5] = 98;
        byte[] chan = SBBufferUtils.getByteArrayFromDWordBE(remoteChannel);
        byte[] bufType = SBSSHUtils.writeString(TByteArrayConst.assign(SBSSHConstants.SSH_CONST_BUF_EXIT_STATUS), false);
        byte[] bufReplyReqd = SBSSHUtils.writeBoolean(false);
        byte[] bufStatusCode = SBBufferUtils.getByteArrayFromDWordBE(exitStatus);
        byte[] buf = SBBufferUtils.sbConcatArrays(chan, bufType, bufReplyReqd, bufStatusCode);

        // Clear sensitive data
        SBUtils.releaseArray(new byte[][] { chan });
        SBUtils.releaseArray(new byte[][] { bufType });
        SBUtils.releaseArray(new byte[][] { bufReplyReqd });
        SBUtils.releaseArray(new byte[][] { bufStatusCode });
        int length = (buf != null) ? buf.length : 0;
        SBBufferUtils.sbMove(buf, 0, FOutBuffer, 6, length);

        // Clear sensitive data
        SBUtils.releaseArray(new byte[][] { buf });
        ssh2SendOnTransportLayer(length + 1);
    }

    protected final void ssh2SendChannelExitSignal(int remoteChannel, String signalName, String errorMessage, boolean coreDumped)
    {
        if ((SBDumper.dumper() != null) && (SBDumper.dumper().getLevel().fpcOrdinal() != 0))
        {
            doDebug("Executing SSH2SendChannelExitSignal",2);
            SBDumper.dumper().writeString(TSBDumperDetailLevel.ddlTrace, getInternalObjectID(), "SSH", "SBSSHServer", "TElSSHServer", "SSH2SendChannelExitSignal", "");
        }

        // SSH_MSG_CHANNEL_REQUEST
        FOutBuffer[5] = 98;
        byte[] signalNameStr = SBStrUtils.strToUTF8(signalName);
        byte[] errorMessageStr = SBStrUtils.strToUTF8(errorMessage);
        byte[][] bufs = new byte[7][];
        bufs[0] = SBBufferUtils.getByteArrayFromDWordBE(remoteChannel);
        bufs[1] = SBSSHUtils.writeString(TByteArrayConst.assign(SBSSHConstants.SSH_CONST_BUF_EXIT_SIGNAL), false);
        bufs[2] = SBSSHUtils.writeBoolean(false);
        bufs[3] = SBSSHUtils.writeString(signalNameStr, false);
        bufs[4] = SBSSHUtils.writeBoolean(coreDumped);
        bufs[5] = SBSSHUtils.writeString(errorMessageStr, false); // message
        // The language tag is always sent as an empty string.
        bufs[6] = SBSSHUtils.writeString(SBUtils.emptyArray(), false); // language
        byte[] buf = SBBufferUtils.sbConcatMultipleArrays(bufs);

        // Clear sensitive data
        {
            // This releases all seven parts, i = 0 through 6, after buf has been built from them.
            // The loop bound must match the size of bufs.
            int i = -1;

            do
            {
                ++i;
                byte[][] ref = { bufs[i] };
                SBUtils.releaseArray(ref);
                bufs[i] = ref[0];
            }
            while (!(i >= 6));
        }

        SBUtils.releaseArray(new byte[][] { signalNameStr });
        SBUtils.releaseArray(new byte[][] { errorMessageStr });
        // A null concatenation result is treated as an empty payload, so only the message code is
        // sent.
        int length = (buf != null) ? buf.length : 0;
        SBBufferUtils.sbMove(buf, 0, FOutBuffer, 6, length);

        // Clear sensitive data
        SBUtils.releaseArray(new byte[][] { buf });
        ssh2SendOnTransportLayer(length + 1);
    }

    /**
     * The first uint32 after the message code, at offset 1, is looked up among local channel
     * numbers. The uint32 at offset 5 is the number of bytes added to that channel's window. If no
     * connection matches, the message is ignored without an error.
     */
    protected final void ssh2ParseClientChannelWindowAdjust(byte[] Buffer, int BufferLength)
    {
        if ((SBDumper.dumper() != null) && (SBDumper.dumper().getLevel().fpcOrdinal() != 0))
        {
            doDebug("Executing SSH2ParseClientChannelWindowAdjust",2);
            SBDumper.dumper().writeBinary(TSBDumperDetailLevel.ddlDebug, getInternalObjectID(), "SSH", "SBSSHServer", "TElSSHServer", "SSH2ParseClientChannelWindowAdjust", Buffer, 0, BufferLength);
        }

        try
        {
            int remoteChannel = (int)SBSSHUtils.readLength(Buffer,1, BufferLength);
            int bytesToAdd = (int)SBSSHUtils.readLength(Buffer,5, BufferLength);
            TElSSHServerTunnelConnection connection = ssh2GetTunnelConnectionByLocalChannel(remoteChannel);
            if (connection != null)
            {
                // The increment adds to the window the client already granted, so each adjust
                // message widens the allowance by bytesToAdd.
                connection.setWindowSize((connection.getWindowSize()) + (bytesToAdd));

                // the transport layer will only send buffered data
                // that doesn't exceed the client's window size, therefore
                // these two methods will both simply try to send data that
                // has already been buffered.
                connection.sendExtendedData(SBUtils.emptyArray());
                connection.sendData(SBUtils.emptyArray());
            }
        }
        catch (java.lang.Exception E)
        {
            if (SBBaseClasses.defaultExceptionHandler(E, getInternalObjectID()))
                throw E;
            doError(6);
            this.closeByError(2, "Invalid packet");
        }
    }

    protected final void ssh2ParseClientGlobalRequest(byte[] Buffer, int BufferLength)
    {
        String requestName = "";
        String requestedHost = "";
        int requestedPort = 0;
        boolean replyNeeded = false;
        TSBInteger dynamicPort = new TSBInteger();
        dynamicPort.value = 0;

        if ((SBDumper.dumper() != null) && (SBDumper.dumper().getLevel().fpcOrdinal() != 0))
        {
            doDebug("Executing SSH2ParseClientGlobalRequest",2);
            SBDumper.dumper().writeBinary(TSBDumperDetailLevel.ddlDebug, getInternalObjectID(), "SSH", "SBSSHServer", "TElSSHServer", "SSH2ParseClientGlobalRequest", Buffer, 0, BufferLength);
        }

        try
        {
            // only the parsing stage is treated as a protocol error
            try
            {
                requestName = SBUtils.stringOfBytes(SBSSHUtils.readBuffer(Buffer,1, BufferLength));
                // The offset skips the message code (1), the string length prefix (4) and the
                // name, one byte per character. For "tcpip-forward" (13) this gives 1 + 4 + 13 =
                // 18, so want_reply is read at 18.
                int offset = 1 + 4 + (requestName == null ? 0 : requestName.length());
                replyNeeded = SBSSHUtils.readBoolean(Buffer,offset, BufferLength);
                if ((system.fpc_unicodestr_compare_equal(requestName, "tcpip-forward") == 0) || (system.fpc_unicodestr_compare_equal(requestName, "cancel-tcpip-forward") == 0))
                {
                    // The host string starts after the 1-byte want_reply flag. For a 9-character
                    // host and offset 18, the port is read at 18 + 1 + 4 + 9 = 32.
                    requestedHost = SBUtils.stringOfBytes(SBSSHUtils.readBuffer(Buffer,offset + 1, BufferLength));
                    offset += 1 + 4 + (requestedHost == null ? 0 : requestedHost.length());
                    requestedPort = (int)SBSSHUtils.readLength(Buffer,offset, BufferLength);
                }
                else if (system.fpc_unicodestr_compare_equal(requestName, "keep-alive@bitvise.com") == 0)
                {
                    // Both keepalive variants are answered here without checking replyNeeded.
                    // Request names not listed get no reply at all.
                    ssh2SendRequestSuccess(SBUtils.emptyArray());
                }
                else if (system.fpc_unicodestr_compare_equal(requestName, "keepalive@openssh.com") == 0)
                {
                    ssh2SendRequestFailure();
                }
            }
            catch (java.lang.Exception E)
            {
                if (SBBaseClasses.defaultExceptionHandler(E, getInternalObjectID()))
                    throw E;
                doError(6);
                this.closeByError(2, "Invalid packet");
                return;
            }
            // This stage is outside the inner try, so exceptions from the forwarding handlers
            // propagate instead of closing the connection.
            if (system.fpc_unicodestr_compare_equal(requestName, "tcpip-forward") == 0)
            {
                boolean doForward = doServerForwardingRequest(requestedHost, requestedPort, dynamicPort);
                // A success reply carrying the port is sent only when the client asked for port 0,
                // the handler accepted, and a reply was requested. Every other case sends nothing
                // from here. A dynamic port of 40000 goes out as the 4 big-endian bytes 00 00 9C
                // 40.
                if ((requestedPort == 0) && (doForward) && (replyNeeded))
                {
                    byte[] buf = SBBufferUtils.getByteArrayFromDWordBE(dynamicPort.value);
                    ssh2SendRequestSuccess(buf);
                }
            }
            else if (system.fpc_unicodestr_compare_equal(requestName, "cancel-tcpip-forward") == 0)
            {
                // replyNeeded is ignored here
                doServerForwardingCancel(requestedHost, requestedPort);
            }
        }
        finally
        {
            SBUtils.releaseString(new String[] { requestName });
            SBUtils.releaseString(new String[] { requestedHost });
        }
    }

    /**
     * Replaces outChannel[0] with a new connection registered in FChannels and, if given, in the
     * tunnel. Its local channel number is the current FLastChannelIndex.
     */
    protected final void ssh2CreateChannel(TElCustomSSHTunnel tunnel, TElSSHServerTunnelConnection[] outChannel)
    {
        if ((SBDumper.dumper() != null) && (SBDumper.dumper().getLevel().fpcOrdinal() != 0))
        {
            doDebug("Executing SSH2CreateChannel",2);
            SBDumper.dumper().writeString(TSBDumperDetailLevel.ddlTrace, getInternalObjectID(), "SSH", "SBSSHServer", "TElSSHServer", "SSH2CreateChannel", "");
        }

        // deallocate the channel object, just in case...
        if (outChannel[0] != null)
        {
            Object[] channelRef = { outChannel[0] };
            SBUtils.freeAndNil(channelRef);
            outChannel[0] = (TElSSHServerTunnelConnection) channelRef[0];
        }

        // create server-side channel
        outChannel[0] = new TElSSHServerTunnelConnection();
        outChannel[0].FServerPF = false;
        outChannel[0].FServerPFLocalHost = "";
        outChannel[0].FServerPFLocalPort = 0;
        outChannel[0].FPFOrigHost = "";
        outChannel[0].FPFOrigPort = 0;
        outChannel[0].FX11F = false;
        outChannel[0].FSessionRequested = false;
        outChannel[0].FSessionCompleted = false;
        outChannel[0].setTunnel(tunnel);
        outChannel[0].setParent(this);

        outChannel[0].setLocalChannelClosed(false);
        outChannel[0].setRemoteChannelClosed(false);
        outChannel[0].setLocalChannel(FLastChannelIndex);
        // The remote channel stays -1 until it is set later. The local window starts at
        // FDefaultWindowSize.
        outChannel[0].setRemoteChannel(-1);
        outChannel[0].setInternalType(0);
        outChannel[0].setInternalState(0);
        outChannel[0].FAppDataCachedDuringKeyRenegotiation = false;
        outChannel[0].setMinWindowSize(FMinWindowSize);
        outChannel[0].setDefaultWindowSize(FDefaultWindowSize);
        outChannel[0].setLocalWindowSize(FDefaultWindowSize);

        // add the channel to the channel list
        FChannels.add_2(outChannel[0]);

        // add the channel to the tunnel
        if (tunnel != null)
            outChannel[0].getTunnel().addConnection(outChannel[0]);

        // get the new channel number
        FLastChannelIndex++;
    }

    protected final void ssh2SendChannelClose(int channel)
    {
        if ((SBDumper.dumper() != null) && (SBDumper.dumper().getLevel().fpcOrdinal() != 0))
        {
            doDebug("Executing SSH2SendChannelClose",2);
            SBDumper.dumper().writeString(TSBDumperDetailLevel.ddlTrace, getInternalObjectID(), "SSH", "SBSSHServer", "TElSSHServer", "SSH2SendChannelClose", "");
        }

        // SSH_MSG_CHANNEL_CLOSE
        FOutBuffer[5] = 97;
        byte[] chan = SBBufferUtils.getByteArrayFromDWordBE(channel);
        SBBufferUtils.sbMove(chan, 0, FOutBuffer, 6, 4);
        // The try/finally releases chan even if sending throws.
        try
        {
            ssh2SendOnTransportLayer(5);
        }
        finally
        {
            // Clear sensitive data
            SBUtils.releaseArray(new byte[][] { chan });
        }
    }

    /**
     * The channel advertises the connection's local channel number and local window size as the
     * sender channel and initial window.
     */
    protected final void ssh2SendChannelOpenForwardedTcpIp(TElSSHTunnelConnection tunnel, String w_FHost, int w_FPort, String w_FOrigHost, int w_FOrigPort)
    {
        if ((SBDumper.dumper() != null) && (SBDumper.dumper().getLevel().fpcOrdinal() != 0))
            SBDumper.dumper().writeString(TSBDumperDetailLevel.ddlTrace, getInternalObjectID(), "SSH", "SBSSHServer", "TElSSHServer", "SSH2SendChannelOpenForwardedTcpIp", "");
        // SSH_MSG_CHANNEL_OPEN
        FOutBuffer[5] = 90;
        byte[] hostBuf = SBUtils.bytesOfString(w_FHost);
        byte[] origHostBuf = SBUtils.bytesOfString(w_FOrigHost);
        byte[][] bufs = new byte[8][];
        bufs[0] = SBSSHUtils.writeString(TByteArrayConst.assign(SBSSHConstants.SSH_CONST_BUF_FORWARDED_TCPIP), false);
        bufs[1] = SBBufferUtils.getByteArrayFromDWordBE(((TElSSHServerTunnelConnection) tunnel).getLocalChannel());
        bufs[2] = SBBufferUtils.getByteArrayFromDWordBE(((TElSSHServerTunnelConnection) tunnel).getLocalWindowSize());
        // maximum packet size
        bufs[3] = SBBufferUtils.getByteArrayFromDWordBE(16384);
        bufs[4] = SBSSHUtils.writeString(hostBuf, false);
        bufs[5] = SBBufferUtils.getByteArrayFromDWordBE(w_FPort);
        bufs[6] = SBSSHUtils.writeString(origHostBuf, false);
        bufs[7] = SBBufferUtils.getByteArrayFromDWordBE(w_FOrigPort);
        byte[] buf = SBBufferUtils.sbConcatMultipleArrays(bufs);

        // Clear sensitive data
        {
            int i = -1;

            do
            {
                ++i;
                byte[][] ref = { bufs[i] };
                SBUtils.releaseArray(ref);
                bufs[i] = ref[0];
            }
            while (!(i >= 7));
        }

        SBUtils.releaseArray(new byte[][] { hostBuf });
        SBUtils.releaseArray(new byte[][] { origHostBuf });
        int length = (buf != null) ? buf.length : 0;
        SBBufferUtils.sbMove(buf, 0, FOutBuffer, 6, length);

        // Clear sensitive data
        SBUtils.releaseArray(new byte[][] { buf });
        ssh2SendOnTransportLayer(length + 1);
    }

    protected final void ssh2SendChannelOpenX11(TElSSHTunnelConnection tunnel, String w_FOrigHost, int w_FOrigPort)
    {
        if ((SBDumper.dumper() != null) && (SBDumper.dumper().getLevel().fpcOrdinal() != 0))
            SBDumper.dumper().writeString(TSBDumperDetailLevel.ddlTrace, getInternalObjectID(), "SSH", "SBSSHServer", "TElSSHServer", "SSH2SendChannelOpenX11", "");
        // SSH_MSG_CHANNEL_OPEN
        FOutBuffer[5] = 90;
        byte[] origHostBuf = SBUtils.bytesOfString(w_FOrigHost);
        byte[][] bufs = new byte[6][];
        bufs[0] = SBSSHUtils.writeString(TByteArrayConst.assign(SBSSHConstants.SSH_CONST_BUF_X11), false);
        bufs[1] = SBBufferUtils.getByteArrayFromDWordBE(((TElSSHServerTunnelConnection) tunnel).getLocalChannel());
        bufs[2] = SBBufferUtils.getByteArrayFromDWordBE(((TElSSHServerTunnelConnection) tunnel).getLocalWindowSize());
        bufs[3] = SBBufferUtils.getByteArrayFromDWordBE(((TElSSHServerTunnelConnection) tunnel).getMaxPacketSize());
        bufs[4] = SBSSHUtils.writeString(origHostBuf, false);
        bufs[5] = SBBufferUtils.getByteArrayFromDWordBE(w_FOrigPort);
        byte[] buf = SBBufferUtils.sbConcatMultipleArrays(bufs);

        // Clear sensitive data
        {
            // This runs over all six parts, i = 0 through 5. The bound must track the size of
            // bufs.
            int i = -1;

            do
            {
                ++i;
                byte[][] ref = { bufs[i] };
                SBUtils.releaseArray(ref);
                bufs[i] = ref[0];
            }
            while (!(i >= 5));
        }

        int length = (buf != null) ? buf.length : 0;
        SBBufferUtils.sbMove(buf, 0, FOutBuffer, 6, length);

        // Clear sensitive data
        SBUtils.releaseArray(new byte[][] { buf });
        ssh2SendOnTransportLayer(length + 1);
    }
}
