package obnorix.PGP;
import org.freepascal.rtl.TObject;
import org.freepascal.rtl.system;

import obnorix.Base.EElLicenseError;
import obnorix.Base.SBBufferUtils;
import obnorix.Base.SBMath;
import obnorix.Base.SBStrUtils;
import obnorix.Base.SBUtils;
import obnorix.Base.TElDSAKeyMaterial;
import obnorix.Base.TElECKeyMaterial;
import obnorix.Base.TElEdDSAKeyMaterial;
import obnorix.Base.TElElGamalKeyMaterial;
import obnorix.Base.TElPublicKeyMaterial;
import obnorix.Base.TElRSAKeyMaterial;
import obnorix.Base.TLInt;
import obnorix.Base.TSBEdDSAAlgorithmVariant;
import obnorix.Base.TSBInteger;

/**
 * Secret half of a PGP key pair; FKey holds the secret key entity and FPublicKey the matching
 * public key, and generate writes both so their public fields agree.
 */
public class TElPGPCustomSecretKey extends TObject 
{
	protected TElPGPCustomPublicKey FPublicKey;

	protected TElPublicKeyMaterial FGenerationKM = null;

	boolean FReadOnly;

	protected TElPGPSecretKeyEntity FKey;

	protected int FQBits;

	protected int FCurve;

