package obnorix.SSH;

// What the transport waits for next: the first block of a packet (its length) or the rest.
public enum TSSHReceiveState {
    rsRecordHeaderWanted, rsRecordWanted;

    public int fpcOrdinal() {
        return ordinal();
    }
}
