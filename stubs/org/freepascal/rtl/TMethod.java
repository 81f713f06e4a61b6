// Stand-in for the Free Pascal JVM runtime's TMethod: a procedure variable's bound method (code)
// and the object or class it is called on (data).
package org.freepascal.rtl;

public class TMethod {
    public Object code;
    public Object data;

    public TMethod() {
    }

    public TMethod(Object code, Object data) {
        this.code = code;
        this.data = data;
    }
}
