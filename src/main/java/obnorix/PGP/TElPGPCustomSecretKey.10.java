package obnorix.PGP;
import org.freepascal.rtl.TObject;
import org.freepascal.rtl.system;
import obnorix.Base.SBDateUtils;
import obnorix.Base.SBRandom;
import obnorix.Base.SBStrUtils;
import obnorix.Base.SBUtils;

/**
 * A class representing PGP key in the secret keyring.
 */
public class TElPGPCustomSecretKey extends TObject {

	boolean FReadOnly;
	protected TElPGPSecretKeyEntity FKey;

	/**
	 * Changes the secret key protection settings. 
	 * Use this method to change either protection type or passphrase. 
	 * @param passphrase New passphrase for the secret key.
	 * @param protectionType Protection type for the secret key.
	 */
	public final void changePassphrase(String passphrase, TSBPGPProtectionType protectionType) {
		if (!(FReadOnly))
			throw new EElPGPKeyException("Key data not set");

		changeProtection(passphrase, protectionType, getEncryptionAlgorithm(), getHashAlgorithm());
	}

	/**
	 * The cipher algorithm used to protect the secret key. 
	 * @return cipher algorithm used to protect the secret key
	 */
	public final int getEncryptionAlgorithm() {
		// Masking turns the signed byte into the range 0..255.
		return (FKey.getSymmetricAlgorithm() & 0xff);
	}


