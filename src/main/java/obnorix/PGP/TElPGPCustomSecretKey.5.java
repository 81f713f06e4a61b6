package obnorix.PGP;
import org.freepascal.rtl.TObject;
import org.freepascal.rtl.system;
import obnorix.Base.SBBufferUtils;
import obnorix.Base.SBUtils;
import obnorix.Base.TElDSAKeyMaterial;
import obnorix.Base.TElECKeyMaterial;
import obnorix.Base.TElEdDSAKeyMaterial;
import obnorix.Base.TElElGamalKeyMaterial;
import obnorix.Base.TElPublicKeyMaterial;
import obnorix.Base.TElRSAKeyMaterial;
import obnorix.Base.TSBEdDSAAlgorithmVariant;
import obnorix.Base.TSBInteger;

/**
 * Base for PGP secret keys; FKey is the entity whose public parts are paired with the secret data
 * on export.
 */
public class TElPGPCustomSecretKey extends TObject {

   protected TElPGPSecretKeyEntity FKey;
   /**
    * A value of -1 means no hash algorithm is recorded, and exportSecretKeyMaterial then leaves
    * the DSA material's hash setting untouched.
    */
   int FKeyHashAlgorithm;

   // Copies the secret key material of this key into the given key material object,
   // choosing the layout by the key's public key algorithm.
   public final void exportSecretKeyMaterial(TElPublicKeyMaterial material) {
      try {
         TSBInteger resultSize = new TSBInteger();
         // Every buffer starts out empty rather than null, so the finally block can release all
         // nine whatever branch ran.
         byte[] param1 = new byte[0];
         byte[] param2 = new byte[0];
         byte[] param3 = new byte[0];
         byte[] param4 = new byte[0];
         byte[] param5 = new byte[0];
         byte[] param6 = new byte[0];
         byte[] param7 = new byte[0];
         byte[] param8 = new byte[0];
         byte[] param9 = new byte[0];
         byte[] exportKeyMaterial = this.getSecretData();
         // A null secret counts as length zero and is rejected just below.
         int len = exportKeyMaterial != null ? exportKeyMaterial.length : 0;
         // Two bytes is the size of an MPI's bit-count header, so anything shorter cannot hold
         // even one value.
         if (len < 2) {
            throw new EElPGPKeyException("Invalid PGP key data");
         }

         try {
            byte[] source;
            int size;
            int offset;
            // The mask reads the algorithm id as an unsigned byte, 0 to 255.
            switch (this.FKey.getPublicKeyAlgorithm() & 255) {
               case 1:
               case 2:
               case 3: {
                  source = this.FKey.getRSAPublicModulus();
                  // The MPI size includes its 2-byte header, so 2 is subtracted and the copy
                  // starts at offset 2. For example, a 2048-bit modulus MPI is 258 bytes, giving
                  // 256 bytes copied.
                  size = SBPGPUtils.mpIntSize(source, 0, source != null ? source.length : 0) - 2;
                  param1 = new byte[size];
                  SBBufferUtils.sbMove(source, 2, param1, 0, size);
                  source = this.FKey.getRSAPublicExponent();
                  size = SBPGPUtils.mpIntSize(source, 0, source != null ? source.length : 0) - 2;
                  param2 = new byte[size];
                  SBBufferUtils.sbMove(source, 2, param2, 0, size);
                  // the secret data holds three consecutive MPIs
                  size = SBPGPUtils.mpIntSize(exportKeyMaterial, 0, len) - 2;
                  param3 = new byte[size];
                  SBBufferUtils.sbMove(exportKeyMaterial, 2, param3, 0, size);
                  // This offset points at the second MPI's header. For example, a 256-byte first
                  // value gives offset 258.
                  offset = size + 2;
                  size = SBPGPUtils.mpIntSize(exportKeyMaterial, offset, len - offset) - 2;
                  param4 = new byte[size];
                  // This skips the second MPI's header. If that value is 128 bytes, it is read
                  // from offset 260, and the third MPI's header then starts at 388.
                  offset += 2;
                  SBBufferUtils.sbMove(exportKeyMaterial, offset, param4, 0, size);
                  offset += size;
                  size = SBPGPUtils.mpIntSize(exportKeyMaterial, offset, len - offset) - 2;
                  param5 = new byte[size];
                  SBBufferUtils.sbMove(exportKeyMaterial, offset + 2, param5, 0, size);
                  // The size is reset to zero before the sizing call, so the buffer passed to it
                  // is treated as empty.
                  TSBInteger.assign(0).fpcDeepCopy(resultSize);
                  // the first call only reports the needed size
                  ((TElRSAKeyMaterial) material).encodePrivateKey(param1, 0, param1 != null ? param1.length : 0, param2, 0, param2 != null ? param2.length : 0, param3, 0, param3 != null ? param3.length : 0, param4, 0, param4 != null ? param4.length : 0, param5, 0, param5 != null ? param5.length : 0, param9, 0, resultSize);
                  // The buffer grows to the size reported by the first call.
                  param9 = (byte[]) system.fpc_setlength_dynarr_generic(param9, new byte[TSBInteger.assign(resultSize)], false, true);
                  ((TElRSAKeyMaterial) material).encodePrivateKey(param1, 0, param1 != null ? param1.length : 0, param2, 0, param2 != null ? param2.length : 0, param3, 0, param3 != null ? param3.length : 0, param4, 0, param4 != null ? param4.length : 0, param5, 0, param5 != null ? param5.length : 0, param9, 0, resultSize);
                  // The buffer is cut to the length actually written by the second call, so that
                  // loadSecret gets no trailing bytes.
                  param9 = (byte[]) system.fpc_setlength_dynarr_generic(param9, new byte[TSBInteger.assign(resultSize)], false, true);
                  material.loadSecret(param9, 0, param9 != null ? param9.length : 0);
                  break;
               }
               case 17: {
                  source = this.FKey.getDSAPublicPrime();
                  size = SBPGPUtils.mpIntSize(source, 0, source != null ? source.length : 0) - 2;
                  param4 = new byte[size];
                  SBBufferUtils.sbMove(source, 2, param4, 0, size);
                  source = this.FKey.getDSAPublicGroupOrder();
                  size = SBPGPUtils.mpIntSize(source, 0, source != null ? source.length : 0) - 2;
                  param5 = new byte[size];
                  SBBufferUtils.sbMove(source, 2, param5, 0, size);
                  source = this.FKey.getDSAPublicGroupGenerator();
                  size = SBPGPUtils.mpIntSize(source, 0, source != null ? source.length : 0) - 2;
                  param6 = new byte[size];
                  SBBufferUtils.sbMove(source, 2, param6, 0, size);
                  source = this.FKey.getDSAPublicKeyValue();
                  size = SBPGPUtils.mpIntSize(source, 0, source != null ? source.length : 0) - 2;
                  param8 = new byte[size];
                  SBBufferUtils.sbMove(source, 2, param8, 0, size);
                  size = SBPGPUtils.mpIntSize(exportKeyMaterial, 0, len) - 2;
                  param7 = new byte[size];
                  SBBufferUtils.sbMove(exportKeyMaterial, 2, param7, 0, size);
                  // The output buffer is wrapped in an array so that the encoder can hand back a
                  // replaced buffer, which is read back from output[0].
                  byte[][] output = { param9 };
                  int[] outputSize = { 0 };
                  // the first call only reports the needed size
                  ((TElDSAKeyMaterial) material).encodePrivateKey(param4, 0, param4 != null ? param4.length : 0, param5, 0, param5 != null ? param5.length : 0, param6, 0, param6 != null ? param6.length : 0, param8, 0, param8 != null ? param8.length : 0, param7, 0, param7 != null ? param7.length : 0, output, 0, outputSize);
                  param9 = output[0];
                  // The buffer is sized from the reported length, then stored back so the second
                  // call sees it.
                  param9 = (byte[]) system.fpc_setlength_dynarr_generic(param9, new byte[outputSize[0]], false, true);
                  output[0] = param9;
                  ((TElDSAKeyMaterial) material).encodePrivateKey(param4, 0, param4 != null ? param4.length : 0, param5, 0, param5 != null ? param5.length : 0, param6, 0, param6 != null ? param6.length : 0, param8, 0, param8 != null ? param8.length : 0, param7, 0, param7 != null ? param7.length : 0, output, 0, outputSize);
                  param9 = output[0];
                  // The buffer is cut to the length written, as in the RSA branch.
                  param9 = (byte[]) system.fpc_setlength_dynarr_generic(param9, new byte[outputSize[0]], false, true);
                  material.loadSecret(param9, 0, param9 != null ? param9.length : 0);
                  // The hash algorithm is only set when this key records one.
                  if (this.FKeyHashAlgorithm != -1)
                     ((TElDSAKeyMaterial) material).setHashAlgorithm(SBPGPUtils.translateMDAlgorithmFromPGP(this.FKeyHashAlgorithm));
                  break;
               }
               case 16:
               case 20: {
                  source = this.FKey.getElGamalPrime();
                  size = SBPGPUtils.mpIntSize(source, 0, source != null ? source.length : 0) - 2;
                  param4 = new byte[size];
                  SBBufferUtils.sbMove(source, 2, param4, 0, size);
                  source = this.FKey.getElGamalGroupGenerator();
                  size = SBPGPUtils.mpIntSize(source, 0, source != null ? source.length : 0) - 2;
                  param6 = new byte[size];
                  SBBufferUtils.sbMove(source, 2, param6, 0, size);
                  source = this.FKey.getElGamalPublicKeyValue();
                  size = SBPGPUtils.mpIntSize(source, 0, source != null ? source.length : 0) - 2;
                  param8 = new byte[size];
                  SBBufferUtils.sbMove(source, 2, param8, 0, size);
                  // Here the secret data holds a single MPI, read from the start.
                  size = SBPGPUtils.mpIntSize(exportKeyMaterial, 0, len) - 2;
                  param7 = new byte[size];
                  SBBufferUtils.sbMove(exportKeyMaterial, 2, param7, 0, size);
                  ((TElElGamalKeyMaterial) material).loadSecret(param4, 0, param4 != null ? param4.length : 0, param6, 0, param6 != null ? param6.length : 0, param8, 0, param8 != null ? param8.length : 0, param7, 0, param7 != null ? param7.length : 0);
                  break;
               }
               case 18:
               case 19: {
                  ((TElECKeyMaterial) material).setCurveOID(this.FKey.getCurveOID());
                  source = this.FKey.getKeyMaterial(0);
                  // For these three curve values the point encoding is marked raw before Q and D
                  // are set.
                  if (this.getCurve() == 5 || this.getCurve() == 10 || this.getCurve() == 9)
                     ((TElECKeyMaterial) material).setRawPoints(true);
                  ((TElECKeyMaterial) material).setQ(SBPGPUtils.extractPoint(source, true));
                  ((TElECKeyMaterial) material).setD(SBPGPUtils.extractPoint(exportKeyMaterial, false));
                  break;
               }
               case 22: {
                  ((TElEdDSAKeyMaterial) material).setPublicShare(SBPGPUtils.extractPoint(this.FKey.getKeyMaterial(0), false));
                  ((TElEdDSAKeyMaterial) material).setSecretShare(SBPGPUtils.extractPoint(exportKeyMaterial, false));
                  break;
               }
               // The public and secret data are passed as they are, with no MPI header to strip.
               case 25: {
                  ((TElECKeyMaterial) material).setRawPoints(true);
                  ((TElECKeyMaterial) material).setCurve(25167);
                  ((TElECKeyMaterial) material).setQ(this.FKey.getKeyMaterial(0));
                  ((TElECKeyMaterial) material).setD(exportKeyMaterial);
                  break;
               }
               case 26: {
                  ((TElECKeyMaterial) material).setRawPoints(true);
                  ((TElECKeyMaterial) material).setCurve(25168);
                  ((TElECKeyMaterial) material).setQ(this.FKey.getKeyMaterial(0));
                  ((TElECKeyMaterial) material).setD(exportKeyMaterial);
                  break;
               }
               case 27: {
                  ((TElEdDSAKeyMaterial) material).setVariant(TSBEdDSAAlgorithmVariant.edvEd25519);
                  ((TElEdDSAKeyMaterial) material).setPublicShare(this.FKey.getKeyMaterial(0));
                  ((TElEdDSAKeyMaterial) material).setSecretShare(exportKeyMaterial);
                  break;
               }
               case 28: {
                  ((TElEdDSAKeyMaterial) material).setVariant(TSBEdDSAAlgorithmVariant.edvEd448);
                  ((TElEdDSAKeyMaterial) material).setPublicShare(this.FKey.getKeyMaterial(0));
                  ((TElEdDSAKeyMaterial) material).setSecretShare(exportKeyMaterial);
                  break;
               }
               // An unlisted algorithm leaves the material unchanged and raises no error.
               default:
                  break;
            }
         } finally {
            // wipe the secret data and all intermediate buffers
            SBUtils.releaseArrays(new byte[][] { exportKeyMaterial }, new byte[][] { param9 });
            // The intermediate buffers are released as well, because param3 to param5 and param7
            // carry secret values copied out of the secret data.
            SBUtils.releaseArrays(new byte[][] { param1 }, new byte[][] { param2 }, new byte[][] { param3 }, new byte[][] { param4 }, new byte[][] { param5 }, new byte[][] { param6 }, new byte[][] { param7 }, new byte[][] { param8 });
         }

      } catch (Throwable E) {
         // Every failure, including a cast error from a material whose type does not match the
         // algorithm, leaves through this rethrow, after the buffers have been released.
         throw rethrow$(E);
      }
   }

}
