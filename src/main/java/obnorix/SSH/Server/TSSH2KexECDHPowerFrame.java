package obnorix.SSH.Server;

// Frame of TElSSHServer.ssh2KexECDHPower: the variables it shares with its nested routines.
public class TSSH2KexECDHPowerFrame {
}
