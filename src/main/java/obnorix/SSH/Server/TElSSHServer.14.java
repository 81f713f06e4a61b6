package obnorix.SSH.Server;
import org.freepascal.rtl.system;
import obnorix.Base.SBBaseClasses;
import obnorix.Base.SBBufferUtils;
import obnorix.Base.SBDumper;
import obnorix.Base.SBMath;
import obnorix.Base.SBUtils;
import obnorix.Base.TElCPParameters;
import obnorix.Base.TElCustomCryptoProvider;
import obnorix.Base.TElHashFunction;
import obnorix.Base.TLInt;
import obnorix.Base.TMessageDigest160;
import obnorix.Base.TMessageDigest256;
import obnorix.Base.TMessageDigest512;
import obnorix.Base.TSBDumperDetailLevel;
import obnorix.SSH.SBSSHUtils;
import obnorix.SSH.TElSSHClass;
import obnorix.SSH.TElSSHKey;

public class TElSSHServer extends TElSSHClass
{
  protected int FUsedServerKeyIndex;

  protected final void ssh2ParseKexDHInit(byte[] buf, int bufLen){
  	try {
  		TMessageDigest160 digest1 = new TMessageDigest160();
  		TMessageDigest256 digest2 = new TMessageDigest256();
  		TMessageDigest512 digest3 = new TMessageDigest512();
  		byte[] keyBlob = new byte[0];
  		byte[] ClientPublicKey = new byte[0];
  		byte[] buffer = new byte[0];
  		byte[] keyBlobBuffer = new byte[0];
  		byte[] bnBuffer = new byte[0];
  		byte[] sessid = new byte[0];
  		byte[] sig = new byte[0];
  		byte[][] releaseRef;
  		if (SBDumper.dumper() != null && SBDumper.dumper().getLevel().fpcOrdinal() != 0) {
  			doDebug("Executing SSH2ParseKexDHInit", 2);
  			SBDumper.dumper().writeBinary(TSBDumperDetailLevel.ddlDebug, getInternalObjectID(), "SSH", "SBSSHServer", "TElSSHServer", "SSH2ParseKexDHInit", buf, 0, bufLen);
  		}
  		if (getKeyStorage() != null) {
  			TElSSHKey key;
  			int index;
  			try {
  				index = findKeyByAlgorithm(tElSSHClass$PublicKeyAlgorithm$public$getter$1052());
  				key = getKeyStorage().getKey(index);
  				// The index is recorded only after the key lookup succeeds.
  				FUsedServerKeyIndex = index;
  			} catch (Exception e) {
  				// If the default handler returns true, the exception propagates. Otherwise the
  				// connection is closed with a key exchange error.
  				if (SBBaseClasses.defaultExceptionHandler(e, getInternalObjectID())) {
  					throw e;
  				}
  				doError(103);
  				closeByError(3, "Key exchange failed");
  				return;
  			}
  			// hash algorithm and digest size depend on the negotiated key exchange algorithm
  			int algorithm;
  			int keySize;
  			// keySize must equal the byte length of the chosen hash's output: 20, 32 or 64.
  			// SessionID and sessid are sized from it and filled from the matching digest.
  			if (FSSH2Params.KexAlgorithm < 25 || FSSH2Params.KexAlgorithm > 28) {
  				if (FSSH2Params.KexAlgorithm != 24) {
  					algorithm = 28929;
  					keySize = 20;
  				} else {
  					keySize = 32;
  					algorithm = 28932;
  				}
  			} else {
  				keySize = 64;
  				algorithm = 28934;
  			}
  			try {
  				try {
  					int[] readSize = {0};
  					// Reading starts at offset 1, skipping the leading byte of the packet. A
  					// malformed MPInt is reported as an invalid packet.
  					ClientPublicKey = SBSSHUtils.readSSH2MPInt(buf, 1, bufLen, readSize);
  				} catch (Exception e) {
  					if (SBBaseClasses.defaultExceptionHandler(e, getInternalObjectID())) {
  						throw e;
  					}
  					doError(6);
  					closeByError(2, "Invalid packet");
  					return;
  				}
  				keyBlob = getKeyBlob(key);
  				try {
  					// The key blob is parsed only as a check. If it cannot be read, the connection
  					// is closed as an invalid packet.
  					keyBlobBuffer = SBSSHUtils.readBuffer(keyBlob, 0, keyBlob == null ? 0 : keyBlob.length);
  				} catch (Exception e) {
  					if (SBBaseClasses.defaultExceptionHandler(e, getInternalObjectID())) {
  						throw e;
  					}
  					doError(6);
  					closeByError(2, "Invalid packet");
  					return;
  				}
  				// This must run before the range check and the power step, because both of them
  				// read FDHParams.P and FDHParams.X.
  				ssh2KexDHGroupGenerate();
  				TLInt[] bn = new TLInt[1];
  				SBMath.lCreate(bn);
  				try {
  					try {
  						SBMath.pointerToLInt(bn, ClientPublicKey);
  						// The client value is checked before the shared secret is computed, so an
  						// out-of-range value ends the exchange without any key material being
  						// derived from it.
  						if (!dhPublicValueInRange(bn[0], FDHParams.P)) {
  							doError(103);
  							closeByError(3, "Key exchange failed");
  							return;
  						}
  						TLInt[] sharedKey = { FDHParams.K };
  						// The one-element array lets ssh2KexDHPower return the new shared secret,
  						// which is then written back to FDHParams.K.
  						ssh2KexDHPower(bn[0], FDHParams.X, FDHParams.P, sharedKey);
  						FDHParams.K = sharedKey[0];
  						TElHashFunction hash = new TElHashFunction(algorithm, (TElCPParameters) null, FCryptoProviderManager, (TElCustomCryptoProvider) null);
  						try {
  							// Every string in the exchange hash gets a 4-byte big-endian length
  							// prefix, and a null field hashes as length 0. The order of the fields
  							// must match what the client hashes, or the signature will not verify.
  							buffer = SBBufferUtils.getByteArrayFromDWordBE(FHandshakeParams.ClientVersionString == null ? 0 : FHandshakeParams.ClientVersionString.length);
  							hash.update(buffer, 0, 4);
  							hash.update(FHandshakeParams.ClientVersionString, 0, FHandshakeParams.ClientVersionString == null ? 0 : FHandshakeParams.ClientVersionString.length);
  							releaseRef = new byte[][]{ buffer };
  							SBUtils.releaseArray(releaseRef);
  							buffer = releaseRef[0];
  							buffer = SBBufferUtils.getByteArrayFromDWordBE(FHandshakeParams.ServerVersionString == null ? 0 : FHandshakeParams.ServerVersionString.length);
  							hash.update(buffer, 0, 4);
  							hash.update(FHandshakeParams.ServerVersionString, 0, FHandshakeParams.ServerVersionString == null ? 0 : FHandshakeParams.ServerVersionString.length);
  							releaseRef = new byte[][]{ buffer };
  							SBUtils.releaseArray(releaseRef);
  							buffer = releaseRef[0];
  							buffer = SBBufferUtils.getByteArrayFromDWordBE(FHandshakeParams.ClientKexInit == null ? 0 : FHandshakeParams.ClientKexInit.length);
  							hash.update(buffer, 0, 4);
  							hash.update(FHandshakeParams.ClientKexInit, 0, FHandshakeParams.ClientKexInit == null ? 0 : FHandshakeParams.ClientKexInit.length);
  							releaseRef = new byte[][]{ buffer };
  							SBUtils.releaseArray(releaseRef);
  							buffer = releaseRef[0];
  							buffer = SBBufferUtils.getByteArrayFromDWordBE(FHandshakeParams.ServerKexInit == null ? 0 : FHandshakeParams.ServerKexInit.length);
  							hash.update(buffer, 0, 4);
  							hash.update(FHandshakeParams.ServerKexInit, 0, FHandshakeParams.ServerKexInit == null ? 0 : FHandshakeParams.ServerKexInit.length);
  							releaseRef = new byte[][]{ buffer };
  							SBUtils.releaseArray(releaseRef);
  							buffer = releaseRef[0];
  							buffer = SBBufferUtils.getByteArrayFromDWordBE(keyBlob == null ? 0 : keyBlob.length);
  							hash.update(buffer, 0, 4);
  							hash.update(keyBlob, 0, keyBlob == null ? 0 : keyBlob.length);
  							releaseRef = new byte[][]{ buffer };
  							SBUtils.releaseArray(releaseRef);
  							buffer = releaseRef[0];
  							// client public value
  							int size = bn[0].Length << 2;
  							bnBuffer = (byte[]) system.fpc_setlength_dynarr_generic(bnBuffer, new byte[size], false, true);
  							byte[][] bnRef = { bnBuffer };
  							int[] sizeRef = { size };
  							SBMath.lIntToPointer(bn[0], bnRef, sizeRef);
  							bnBuffer = bnRef[0];
  							size = sizeRef[0];
  							bnBuffer = (byte[]) system.fpc_setlength_dynarr_generic(bnBuffer, new byte[size], false, true);
  							buffer = SBSSHUtils.writeSSH2MPInt(bnBuffer, size);
  							hash.update(buffer, 0, buffer == null ? 0 : buffer.length);
  							releaseRef = new byte[][]{ buffer };
  							SBUtils.releaseArray(releaseRef);
  							buffer = releaseRef[0];
  							releaseRef = new byte[][]{ bnBuffer };
  							SBUtils.releaseArray(releaseRef);
  							bnBuffer = releaseRef[0];
  							// server public value
  							size = FDHParams.E.Length << 2;
  							bnBuffer = (byte[]) system.fpc_setlength_dynarr_generic(bnBuffer, new byte[size], false, true);
  							bnRef = new byte[][]{ bnBuffer };
  							sizeRef = new int[]{ size };
  							SBMath.lIntToPointer(FDHParams.E, bnRef, sizeRef);
  							bnBuffer = bnRef[0];
  							size = sizeRef[0];
  							bnBuffer = (byte[]) system.fpc_setlength_dynarr_generic(bnBuffer, new byte[size], false, true);
  							buffer = SBSSHUtils.writeSSH2MPInt(bnBuffer, size);
  							hash.update(buffer, 0, buffer == null ? 0 : buffer.length);
  							releaseRef = new byte[][]{ buffer };
  							SBUtils.releaseArray(releaseRef);
  							buffer = releaseRef[0];
  							releaseRef = new byte[][]{ bnBuffer };
  							SBUtils.releaseArray(releaseRef);
  							bnBuffer = releaseRef[0];
  							// shared secret; its encoding stays in buffer for key generation
  							size = FDHParams.K.Length << 2;
  							bnBuffer = (byte[]) system.fpc_setlength_dynarr_generic(bnBuffer, new byte[FDHParams.K.Length << 2], false, true);
  							bnRef = new byte[][]{ bnBuffer };
  							sizeRef = new int[]{ size };
  							SBMath.lIntToPointer(FDHParams.K, bnRef, sizeRef);
  							bnBuffer = bnRef[0];
  							size = sizeRef[0];
  							bnBuffer = (byte[]) system.fpc_setlength_dynarr_generic(bnBuffer, new byte[size], false, true);
  							buffer = SBSSHUtils.writeSSH2MPInt(bnBuffer, size);
  							hash.update(buffer, 0, buffer == null ? 0 : buffer.length);
  							// Only bnBuffer is released here. The encoded shared secret in buffer
  							// is still needed by ssh2GenerateKeys.
  							releaseRef = new byte[][]{ bnBuffer };
  							SBUtils.releaseArray(releaseRef);
  							bnBuffer = releaseRef[0];
  							byte[] hashValue = hash.finish();
  							if (algorithm == 28932) {
  								SBBufferUtils.byteArrayToDigest256(hashValue, 0, digest2);
  							} else if (algorithm == 28934) {
  								SBBufferUtils.byteArrayToDigest512(hashValue, 0, digest3);
  							} else {
  								SBBufferUtils.byteArrayToDigest160(hashValue, 0, digest1);
  							}
  						} finally {
  							Object[] hashRef = { hash };
  							SBUtils.freeAndNil(hashRef);
  							hash = (TElHashFunction) hashRef[0];
  						}
  					} finally {
  						SBMath.lDestroy(bn);
  					}
  				} catch (Exception e) {
  					if (SBBaseClasses.defaultExceptionHandler(e, getInternalObjectID())) {
  						throw e;
  					}
  					doError(103);
  					closeByError(3, "Key exchange failed");
  					return;
  				}
  				// When the state ordinal is 1, the existing SessionID is left unchanged. sessid,
  				// by contrast, always receives this exchange's hash.
  				if (FSSH2State.fpcOrdinal() != 1) {
  					FSSH2Params.SessionID = (byte[]) system.fpc_setlength_dynarr_generic(FSSH2Params.SessionID, new byte[keySize], false, true);
  				}
  				sessid = (byte[]) system.fpc_setlength_dynarr_generic(sessid, new byte[keySize], false, true);
  				if (algorithm == 28932) {
  					if (FSSH2State.fpcOrdinal() != 1) {
  						SBBufferUtils.sbMove(SBBufferUtils.digestToByteArray256(digest2), 0, FSSH2Params.SessionID, 0, keySize);
  					}
  					SBBufferUtils.sbMove(SBBufferUtils.digestToByteArray256(digest2), 0, sessid, 0, keySize);
  					ssh2GenerateKeys(buffer, SBBufferUtils.digestToByteArray256(digest2), keySize);
  				} else if (algorithm == 28934) {
  					if (FSSH2State.fpcOrdinal() != 1) {
  						SBBufferUtils.sbMove(SBBufferUtils.digestToByteArray512(digest3), 0, FSSH2Params.SessionID, 0, keySize);
  					}
  					SBBufferUtils.sbMove(SBBufferUtils.digestToByteArray512(digest3), 0, sessid, 0, keySize);
  					ssh2GenerateKeys(buffer, SBBufferUtils.digestToByteArray512(digest3), keySize);
  				} else {
  					if (FSSH2State.fpcOrdinal() != 1) {
  						SBBufferUtils.sbMove(SBBufferUtils.digestToByteArray160(digest1), 0, FSSH2Params.SessionID, 0, keySize);
  					}
  					SBBufferUtils.sbMove(SBBufferUtils.digestToByteArray160(digest1), 0, sessid, 0, keySize);
  					ssh2GenerateKeys(buffer, SBBufferUtils.digestToByteArray160(digest1), keySize);
  				}
  				// The host key signature covers sessid, which is the current exchange hash, not
  				// the stored SessionID.
  				sig = ssh2CalculateSignature(sessid, index);
  				ssh2SendKexDHReply(getKeyBlob(key), sig, 31);
  			} finally {
  				releaseRef = new byte[][]{ keyBlob };
  				SBUtils.releaseArray(releaseRef);
  				releaseRef = new byte[][]{ ClientPublicKey };
  				SBUtils.releaseArray(releaseRef);
  				releaseRef = new byte[][]{ buffer };
  				SBUtils.releaseArray(releaseRef);
  				releaseRef = new byte[][]{ keyBlobBuffer };
  				SBUtils.releaseArray(releaseRef);
  				releaseRef = new byte[][]{ bnBuffer };
  				SBUtils.releaseArray(releaseRef);
  				releaseRef = new byte[][]{ sessid };
  				SBUtils.releaseArray(releaseRef);
  				releaseRef = new byte[][]{ sig };
  				SBUtils.releaseArray(releaseRef);
  			}
  		} else {
  			// Without key storage no host key can be chosen, so the exchange fails at once.
  			doError(103);
  			closeByError(3, "Key exchange failed");
  		}
  	} catch (Throwable undeclared$) {
  		throw rethrow$(undeclared$);
  	}
  }

