package obnorix.SSH;

// The server's ephemeral curve25519 key pair and the shared secret of one key exchange.
public class TC25519Params {
    public byte[] PrivateKey = new byte[0];
    public byte[] PublicKey = new byte[0];
    public byte[] K = new byte[0];
}
