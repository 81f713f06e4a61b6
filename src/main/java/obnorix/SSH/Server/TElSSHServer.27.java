package obnorix.SSH.Server;

import org.freepascal.rtl.system;
import obnorix.Base.SBBaseClasses;
import obnorix.Base.SBBufferUtils;
import obnorix.Base.SBDumper;
import obnorix.Base.SBUtils;
import obnorix.Base.TSBDumperDetailLevel;
import obnorix.SSH.SBSSHUtils;
import obnorix.SSH.TElSSHClass;

/**
 * The TElSSHServer class implements server-side SSH protocol.
 */
public class TElSSHServer extends TElSSHClass {

    /**
     * This event fires when the client confirms a forwarded channel opened by the server.
     */
    protected TSSHOpenServerForwardingEvent FOnOpenServerForwarding = new TSSHOpenServerForwardingEvent();

    /**
     * This event fires when the client confirms an X11 channel opened by the server.
     */
    protected TSSHOpenX11ForwardingEvent FOnOpenX11Forwarding = new TSSHOpenX11ForwardingEvent();

    /**
     * The local window size below which the window is adjusted for a tunnel connection.
     */
    protected int FMinWindowSize;

    /**
     * The amount by which the local window of a tunnel connection is adjusted.
     */
    protected int FDefaultWindowSize;

    /**
     * Is used internally to retrieve the tunnel connection by its local channel.
     */
    protected final TElSSHServerTunnelConnection ssh2GetTunnelConnectionByLocalChannel(int LocalChannel) {
        TElSSHServerTunnelConnection result = null;
        int i = 0;
        // A linear scan that returns the first match, or null if none matches. Every item in
        // FChannels is assumed to be a TElSSHServerTunnelConnection.
        for (int stop = FChannels.getCount() - 1; i <= stop; i++) {
            if (((TElSSHServerTunnelConnection) FChannels.getItem(i)).getLocalChannel() == LocalChannel) {
                result = (TElSSHServerTunnelConnection) FChannels.getItem(i);
                break;
            }
        }
        return result;
    }

    /**
     * Is used internally to retrieve the tunnel connection by its remote channel.
     */
    protected final TElSSHServerTunnelConnection ssh2GetTunnelConnectionByRemoteChannel(int RemoteChannel) {
        TElSSHServerTunnelConnection result = null;
        int i = 0;
        // Before confirmation, connections hold a remote channel of -1, so a lookup for -1 can
        // match an unconfirmed channel.
        for (int stop = FChannels.getCount() - 1; i <= stop; i++) {
            if (((TElSSHServerTunnelConnection) FChannels.getItem(i)).getRemoteChannel() == RemoteChannel) {
                result = (TElSSHServerTunnelConnection) FChannels.getItem(i);
                break;
            }
        }
        return result;
    }

    /**
     * Is used internally to parse the SSH_MSG_CHANNEL_OPEN_CONFIRMATION packet received from the client.
     */
    protected final void ssh2ParseClientChannelOpenConfirmation(byte[] Buffer, int Size) {
        TElSSHServerTunnelConnection conn = null;
        int LocalChannel = 0;
        int RemoteChannel = 0;
        int RemoteWinSize = 0;
        int RemotePacketSize = 0;
        // The packet is dumped only when a dumper exists and its level is above zero.
        if (SBDumper.dumper() != null && SBDumper.dumper().getLevel().fpcOrdinal() != 0) {
            doDebug("Executing SSH2ParseClientChannelOpenConfirmation", 2);
            (SBDumper.dumper()).writeBinary(TSBDumperDetailLevel.ddlDebug, getInternalObjectID(), "SSH", "SBSSHServer",
                    "TElSSHServer", "SSH2ParseClientChannelOpenConfirmation", Buffer, 0, Size);
        }
        try {
            LocalChannel = SBSSHUtils.readLength(Buffer, 1, Size);
            RemoteChannel = SBSSHUtils.readLength(Buffer, 5, Size);
            RemoteWinSize = SBSSHUtils.readLength(Buffer, 9, Size);
            RemotePacketSize = SBSSHUtils.readLength(Buffer, 13, Size);
        } catch (java.lang.Exception e) {
            // If the default handler claims the exception, it propagates. Otherwise a read past
            // the packet end is treated as a malformed packet and the connection is closed.
            if (SBBaseClasses.defaultExceptionHandler(e, getInternalObjectID())) {
                throw e;
            }
            doError(6);
            closeByError(2, "Invalid packet");
            return;
        }
        conn = ssh2GetTunnelConnectionByLocalChannel(LocalChannel);
        // A remote channel of -1 marks a channel the server opened that the client has not yet
        // confirmed. An unknown channel, or a second confirmation for the same channel, is treated
        // as a protocol error.
        if ((conn == null) || (conn.getRemoteChannel() != -1)) {
            doError(6);
            closeByError(2, "Invalid packet");
            return;
        }
        conn.setRemoteChannel(RemoteChannel);
        conn.setWindowSize(RemoteWinSize);
        conn.setMaxPacketSize(RemotePacketSize);
        // Only server-opened forwardings and X11 channels raise an event. Other confirmations just
        // record the remote parameters.
        if (!conn.FServerPF) {
            if (conn.FX11F) {
                if (FOnOpenX11Forwarding.method.code != null) {
                    FOnOpenX11Forwarding.invoke(this, conn, conn.FX11Host, conn.FX11Port);
                }
            }
        } else {
            if (FOnOpenServerForwarding.method.code != null) {
                FOnOpenServerForwarding.invoke(this, conn);
            }
        }
    }

