package obnorix.Base;

import org.freepascal.rtl.FpcPointerThreadVar;
import org.freepascal.rtl.system;

public final class SBMath {


    public static final String sDivisionByZero = "Division by zero";
    public static final short MAXDIGIT = 768;
    public static final String sNumberTooLarge = "Number too large";
	public static final byte RandKeyLength = 2;
	static final String SMathOperationCanceled = "Mathematical operation canceled";
    static final short SmallPrimesCount = 2048;
    static int[] SmallPrimes = new int[SmallPrimesCount];
    static byte[] HexSyms = new byte[16];
    // Per-thread temporaries
    static FpcPointerThreadVar Q1, R1, R2;


    static {
       
    	system.fpc_tcon_cardinal_array_from_string(
    			"",
    			SmallPrimes, 0, SmallPrimesCount);
    	
    	system.fpc_tcon_byte_array_from_string(
    			"", HexSyms, 0, 0x10);

		Q1 = new FpcPointerThreadVar();
		R1 = new FpcPointerThreadVar();
		R2 = new FpcPointerThreadVar();
    }


}
