package obnorix.PGP;

import org.freepascal.rtl.FpcBaseProcVarType;
import org.freepascal.rtl.TMethod;
import org.freepascal.rtl.TObject;
import org.freepascal.rtl.system;
import obnorix.Base.SBUtils;
import obnorix.Base.TElPublicKeyMaterial;

public class TElPGPCustomSecretKey extends TObject {

	protected boolean FDestroyPreparedKM;
	protected TElPGPCustomPublicKey FPublicKey;
	boolean FUseOldPackets;
	protected TElPublicKeyMaterial FPreparedKM = (TElPublicKeyMaterial)null;
	protected TElPublicKeyMaterial FGenerationKM = (TElPublicKeyMaterial)null;
	String FPassphrase;
	protected TElPGPSecretKeyEntity FKey;
	boolean FEnabled;
	protected int FQBits;

	// With checkKeyFlags set, a key whose key flag subpackets only ever deny signing is not a signing key.
	public final boolean isSigningKey(boolean checkRevocations, boolean checkKeyFlags) {
		boolean result;
		result = isSigningKey(checkRevocations);
		if ( result && checkKeyFlags ) {
			int i2, i3;
			boolean hasSign, hasNoSign;
			TElPGPSignatureSubpacket ext;
			TElPGPKeyFlagsSignatureSubpacket flags;
			if (this instanceof TElPGPSecretKey) {
				TElPGPPublicKey pub = ((TElPGPSecretKey)this).getPublicKey();
				hasSign = false;
				hasNoSign = false;
				for (i2 = 0; i2 < pub.getUserIDCount(); i2++) {
					for (i3 = 0; i3 < pub.getUserID(i2).getSignatureCount(); i3++) {
						// Only user ID certification signatures (OpenPGP classes 0x10 to 0x13) are
						// consulted here; signatures of any other class are skipped.
						switch (pub.getUserID(i2).getSignature(i3).getSignatureClass()) {
							case 0x10:
								/* fall through */
							;
							case 0x11:
								/* fall through */
							;
							case 0x12:
								/* fall through */
							;
							case 0x13:
								// Only the first key flags subpacket of each signature is read,
								// and a signature without one changes neither flag.
								ext = pub.getUserID(i2).getSignature(i3).getExtensionByType(TSBPGPSignatureExtension.seKeyFlags, 0);
								if ( ext instanceof TElPGPKeyFlagsSignatureSubpacket ) {
									flags = (TElPGPKeyFlagsSignatureSubpacket)ext;
									if ( !(flags.getSignData()) ) {
										hasNoSign = true;
									} else {
										hasSign = true;
									}
								}
					        default:
								break;
						}
					}
				}
			} else {
				hasSign = false;
				hasNoSign = false;
			}
			// Subkey binding, primary key binding and direct-key signatures (0x18, 0x19, 0x1f) on
			// the key itself are checked for every kind of key.
			for (i2 = 0; i2 < FPublicKey.getSignatureCount(); i2++) {
				switch (FPublicKey.getSignatures(i2).getSignatureClass()) {
					case 0x18:
						/* fall through */
					;
					case 0x19:
						/* fall through */
					;
					case 0x1f:
						ext = FPublicKey.getSignatures(i2).getExtensionByType(TSBPGPSignatureExtension.seKeyFlags, 0);
						if ( ext instanceof TElPGPKeyFlagsSignatureSubpacket ) {
							flags = (TElPGPKeyFlagsSignatureSubpacket)ext;
							if ( !(flags.getSignData()) ) {
								hasNoSign = true;
							} else {
								hasSign = true;
							}
						}
			        default:
						break;
				}
			}
			// One signature that allows signing outweighs any number that deny it, and a key with
			// no key flags keeps the result of the plain check.
			if ((hasNoSign) && (!(hasSign))) {
				result = false;
			}
		}
		return result;
	}

	// With checkKeyFlags set, a key whose key flag subpackets only ever deny encryption is not an encrypting key.
	public final boolean isEncryptingKey(boolean checkRevocations, boolean checkKeyFlags) {
		boolean result;
		result = isEncryptingKey(checkRevocations);
		if ( result && checkKeyFlags ) {
			int i2, i3;
			boolean hasEnc, hasNoEnc;
			TElPGPSignatureSubpacket ext;
			TElPGPKeyFlagsSignatureSubpacket flags;
			if (this instanceof TElPGPSecretKey) {
				TElPGPPublicKey pub = ((TElPGPSecretKey)this).getPublicKey();
				hasEnc = false;
				hasNoEnc = false;
				for (i2 = 0; i2 < pub.getUserIDCount(); i2++) {
					for (i3 = 0; i3 < pub.getUserID(i2).getSignatureCount(); i3++) {
						switch (pub.getUserID(i2).getSignature(i3).getSignatureClass()) {
							case 0x10:
								/* fall through */
							;
							case 0x11:
								/* fall through */
							;
							case 0x12:
								/* fall through */
							;
							case 0x13:
								ext = pub.getUserID(i2).getSignature(i3).getExtensionByType(TSBPGPSignatureExtension.seKeyFlags, 0);
								if ( ext instanceof TElPGPKeyFlagsSignatureSubpacket ) {
									flags = (TElPGPKeyFlagsSignatureSubpacket)ext;
									// Either the encrypt-communications or the encrypt-storage
									// flag counts as allowing encryption.
									if (!(flags.getEncryptData()) && (!(flags.getEncryptStorage()))) {
										hasNoEnc = true;
									} else {
										hasEnc = true;
									}
								}
					        default:
								break;
						}
					}
				}
			} else {
				hasEnc = false;
				hasNoEnc = false;
			}
			for (i2 = 0; i2 < FPublicKey.getSignatureCount(); i2++) {
				switch (FPublicKey.getSignatures(i2).getSignatureClass()) {
					case 0x18:
					case 0x19:
					case 0x1f:
						ext = FPublicKey.getSignatures(i2).getExtensionByType(TSBPGPSignatureExtension.seKeyFlags, 0);
						if ( ext instanceof TElPGPKeyFlagsSignatureSubpacket ) {
							flags = (TElPGPKeyFlagsSignatureSubpacket)ext;
							if (!(flags.getEncryptData()) && (!(flags.getEncryptStorage()))) {
								hasNoEnc = true;
							} else {
								hasEnc = true;
							}
						}
			        default:
						break;
				}
			}
			if ((hasNoEnc) && (!(hasEnc))) {
				result = false;
			}
		}
		return result;
	}

