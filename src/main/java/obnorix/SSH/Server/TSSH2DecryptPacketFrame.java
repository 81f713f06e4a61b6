package obnorix.SSH.Server;

// Frame of TElSSHServer.ssh2DecryptPacket: the variables it shares with its nested routines.
public class TSSH2DecryptPacketFrame {
    public TElSSHServer $self;
}
