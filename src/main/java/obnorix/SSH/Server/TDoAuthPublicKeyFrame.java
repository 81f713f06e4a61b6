package obnorix.SSH.Server;

// Frame of TElSSHServer.doAuthPublicKey: the variables it shares with its nested routines.
public class TDoAuthPublicKeyFrame {
}
