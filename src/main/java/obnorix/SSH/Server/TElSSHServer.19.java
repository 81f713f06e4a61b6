package obnorix.SSH.Server;
import org.freepascal.rtl.system;
import obnorix.Base.SBBaseClasses;
import obnorix.Base.SBBufferUtils;
import obnorix.Base.SBDumper;
import obnorix.Base.SBMath;
import obnorix.Base.SBUtils;
import obnorix.Base.TSBDumperDetailLevel;
import obnorix.SSH.SBSSHUtils;
import obnorix.SSH.TElSSHClass;

public class TElSSHServer extends TElSSHClass {

	protected boolean FOldGexUsed;
	protected int dhNMa;
	protected int dhNMi;
	protected int dhN;
	
	protected final void ssh2ProcessKexDHGexRequest()
	{
		byte[] buf = new byte[0];
		
		if ((SBDumper.dumper() != null) && (SBDumper.dumper().getLevel().fpcOrdinal() != 0)) {
			SBDumper.dumper().writeString(TSBDumperDetailLevel.ddlTrace, getInternalObjectID(), "SSH", "SBSSHServer", "TElSSHServer", "SSH2ProcessKexDHGexRequest", "");
		}

		// If no group fits, the connection is closed and no group message is sent.
		if (!findSuitableDHGroup(FDHParams.P, FDHParams.G)) {
			doError(103);
			closeByError(3, "Key exchange failed");
			return;
		}
		
		/* Key exchange strength in bits, from the prime's size in 32-bit words */
		FKexBits = FDHParams.P.Length << 5;

		// SSH_MSG_KEX_DH_GEX_GROUP
		FOutBuffer[5] = 31;

		buf = (byte[]) system.fpc_setlength_dynarr_generic(buf, new byte[10000], false, true);

		// Write group prime
		byte[][] primeRef = new byte[1][];
		system.fpc_initialize_array_dynarr(primeRef, 0);
		primeRef[0] = buf;
		// On entry this holds the buffer capacity; the length read back is what writeSSH2MPInt
		// encodes.
		int[] primeLen = {10000};
		SBMath.lIntToPointer(FDHParams.P, primeRef, primeLen);
		buf = primeRef[0];
		byte[] buf2 = SBSSHUtils.writeSSH2MPInt(buf, primeLen[0]);

		// Write group generator
		byte[][] genRef = new byte[1][];
		system.fpc_initialize_array_dynarr(genRef, 0);
		// The same buffer is reused for the generator once the prime has been encoded into buf2.
		genRef[0] = buf;
		int[] genLen = {10000};
		SBMath.lIntToPointer(FDHParams.G, genRef, genLen);
		buf = genRef[0];
		byte[] b = SBSSHUtils.writeSSH2MPInt(buf, genLen[0]);

		// Append the generator after the prime
		int oldLen = (buf2 != null ? buf2.length : 0);
		// Grow buf2 to hold the prime, followed by the generator.
		buf2 = (byte[]) system.fpc_setlength_dynarr_generic(buf2, new byte[(b != null ? b.length : 0) + oldLen], false, true);
		SBBufferUtils.sbMove(b, 0, buf2, oldLen, (b != null ? b.length : 0));

		// Put buffer into outBuffer, and release
		SBBufferUtils.sbMove(buf2, 0, FOutBuffer, 6, (buf2 != null ? buf2.length : 0));

		// The length is taken before buf2 is released below, because the release may clear it.
		int bufLen1 = (buf2 != null ? buf2.length : 0);

		byte[][] releaseRef = new byte[1][];
		system.fpc_initialize_array_dynarr(releaseRef, 0);
		releaseRef[0] = buf;
		SBUtils.releaseArray(releaseRef);
		buf = releaseRef[0];

		releaseRef = new byte[1][];
		system.fpc_initialize_array_dynarr(releaseRef, 0);
		releaseRef[0] = buf2;
		SBUtils.releaseArray(releaseRef);
		buf2 = releaseRef[0];

		releaseRef = new byte[1][];
		system.fpc_initialize_array_dynarr(releaseRef, 0);
		releaseRef[0] = b;
		SBUtils.releaseArray(releaseRef);
		b = releaseRef[0];

		// The length sent is the encoded prime and generator plus the one message-type byte.
		ssh2SendOnTransportLayer(bufLen1 + 1);
	}
	
	protected final void ssh2ParseKexDHGexRequest(byte[] buf, int bufsiz)
	{
		if ((SBDumper.dumper() != null) && (SBDumper.dumper().getLevel().fpcOrdinal() != 0)) {
			doDebug("Executing SSH2ParseKexDHGexRequest", 2);
			SBDumper.dumper().writeBinary(TSBDumperDetailLevel.ddlDebug, getInternalObjectID(), "SSH", "SBSSHServer", "TElSSHServer", "SSH2ParseKexDHGexRequest", buf, 0, bufsiz);
		}  

		// Skip the message-type byte at buf[0].
		int pos = 1;

		try {
			// Fields are read in the order min, n, max; a truncated packet throws and is rejected
			// below.
			dhNMi = SBSSHUtils.readLength(buf, pos, bufsiz);
			dhN = SBSSHUtils.readLength(buf, pos + 4, bufsiz);
			dhNMa = SBSSHUtils.readLength(buf, pos + 8, bufsiz);
			FOldGexUsed = false;
		}
		catch (Exception __exception) {
			if (SBBaseClasses.defaultExceptionHandler(__exception, getInternalObjectID())) {
				throw __exception;
			}

			doError(6);
			closeByError(2, "Invalid packet");
			return;
		}
		
		ssh2ProcessKexDHGexRequest();
	}
	
	protected final void ssh2ParseKexDHGexRequestOld(byte[] buf, int bufsiz)
	{
	
		if ((SBDumper.dumper() != null) && (SBDumper.dumper().getLevel().fpcOrdinal() != 0)) {
			SBDumper.dumper().writeBinary(TSBDumperDetailLevel.ddlDebug, getInternalObjectID(), "SSH", "SBSSHServer", "TElSSHServer", "SSH2ParseKexDHGexRequestOld", buf, 0, bufsiz);
			doDebug("Executing SSH2ParseKexDHGexRequest", 2);
		}

		int pos = 1;

		try {
			dhN = SBSSHUtils.readLength(buf, pos, bufsiz);
			// The old request carries only n, so min and max are set to zero.
			dhNMi = 0;
			dhNMa = 0;
			FOldGexUsed = true;
		}
		catch (Exception __exception) {
			if (SBBaseClasses.defaultExceptionHandler(__exception, getInternalObjectID())) {
				throw __exception;
			}

			doError(6);
			closeByError(2, "Invalid packet");
			return;
		}
		
		ssh2ProcessKexDHGexRequest();
	}	

}
