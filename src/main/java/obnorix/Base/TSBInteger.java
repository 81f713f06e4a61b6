/*
 * Boxes an int for write-back parameters; plus and minus return new boxes, leaving their arguments
 * unchanged.
 */
package obnorix.Base;

/** A mutable int box used for var parameters. */
public class TSBInteger {
    public int value;

    public static TSBInteger assign(int v) {
        TSBInteger r = new TSBInteger();
        r.value = v;
        return r;
    }

    public static int assign(TSBInteger v) {
        return v.value;
    }

    public TSBInteger fpcDeepCopy(TSBInteger dest) {
        dest.value = value;
        return dest;
    }

    public static boolean greater(TSBInteger a, int b) {
        return a.value > b;
    }

    public static TSBInteger plus(int a, TSBInteger b) {
        return assign(a + b.value);
    }

    /**
     * Plain int minus the box: minus(10, box of 3) gives 7.
     */
    public static TSBInteger minus(int a, TSBInteger b) {
        return assign(a - b.value);
    }
}
