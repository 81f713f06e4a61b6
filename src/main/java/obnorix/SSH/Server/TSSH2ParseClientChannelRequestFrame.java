package obnorix.SSH.Server;

// Frame of TElSSHServer.ssh2ParseClientChannelRequest: the variables it shares with its nested routines.
public class TSSH2ParseClientChannelRequestFrame {
}
