package obnorix.SSH.Server;

import java.math.BigInteger;
import java.nio.charset.StandardCharsets;

import obnorix.SSH.SBSSHConstants;
import obnorix.SSH.SBSSHUtils;

// Unit-level settings and helpers of the SSH server.
public final class SBSSHServer {
    private SBSSHServer() {
    }

    // Index into SSH_MODULI of a group that group exchange prefers when it fits the request; -1: none.
    public static int G_CustomDHGroupIndex = -1;
    // Lower and upper bounds (bits) for group exchange; 0 leaves the client's bounds as they are.
    public static int G_MinDHGroupSize = 0;
    public static int G_MaxDHGroupSize = 0;
    // Close the connection on userauth/connection messages that come before their service.
    public static boolean G_EnforceStrictServiceOrder = true;
    // Send EXT_INFO (server-sig-algs) to clients that offer ext-info-c.
    public static boolean G_SendSSHServerExtensions = true;

    // Markers in client software names the key exchange handles specially.
    public static final byte[] SSH_BUFFER_SECURE_SHELL = "SSH Secure Shell".getBytes(StandardCharsets.US_ASCII);
    public static final byte[] SSH_BUFFER_FSECURE_CLIENT = "F-Secure".getBytes(StandardCharsets.US_ASCII);
    public static final byte[] SSH_BUFFER_DROPBEAR_CLIENT = "dropbear".getBytes(StandardCharsets.US_ASCII);

    // Size in bits and generator of each group in SBSSHConstants.SSH_MODULI.
    public static final int[] SSH_MODULI_SIZES = new int[SBSSHConstants.SSH_MODULI.length];
    public static final int[] SSH_GENERATORS = new int[SBSSHConstants.SSH_MODULI.length];

    static {
        for (int i = 0; i < SSH_MODULI_SIZES.length; i++) {
            SSH_MODULI_SIZES[i] = new BigInteger(SBSSHConstants.SSH_MODULI[i], 16).bitLength();
            SSH_GENERATORS[i] = 2;
        }
    }

    // Evaluation helper: nothing to count in this copy.
    public static void tickCounter() {
    }

    public static int max(int a, int b) {
        return a > b ? a : b;
    }

    // The auth type flag of a userauth method name: publickey 2, password 4, hostbased 8,
    // keyboard-interactive 16; 0 for "none" and any other name.
    public static int lookupAuthMethod(byte[] name) {
        String s = name == null ? "" : new String(name, StandardCharsets.US_ASCII);
        switch (s) {
            case "publickey":
                return 2;
            case "password":
                return 4;
            case "hostbased":
                return 8;
            case "keyboard-interactive":
                return 16;
            default:
                return 0;
        }
    }

    // An unsigned big-endian number as an SSH mpint: 4-byte length, no leading zero bytes, one zero
    // byte in front when the top bit is set.
    public static byte[] writeInt(byte[] value) {
        return SBSSHUtils.writeSSH2MPInt(value, value == null ? 0 : value.length);
    }
}
