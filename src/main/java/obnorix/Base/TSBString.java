/*
 * Boxes a string, empty until set, so a callee can write back; assign wraps or unwraps, and
 * fpcDeepCopy copies into an existing box.
 */
package obnorix.Base;

/** A mutable string box used for var parameters. */
public class TSBString {
    public String value = "";

    public static TSBString assign(String v) {
        TSBString r = new TSBString();
        r.value = v;
        return r;
    }

    public static String assign(TSBString v) {
        return v.value;
    }

    public TSBString fpcDeepCopy(TSBString dest) {
        dest.value = value;
        return dest;
    }
}
