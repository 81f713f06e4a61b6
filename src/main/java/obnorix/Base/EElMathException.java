package obnorix.Base;

/** An error raised by the SBMath routines (number too large, division by zero, operation canceled). */
public class EElMathException extends Exception {
    public EElMathException(String message) {
        super(message);
    }
}
