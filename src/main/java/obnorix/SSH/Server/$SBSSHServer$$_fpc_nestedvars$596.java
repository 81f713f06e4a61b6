package obnorix.SSH.Server;

// Frame of a nested routine of the server unit: the variables it shares with its enclosing method.
public class $SBSSHServer$$_fpc_nestedvars$596 {
}