	/**
	 * Changes the secret key protection settings. 
	 * Use this method to change either protection type or passphrase and protection algorithm.
	 * @param passphrase New passphrase for the secret key.
	 * @param protectionType Protection type for the secret key.
	 * @param encryptionAlgorithm Encryption algorithm used for passphrase protection of the secret key.
	 * @param hashAlgorithm Hash algorithm used for passphrase protection of the secret key.
	 */
	public final void changeProtection(String passphrase, TSBPGPProtectionType protectionType, int encryptionAlgorithm, int hashAlgorithm) {
		byte[] iv;
		byte[] salt;
		byte[] key;

		iv = new byte[0];
		salt = new byte[0];
		key = new byte[0];
		// Both algorithm ids are checked before the lock is taken, so a rejected id leaves the key
		// unchanged.
		if (!(SBPGPUtils.isCorrectSymmetricAlgorithm(encryptionAlgorithm)))
			throw new EElPGPUnsupportedAlgorithmException(SBStrUtils.format("Unsupported stream cipher algorithm : %d", new Object[]{encryptionAlgorithm}));

		if (!(SBPGPUtils.isCorrectHashAlgorithm(hashAlgorithm))) {
			throw new EElPGPUnsupportedAlgorithmException("Unsupported hash algorithm: " + SBStrUtils.intToStr(hashAlgorithm));
		}

		acquireLock();
		try {
			// The key material is read while the old protection is still in place and written back
			// at the end, so it is re-encrypted under the new settings.
			key = getSecretData();

			// Version 2 and 3 keys accept only this fixed set of cipher ids, including 0.
			switch (FKey.getVersion()) {
				case 3:
				case 2: /* Old key versions accept only a limited set of ciphers */
					switch (encryptionAlgorithm) {
						case 0:
						case 1:
						case 3:
						case 4:
						case 7:
						case 9:
							break;
						default:
							throw new EElPGPUnsupportedAlgorithmException(SBStrUtils.format("Unsupported stream cipher algorithm : %d", new Object[]{encryptionAlgorithm}));
					}
					FKey.setSymmetricAlgorithm((byte)(encryptionAlgorithm & 0xff));
					break;
				default:
					FKey.setSymmetricAlgorithm((byte)(encryptionAlgorithm & 0xff));
					break;
			}

			// The default salt is 8 bytes. The v6 AEAD branches enlarge it to 16.
			salt = (byte[]) system.fpc_setlength_dynarr_generic(salt, new byte[8 - 1 + 1], false, true);

			// The IV is sized to the cipher's block size. It is regenerated below whenever the
			// stored cipher id is replaced by a default.
			iv = (byte[]) system.fpc_setlength_dynarr_generic(iv, new byte[SBPGPUtils.skGetBlockSize(encryptionAlgorithm) - 1 + 1], false, true);
			SBRandom.sbRndGenerate(iv, 0, iv.length);
			FKey.setIV(SBStrUtils.copy(iv));

			FKey.getS2K().setHashAlgorithm(hashAlgorithm);

			TSBPGPProtectionType aptype = protectionType;
			// A null or empty passphrase always forces no protection, whatever protectionType was
			// passed.
			if ((passphrase == null ? 0 : passphrase.length()) == 0)
				aptype = TSBPGPProtectionType.ptNone;

			switch (FKey.getVersion()) {
				case 6: 
				case 5: 
				case 4: 

					switch (aptype.fpcOrdinal()) {
						case 0:
							// no protection
							FKey.setSymmetricAlgorithm((byte) 0);
							FKey.setS2KUsage((byte) 0);
							FKey.setIV(null);
							break;
						case 1:
							// A cipher id of 0 gets a default that depends on the key version. The
							// IV is then regenerated because the earlier one was sized for
							// algorithm 0.
							if ((FKey.getSymmetricAlgorithm() & 0xff) == 0) {
								if (FKey.getVersion() >= 6) { 
									FKey.setSymmetricAlgorithm((byte) 7);
								} else {
									FKey.setSymmetricAlgorithm((byte) 3);
								}
								iv = (byte[]) system.fpc_setlength_dynarr_generic(iv, new byte[SBPGPUtils.skGetBlockSize((FKey.getSymmetricAlgorithm() & 0xff)) - 1 + 1], false, true);
								SBRandom.sbRndGenerate(iv, 0, (int)SBPGPUtils.skGetBlockSize((FKey.getSymmetricAlgorithm() & 0xff)));
								FKey.setIV(SBStrUtils.copy(iv));
							}

							// (byte) -2 is stored as the unsigned octet 254, and (byte) -1 below
							// as 255.
							FKey.setS2KUsage((byte) -2);
							FKey.getS2K().setS2KType((byte) 0);
							break;
						case 2:
							if (getVersion() != 6) {
								FKey.setS2KUsage((byte) -1);
								FKey.getS2K().setS2KType((byte) 3);
								FKey.getS2K().setCount((byte) 0x60);

								if ((FKey.getSymmetricAlgorithm() & 0xff) == 0) {
									FKey.setSymmetricAlgorithm((byte) 3);
								}
								iv = (byte[]) system.fpc_setlength_dynarr_generic(iv, new byte[SBPGPUtils.skGetBlockSize((FKey.getSymmetricAlgorithm() & 0xff)) - 1 + 1], false, true);
								SBRandom.sbRndGenerate(iv, 0, (int)SBPGPUtils.skGetBlockSize((FKey.getSymmetricAlgorithm() & 0xff)));
								FKey.setIV(SBStrUtils.copy(iv));
							} else { // we'll use the AEAD mode
								// The v6 branch stores usage octet 253. Its IV is sized by the
								// AEAD algorithm's nonce size, not by the cipher's block size.
								FKey.setS2KUsage((byte) -3);
								FKey.getS2K().setS2KType((byte) 3);
								FKey.getS2K().setCount((byte) 0x60);
								if ((FKey.getSymmetricAlgorithm() & 0xff) == 0) {
									FKey.setSymmetricAlgorithm((byte) 7);
								}

								if ((FKey.getAEADAlgorithm() & 0xff) == 0) {
									FKey.setAEADAlgorithm((byte) 2);
								}

								iv = (byte[]) system.fpc_setlength_dynarr_generic(iv, new byte[SBPGPUtils.aeadGetNonceSize((FKey.getAEADAlgorithm() & 0xff)) - 1 + 1], false, true);
								SBRandom.sbRndGenerate(iv, 0, iv.length);
								FKey.setIV(SBStrUtils.copy(iv));

								// The 16-byte salt replaces the 8-byte default set above.
								salt = (byte[]) system.fpc_setlength_dynarr_generic(salt, new byte[16 - 1 + 1], false, true);
							}

							// Random salt is generated only for protection types 2 and 3. Types 0
							// and 1 leave the S2K salt untouched.
							SBRandom.sbRndGenerate(salt, 0, salt.length);
							FKey.getS2K().setSalt(salt);
							break;
						case 3:
							if (getVersion() != 6) {   
								FKey.setS2KUsage((byte) -2);
								FKey.getS2K().setS2KType((byte) 3);
								FKey.getS2K().setCount((byte) 0x60);
								
								if ((FKey.getSymmetricAlgorithm() & 0xff) == 0) {
									FKey.setSymmetricAlgorithm((byte) 3);
								}
								iv = (byte[]) system.fpc_setlength_dynarr_generic(iv, new byte[SBPGPUtils.skGetBlockSize((FKey.getSymmetricAlgorithm() & 0xff)) - 1 + 1], false, true);
								SBRandom.sbRndGenerate(iv, 0, (int)SBPGPUtils.skGetBlockSize((FKey.getSymmetricAlgorithm() & 0xff)));
								FKey.setIV(SBStrUtils.copy(iv));
							} else { // we'll use the AEAD mode
								FKey.setS2KUsage((byte) -3);
								FKey.getS2K().setS2KType((byte) 4);
								if ((FKey.getSymmetricAlgorithm() & 0xff) == 0) {
									FKey.setSymmetricAlgorithm((byte) 7);
								}

								if ((FKey.getAEADAlgorithm() & 0xff) == 0) {
									FKey.setAEADAlgorithm((byte) 2);
								}

								iv = (byte[]) system.fpc_setlength_dynarr_generic(iv, new byte[SBPGPUtils.aeadGetNonceSize((FKey.getAEADAlgorithm() & 0xff)) - 1 + 1], false, true);
								SBRandom.sbRndGenerate(iv, 0, iv.length);
								FKey.setIV(SBStrUtils.copy(iv));

								salt = (byte[]) system.fpc_setlength_dynarr_generic(salt, new byte[16 - 1 + 1], false, true);
							}

							SBRandom.sbRndGenerate(salt, 0, salt.length);
							FKey.getS2K().setSalt(salt);
							break;
					}
					break;
				case 3:
				case 2:
					switch (aptype.fpcOrdinal()) {
						case 0:
							// no protection
							FKey.setSymmetricAlgorithm((byte) 0);
							FKey.setIV(SBUtils.emptyArray());
							break;
						case 1:
						case 2:
						case 3:
							// For version 2 and 3 keys all protected types are treated alike: only
							// the cipher default and the IV are set, and the S2K fields are left
							// as they are.
							if ((FKey.getSymmetricAlgorithm() & 0xff) == 0) {
								FKey.setSymmetricAlgorithm((byte) 1);
								iv = (byte[]) system.fpc_setlength_dynarr_generic(iv, new byte[SBPGPUtils.skGetBlockSize((FKey.getSymmetricAlgorithm() & 0xff)) - 1 + 1], false, true);
								SBRandom.sbRndGenerate(iv, 0, (int)SBPGPUtils.skGetBlockSize((FKey.getSymmetricAlgorithm() & 0xff)));
								FKey.setIV(SBStrUtils.copy(iv));
							}
							break;
						default:
							throw new EElPGPInvalidDataException("Invalid parameter: Protection type");
					}
					break;
			}

			// The passphrase must be in place before setSecretData, which writes the key material
			// back under the new settings.
			setPassphrase(passphrase);

			setSecretData(key);
		} finally {
			releaseLock();
			// Runs even when an exception is thrown, so the copy of the key material is wiped on
			// every path.
			SBUtils.releaseArray(new byte[][]{key}, true);
			SBUtils.releaseArrays(new byte[][]{iv}, new byte[][]{salt});
		}
	}