    /**
     * Is used internally to parse the SSH_MSG_CHANNEL_SUCCESS packet received from the client.
     */
    protected final void ssh2ParseClientChannelSuccess(byte[] Buffer, int Size) {
        TElSSHServerTunnelConnection conn = null;
        int LocalChannel = 0;
        if (SBDumper.dumper() != null && SBDumper.dumper().getLevel().fpcOrdinal() != 0) {
            doDebug("Executing SSH2ParseClientChannelSuccess", 2);
            (SBDumper.dumper()).writeBinary(TSBDumperDetailLevel.ddlDebug, getInternalObjectID(), "SSH", "SBSSHServer",
                    "TElSSHServer", "SSH2ParseClientChannelSuccess", Buffer, 0, Size);
        }
        try {
            LocalChannel = SBSSHUtils.readLength(Buffer, 1, Size);
        } catch (java.lang.Exception e) {
            if (SBBaseClasses.defaultExceptionHandler(e, getInternalObjectID())) {
                throw e;
            }
            doError(6);
            closeByError(2, "Invalid packet");
            return;
        }
        conn = ssh2GetTunnelConnectionByLocalChannel(LocalChannel);
        // Success messages carry no payload beyond the channel. Only the channel's existence is
        // checked.
        if (conn == null) {
            doError(6);
            closeByError(2, "Invalid packet");
        }
    }

    /**
     * Is used internally to parse the SSH_MSG_CHANNEL_FAILURE packet received from the client.
     */
    protected final void ssh2ParseClientChannelFailure(byte[] Buffer, int Size) {
        if (SBDumper.dumper() != null && SBDumper.dumper().getLevel().fpcOrdinal() != 0) {
            doDebug("Executing SSH2ParseClientChannelFailure", 2);
            (SBDumper.dumper()).writeBinary(TSBDumperDetailLevel.ddlDebug, getInternalObjectID(), "SSH", "SBSSHServer",
                    "TElSSHServer", "SSH2ParseClientChannelFailure", Buffer, 0, Size);
        }
        try {
            // Only checks that the channel field is present. The channel number itself is not
            // used.
            SBSSHUtils.readLength(Buffer, 1, Size);
        } catch (java.lang.Exception e) {
            if (SBBaseClasses.defaultExceptionHandler(e, getInternalObjectID())) {
                throw e;
            }
            doError(6);
            closeByError(2, "Invalid packet");
        }
    }

