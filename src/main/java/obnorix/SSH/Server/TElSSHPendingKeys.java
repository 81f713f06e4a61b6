package obnorix.SSH.Server;

import org.freepascal.rtl.TObject;

// Keys derived by a key exchange that take effect at NEWKEYS: IVs, cipher keys and MAC keys,
// client-to-server (CS) and server-to-client (SC).
public class TElSSHPendingKeys extends TObject {
    public byte[] IVCS, IVSC, EKCS, EKSC, IKCS, IKSC;
}
