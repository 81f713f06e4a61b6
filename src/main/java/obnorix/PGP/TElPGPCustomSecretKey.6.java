package obnorix.PGP;

import java.util.Date;
import org.freepascal.rtl.TObject;
import org.freepascal.rtl.system;
import obnorix.Base.SBBufferUtils;
import obnorix.Base.SBDateUtils;
import obnorix.Base.SBStrUtils;
import obnorix.Base.SBUtils;
import obnorix.Base.TElDSAKeyMaterial;
import obnorix.Base.TElECKeyMaterial;
import obnorix.Base.TElEdDSAKeyMaterial;
import obnorix.Base.TElElGamalKeyMaterial;
import obnorix.Base.TElPublicKeyMaterial;
import obnorix.Base.TElRSAKeyMaterial;
import obnorix.Base.TElSymmetricCrypto;

/**
 * This class represents the secret key for OpenPGP engine.
 */
public class TElPGPCustomSecretKey extends TObject {
	protected int FCurve;

	boolean FReadOnly;

	protected int FQBits;

	byte[] FPacketData;

	protected TElPublicKeyMaterial FKeyMaterial;

	protected TElPGPCustomPublicKey FPublicKey;

	protected TElPGPSecretKeyEntity FKey;

	boolean FUseOldPackets;

	/**
	 * Imports key material directly to the key.
	 * @param keyMaterial Public and secret key material.
	 */
	public final void importKeyMaterial(TElPublicKeyMaterial keyMaterial) {
		importKeyMaterial(keyMaterial, keyMaterial);
	}

	/**
	 * Imports key material directly to the key.
	 * @param secretKeyMaterial Secret key material.
	 * @param publicKeyMaterial Public key material.
	 */
	public final void importKeyMaterial(TElPublicKeyMaterial secretKeyMaterial, TElPublicKeyMaterial publicKeyMaterial) {
		if (publicKeyMaterial.getClass() != secretKeyMaterial.getClass()) {
			throw new EElPGPKeyException("Inconsistent public and secret keys");
		}
		if (!((secretKeyMaterial instanceof TElRSAKeyMaterial) || (secretKeyMaterial instanceof TElDSAKeyMaterial) || (secretKeyMaterial instanceof TElElGamalKeyMaterial) || (secretKeyMaterial instanceof TElECKeyMaterial) || (secretKeyMaterial instanceof TElEdDSAKeyMaterial))) {
			throw new EElPGPKeyException("Unsupported key material");
		}
		if ((FPublicKey != null) && ((!publicKeyMaterial.getPublicKey()))) {
			throw new EElPGPKeyException("No public key found");
		}
		acquireLock();
		try {
			if (FKeyMaterial != null) {
				Object[] t0 = new Object[] {FKeyMaterial};
				SBUtils.freeAndNil(t0);
				FKeyMaterial = (TElPublicKeyMaterial) t0[0];
			}
			FKeyMaterial = (TElPublicKeyMaterial) secretKeyMaterial.clone();
			if (FPublicKey != null) {
				FPublicKey.importKeyMaterial(publicKeyMaterial);
				if ((!secretKeyMaterial.getPublicKey()) && (secretKeyMaterial instanceof TElDSAKeyMaterial)) {
					FKey.setDSAPublicPrime(SBBufferUtils.cloneArray(FPublicKey.FKey.getDSAPublicPrime()));
					FKey.setDSAPublicGroupOrder(SBBufferUtils.cloneArray(FPublicKey.FKey.getDSAPublicGroupOrder()));
					FKey.setDSAPublicGroupGenerator(SBBufferUtils.cloneArray(FPublicKey.FKey.getDSAPublicGroupGenerator()));
					FKey.setDSAPublicKeyValue(SBBufferUtils.cloneArray(FPublicKey.FKey.getDSAPublicKeyValue()));
				}
			}
		} finally {
			releaseLock();
		}
	}

	/**
	 * Imports key material directly to the key.
	 * @param keyMaterial Public and secret key material.
	 * @param created Key creation timestamp.
	 * @param version OpenPGP key version; -1 selects version 6, -2 leaves the key fields unchanged.
	 * @param expires Key expiration value.
	 */
	public final void importKeyMaterial(TElPublicKeyMaterial keyMaterial, Date created, int version, 
		int expires) {
		importKeyMaterial(keyMaterial, keyMaterial, created, version, expires);
	}

