package obnorix.SSH;

// What the exchange hash covers besides the key exchange values: both identification lines
// (without line end), both KEXINIT payloads and the host key blob.
public class TSSH2HandshakeParams {
    public byte[] ClientVersionString = new byte[0];
    public byte[] ServerVersionString = new byte[0];
    public byte[] ClientKexInit = new byte[0];
    public byte[] ServerKexInit = new byte[0];
    public byte[] PubHostKey = new byte[0];
}