	protected final void setSignatureFields(TElPGPSignature signature) {
		// Read-only signatures are left unchanged.
		if (!(signature.FReadOnly)) {
			if (((signature.getVersion() & 0xff) == 4) || ((signature.getVersion() & 0xff) == 5) || ((signature.getVersion() & 0xff) == 6) ) {     /* Fill in creation time, issuer and public key algorithm */
				if (SBDateUtils.isEmptyDateTime(signature.getCreationTime()))
					signature.setCreationTime(SBPGPUtils.utcTime());

				if ((signature.getVersion() & 0xff) == 4) {
					// An existing issuer subpacket is reused, and only the first one of that type
					// is overwritten.
					if (signature.getExtensionCount(TSBPGPSignatureExtension.seIssuerKeyID) == 0) {
						signature.addExtension(TSBPGPSignatureExtension.seIssuerKeyID, true, false);
					}
					((TElPGPIssuerKeyIDSignatureSubpacket)signature.getExtensionByType(TSBPGPSignatureExtension.seIssuerKeyID, 0)).setKeyID(keyID());
				} else {
					if (signature.getExtensionCount(TSBPGPSignatureExtension.seIssuerFingerprint) == 0) {
						signature.addExtension(TSBPGPSignatureExtension.seIssuerFingerprint, true, false);
					}

					TElPGPIssuerFPRSignatureSubpacket ext = (TElPGPIssuerFPRSignatureSubpacket
							) signature.getExtensionByType(TSBPGPSignatureExtension.seIssuerFingerprint, 0);
					ext.setFingerprint(keyFP());
					// The fingerprint subpacket takes its key version from the signature version,
					// 5 or 6.
					ext.setKeyVersion((byte)(signature.getVersion() & 0xff));
				}

				signature.FSignature.setPublicKeyAlgorithm(FKey.getPublicKeyAlgorithm() & 0xff);
			} else if (((signature.FSignature.getVersion() & 0xff) == 3) || ((signature.FSignature.getVersion() & 0xff) == 2)) {   /* Fill in old signature: creation time, key ID and algorithms */
				if (SBDateUtils.isEmptyDateTime(signature.getCreationTime()))
					signature.setCreationTime(SBPGPUtils.utcTime());

				signature.FSignature.setCreationTime(signature.getCreationTime());
				signature.FSignature.setKeyID(keyID());
				// Old signatures carry the creation time and key ID in their fixed fields, so all
				// extensions are dropped.
				signature.clearExtensions();
				signature.FSignature.setPublicKeyAlgorithm(FKey.getPublicKeyAlgorithm() & 0xff);
			} else {
				throw new EElPGPInvalidSignatureException("Unknown PGP signature version: " + SBStrUtils.intToStr(signature.FSignature.getVersion() & 0xff));
			}
		}
	}