	/**
	 * Imports key material directly to the key.
	 * @param secretKeyMaterial Secret key material.
	 * @param publicKeyMaterial Public key material.
	 * @param created Key creation timestamp.
	 * @param version OpenPGP key version; -1 selects version 6, -2 leaves the key fields unchanged.
	 * @param expires Key expiration value.
	 */
	public final void importKeyMaterial(TElPublicKeyMaterial secretKeyMaterial, TElPublicKeyMaterial publicKeyMaterial, Date created, 
		int version, int expires) {
		if (publicKeyMaterial.getClass() != secretKeyMaterial.getClass()) {
			throw new EElPGPKeyException("Inconsistent public and secret keys");
		}
		int alg;
		if (secretKeyMaterial instanceof TElRSAKeyMaterial) {
			alg = 0x1;
		} else if (secretKeyMaterial instanceof TElDSAKeyMaterial) {
			alg = 17;
		} else if (secretKeyMaterial instanceof TElElGamalKeyMaterial) {
			alg = 20;
		} else if (secretKeyMaterial instanceof TElECKeyMaterial) {
			if ((version == 6) && (((TElECKeyMaterial) secretKeyMaterial).getCurve() == 25167)) {
				alg = 25;
			} else if ((version == 6) && (((TElECKeyMaterial) secretKeyMaterial).getCurve() == 25168)) {
				alg = 26;
			} else {
				alg = 19;
			}
		} else if (secretKeyMaterial instanceof TElEdDSAKeyMaterial) {
			if ((version == 6)) {
				alg = (((TElEdDSAKeyMaterial) secretKeyMaterial).getVariant().fpcOrdinal() == 1) ? (28) : (27);
			} else {
				alg = 22;
			}
		} else {
			throw new EElPGPKeyException("Unsupported key material");
		}
		if ((FPublicKey != null) && ((!publicKeyMaterial.getPublicKey()))) {
			throw new EElPGPKeyException("No public key found");
		}

		acquireLock();
		boolean hasKey = version != -2;
		try 
		{
			if (FKeyMaterial != null) 
			{
				Object[]t0 = new Object[] {FKeyMaterial};
				SBUtils.freeAndNil(t0);
				FKeyMaterial = (TElPublicKeyMaterial)t0[0];
			}
			FKeyMaterial = (TElPublicKeyMaterial)secretKeyMaterial.clone();
			if (FPublicKey != null) 
			{
				FPublicKey.importKeyMaterial(publicKeyMaterial, created, version, expires);
				if ((!secretKeyMaterial.getPublicKey()) && (secretKeyMaterial instanceof TElDSAKeyMaterial)) 
				{
					FKey.setDSAPublicPrime(SBBufferUtils.cloneArray(FPublicKey.FKey.getDSAPublicPrime()));
					FKey.setDSAPublicGroupOrder(SBBufferUtils.cloneArray(FPublicKey.FKey.getDSAPublicGroupOrder()));
					FKey.setDSAPublicGroupGenerator(SBBufferUtils.cloneArray(FPublicKey.FKey.getDSAPublicGroupGenerator()));
					FKey.setDSAPublicKeyValue(SBBufferUtils.cloneArray(FPublicKey.FKey.getDSAPublicKeyValue()));
				}
			}
			if (hasKey) 
			{
				if (version == -1) 
				{
					FKey.setVersion(6);
				}
				else 
				{
					FKey.setVersion(version);
				}
				FKey.setPublicKeyAlgorithm((byte)alg);
				FKey.setSymmetricAlgorithm((byte)3);
				FKey.getS2K().setS2KType((byte)0);
				FKey.setS2KUsage((byte)0);
				FKey.setIV(SBUtils.emptyArray());
				FKey.setEncryptedKey(SBUtils.emptyArray());

				if (SBDateUtils.dateTimeFromOADate(0) == created) 
				{
					FKey.setTimestamp(SBDateUtils.utcNow());
				}
				else 
				{
					FKey.setTimestamp(created);
				}
				FKey.setExpires(expires);
				FReadOnly = true;
			}
		}
		finally 
		{
			releaseLock();
		}
	}

	/**
	 * Returns the DSA <b>Q</b> parameter size in bits.
	 * @return Returns secret key Q parameter size in bits.
	 */	
	public final int getQBits() {
		int result = 0;
		result = FQBits;
		if ((result == 0) && (getPublicKeyAlgorithm() == 17)) // DSA
		{
			result = SBPGPUtils.mpIntBitCount(FKey.getDSAPublicGroupOrder());
		}
		return result;
	}

