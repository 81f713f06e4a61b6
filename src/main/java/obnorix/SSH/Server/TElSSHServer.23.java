package obnorix.SSH.Server;
import obnorix.Base.SBBufferUtils;
import obnorix.Base.SBUtils;
import obnorix.Base.TByteArrayConst;
import obnorix.Base.TElCPParameters;
import obnorix.Base.TElCustomCryptoProvider;
import obnorix.Base.TElHashFunction;
import obnorix.SSH.SBSSHConstants;
import obnorix.SSH.SBSSHUtils;
import obnorix.SSH.TElSSHClass;

@SuppressWarnings("unused")
public class TElSSHServer extends TElSSHClass {

	/**
	 * Builds the data a client signs for public-key or host-based authentication, then hashes it
	 * with HashAlgorithm; it includes the session identifier, so it differs per connection.
	 */
	public static final byte[] $ssh2ValidateUserauthSignature$2129$calculateHash2(
			$SBSSHServer$$_fpc_nestedvars$579 $locals, int HashAlgorithm) {
		TElHashFunction HashObj;
		byte[] ServicePart, AuthPart;

		byte[] SessionID = $locals.$self.FSSH2Params.SessionID;
		// length prefix of the session identifier
		$locals.Src = SBBufferUtils.getByteArrayFromDWordBE(SessionID != null ? SessionID.length : 0);
		// message code 50, user name and service name
		ServicePart = SBBufferUtils.sbConcatArrays((byte) 50,
				SBSSHUtils.writeString($locals.Username, false),
				SBSSHUtils.writeString($locals.ServiceName, false));

		// Public-key requests carry a TRUE flag before the algorithm name; host-based requests
		// carry no flag and add client host and user names after the key blob.
		if ($locals.PublicKeyAuth) {
			AuthPart = SBBufferUtils.sbConcatArrays(ServicePart,
					SBSSHUtils.writeString(TByteArrayConst
							.assign(SBSSHConstants.SSH_CONST_BUF_PUBLICKEY), false),
					SBSSHUtils.writeBoolean(true),
					SBSSHUtils.writeString($locals.AlgName, false),
					SBSSHUtils.writeString($locals.KeyBlob, false));
		} else {
			byte[][] Parts = new byte[6][];
			Parts[0] = ServicePart;
			Parts[1] = SBSSHUtils.writeString(TByteArrayConst
					.assign(SBSSHConstants.SSH_CONST_BUF_HOSTBASED), false);
			Parts[2] = SBSSHUtils.writeString($locals.AlgName, false);
			Parts[3] = SBSSHUtils.writeString($locals.KeyBlob, false);
			Parts[4] = SBSSHUtils.writeString($locals.ClientHostname, false);
			Parts[5] = SBSSHUtils.writeString($locals.ClientUsername, false);
			AuthPart = SBBufferUtils.sbConcatMultipleArrays(Parts);
		}

		// The length prefix written earlier plus the raw SessionID together form one
		// length-prefixed string.
		$locals.Src = SBBufferUtils.sbConcatArrays($locals.Src,
				$locals.$self.FSSH2Params.SessionID, AuthPart);

		// this algorithm id returns the data without hashing it
		if (HashAlgorithm == 29182) {
			return $locals.Src;
		} else {
			HashObj = new TElHashFunction(HashAlgorithm, (TElCPParameters) null,
					$locals.$self.FCryptoProviderManager, (TElCustomCryptoProvider) null);
			// freeAndNil runs on every exit, including when update or finish throws.
			try {
				HashObj.update($locals.Src, 0, $locals.Src != null ? $locals.Src.length : 0);
				return HashObj.finish();

			} finally {
				Object[] __Temp0 = new Object[] { HashObj };

				SBUtils.freeAndNil(__Temp0);

				HashObj = (TElHashFunction) __Temp0[0];
			}
		}
	}

}
