package obnorix.SSH.Server;

// Frame of ssh2ValidateUserauthSignature shared with its nested hash routines: the request fields
// the signed data is built from, and the data built.
public class TSSH2ValidateUserauthSignatureFrame {
    public TElSSHServer $self;
    public byte[] Username, ServiceName, AlgName, KeyBlob, ClientUsername, ClientHostname;
    public boolean PublicKeyAuth;
    public byte[] Src, $hiddenSrc;
}
