package obnorix.SSH;

import org.freepascal.rtl.TObject;

// A set of keys the SSH classes choose from (host keys, key exchange keys).
public abstract class TElSSHCustomKeyStorage extends TObject {
    public abstract int getCount();

    public abstract TElSSHKey getKey(int index);
}