	/**
	 * This property is ECC-specific.
	 * The library looks up the curve value based on the OID value, if it is empty.
	 * @return Curve to use.
	 */	
	public final int getCurve() {
		int result = FCurve;
		if ((result == 0) && ((getPublicKeyAlgorithm() == 19) || (getPublicKeyAlgorithm() == 18))) 
		{
			result = SBPGPUtils.pgpCurveByOID(FKey.getCurveOID());
		}
		else if ((getPublicKeyAlgorithm() == 27) || (getPublicKeyAlgorithm() == 25)) 
		{
			return 4;
		}
		else if ((getPublicKeyAlgorithm() == 28) || (getPublicKeyAlgorithm() == 26)) 
		{
			return 8;
		}
		else if (getPublicKeyAlgorithm() == 22) 
		{
			result = SBPGPUtils.pgpCurveByOID(FKey.getCurveOID());
			if (result == 0) 
			{
				return 4;
			}
		}
		return result;
	}


	/**
	 * This property is ECC-specific.
	 * The library looks up the curve value based on the OID value, if it is empty.
	 * @param value Curve to use.
	 */
	public final void setCurve(int value) {
		FCurve = value;
	}

	/**
	 * Returns the hash algorithm of the key's string-to-key specifier.
	 * @return Hash algorithm to use.
	 */
	public final int getHashAlgorithm() {
		return FKey.getS2K().getHashAlgorithm();
	}

	/** 
	 * If true, this key writes out the key data using old packet tags.
	 * 
	 * @param value If true, this key writes out the key data using old packet tags.
	 */
	public final void setUseOldPackets(boolean value) {
		FUseOldPackets = value;
		FKey.setOldPacket(value);
	}