    /**
     * Is used internally to parse the SSH_MSG_CHANNEL_DATA packet received from the client.
     */
    protected final void ssh2ParseClientChannelData(byte[] Buffer, int Size) {
        TElSSHServerTunnelConnection conn = null;
        int LocalChannel = 0;
        int DataSize = 0;
        byte[] Data = new byte[0];
        if (SBDumper.dumper() != null && SBDumper.dumper().getLevel().fpcOrdinal() != 0) {
            doDebug("Executing SSH2ParseClientChannelData", 2);
            (SBDumper.dumper()).writeBinary(TSBDumperDetailLevel.ddlDebug, getInternalObjectID(), "SSH", "SBSSHServer",
                    "TElSSHServer", "SSH2ParseClientChannelData", Buffer, 0, Size);
        }
        try {
            LocalChannel = SBSSHUtils.readLength(Buffer, 1, Size);
        } catch (java.lang.Exception e) {
            if (SBBaseClasses.defaultExceptionHandler(e, getInternalObjectID())) {
                throw e;
            }
            doError(6);
            closeByError(2, "Invalid packet");
            return;
        }
        conn = ssh2GetTunnelConnectionByLocalChannel(LocalChannel);
        DataSize = SBSSHUtils.readLength(Buffer, 5, Size);
        // The payload starts at offset 9 (type byte, 4-byte channel, 4-byte length), so the
        // declared length must fit in what remains. For example, with Size 20 at most 11 bytes are
        // accepted.
        if ((DataSize < 0) || (DataSize > Size - 9)) {
            doError(6);
            closeByError(2, "Invalid packet");
            return;
        }
        // Data for an unknown channel is dropped without error once its length has been validated.
        if (conn != null) {
            if (!conn.getExternalDataWindowMgmt()) {
                // The received bytes are charged against the local window before the data is
                // delivered. This is skipped when the connection manages its window externally.
                conn.setLocalWindowSize(conn.getLocalWindowSize() - DataSize);
                // For example, a window of 1000 with a 600-byte packet leaves 400. If
                // FMinWindowSize is 512, the window grows by FDefaultWindowSize and the same
                // amount is announced to the client, so the two sides keep matching counts.
                if (conn.getLocalWindowSize() < FMinWindowSize) {
                    conn.setLocalWindowSize(conn.getLocalWindowSize() + FDefaultWindowSize);
                    ssh2SendChannelWindowAdjust(conn.getRemoteChannel(), FDefaultWindowSize);
                }
            }
            // The payload is copied into an array of exactly DataSize bytes, so the handler never
            // sees the rest of Buffer. A DataSize of 0 yields an empty array.
            Data = (byte[]) system.fpc_setlength_dynarr_generic(Data, new byte[DataSize], false, true);
            SBBufferUtils.sbMove(Buffer, 9, Data, 0, DataSize);
            conn.doData(Data);
            // release the buffer through a one-element holder (var parameter)
            byte[][] DataRef = new byte[1][];
            // Data is handed to releaseArray once doData returns, so handlers should not keep the
            // array beyond the call.
            system.fpc_initialize_array_dynarr(DataRef, 0);
            DataRef[0] = Data;
            SBUtils.releaseArray(DataRef);
            Data = DataRef[0];
        }
    }

    /**
     * Is used internally to parse the SSH_MSG_CHANNEL_EXTENDED_DATA packet received from the client.
     */
    protected final void ssh2ParseClientChannelExtendedData(byte[] Buffer, int Size) {
        TElSSHServerTunnelConnection conn;
        conn = null;
        int LocalChannel = 0;
        int DataSize = 0;
        byte[] Data = new byte[0];
        if (SBDumper.dumper() != null && SBDumper.dumper().getLevel().fpcOrdinal() != 0) {
            (SBDumper.dumper()).writeBinary(TSBDumperDetailLevel.ddlDebug, getInternalObjectID(), "SSH", "SBSSHServer",
                    "TElSSHServer", "SSH2ParseClientChannelExtendedData", Buffer, 0, Size);
        }
        try {
            LocalChannel = SBSSHUtils.readLength(Buffer, 1, Size);
        } catch (java.lang.Exception e) {
            if (SBBaseClasses.defaultExceptionHandler(e, getInternalObjectID())) {
                throw e;
            }
            doError(6);
            closeByError(2, "Invalid packet");
            return;
        }
        conn = ssh2GetTunnelConnectionByLocalChannel(LocalChannel);
        try {
            // data type code, read but not used
            SBSSHUtils.readLength(Buffer, 5, Size);
            DataSize = SBSSHUtils.readLength(Buffer, 9, Size);
            // Data for an unknown channel is dropped before its length is checked.
            if (conn == null) {
                return;
            }
        } catch (java.lang.Exception e) {
            if (SBBaseClasses.defaultExceptionHandler(e, getInternalObjectID())) {
                throw e;
            }
            doError(6);
            closeByError(2, "Invalid packet");
            return;
        }
        // Extended data has one more 4-byte field, so the payload starts at 13. For example, with
        // Size 20 at most 7 bytes are accepted.
        if ((DataSize < 0) || (DataSize > Size - 13)) {
            doError(6);
            closeByError(2, "Invalid packet");
            return;
        }
        Data = (byte[]) system.fpc_setlength_dynarr_generic(Data, new byte[DataSize], false, true);
        SBBufferUtils.sbMove(Buffer, 13, Data, 0, DataSize);
        conn.doExtendedData(Data);
        // release the buffer through a one-element holder (var parameter)
        byte[][] DataRef = new byte[1][];
        system.fpc_initialize_array_dynarr(DataRef, 0);
        DataRef[0] = Data;
        SBUtils.releaseArray(DataRef);
        Data = DataRef[0];
    }
}
