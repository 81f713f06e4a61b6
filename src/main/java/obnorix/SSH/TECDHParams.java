package obnorix.SSH;

// The server's ephemeral ECDH key (curve table index, private D, public X, Y and Q = 04||X||Y)
// and the shared secret of one key exchange.
public class TECDHParams {
    public int CurveID;
    public byte[] D = new byte[0];
    public byte[] QX = new byte[0];
    public byte[] QY = new byte[0];
    public byte[] Q = new byte[0];
    public byte[] K = new byte[0];
}