	protected final void setSecretData(byte[] value) {
		String pass = "";
		byte[] keyBuffer = new byte[0];
		byte[] paddedSecretData = new byte[0];
		byte[] tmpBuf = new byte[0];
		byte[] IV = new byte[0];
		byte[] hash = new byte[0];
		acquireLock();
		try 
		{
			hash = SBUtils.emptyArray();
			IV = SBUtils.emptyArray();
			if ((FKey.getVersion() == 4) || (FKey.getVersion() == 5) || (FKey.getVersion() == 6)) 
			{

				int size = SBPGPUtils.skGetKeySize(FKey.getSymmetricAlgorithm() & 0xFF);
				keyBuffer = new byte[0];
				if ((FKey.getSymmetricAlgorithm() & 0xFF) != 0) 
				{
					if ((FKey.getS2KUsage() & 0xFF) == 0) 
					{
						keyBuffer = (byte[]) system.fpc_setlength_dynarr_generic(keyBuffer, new byte[size], false, true);
						pass = getPassphrase();
						int tmp = 0;
						while (size > tmp) 
						{
							int cnt;
							cnt = size - tmp;
							if (cnt > 16) 
							{
								cnt = 16;
							}
							hash = SBPGPMD.mdHash(1, SBUtils.bytesOfString(pass), (pass == null) ? (0) : (pass.length()));
							SBBufferUtils.sbMove(hash, 0, keyBuffer, tmp, cnt);
							String[]t0 = new String[1];
							system.fpc_initialize_array_unicodestring(t0, 0);
							t0[0] = pass;
							system.fpc_unicodestr_concat(t0, "\u0000", pass);
							pass = t0[0];
							tmp += cnt;
						}
					}
					else 
					{
						keyBuffer = FKey.getS2K().getSymmetricKey(getPassphrase(), size);
					}
				}
				int initialSSize;
				if (value != null) 
				{
					initialSSize = value.length;
				}
				else 
				{
					initialSSize = 0;
				}
				paddedSecretData = SBStrUtils.copy(value);
				int sSize;
				// 254: SHA-1 hash appended, 253: AEAD without checksum
				if (((FKey.getS2KUsage() & 0xFF) != 254) && !(FKey.getVersion() >= 6 && (FKey.getSymmetricAlgorithm() & 0xFF) <= 0)
						&& ((FKey.getS2KUsage() & 0xFF) != 253))
				{
					sSize = initialSSize + 2;
					paddedSecretData = (byte[]) system.fpc_setlength_dynarr_generic(paddedSecretData, new byte[initialSSize + 2], false, true);
					int cs = SBPGPUtils.calculateChecksum(value) & 0xFFFF;
					paddedSecretData[initialSSize] = (byte) ((cs >>> 8) & 0xFF);
					paddedSecretData[initialSSize + 1] = (byte) ((cs & 0xFF) & 0xFFFF & 0xFF);
				}
				else if ((FKey.getS2KUsage() & 0xFF) == 254) 
				{
					sSize = initialSSize + 20;
					paddedSecretData = (byte[]) system.fpc_setlength_dynarr_generic(paddedSecretData, new byte[initialSSize + 20], false, true);
					hash = SBPGPMD.mdHash(2, paddedSecretData, initialSSize);
					SBBufferUtils.sbMove(hash, 0, paddedSecretData, initialSSize, 20);
				}
				else 
				{
					sSize = initialSSize;
				}
				tmpBuf = (byte[]) system.fpc_setlength_dynarr_generic(tmpBuf, new byte[sSize], false, true);
				if ((FKey.getS2KUsage() & 0xFF) != 253) 
				{
					TElSymmetricCrypto[]t1 = new TElSymmetricCrypto[1];
					SBPGPUtils.symmetricInitialize(
							FKey.getSymmetricAlgorithm() & 0xFF,

							t1,
							keyBuffer,
							FKey.getIV());
					TElSymmetricCrypto cipher = t1[0];
					byte[][]t2 = new byte[1][];
					system.fpc_initialize_array_dynarr(t2, 0);
					t2[0] = tmpBuf;
					cipher.encrypt(paddedSecretData, 0, sSize, t2, 0, sSize);
					tmpBuf = t2[0];
					TElSymmetricCrypto[] t3 = new TElSymmetricCrypto[] {cipher};
					SBPGPUtils.symmetricFinalize(t3);
					cipher = t3[0];

				}
				else 
				{

					keyBuffer = SBPGPUtils.hkdf(keyBuffer,
							getInfoBuf(),
							SBUtils.emptyArray(),
							SBPGPUtils.skGetKeySize(FKey.getSymmetricAlgorithm() & 0xFF));

					FPacketData = (byte[]) system.fpc_setlength_dynarr_generic(FPacketData, new byte[1], false, true);
					FPacketData[0] = (byte) ((0xC0 | FKey.getPacketType()) & 0xFF);
					TSBPGPWriteEvent oldWriteEvent = new TSBPGPWriteEvent();
					FPublicKey.FKey.getOnWrite().fpcDeepCopy(oldWriteEvent);
					FPublicKey.FKey.setOnWrite(new TSBPGPWriteEvent(this, "writePacketData", new Class[] { TObject.class
							, TObject.class, byte[].class, int.class, int.class } ));
					FPublicKey.FKey.setWriteFlags(1);
					FPublicKey.FKey.save(null, null);
					FPublicKey.FKey.setWriteFlags(0);
					FPublicKey.FKey.setOnWrite(oldWriteEvent);
					// the written public key packet serves as associated data
					byte[] associatedData = SBBufferUtils.cloneArray(FPacketData);
					tmpBuf = (byte[]) system.fpc_setlength_dynarr_generic(tmpBuf, new byte[sSize + SBPGPUtils.aeadGetTagSize(FKey.getAEADAlgorithm() & 0xFF)], false, true);
					TElSymmetricCrypto[]t1 = new TElSymmetricCrypto[1];
					SBPGPUtils.symmetricInitialize(
							FKey.getSymmetricAlgorithm() & 0xFF, FKey.getAEADAlgorithm() & 0xFF,

							t1,
							keyBuffer,
							FKey.getIV());
					TElSymmetricCrypto cipher = t1[0];
					int dataLen;
					if (associatedData != null) 
					{
						dataLen = associatedData.length;
					}
					else 
					{
						dataLen = 0;
					}
					byte[][]t2 = new byte[1][];
					system.fpc_initialize_array_dynarr(t2, 0);
					t2[0] = tmpBuf;
					cipher.encryptAEAD(associatedData, 0, dataLen, paddedSecretData, 0, sSize, t2, 0, tmpBuf.length);
					tmpBuf = t2[0];
					TElSymmetricCrypto[]t3 = new TElSymmetricCrypto[] {cipher};
					SBPGPUtils.symmetricFinalize(t3);
					cipher = t3[0];

				}
				FKey.setEncryptedKey(tmpBuf);
			}
			else if ((FKey.getVersion() == 3) || (FKey.getVersion() == 2)) 
			{
				// only these ciphers are accepted for version 2 and 3 keys
				int symAlg = FKey.getSymmetricAlgorithm() & 0xFF;
				if ((symAlg >= 2) && (symAlg != 3) && (symAlg != 4) && (symAlg != 7) && (symAlg != 9)) 
				{
					throw new EElPGPUnsupportedAlgorithmException(SBStrUtils.format("Unsupported stream cipher algorithm : %d", new Object[] {FKey.getSymmetricAlgorithm() & 0xFF}));
				}
				int size = SBPGPUtils.skGetKeySize(getEncryptionAlgorithm());
				if ((FKey.getSymmetricAlgorithm() & 0xFF) == 0) 
				{
					keyBuffer = new byte[0];
				}
				else 
				{
					keyBuffer = (byte[]) system.fpc_setlength_dynarr_generic(keyBuffer, new byte[size], false, true);
					pass = getPassphrase();
					int tmp = 0;
					while (size > tmp) 
					{
						int cnt;
						cnt = size - tmp;
						if (cnt > 16) 
						{
							cnt = 16;
						}
						hash = SBPGPMD.mdHash(1, SBUtils.bytesOfString(pass), (pass == null) ? (0) : (pass.length()));
						SBBufferUtils.sbMove(hash, 0, keyBuffer, tmp, cnt);
						String[]t4 = new String[1];
						system.fpc_initialize_array_unicodestring(t4, 0);
						t4[0] = pass;
						system.fpc_unicodestr_concat(t4, "\u0000", pass);
						pass = t4[0];
						tmp += cnt;
					}
				}
				int initialSSize;
				if (value != null) 
				{
					initialSSize = value.length;
				}
				else 
				{
					initialSSize = 0;
				}
				tmpBuf = (byte[]) system.fpc_setlength_dynarr_generic(tmpBuf, new byte[(((value != null) ? (value.length) : (0))) + 2], false, true);
				TElSymmetricCrypto[]t5 = new TElSymmetricCrypto[1];
				SBPGPUtils.symmetricInitialize(
						FKey.getSymmetricAlgorithm() & 0xFF,

						t5,
						keyBuffer,
						FKey.getIV());
				TElSymmetricCrypto cipher = t5[0];
				int ivSize = (FKey.getIV() != null) ? (FKey.getIV().length) : (0);
				IV = SBStrUtils.copy(FKey.getIV(), 0, ivSize);
				int offset = 0;
				int i = -1;
				// each of the four MPIs is encrypted separately, its two length bytes stay in plain
				do 
				{
					++i;
					cipher.getKeyMaterial().setIV(IV);
					int sSize = SBPGPUtils.mpIntSize(value, offset, initialSSize) - 2;
					int encryptedCnt;
					byte[][] t6 = new byte[1][];
					system.fpc_initialize_array_dynarr(t6, 0);
					t6[0] = tmpBuf;
					encryptedCnt = cipher.encrypt(value, offset + 2, sSize, t6, offset + 2, sSize);
					tmpBuf = t6[0];
					SBBufferUtils.sbMove(value, offset, tmpBuf, offset, 2);
					if ((ivSize <= encryptedCnt) && (ivSize > 0)) 
					{
						IV = SBStrUtils.copy(tmpBuf, ((encryptedCnt - ivSize) / ivSize) * ivSize + offset + 2, ivSize);
					}
					encryptedCnt += 2;
					offset += encryptedCnt;
					if (i >= 3) 
					{
						break;
					}
				} 
				while (true);
				TElSymmetricCrypto[]t7 = new TElSymmetricCrypto[] {cipher};
				SBPGPUtils.symmetricFinalize(t7);
				cipher = t7[0];
				int cs = SBPGPUtils.calculateChecksum(value) & 0xFFFF;
				tmpBuf[initialSSize] = (byte) ((cs >>> 8) & 0xFF);
				tmpBuf[initialSSize + 1] = (byte) ((cs & 0xFF) & 0xFFFF & 0xFF);
				FKey.setEncryptedKey(tmpBuf);
			}
			else 
			{
				String[]t8 = new String[1];
				system.fpc_initialize_array_unicodestring(t8, 0);
				t8[0] = "";
				system.fpc_unicodestr_concat(t8, "Unknown PGP key version: ", SBStrUtils.intToStr(FKey.getVersion()));
				throw new EElPGPInvalidKeyException(t8[0]);
			}
		}
		finally 
		{
			releaseLock();
			byte[][] t9 = new byte[][] {keyBuffer};
			byte[][] t10 = new byte[][] {paddedSecretData};
			byte[][] t11 = new byte[][] {tmpBuf};
			byte[][] t12 = new byte[][] {IV};
			byte[][] t13 = new byte[][] {hash};
			SBUtils.releaseArrays(t9, t10, t11, t12, t13);
			String[] t14 = new String[] {pass};
			SBUtils.releaseString(t14);
		}
	}

	final void writePacketData(TObject init, TObject destination, byte[] buffer, int offset, int count) {
		int curLen;
		acquireLock();
		try 
		{
			if (FPacketData != null) 
			{
				curLen = FPacketData.length;
			}
			else 
			{
				curLen = 0;
			}
			FPacketData = (byte[]) system.fpc_setlength_dynarr_generic(FPacketData, new byte[curLen + count], false, true);
			SBBufferUtils.sbMove(buffer, offset, FPacketData, curLen, count);
		}
		finally 
		{
			releaseLock();
		}
	}
}