	/**
	 * Generates a secret key
	 * 
	 * @param passphrase Passphrase to protect the secret key
	 * @param bits Number of bits of the key
	 * @param algorithm Algorithm of the new key
	 * @param version Version of the new key
	 * @param expires Expiration of the new key
	 */
	public final void generate(String passphrase, int bits, int algorithm, byte version, int expires) {
		// Replaces the key fields of both halves with freshly generated material, then locks both
		// halves read-only and protects the secret part with the passphrase. The two halves must
		// not be read-only beforehand.
		try {
			TSBInteger lenInt = new TSBInteger();
			// Masked so the version byte is read as unsigned, 0..255.
			int keyVersion = version & 0xFF;
			byte[] exponent = new byte[0];
			byte[] modulus = new byte[0];
			byte[] privateExponent = new byte[0];
			byte[] p = new byte[0];
			byte[] q = new byte[0];
			byte[] g = new byte[0];
			byte[] rsaExtra1 = new byte[0];
			byte[] rsaExtra2 = new byte[0];
			byte[] rsaExtra3 = new byte[0];
			byte[] y = new byte[0];
			byte[] x = new byte[0];
			byte[] secretBlob = new byte[0];
			byte[] secretData = new byte[0];
			byte[] mpi = new byte[0];

			// When a license key is set, it must include package 2 or generation stops here.
			SBUtils.checkLicenseKey();
			if (SBUtils.swSLicenseKeySet() && !SBUtils.swSPackageIncluded(2))
				throw new EElLicenseError("Your ObnoRix license key doesn't enable the requested functionality. Please check if you have a license for the components that you are trying to use.");

			// Checked before the lock is taken, so a read-only key throws without touching any
			// field.
			if (FReadOnly || FPublicKey.FReadOnly)
				throw new EElPGPKeyException("Cannot modify key"); 

			acquireLock();
			try {
				// The old passphrase is cleared before the key fields are replaced.
				setPassphrase(""); 

				int curve = 0;
				TElPublicKeyMaterial km;

				switch (algorithm) {
				// RSA sizes must lie in 512..8192 bits; out-of-range sizes throw before any
				// material is created.
				case 1: case 2: case 3:
				{
					// RSA
					if (bits > 8192 || bits < 512) 
						throw new EElPGPUserException("Invalid key size: " + SBStrUtils.intToStr(bits));

					TLInt[] ref = new TLInt[1];
					SBMath.lCreate(ref);
					TLInt modulusInt = ref[0];
					ref = new TLInt[1];
					SBMath.lCreate(ref);
					TLInt exponentInt = ref[0];
					ref = new TLInt[1];
					SBMath.lCreate(ref);
					TLInt privateExponentInt = ref[0];
					ref = new TLInt[1];
					SBMath.lCreate(ref);
					TLInt pInt = ref[0];
					ref = new TLInt[1];
					SBMath.lCreate(ref);
					TLInt qInt = ref[0];
					ref = new TLInt[1];
					SBMath.lCreate(ref);
					TLInt uInt = ref[0];
					ref = new TLInt[1];
					SBMath.lCreate(ref);
					TLInt gcdInt = ref[0];
					try {
						// A key material prepared earlier in FGenerationKM is finished with
						// endGenerate instead of generating anew. Its class must match the
						// algorithm or "Invalid data" is thrown, and it is freed and cleared once
						// imported.
						km = FGenerationKM;
						if (km == null)
						{
							// getting rsa key material
							km = new TElRSAKeyMaterial();
							km.generate(bits);
						}
						else 
						{
							if (!(km instanceof TElRSAKeyMaterial))
								throw new EElPGPKeyException("Invalid data");
							((TElRSAKeyMaterial)km).endGenerate();
						}

						// storing the encoded key data
						TSBInteger.assign(0).fpcDeepCopy(lenInt);
						((TElRSAKeyMaterial)km).saveSecret(secretBlob, 0, lenInt);
						// Two-pass save: the call with a zero length only reports the needed size
						// in lenInt, the buffer is sized from it, and the second call writes the
						// encoded key.
						secretBlob = (byte[]) system.fpc_setlength_dynarr_generic(secretBlob, new byte[TSBInteger.assign(lenInt)], false, true);
						((TElRSAKeyMaterial)km).saveSecret(secretBlob, 0, lenInt);
						TElRSAKeyMaterial rsaKM = (TElRSAKeyMaterial) km;

						// the first pass only reports the sizes of the components
						byte[][] modulusRef = {modulus};
						int[] modulusSize = {0};
						byte[][] exponentRef = {exponent};
						int[] exponentSize = {0};
						byte[][] privateExponentRef = {privateExponent};
						int[] privateExponentSize = {0};
						byte[][] pRef = {p};
						int[] pSize = {0};
						byte[][] qRef = {q};
						int[] qSize = {0};
						byte[][] extra1Ref = {rsaExtra1};
						int[] extra1Size = {0};
						byte[][] extra2Ref = {rsaExtra2};
						int[] extra2Size = {0};
						byte[][] extra3Ref = {rsaExtra3};
						int[] extra3Size = {0};
						// Each component gets an empty array and a zero size, so this pass only
						// fills in the required sizes.
						rsaKM.decodePrivateKey(secretBlob, 0, TSBInteger.assign(lenInt),
								modulusRef, 0, modulusSize, exponentRef, 0, exponentSize,
								privateExponentRef, 0, privateExponentSize, pRef, 0, pSize,
								qRef, 0, qSize, extra1Ref, 0, extra1Size,
								extra2Ref, 0, extra2Size, extra3Ref, 0, extra3Size);
						modulus = modulusRef[0];
						exponent = exponentRef[0];
						privateExponent = privateExponentRef[0];
						p = pRef[0];
						q = qRef[0];
						rsaExtra1 = extra1Ref[0];
						rsaExtra2 = extra2Ref[0];
						rsaExtra3 = extra3Ref[0];

						// allocating space for the encoded data
						modulus = (byte[]) system.fpc_setlength_dynarr_generic(modulus, new byte[modulusSize[0]], false, true);
						exponent = (byte[]) system.fpc_setlength_dynarr_generic(exponent, new byte[exponentSize[0]], false, true);
						privateExponent = (byte[]) system.fpc_setlength_dynarr_generic(privateExponent, new byte[privateExponentSize[0]], false, true);
						p = (byte[]) system.fpc_setlength_dynarr_generic(p, new byte[pSize[0]], false, true);
						q = (byte[]) system.fpc_setlength_dynarr_generic(q, new byte[qSize[0]], false, true);
						rsaExtra1 = (byte[]) system.fpc_setlength_dynarr_generic(rsaExtra1, new byte[extra1Size[0]], false, true);
						rsaExtra2 = (byte[]) system.fpc_setlength_dynarr_generic(rsaExtra2, new byte[extra2Size[0]], false, true);
						rsaExtra3 = (byte[]) system.fpc_setlength_dynarr_generic(rsaExtra3, new byte[extra3Size[0]], false, true);

						modulusRef[0] = modulus;
						exponentRef[0] = exponent;
						privateExponentRef[0] = privateExponent;
						pRef[0] = p;
						qRef[0] = q;
						extra1Ref[0] = rsaExtra1;
						extra2Ref[0] = rsaExtra2;
						extra3Ref[0] = rsaExtra3;
						// With the arrays now sized, this pass copies the component bytes into
						// them.
						rsaKM.decodePrivateKey(secretBlob, 0, TSBInteger.assign(lenInt),
								modulusRef, 0, modulusSize, exponentRef, 0, exponentSize,
								privateExponentRef, 0, privateExponentSize, pRef, 0, pSize,
								qRef, 0, qSize, extra1Ref, 0, extra1Size,
								extra2Ref, 0, extra2Size, extra3Ref, 0, extra3Size);
						modulus = modulusRef[0];
						exponent = exponentRef[0];
						privateExponent = privateExponentRef[0];
						p = pRef[0];
						q = qRef[0];
						rsaExtra1 = extra1Ref[0];
						rsaExtra2 = extra2Ref[0];
						rsaExtra3 = extra3Ref[0];

						ref = new TLInt[]{modulusInt};
						SBMath.pointerToLInt(ref, modulus, 0, modulusSize[0]);
						modulusInt = ref[0];
						ref = new TLInt[]{exponentInt};
						SBMath.pointerToLInt(ref, exponent, 0, exponentSize[0]);
						exponentInt = ref[0];
						ref = new TLInt[]{privateExponentInt};
						SBMath.pointerToLInt(ref, privateExponent, 0, privateExponentSize[0]);
						privateExponentInt = ref[0];
						ref = new TLInt[]{pInt};
						SBMath.pointerToLInt(ref, p, 0, pSize[0]);
						pInt = ref[0];
						ref = new TLInt[]{qInt};
						SBMath.pointerToLInt(ref, q, 0, qSize[0]);
						qInt = ref[0];

						TLInt[] gcdRef = {gcdInt};
						TLInt[] uRef = {uInt};
						// Only the u output of the gcd of p and q is used, as the fourth secret
						// value after d, p and q.
						SBMath.lgcd(pInt, qInt, gcdRef, uRef);
						gcdInt = gcdRef[0];
						uInt = uRef[0];

						mpi = SBPGPUtils.writeMPInt(modulusInt);
						FKey.setRSAPublicModulus(mpi);
						// The public key gets its own copy of each MPI, so the two entities never
						// share these arrays.
						FPublicKey.FKey.setRSAPublicModulus(SBStrUtils.copy(mpi));
						mpi = SBPGPUtils.writeMPInt(exponentInt);
						FKey.setRSAPublicExponent(mpi);
						FPublicKey.FKey.setRSAPublicExponent(SBStrUtils.copy(mpi));

						// secret part: d, p, q and u one after another
						int secretLength = 0;
						mpi = SBPGPUtils.writeMPInt(privateExponentInt);
						int mpiLength = mpi != null ? mpi.length : 0;
						// Resizing keeps the bytes already written, so secretData ends up as
						// MPI(d) ‖ MPI(p) ‖ MPI(q) ‖ MPI(u), with secretLength always at the end
						// of the last one.
						secretData = (byte[]) system.fpc_setlength_dynarr_generic(secretData, new byte[secretLength + mpiLength], false, true);
						SBBufferUtils.sbMove(mpi, 0, secretData, secretLength, mpiLength);
						secretLength += mpiLength;

						mpi = SBPGPUtils.writeMPInt(pInt);
						mpiLength = mpi != null ? mpi.length : 0;
						secretData = (byte[]) system.fpc_setlength_dynarr_generic(secretData, new byte[secretLength + mpiLength], false, true);
						SBBufferUtils.sbMove(mpi, 0, secretData, secretLength, mpiLength);
						secretLength += mpiLength;

						mpi = SBPGPUtils.writeMPInt(qInt);
						mpiLength = mpi != null ? mpi.length : 0;
						secretData = (byte[]) system.fpc_setlength_dynarr_generic(secretData, new byte[secretLength + mpiLength], false, true);
						SBBufferUtils.sbMove(mpi, 0, secretData, secretLength, mpiLength);
						secretLength += mpiLength;

						mpi = SBPGPUtils.writeMPInt(uInt);
						mpiLength = mpi != null ? mpi.length : 0;
						secretData = (byte[]) system.fpc_setlength_dynarr_generic(secretData, new byte[secretLength + mpiLength], false, true);
						SBBufferUtils.sbMove(mpi, 0, secretData, secretLength, mpiLength);
						secretLength += mpiLength;

						// calculating checksum
						if (keyVersion < 6)
						{
							// Two-byte checksum appended big-endian for key versions below 6. For
							// example, a = 0x1234 appends 0x12 then 0x34. Versions 6 and up get no
							// trailing checksum.
							int a = SBPGPUtils.calculateChecksum(secretData) & 0xFFFF;
							secretData = (byte[]) system.fpc_setlength_dynarr_generic(secretData, new byte[secretLength + 2], false, true);
							secretData[secretLength] = (byte)(a >>> 8 & 0xFF);
							secretData[secretLength + 1] = (byte)(a & 0xFF);
						}

						// assigning values to key fields
						importKeyMaterial(km);
						if (FGenerationKM == null)
						{
							SBUtils.freeAndNil(new Object[]{km});
						}
						else
						{
							Object[] kmRef = {FGenerationKM};
							SBUtils.freeAndNil(kmRef);
							FGenerationKM = (TElPublicKeyMaterial) kmRef[0];
						}
					} finally {
						SBMath.lDestroy(new TLInt[]{modulusInt});
						SBMath.lDestroy(new TLInt[]{exponentInt});
						SBMath.lDestroy(new TLInt[]{privateExponentInt});
						SBMath.lDestroy(new TLInt[]{pInt});
						SBMath.lDestroy(new TLInt[]{qInt});
						SBMath.lDestroy(new TLInt[]{uInt});
						SBMath.lDestroy(new TLInt[]{gcdInt});
					}
					break;
				}
				// ElGamal sizes follow the same 512..8192 range as RSA.
				case 16: case 20:
				{
					// ElGamal
					if (bits > 8192 || bits < 512) 
						throw new EElPGPUserException("Invalid key size: " + SBStrUtils.intToStr(bits));
					// Only RSA keeps a version below 4 and can become a version 3 key; every other
					// algorithm moves it up to 6.
					if (keyVersion < 4)
						keyVersion = 6;

					TLInt[] ref = new TLInt[1];
					SBMath.lCreate(ref);
					TLInt primeInt = ref[0];
					ref = new TLInt[1];
					SBMath.lCreate(ref);
					TLInt generatorInt = ref[0];
					ref = new TLInt[1];
					SBMath.lCreate(ref);
					TLInt secretInt = ref[0];
					ref = new TLInt[1];
					SBMath.lCreate(ref);
					TLInt publicInt = ref[0];

					km = FGenerationKM;
					if (km == null)
					{
						// getting elgamal key material
						km = new TElElGamalKeyMaterial();
						km.generate(bits);
					}
					else 
					{
						if (!(km instanceof TElElGamalKeyMaterial))
							throw new EElPGPKeyException("Invalid data");
						((TElElGamalKeyMaterial)km).endGenerate();
					}

					// Copies are taken because the key material is freed just below, before these
					// values are turned into MPIs.
					p = SBStrUtils.copy(((TElElGamalKeyMaterial)km).getP());
					g = SBStrUtils.copy(((TElElGamalKeyMaterial)km).getG());
					y = SBStrUtils.copy(((TElElGamalKeyMaterial)km).getY());
					x = SBStrUtils.copy(((TElElGamalKeyMaterial)km).getX());

					// assigning values to key fields
					importKeyMaterial(km);
					if (FGenerationKM != null)
					{
						Object[] kmRef = {FGenerationKM};
						SBUtils.freeAndNil(kmRef);
						FGenerationKM = (TElPublicKeyMaterial) kmRef[0];
					}
					else
					{
						SBUtils.freeAndNil(new Object[]{km});
					}

					ref = new TLInt[]{primeInt};
					SBMath.pointerToLInt(ref, p, 0, p != null ? p.length : 0);
					primeInt = ref[0];
					ref = new TLInt[]{generatorInt};
					SBMath.pointerToLInt(ref, g, 0, g != null ? g.length : 0);
					generatorInt = ref[0];
					ref = new TLInt[]{publicInt};
					SBMath.pointerToLInt(ref, y, 0, y != null ? y.length : 0);
					publicInt = ref[0];
					ref = new TLInt[]{secretInt};
					SBMath.pointerToLInt(ref, x, 0, x != null ? x.length : 0);
					secretInt = ref[0];

					mpi = SBPGPUtils.writeMPInt(primeInt);
					FKey.setElGamalPrime(mpi);
					FPublicKey.FKey.setElGamalPrime(SBStrUtils.copy(mpi));
					mpi = SBPGPUtils.writeMPInt(generatorInt);
					FKey.setElGamalGroupGenerator(mpi);
					FPublicKey.FKey.setElGamalGroupGenerator(SBStrUtils.copy(mpi));
					mpi = SBPGPUtils.writeMPInt(publicInt);
					FKey.setElGamalPublicKeyValue(mpi);
					FPublicKey.FKey.setElGamalPublicKeyValue(SBStrUtils.copy(mpi));
					mpi = SBPGPUtils.writeMPInt(secretInt);

					int x_len = mpi != null ? mpi.length : 0;
					secretData = (byte[]) system.fpc_setlength_dynarr_generic(secretData, new byte[x_len], false, true);
					SBBufferUtils.sbMove(mpi, 0, secretData, 0, x_len);

					// calculating checksum
					if (keyVersion < 6)
					{
						int a = SBPGPUtils.calculateChecksum(secretData) & 0xFFFF;
						secretData = (byte[]) system.fpc_setlength_dynarr_generic(secretData, new byte[x_len + 2], false, true);
						secretData[x_len] = (byte)(a >>> 8 & 0xFF);
						secretData[x_len + 1] = (byte)(a & 0xFF);
					}

					SBMath.lDestroy(new TLInt[]{primeInt});
					SBMath.lDestroy(new TLInt[]{generatorInt});
					SBMath.lDestroy(new TLInt[]{secretInt});
					SBMath.lDestroy(new TLInt[]{publicInt});
					break;
				}
				case 17:
				{
					// DSA
					if (bits > 8192 || bits % 128 != 0)
						throw new EElPGPUserException("Invalid key size: " + SBStrUtils.intToStr(bits));
					if (keyVersion < 4)
						keyVersion = 6;

					km = FGenerationKM;
					if (km == null)
					{
						// getting dsa key material
						TElDSAKeyMaterial dsaKM = new TElDSAKeyMaterial();
						km = dsaKM;
						// FQBits sets the size of the group order; bits must be a multiple of 128
						// and at most 8192, so 2048 passes and 2000 throws.
						dsaKM.generate(bits, FQBits);
					}
					else 
					{
						if (!(km instanceof TElDSAKeyMaterial))
							throw new EElPGPKeyException("Invalid data");
						((TElDSAKeyMaterial)km).endGenerate();
					}

					// storing the encoded key data
					TSBInteger.assign(0).fpcDeepCopy(lenInt);
					((TElDSAKeyMaterial)km).saveSecret(secretBlob, 0, lenInt);
					// Same two-pass sizing as for RSA.
					secretBlob = (byte[]) system.fpc_setlength_dynarr_generic(secretBlob, new byte[TSBInteger.assign(lenInt)], false, true);
					((TElDSAKeyMaterial)km).saveSecret(secretBlob, 0, lenInt);
					TElDSAKeyMaterial dsaKM = (TElDSAKeyMaterial) km;

					// the first pass only reports the sizes of the components
					byte[][] pRef = {p};
					int[] pSize = {0};
					byte[][] qRef = {q};
					int[] qSize = {0};
					byte[][] gRef = {g};
					int[] gSize = {0};
					byte[][] yRef = {y};
					int[] ySize = {0};
					byte[][] xRef = {x};
					int[] xSize = {0};
					dsaKM.decodePrivateKey(secretBlob, 0, TSBInteger.assign(lenInt),
							pRef, 0, pSize, qRef, 0, qSize, gRef, 0, gSize,
							yRef, 0, ySize, xRef, 0, xSize);
					p = pRef[0];
					q = qRef[0];
					g = gRef[0];
					y = yRef[0];
					x = xRef[0];

					// allocating space for the encoded data
					p = (byte[]) system.fpc_setlength_dynarr_generic(p, new byte[pSize[0]], false, true);
					q = (byte[]) system.fpc_setlength_dynarr_generic(q, new byte[qSize[0]], false, true);
					g = (byte[]) system.fpc_setlength_dynarr_generic(g, new byte[gSize[0]], false, true);
					y = (byte[]) system.fpc_setlength_dynarr_generic(y, new byte[ySize[0]], false, true);
					x = (byte[]) system.fpc_setlength_dynarr_generic(x, new byte[xSize[0]], false, true);

					pRef[0] = p;
					qRef[0] = q;
					gRef[0] = g;
					yRef[0] = y;
					xRef[0] = x;
					dsaKM.decodePrivateKey(secretBlob, 0, TSBInteger.assign(lenInt),
							pRef, 0, pSize, qRef, 0, qSize, gRef, 0, gSize,
							yRef, 0, ySize, xRef, 0, xSize);
					p = pRef[0];
					q = qRef[0];
					g = gRef[0];
					y = yRef[0];
					x = xRef[0];

					// Trimmed again to the sizes reported by the second pass, which set the final
					// lengths.
					p = (byte[]) system.fpc_setlength_dynarr_generic(p, new byte[pSize[0]], false, true);
					q = (byte[]) system.fpc_setlength_dynarr_generic(q, new byte[qSize[0]], false, true);
					g = (byte[]) system.fpc_setlength_dynarr_generic(g, new byte[gSize[0]], false, true);
					y = (byte[]) system.fpc_setlength_dynarr_generic(y, new byte[ySize[0]], false, true);
					x = (byte[]) system.fpc_setlength_dynarr_generic(x, new byte[xSize[0]], false, true);

					// importing extracted data
					importKeyMaterial(km);
					if (FGenerationKM == null)
					{
						SBUtils.freeAndNil(new Object[]{km});
					}
					else
					{
						Object[] kmRef = {FGenerationKM};
						SBUtils.freeAndNil(kmRef);
						FGenerationKM = (TElPublicKeyMaterial) kmRef[0];
					}

					// writeMPInt2 encodes raw big-endian bytes, unlike writeMPInt, which takes a
					// TLInt.
					FKey.setDSAPublicPrime(SBPGPUtils.writeMPInt2(p));
					FKey.setDSAPublicGroupOrder(SBPGPUtils.writeMPInt2(q));
					FKey.setDSAPublicGroupGenerator(SBPGPUtils.writeMPInt2(g));
					FKey.setDSAPublicKeyValue(SBPGPUtils.writeMPInt2(y));
					FPublicKey.FKey.setDSAPublicPrime(SBStrUtils.copy(FKey.getDSAPublicPrime()));
					FPublicKey.FKey.setDSAPublicGroupOrder(SBStrUtils.copy(FKey.getDSAPublicGroupOrder()));
					FPublicKey.FKey.setDSAPublicGroupGenerator(SBStrUtils.copy(FKey.getDSAPublicGroupGenerator()));
					FPublicKey.FKey.setDSAPublicKeyValue(SBStrUtils.copy(FKey.getDSAPublicKeyValue()));

					secretData = SBPGPUtils.writeMPInt2(x);
					int out_len = secretData != null ? secretData.length : 0;
					// calculating checksum
					if (keyVersion < 6)
					{
						int a = SBPGPUtils.calculateChecksum(secretData) & 0xFFFF;
						secretData = (byte[]) system.fpc_setlength_dynarr_generic(secretData, new byte[out_len + 2], false, true);
						secretData[out_len] = (byte)(a >>> 8 & 0xFF);
						secretData[out_len + 1] = (byte)(a & 0xFF);
					}
					break;
				}
				case 18: case 19:
				{
					// ECDH and ECDSA
					curve = FCurve;
					// With no curve chosen in FCurve, the curve is picked from the requested bit
					// size.
					if (curve == 0)
						curve = SBPGPUtils.pgpCurveByBits(bits);
					if (keyVersion < 4)
						keyVersion = 6;

					km = FGenerationKM;
					if (km != null)
					{
						if (!(km instanceof TElECKeyMaterial))
							throw new EElPGPKeyException("Invalid data");
						((TElECKeyMaterial)km).endGenerate();
					}
					else
					{
						TElECKeyMaterial ecKM = new TElECKeyMaterial();
						km = ecKM;
						ecKM.setCurveOID(SBPGPUtils.oidByPGPCurve(curve));
						// Curves 5 and 10 use their own generators, and the flag passed for curve
						// 5 differs from the one passed for algorithm 25 below.
						if (curve == 5)
							SBPGPKeys.pgpc25519Generate(ecKM, true);
						else if (curve == 10)
							SBPGPKeys.pgpc448Generate(ecKM);
						else
							ecKM.generate();
					}

					importKeyMaterial(km);

					// An empty point is left without the prefix.
					byte[] pool = ((TElECKeyMaterial)km).getQ();
					// points of curves 5 and 10 carry the 0x40 prefix
					if ((curve == 5 || curve == 10) && (pool != null ? pool.length : 0) > 0)
						pool = SBBufferUtils.sbConcatArrays((byte)0x40, pool);
					byte[] publicPoint = SBPGPUtils.writeMPInt2(pool);
					FKey.setECPublicKey(publicPoint);
					FPublicKey.FKey.setECPublicKey(publicPoint);

					// and the "curve" field
					FKey.setCurveOID(SBPGPUtils.oidByPGPCurve(curve));
					FPublicKey.FKey.setCurveOID(FKey.getCurveOID());

					// Only ECDH (18) carries KDF hash and key-wrap algorithms, taken from the
					// curve and repeated in the public key.
					if (algorithm == 18)
					{
						FKey.setKDFHashAlgorithm((byte)(SBPGPUtils.hashAlgorithmByPGPCurve(curve) & 0xFF));
						FKey.setKEKSymmetricAlgorithm((byte)(SBPGPUtils.symmetricAlgorithmByPGPCurve(curve) & 0xFF));
						FPublicKey.FKey.setKDFHashAlgorithm((byte)(FKey.getKDFHashAlgorithm() & 0xFF));
						FPublicKey.FKey.setKEKSymmetricAlgorithm((byte)(FKey.getKEKSymmetricAlgorithm() & 0xFF));
					}

					secretData = SBPGPUtils.writeMPInt2(((TElECKeyMaterial)km).getD());
					int out_len = secretData != null ? secretData.length : 0;
					// calculating checksum
					if (keyVersion < 6)
					{
						int a = SBPGPUtils.calculateChecksum(secretData) & 0xFFFF;
						secretData = (byte[]) system.fpc_setlength_dynarr_generic(secretData, new byte[out_len + 2], false, true);
						secretData[out_len] = (byte)(a >>> 8 & 0xFF);
						secretData[out_len + 1] = (byte)(a & 0xFF);
					}

					if (FGenerationKM == null)
					{
						SBUtils.freeAndNil(new Object[]{km});
					}
					else
					{
						Object[] kmRef = {FGenerationKM};
						SBUtils.freeAndNil(kmRef);
						FGenerationKM = (TElPublicKeyMaterial) kmRef[0];
					}
					break;
				}
				case 22:
				{
					// EdDSA
					curve = FCurve;
					// EdDSA defaults to curve 4 when FCurve is not set.
					if (curve == 0)
						curve = 4;
					if (keyVersion < 4)
						keyVersion = 6;

					km = FGenerationKM;
					if (km != null)
					{
						if (!(km instanceof TElEdDSAKeyMaterial))
							throw new EElPGPKeyException("Invalid data");
						((TElEdDSAKeyMaterial)km).endGenerate();
					}
					else
					{
						km = new TElEdDSAKeyMaterial();
						km.generate(0);
					}

					importKeyMaterial(km);
					// The public share is turned into a point and wrapped as an MPI here, while
					// Ed25519/Ed448 below store it as returned.
					FKey.setEDDSAPublicKey(SBPGPUtils.writeMPInt2(SBPGPUtils.createPoint(((TElEdDSAKeyMaterial)km).getPublicShare())));
					FPublicKey.FKey.setEDDSAPublicKey(SBPGPUtils.writeMPInt2(SBPGPUtils.createPoint(((TElEdDSAKeyMaterial)km).getPublicShare())));
					FKey.setCurveOID(SBPGPUtils.oidByPGPCurve(curve));
					FPublicKey.FKey.setCurveOID(FKey.getCurveOID());

					secretData = SBPGPUtils.writeMPInt2(((TElEdDSAKeyMaterial)km).getSecretShare());
					int out_len = secretData != null ? secretData.length : 0;
					// calculating checksum
					if (keyVersion < 6)
					{
						int a = SBPGPUtils.calculateChecksum(secretData) & 0xFFFF;
						secretData = (byte[]) system.fpc_setlength_dynarr_generic(secretData, new byte[out_len + 2], false, true);
						secretData[out_len] = (byte)(a >>> 8 & 0xFF);
						secretData[out_len + 1] = (byte)(a & 0xFF);
					}

					if (FGenerationKM == null)
					{
						SBUtils.freeAndNil(new Object[]{km});
					}
					else
					{
						Object[] kmRef = {FGenerationKM};
						SBUtils.freeAndNil(kmRef);
						FGenerationKM = (TElPublicKeyMaterial) kmRef[0];
					}
					break;
				}
				// Always generates fresh material, so FGenerationKM is neither used nor freed for
				// these algorithms. The version is at least 6, so no checksum is ever appended.
				case 25: case 26:
				{
					// X25519 and X448
					if (keyVersion < 6)
						keyVersion = 6;

					TElECKeyMaterial ecKM = new TElECKeyMaterial();
					if (algorithm == 25)
						SBPGPKeys.pgpc25519Generate(ecKM, false);
					else
						SBPGPKeys.pgpc448Generate(ecKM);

					importKeyMaterial(ecKM);
					// Public point and secret are stored as returned, without MPI wrapping.
					FKey.setECPublicKey(ecKM.getQ());
					FPublicKey.FKey.setECPublicKey(ecKM.getQ());
					FKey.setCurveOID(SBPGPUtils.oidByPGPCurve(algorithm == 25 ? 4 : 8));
					FPublicKey.FKey.setCurveOID(FKey.getCurveOID());
					secretData = ecKM.getD();

					int out_len = secretData != null ? secretData.length : 0;
					// calculating checksum
					if (keyVersion < 6)
					{
						int a = SBPGPUtils.calculateChecksum(secretData) & 0xFFFF;
						secretData = (byte[]) system.fpc_setlength_dynarr_generic(secretData, new byte[out_len + 2], false, true);
						secretData[out_len] = (byte)(a >>> 8 & 0xFF);
						secretData[out_len + 1] = (byte)(a & 0xFF);
					}

					SBUtils.freeAndNil(new Object[]{ecKM});
					// Set after generation so the protection hash and cipher below come from curve
					// 4 or 8.
					curve = algorithm == 25 ? 4 : 8;
					break;
				}
				case 27: case 28:
				{
					// Ed25519 and Ed448
					if (keyVersion < 6)
						keyVersion = 6;

					km = FGenerationKM;
					if (km != null)
					{
						if (!(km instanceof TElEdDSAKeyMaterial))
							throw new EElPGPKeyException("Invalid data");
						((TElEdDSAKeyMaterial)km).endGenerate();
					}
					else
					{
						TElEdDSAKeyMaterial edKM = new TElEdDSAKeyMaterial();
						km = edKM;
						edKM.setVariant(algorithm == 27 ? TSBEdDSAAlgorithmVariant.edvEd25519 : TSBEdDSAAlgorithmVariant.edvEd448);
						km.generate(0);
					}

					importKeyMaterial(km);
					// Public and secret shares are stored raw, not as MPIs. With the version
					// forced to at least 6, no checksum is added.
					FKey.setEDDSAPublicKey(((TElEdDSAKeyMaterial)km).getPublicShare());
					FPublicKey.FKey.setEDDSAPublicKey(((TElEdDSAKeyMaterial)km).getPublicShare());
					FKey.setCurveOID(SBPGPUtils.oidByPGPCurve(algorithm == 27 ? 4 : 8));
					FPublicKey.FKey.setCurveOID(FKey.getCurveOID());
					secretData = ((TElEdDSAKeyMaterial)km).getSecretShare();

					int out_len = secretData != null ? secretData.length : 0;
					// calculating checksum
					if (keyVersion < 6)
					{
						int a = SBPGPUtils.calculateChecksum(secretData) & 0xFFFF;
						secretData = (byte[]) system.fpc_setlength_dynarr_generic(secretData, new byte[out_len + 2], false, true);
						secretData[out_len] = (byte)(a >>> 8 & 0xFF);
						secretData[out_len + 1] = (byte)(a & 0xFF);
					}

					if (FGenerationKM == null)
					{
						SBUtils.freeAndNil(new Object[]{km});
					}
					else
					{
						Object[] kmRef = {FGenerationKM};
						SBUtils.freeAndNil(kmRef);
						FGenerationKM = (TElPublicKeyMaterial) kmRef[0];
					}
					curve = algorithm == 27 ? 4 : 8;
					break;
				}
				// An unknown algorithm throws here, before any common key field is written.
				default:
					throw new EElPGPUnsupportedAlgorithmException("Unknown Public Key algorithm: " + SBStrUtils.intToStr(algorithm));
				}

				// creating new secret key
				FKey.setS2KUsage((byte) 0);
				// With S2K usage 0, no IV and no cipher, the secret is held in the clear until
				// changeProtection applies the passphrase at the end.
				FKey.setIV(null);        // not encrypted
				FKey.setSymmetricAlgorithm((byte) 0);
				// Both halves get the same timestamp and expiry, because key identity in PGP
				// covers the creation time.
				FKey.setTimestamp(SBPGPUtils.utcTime());
				FPublicKey.setTimeStamp(FKey.getTimestamp());
				FKey.setExpires(expires);
				FPublicKey.setExpires(expires);
				byte algorithmByte = (byte)(algorithm & 0xFF);
				FKey.setPublicKeyAlgorithm(algorithmByte);
				FPublicKey.FKey.setPublicKeyAlgorithm(algorithmByte);

				int hash, symmetric;
				// Version 4 and up is written as given. Anything lower becomes an old-format
				// version 3 packet.
				if (keyVersion >= 4)
				{
					FKey.setVersion(keyVersion);
					FPublicKey.FKey.setVersion(keyVersion);
					// Curve-based algorithms take their protection hash and cipher from the curve.
					// The others use fixed values, with a different cipher for version 6.
					if (algorithm != 19 && algorithm != 18 && algorithm != 22 && algorithm != 27
							&& algorithm != 28 && algorithm != 25 && algorithm != 26)
					{
						symmetric = keyVersion >= 6 ? 7 : 3;
						hash = 8;
					}
					else
					{
						// curve based keys take their protection algorithms from the curve
						hash = SBPGPUtils.hashAlgorithmByPGPCurve(curve);
						symmetric = SBPGPUtils.symmetricAlgorithmByPGPCurve(curve);
					}
				}
				else
				{
					// Version 3 keys use the old packet format on both halves and fixed protection
					// algorithms.
					FKey.setVersion(3);
					FPublicKey.FKey.setVersion(3);
					FKey.setOldPacket(true);
					FPublicKey.FKey.setOldPacket(true);
					symmetric = 1;
					hash = 1;
				}

				FKey.setEncryptedKey(secretData);
				// From here on a second generate on either half throws "Cannot modify key".
				FReadOnly = true;
				FPublicKey.FReadOnly = true;

				// Encrypts the stored secret with the chosen cipher and hash. Runs last, after the
				// plain secret and version are in place.
				changeProtection(passphrase, TSBPGPProtectionType.ptNormal, symmetric, hash);
			}
			finally 
			{
				// The lock is released and the temporary buffers holding key bytes are released on
				// every path, including exceptions.
				releaseLock();

				SBUtils.releaseArrays(new byte[][]{secretData}, new byte[][]{mpi}, new byte[][]{secretBlob});
				SBUtils.releaseArrays(new byte[][]{exponent}, new byte[][]{modulus}, new byte[][]{privateExponent},
						new byte[][]{p}, new byte[][]{q}, new byte[][]{g});
				SBUtils.releaseArrays(new byte[][]{rsaExtra1}, new byte[][]{rsaExtra2}, new byte[][]{rsaExtra3},
						new byte[][]{x}, new byte[][]{y});
			}
		} catch (Throwable undeclared) {
			// Any throwable, checked or not, is passed on through rethrow$, so the method needs no
			// throws clause.
			throw rethrow$(undeclared);
		}
	}
}