	protected final int calculateSignatureVersion(TElPGPSignature signature) {
		int result;
		int SignatureVersion;

		switch (FKey.getVersion()) {
			case 6: 
				SignatureVersion = 6; 
				break;
			case 5:
				SignatureVersion = 5; 
				break;
			case 4:
				SignatureVersion = 4;
				break;
			case 3:
			case 2:
				SignatureVersion = 3;
				break;
			default:
				throw new EElPGPInvalidKeyException("Invalid key version: " + SBStrUtils.intToStr(FKey.getVersion()));
		}

		// old signatures carry only subpackets of types 2 and 16, anything else needs version 4
		if (SignatureVersion < 4) {
			// Returns 4 at the first subpacket that is neither type 2 nor type 16.
			for (int i = 0; i <= signature.getExtensionCount(TSBPGPSignatureExtension.seUndefined) - 1; i++) {
				if (!((signature.getExtensions(i).getSubpacketType() & 0xff) == 2
				    || (signature.getExtensions(i).getSubpacketType() & 0xff) == 16)) {
					result = 4;
					return result;
				}
			}
		}

		result = SignatureVersion;
		return result;
	}

	/**
	 * Each rule below overrides the ones before it. For example, a version 3 signature with old
	 * packets and key algorithm 20 yields 2, not 1.
	 */
	protected final int calculateSignatureHashAlgorithm(TElPGPSignature signature) {
		int result;
		int ht;
		ht = signature.getHashAlgorithm();
		// An unsupported hash id falls back to 8.
		if (!(SBPGPUtils.isCorrectHashAlgorithm(signature.getHashAlgorithm())))
			ht = 8;

		if ((signature.getVersion() & 0xff) == 3 && getUseOldPackets())
			ht = 1;

		// For these public key algorithms the key's own hash algorithm always wins.
		if ((FKey.getPublicKeyAlgorithm() & 0xff) == 17
				|| (FKey.getPublicKeyAlgorithm() & 0xff) == 19
				|| (FKey.getPublicKeyAlgorithm() & 0xff) == 22 
				|| (FKey.getPublicKeyAlgorithm() & 0xff) == 27 
				|| (FKey.getPublicKeyAlgorithm() & 0xff) == 28) {
			ht = getKeyHashAlgorithm();
		} else if ((FKey.getPublicKeyAlgorithm() & 0xff) == 20) {
			ht = 2;
		}

		result = ht;
		return result;
	}

}
