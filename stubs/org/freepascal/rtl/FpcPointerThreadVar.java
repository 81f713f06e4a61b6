// Stand-in for the Free Pascal JVM runtime's FpcPointerThreadVar: a threadvar holding one
// reference per thread, reached through a one-element array.
package org.freepascal.rtl;

public class FpcPointerThreadVar {
    private final ThreadLocal<Object[]> ref = ThreadLocal.withInitial(() -> new Object[1]);

    public Object[] getReadWriteReference() {
        return ref.get();
    }
}
