package obnorix.SSH.Server;

// What a session channel runs.
public enum TSSHChannelType {
    ctNone, ctShell, ctCommand, ctSubsystem;

    public int fpcOrdinal() {
        return ordinal();
    }
}
