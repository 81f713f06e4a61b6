package obnorix.SSH;

import obnorix.Base.TSBBoolean;
import org.freepascal.rtl.TObject;

/**
 * A plug-in for key types the transport does not know itself. The transport asks each handler
 * first; every method here answers "not mine" (an empty array, -1, null or false), which leaves
 * the work to the transport's own code.
 */
public class TElSSHAuthHandler extends TObject {
    // The public key blob of key, or an empty array.
    public byte[] getKeyBlob(TElSSHKey key) {
        return new byte[0];
    }

    // The index in storage of the key that signs for host key algorithm keyAlg, or -1.
    public int findKeyByAlgorithm(TElSSHCustomKeyStorage storage, short keyAlg) {
        return -1;
    }

    // The hash algorithm for signatures made with key, or -1.
    public int hashAlgFromKey(TElSSHKey key) {
        return -1;
    }

    // The encoded signature of data made with the server's key, or an empty array.
    public byte[] calculateServerSignature(TElSSHKey key, byte[] data) {
        return new byte[0];
    }

    // true when this handler checked the client's signature; result then tells whether it is valid.
    public boolean serverValidateClientSignature(byte[] algName, byte[] keyBlob, byte[] signature, byte[] hash,
            TSBBoolean result) {
        return false;
    }

    // The key a blob of type keyType describes, or null.
    public TElSSHKey keyBlobToKey(String keyType, byte[] keyBlob) {
        return null;
    }
}
