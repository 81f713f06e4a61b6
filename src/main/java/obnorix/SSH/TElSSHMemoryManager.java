package obnorix.SSH;

import org.freepascal.rtl.TObject;

// Grows the transport's buffers.
public class TElSSHMemoryManager extends TObject {
    // Replaces buffer[0] with an array of newSize bytes that starts with its old content. The flag
    // asks for pooled arrays; this manager always allocates.
    public void resizeArray(byte[][] buffer, int newSize, boolean useArrayManager) {
        byte[] old = buffer[0];
        byte[] result = new byte[newSize];
        if (old != null)
            System.arraycopy(old, 0, result, 0, Math.min(old.length, newSize));
        buffer[0] = result;
    }
}
