package obnorix.SSH.Server;

// Frame of TElSSHServer.ssh2EncryptPacket: the variables it shares with its nested routines.
public class TSSH2EncryptPacketFrame {
    public TElSSHServer $self;
}
