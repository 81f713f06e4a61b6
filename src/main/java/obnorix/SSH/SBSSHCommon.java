package obnorix.SSH;

// Unit-level objects shared by the SSH classes.
public final class SBSSHCommon {
    private static final TElSSHMemoryManager FMemoryManager = new TElSSHMemoryManager();

    private SBSSHCommon() {
    }

    public static TElSSHMemoryManager sshMemoryManager() {
        return FMemoryManager;
    }
}
