package obnorix.Base;

// A certificate storage kept in memory.
public class TElMemoryCertStorage extends TElCustomCertStorage {
    public TElMemoryCertStorage(Object owner) {
    }
}
