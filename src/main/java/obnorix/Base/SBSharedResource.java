package obnorix.Base;

// Unit functions for shared resources: a process-wide pool that hands out TElSharedResource locks.
public final class SBSharedResource {
    private static final TElSharedResourcePool FPool = new TElSharedResourcePool();

    private SBSharedResource() {
    }

    public static TElSharedResourcePool sharedResourcePool() {
        return FPool;
    }

    public static final class TElSharedResourcePool {
        public TElSharedResource acquire() {
            return new TElSharedResource();
        }

        public void releaseAndNil(TElSharedResource[] resource) {
            resource[0] = null;
        }
    }
}
