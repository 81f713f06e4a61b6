package obnorix.SSH;

import obnorix.Base.ArrayList;

// A key storage the host fills in memory; the storage keeps the keys it is given.
public class TElSSHMemoryKeyStorage extends TElSSHCustomKeyStorage {
    protected final ArrayList FKeys = new ArrayList();

    public int add(TElSSHKey key) {
        return FKeys.add(key);
    }

    @Override
    public int getCount() {
        return FKeys.getCount();
    }

    @Override
    public TElSSHKey getKey(int index) {
        return (TElSSHKey) FKeys.getItem(index);
    }
}