	protected final void refreshKeyExpirationTime(TElPGPSignature signature) {
		// A zero expiration time leaves the current expiry as it is; any other value is converted
		// from seconds to days.
		if ( signature.getKeyExpirationTime() != 0 ) {
			doSetExpires(SBPGPUtils.convertSecondsToDays(signature.getKeyExpirationTime()));
		}
	}

	protected final byte[] getInfoBuf() {
		byte[] result;
		result = (byte[])system.fpc_setlength_dynarr_generic(new byte[0], new byte[4], false, true);
		// Byte 0 is a new-format packet tag: 0xc0 ORed with the packet type, so type 5 gives 0xc5.
		// The version, symmetric algorithm and AEAD algorithm IDs follow, one byte each.
		result[0] = (byte)((byte)0xc0 | (FKey.getPacketType() & 0xff));
		result[1] = (byte)(FKey.getVersion() & 0xff);
		result[2] = (byte)(FKey.getSymmetricAlgorithm() & 0xff);
		result[3] = (byte)(FKey.getAEADAlgorithm() & 0xff);
		return result;
	}

	public void prepareForSigning(boolean unwrap) {
		int ak;
		if ( isSigningKey(false) ) {
			ak = getPublicKeyAlgorithm();
			// Only algorithms 17 and 20 get prepared key material; other keys, and keys not fit
			// for signing, leave the state untouched.
			if ( (ak == 17) || (ak == 20) ) {
				// A key holds at most one prepared material, so cancelPreparation has to run
				// before preparing again.
				if ( FPreparedKM != null ) {
					throw new EElPGPInvalidOperationException("Key is already prepared for the cryptographic operation");
				}
				FPreparedKM = exportKeyMaterial(true);
				FPreparedKM.prepareForSigning(unwrap);
				// The prepared material is marked for destruction only when it was prepared
				// without unwrapping.
				if ( !(unwrap) ) {
					FDestroyPreparedKM = true;
				} else {
					FDestroyPreparedKM = false;
				}
			}
		}
	}

	public void cancelPreparation() throws InterruptedException {
		if ( FPreparedKM != null ) {
			// The pending asynchronous operation is cancelled before the material is freed. ref[0]
			// is copied back so the field reflects what freeAndNil left in it.
			FPreparedKM.cancelAsyncOperation();
			Object[] ref = {FPreparedKM};
			SBUtils.freeAndNil(ref);
			FPreparedKM = (TElPublicKeyMaterial)ref[0];
		}
	}

	public boolean asyncOperationFinished() {
		boolean result;
		// Prepared material takes precedence over generation material, and with neither present
		// the answer is false.
		if ( FPreparedKM == null ) {
			if ( FGenerationKM == null ) {
				result = false;
			} else {
				result = FGenerationKM.getAsyncOperationFinished();
			}
		} else {
			result = FPreparedKM.getAsyncOperationFinished();
		}
		return result;
	}

	// Virtual class constructor: dispatches to create__fpcvirtualclassmethod__ of the given class.
	public static TElPGPCustomSecretKey create(Class<? extends TElPGPCustomSecretKey> c) {
		__fpc_virtualclassmethod_pv_t533 factory = new __fpc_virtualclassmethod_pv_t533();
		new __fpc_virtualclassmethod_pv_t533(c, "create__fpcvirtualclassmethod__", new Class[]{Class.class}).fpcDeepCopy(factory);
		return factory.invoke();
	}

	/**
	 * Ignores c and always builds a base instance.
	 */
	public static TElPGPCustomSecretKey create__fpcvirtualclassmethod__(Class<? extends TElPGPCustomSecretKey> c) {
		return new TElPGPCustomSecretKey();
	}

	public static void fpc_init_typed_consts_helper() {
	}

	public boolean getEnabled() {
		return FEnabled;
	}

	public String getPassphrase() {
		return FPassphrase;
	}

	public boolean getUseOldPackets() {
		return FUseOldPackets;
	}

	public void setEnabled(boolean value) {
		FEnabled = value;
	}

	public void setPassphrase(String value) {
		FPassphrase = value;
	}

	public void setQBits(int value) {
		FQBits = value;
	}

	private static final class __fpc_virtualclassmethod_pv_t533 extends FpcBaseProcVarType {
		public __fpc_virtualclassmethod_pv_t533() {
		}

		public __fpc_virtualclassmethod_pv_t533(Object target, String methodName, Class[] paramTypes) {
			super(target, methodName, paramTypes);
		}

		public __fpc_virtualclassmethod_pv_t533(TMethod method) {
			super(method);
		}

		public final TElPGPCustomSecretKey invoke() {
			return (TElPGPCustomSecretKey)invokeObjectFunc(new Object[0]);
		}
	}
}
