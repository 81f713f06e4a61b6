package obnorix.SSH;

// The server's ephemeral curve448 key pair and the shared secret of one key exchange.
public class TC448Params {
    public byte[] PrivateKey = new byte[0];
    public byte[] PublicKey = new byte[0];
    public byte[] K = new byte[0];
}
