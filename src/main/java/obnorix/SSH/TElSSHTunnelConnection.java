package obnorix.SSH;

import obnorix.Base.TSBBoolean;
import org.freepascal.rtl.TObject;

/**
 * One SSH channel. Outgoing data waits in a window buffer and goes out through the parent only as
 * far as the peer's window (getWindowSize) and maximum packet size allow; each window adjust
 * from the peer sends more. Incoming data, EOF, close and terminal size changes reach the host
 * through the On... events.
 */
public class TElSSHTunnelConnection extends TObject {
    // Set while the owner works with the connection; a connection freed meanwhile is only marked
    // dirty and freed later.
    public boolean FDirtyFlag;
    public boolean FLockFlag;

    protected TElSSHClass FParent;
    protected TElCustomSSHTunnel FTunnel;
    protected TObject FData;
    protected int FLocalChannel;
    protected int FRemoteChannel = -1;
    protected boolean FLocalChannelClosed;
    protected boolean FRemoteChannelClosed;
    protected int FInternalType;
    protected int FInternalState;
    // The peer's window and packet size for what we send, and our own window for what we get.
    protected int FWindowSize;
    protected int FMaxPacketSize;
    protected int FLocalWindowSize;
    protected int FMinWindowSize;
    protected int FDefaultWindowSize;
    protected byte[] FWindowBuffer = new byte[0];
    protected byte[] FExtWindowBuffer = new byte[0];
    protected boolean FCloseWhenDataIsSent;
    protected boolean FEOFSent;
    protected boolean FEOFWhenDataIsSent;
    protected TSSHCloseType FCloseType = TSSHCloseType.ctReturn;
    protected int FExitStatus;
    protected String FExitSignal = "";
    protected String FExitMessage = "";
    protected boolean FReturnExitStatus;
    protected boolean FReturnExitSignal;

    protected TSSHDataEvent FOnData = new TSSHDataEvent();
    protected TSSHDataEvent FOnExtendedData = new TSSHDataEvent();
    protected TSSHEOFEvent FOnEOF = new TSSHEOFEvent();
    protected TSSHChannelCloseEvent FOnClose = new TSSHChannelCloseEvent();
    protected TSSHWindowChangedEvent FOnWindowChanged = new TSSHWindowChangedEvent();

    // Queues data for the peer and sends what the window allows; empty data only flushes.
    public void sendData(byte[] data) {
        FWindowBuffer = append(FWindowBuffer, data);
        flushWindowBuffers();
    }

    public void sendExtendedData(byte[] data) {
        FExtWindowBuffer = append(FExtWindowBuffer, data);
        flushWindowBuffers();
    }

    public void sendEOF() {
        if (!FEOFSent && FParent != null && !FLocalChannelClosed) {
            FEOFSent = true;
            // EOF follows the data still waiting for window, as close(true) does.
            FEOFWhenDataIsSent = getWindowBufferLength() > 0;
            if (!FEOFWhenDataIsSent)
                FParent.sendTunnelEOF(FRemoteChannel);
        }
    }

    // Closes the channel; with flushCachedData set, only once the buffered data has gone out.
    public void close(boolean flushCachedData) {
        if (FParent != null && !FLocalChannelClosed)
            FParent.closeTunnel(this, flushCachedData);
    }

    protected void flushWindowBuffers() {
        if (FParent == null || FRemoteChannel == -1 || FLocalChannelClosed)
            return;
        FExtWindowBuffer = flush(FExtWindowBuffer, true);
        FWindowBuffer = flush(FWindowBuffer, false);
        if (FEOFWhenDataIsSent && getWindowBufferLength() == 0) {
            FEOFWhenDataIsSent = false;
            FParent.sendTunnelEOF(FRemoteChannel);
        }
        if (FCloseWhenDataIsSent && getWindowBufferLength() == 0) {
            FCloseWhenDataIsSent = false;
            FParent.closeTunnel(this, false);
        }
    }

    private byte[] flush(byte[] buffer, boolean extended) {
        int offset = 0;
        while (offset < buffer.length && FWindowSize > 0) {
            int n = Math.min(buffer.length - offset, FWindowSize);
            if (FMaxPacketSize > 0)
                n = Math.min(n, FMaxPacketSize);
            if (extended)
                FParent.sendTunnelExtendedData(FRemoteChannel, buffer, offset, n);
            else
                FParent.sendTunnelData(FRemoteChannel, buffer, offset, n);
            FWindowSize -= n;
            offset += n;
        }
        if (offset == 0)
            return buffer;
        byte[] rest = new byte[buffer.length - offset];
        System.arraycopy(buffer, offset, rest, 0, rest.length);
        return rest;
    }

