package obnorix.SSH.Server;
import org.freepascal.rtl.system;
import obnorix.Base.SBDumper;
import obnorix.Base.SBEdMath;
import obnorix.Base.SBMath;
import obnorix.Base.SBRandom;
import obnorix.Base.TLInt;
import obnorix.Base.TSBDumperDetailLevel;
import obnorix.Base.TSBMathProgressFunc;
import obnorix.SSH.TC448Params;
import obnorix.SSH.TElSSHClass;

public class TElSSHServer extends TElSSHClass {

	/**
	 * Logging runs only when a dumper is installed and its level is nonzero; the same guard
	 * appears in each method below.
	 */
	protected final void ssh2KexC448Power(byte[] Peer) {
		{
			if (SBDumper.dumper() != null && SBDumper.dumper().getLevel().fpcOrdinal() != 0) {
				doDebug("Executing SSH2KexC448Power", 2);
				SBDumper.dumper().writeString(TSBDumperDetailLevel.ddlTrace, getInternalObjectID(), "SSH", "SBSSHServer", "TElSSHServer", "SSH2KexC448Power", "");
			}
		}
		TC448Params params = FC448Params;
		// The shared secret is 56 bytes long
		params.K = (byte[]) system.fpc_setlength_dynarr_generic(params.K, new byte[56], false, true);
		SBEdMath.cryptoScalarMult448(FC448Params.PrivateKey, Peer, FC448Params.K);
	}

	protected final void ssh2KexGexDHGroupGenerate() {
		{
			if (SBDumper.dumper() != null && SBDumper.dumper().getLevel().fpcOrdinal() != 0) {
				doDebug("Executing SSH2KexGexDHGroupGenerate", 2);
			}
			if (SBDumper.dumper() != null && SBDumper.dumper().getLevel().fpcOrdinal() != 0)
				SBDumper.dumper().writeString(TSBDumperDetailLevel.ddlTrace, getInternalObjectID(), "SSH", "SBSSHServer", "TElSSHServer", "SSH2KexGexDHGroupGenerate", "");
		}
		TLInt I;
		// One-element arrays act as out parameters, so every result is read back from index 0.
		TLInt[] GenHolder_0 = new TLInt[1];
		SBMath.lCreate(GenHolder_0);
		I = GenHolder_0[0];

		/* Q = (P - I) shr 1, then E = G^X mod P */
		TLInt[] GenHolder_1 = {FDHParams.Q};
		SBMath.lSub(FDHParams.P, I, GenHolder_1);
		FDHParams.Q = GenHolder_1[0];
		TLInt[] GenHolder_2 = {FDHParams.Q};
		SBMath.lShr(GenHolder_2);
		FDHParams.Q = GenHolder_2[0];

		TLInt[] GenHolder_3 = {I};
		SBMath.lDestroy(GenHolder_3);
		// X must exist before E is computed from it below.
		generateDHX();

		TSBMathProgressFunc pf = new TSBMathProgressFunc();
		TLInt[] GenHolder_4 = {FDHParams.E};
		SBMath.lmModPower(FDHParams.G, FDHParams.X, FDHParams.P, GenHolder_4, pf, null, false);
		FDHParams.E = GenHolder_4[0];
	}

	protected final void generateDHX() {
		{
			if (SBDumper.dumper() != null && SBDumper.dumper().getLevel().fpcOrdinal() != 0)
				SBDumper.dumper().writeString(TSBDumperDetailLevel.ddlTrace, getInternalObjectID(), "SSH", "SBSSHServer", "TElSSHServer", "GenerateDHX", "");
		}
		TLInt[] GenHolder_5 = {FDHParams.X};
		// X gets the same Length as P.
		SBRandom.sbRndGenerateLInt(GenHolder_5, FDHParams.P.Length);
		FDHParams.X = GenHolder_5[0];
	}
}
