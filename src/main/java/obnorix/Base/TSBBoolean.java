/*
 * Boxes a boolean so a callee can write back through it; fpcDeepCopy copies the value into the
 * given box and returns that box.
 */
package obnorix.Base;

/** A mutable boolean box used for var parameters. */
public class TSBBoolean {
    public boolean value;

    public static TSBBoolean assign(boolean v) {
        TSBBoolean r = new TSBBoolean();
        r.value = v;
        return r;
    }

    public static boolean assign(TSBBoolean v) {
        return v.value;
    }

    public TSBBoolean fpcDeepCopy(TSBBoolean dest) {
        dest.value = value;
        return dest;
    }

    public static boolean and(TSBBoolean a, TSBBoolean b) {
        return a.value && b.value;
    }
}