    private static byte[] append(byte[] a, byte[] b) {
        if (b == null || b.length == 0)
            return a;
        byte[] r = new byte[a.length + b.length];
        System.arraycopy(a, 0, r, 0, a.length);
        System.arraycopy(b, 0, r, a.length, b.length);
        return r;
    }

    public void doData(byte[] data) {
        if (FOnData.method.code != null)
            FOnData.invoke(this, data);
    }

    public void doExtendedData(byte[] data) {
        if (FOnExtendedData.method.code != null)
            FOnExtendedData.invoke(this, data);
    }

    // The peer sent EOF; closeChannel stays as the caller set it unless the handler changes it.
    public void doEOF(TSBBoolean closeChannel) {
        if (FOnEOF.method.code != null)
            FOnEOF.invoke(this, closeChannel);
    }

    public void doClose(TSSHCloseType closeType) {
        FCloseType = closeType;
        if (FOnClose.method.code != null)
            FOnClose.invoke(this, closeType);
    }

    public void doWindowChanged(int cols, int rows, int width, int height) {
        if (FOnWindowChanged.method.code != null)
            FOnWindowChanged.invoke(this, cols, rows, width, height);
    }

    public int getWindowBufferLength() {
        return FWindowBuffer.length + FExtWindowBuffer.length;
    }

    public void setParent(TElSSHClass value) {
        FParent = value;
    }

    public TElCustomSSHTunnel getTunnel() {
        return FTunnel;
    }

    public void setTunnel(TElCustomSSHTunnel value) {
        FTunnel = value;
    }

    public TObject getData() {
        return FData;
    }

    public void setData(TObject value) {
        FData = value;
    }

    public int getLocalChannel() {
        return FLocalChannel;
    }

    public void setLocalChannel(int value) {
        FLocalChannel = value;
    }

    public int getRemoteChannel() {
        return FRemoteChannel;
    }

    public void setRemoteChannel(int value) {
        FRemoteChannel = value;
    }

    public boolean getLocalChannelClosed() {
        return FLocalChannelClosed;
    }

    public void setLocalChannelClosed(boolean value) {
        FLocalChannelClosed = value;
    }

    public void setRemoteChannelClosed(boolean value) {
        FRemoteChannelClosed = value;
    }

    public void setInternalType(int value) {
        FInternalType = value;
    }

    public void setInternalState(int value) {
        FInternalState = value;
    }

    public int getWindowSize() {
        return FWindowSize;
    }

    public void setWindowSize(int value) {
        FWindowSize = value;
    }

    public int getMaxPacketSize() {
        return FMaxPacketSize;
    }

    public void setMaxPacketSize(int value) {
        FMaxPacketSize = value;
    }

    public int getLocalWindowSize() {
        return FLocalWindowSize;
    }

    public void setLocalWindowSize(int value) {
        FLocalWindowSize = value;
    }

    public void setMinWindowSize(int value) {
        FMinWindowSize = value;
    }

    public void setDefaultWindowSize(int value) {
        FDefaultWindowSize = value;
    }

    // The transport adjusts the local window on each packet; no host takes that over.
    public boolean getExternalDataWindowMgmt() {
        return false;
    }

    public void setCloseWhenDataIsSent(boolean value) {
        FCloseWhenDataIsSent = value;
    }

    public boolean getEOFSent() {
        return FEOFSent;
    }

    public TSSHCloseType getCloseType() {
        return FCloseType;
    }

    public int getExitStatus() {
        return FExitStatus;
    }

    // The exit status goes to the client when the channel closes.
    public void setExitStatus(int value) {
        FExitStatus = value;
        FReturnExitStatus = true;
    }

    public String getExitSignal() {
        return FExitSignal;
    }

    // The signal name (without "SIG") goes to the client when the channel closes and no exit
    // status was set.
    public void setExitSignal(String value) {
        FExitSignal = value;
        FReturnExitSignal = true;
    }

    public String getExitMessage() {
        return FExitMessage;
    }

    public void setExitMessage(String value) {
        FExitMessage = value;
    }

    public boolean getReturnExitStatus() {
        return FReturnExitStatus;
    }

    public boolean getReturnExitSignal() {
        return FReturnExitSignal;
    }

    public void setOnData(TSSHDataEvent value) {
        value.fpcDeepCopy(FOnData);
    }

    public void setOnExtendedData(TSSHDataEvent value) {
        value.fpcDeepCopy(FOnExtendedData);
    }

    public void setOnEOF(TSSHEOFEvent value) {
        value.fpcDeepCopy(FOnEOF);
    }

    public void setOnClose(TSSHChannelCloseEvent value) {
        value.fpcDeepCopy(FOnClose);
    }

    public void setOnWindowChanged(TSSHWindowChangedEvent value) {
        value.fpcDeepCopy(FOnWindowChanged);
    }
}
