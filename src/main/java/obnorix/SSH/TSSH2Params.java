package obnorix.SSH;

// The algorithms (table ids) negotiated for one SSH2 connection, with the MAC keys and session id.
public class TSSH2Params {
    public int KexAlgorithm;
    public int ServerHostKeyAlgorithm;
    public int EncryptionAlgorithmCS;
    public int EncryptionAlgorithmSC;
    public int MacAlgorithmCS;
    public int MacAlgorithmSC;
    public int CompAlgorithmCS;
    public int CompAlgorithmSC;
    public int HashAlgorithm;
    public int EncCSBlockSize;
    public int EncSCBlockSize;
    public byte[] MacKeyCS = new byte[0];
    public byte[] MacKeySC = new byte[0];
    public byte[] SessionID = new byte[0];
}