  /**
   * Accepts a DH public value only if 1 < value < modulus - 1. Values 0, 1, p - 1 and anything at
   * or above p are rejected, since each of them would give a shared secret outside the group's
   * useful range.
   */
  private boolean dhPublicValueInRange(TLInt value, TLInt modulus){
  	try {
  		TLInt[] one = new TLInt[1];
  		TLInt[] upper = new TLInt[1];
  		SBMath.lCreate(one);
  		SBMath.lCreate(upper);
  		try {
  			SBMath.pointerToLInt(one, new byte[]{ 1 });
  			int size = modulus.Length << 2;
  			byte[][] ref = { new byte[size] };
  			int[] sizeRef = { size };
  			SBMath.lIntToPointer(modulus, ref, sizeRef);
  			byte[] m = java.util.Arrays.copyOf(ref[0], sizeRef[0]);
  			// Subtracts one from the big-endian byte string with borrow. For example, bytes 0x01
  			// 0x00 become 0x00 0xFF. The result becomes the exclusive upper bound.
  			for (int i = m.length - 1; i >= 0; i--) {
  				if (m[i] != 0) {
  					m[i]--;
  					break;
  				}
  				m[i] = (byte) 0xFF;
  			}
  			SBMath.pointerToLInt(upper, m);
  			// Both comparisons are strict, so the bounds 1 and modulus - 1 are themselves
  			// rejected.
  			return SBMath.lGreater(value, one[0]) && SBMath.lGreater(upper[0], value);
  		} finally {
  			SBMath.lDestroy(one);
  			SBMath.lDestroy(upper);
  		}
  	} catch (Throwable undeclared$) {
  		throw rethrow$(undeclared$);
  	}
  }


}
