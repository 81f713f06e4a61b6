package obnorix.Base;

import java.util.concurrent.locks.ReentrantLock;

import org.freepascal.rtl.TObject;

// A lock that the holding thread may take again (nested calls); each waitToWrite is
// matched by one done(). A disabled resource (setEnabled(false)) does not lock.
public class TElSharedResource extends TObject {
    private final ReentrantLock FLock = new ReentrantLock();
    private volatile boolean FEnabled = true;

    public void waitToWrite() {
        if (FEnabled)
            FLock.lock();
    }

    public void done() {
        if (FLock.isHeldByCurrentThread())
            FLock.unlock();
    }

    public boolean getEnabled() {
        return FEnabled;
    }

    public void setEnabled(boolean value) {
        FEnabled = value;
    }
}
