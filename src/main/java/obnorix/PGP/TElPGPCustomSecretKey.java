package obnorix.PGP;
import org.freepascal.rtl.TObject;
import org.freepascal.rtl.system;
import obnorix.Base.SBBaseClasses;
import obnorix.Base.SBBufferUtils;
import obnorix.Base.SBDateUtils;
import obnorix.Base.SBRandom;
import obnorix.Base.SBSharedResource;
import obnorix.Base.SBUtils;
import obnorix.Base.TElPublicKeyMaterial;
import obnorix.Base.TElSharedResource;

public class TElPGPCustomSecretKey extends TObject {
  protected TElPublicKeyMaterial FPreparedKM = null;
  protected boolean FDestroyPreparedKM;
  protected int FGenerationBits;
  protected int FGenerationAlgorithm;
  protected TElPublicKeyMaterial FGenerationKM = null;
  TElSharedResource FLock = SBSharedResource.sharedResourcePool().acquire();
  String FPassphrase;
  boolean FReadOnly;
  protected TElPGPSecretKeyEntity FKey;
  boolean FEnabled;
  int FKeyHashAlgorithm;
  boolean FUseOldPackets;
  protected TElPGPCustomPublicKey FPublicKey;
  byte[] FPacketData;
  protected int FQBits;
  protected int FCurve;
  protected TElPublicKeyMaterial FKeyMaterial;
  byte[] FSalt;

  static {
    fpc_init_typed_consts_helper();
  }

  protected void syncImplicitProps() {
    // An expiry of 0 on the secret key is replaced by the public key's expiry, so FPublicKey must
    // be set before this runs.
    if (this.getExpires() == 0){
      this.FKey.setExpires(this.FPublicKey.FKey.getExpires());
      return;
    }
  }

  public TElPGPCustomSecretKey() {
    super();
    byte[] fseed = new byte[0];
    try {
      // Collect tick counts, each followed by a running checksum, to seed the random generator
      int i = 0;
      while(i < 1024){
        fseed = (byte[])system.fpc_setlength_dynarr_generic(fseed, new byte[i + 8], false, true);
        // Both tick branches write 8 bytes and the third writes 4, with a 2-byte checksum after
        // each. Starting at i = 0: 8 bytes plus checksum gives i = 10. Then i = 20 and i = 30, and
        // 30 % 37 > 22 takes the 4-byte path to i = 36. The loop stops once i reaches 1024 or
        // more.
        if ((i % 37) <= 10){
          SBBufferUtils.sbMove(SBBufferUtils.getByteArrayFromInt64LE(SBDateUtils.getTickCount()), 0, fseed, i, 8);
          i = i + 8;
        }
        else
          if ((i % 37) <= 22){
            SBBufferUtils.sbMove(SBBufferUtils.getByteArrayFromInt64LE(SBDateUtils.getTickCount()), 0, fseed, i, 8);
            i = i + 8;
          }
          else{
            SBBufferUtils.sbMove(SBBufferUtils.getByteArrayFromDWordLE((int)SBDateUtils.getTickCount()), 0, fseed, i, 4);
            i = i + 4;
          }

        // The checksum covers the whole buffer so far, including earlier checksums.
        int checksum = (SBPGPUtils.calculateChecksum(fseed) & 0xffff);
        fseed = (byte[])system.fpc_setlength_dynarr_generic(fseed, new byte[i + 2], false, true);
        SBBufferUtils.sbMove(SBBufferUtils.getByteArrayFromWordLE((short)checksum), 0, fseed, i, 2);
        i = i + 2;
      }

      SBRandom.sbRndSeed(fseed, 0, i);
      this.FPassphrase = "";
      this.FReadOnly = false;
      this.FKey = new TElPGPSecretKeyEntity();
      this.FEnabled = true;
      this.FKeyHashAlgorithm = -1;
      this.FQBits = 0;
      this.FCurve = 0;
      this.FKeyMaterial = null;
      this.FSalt = SBUtils.emptyArray();
    } finally {
      // The finally block releases the seed buffer even if seeding or field setup throws.
      byte[][] m = new byte[][]{fseed};
      SBUtils.releaseArray(m);
    }
  }

  @Override
  public void Destroy() {
    {
      Object[] m = new Object[]{this.FKey};
      SBUtils.freeAndNil(m);
      this.FKey = (TElPGPSecretKeyEntity)m[0];
    }

    if (this.FPreparedKM != null) {
      Object[] m = new Object[]{this.FPreparedKM};
      SBUtils.freeAndNil(m);
      this.FPreparedKM = (TElPublicKeyMaterial)m[0];
    }

    if (this.FGenerationKM != null) {
      Object[] m = new Object[]{this.FGenerationKM};
      SBUtils.freeAndNil(m);
      this.FGenerationKM = (TElPublicKeyMaterial)m[0];
    }

    {
      Object[] m = new Object[]{this.FPublicKey};
      SBUtils.freeAndNil(m);
      this.FPublicKey = (TElPGPCustomPublicKey)m[0];
    }

    if (this.FKeyMaterial != null) {
      Object[] m = new Object[]{this.FKeyMaterial};
      SBUtils.freeAndNil(m);
      this.FKeyMaterial = (TElPublicKeyMaterial)m[0];
    }
    {
      TElSharedResource[] m = new TElSharedResource[]{this.FLock};
      SBSharedResource.sharedResourcePool().releaseAndNil(m);
      this.FLock = m[0];
    }
    {
      byte[][] m = new byte[][]{this.FPacketData};
      SBUtils.releaseArray(m);
      this.FPacketData = m[0];
    }
    {
      String[] m = new String[]{this.FPassphrase};
      SBUtils.releaseString(m);
      this.FPassphrase = m[0];
    }
    super.Destroy();
  }

  @Override
  @SuppressWarnings("all")
  public void finalize() {
    try {
      TElSharedResource[] m = new TElSharedResource[]{this.FLock};
      SBSharedResource.sharedResourcePool().releaseAndNil(m);
      this.FLock = m[0];
    } catch (Exception E) {
      if (SBBaseClasses.defaultExceptionHandler(E, "")) {
        throw E;
      }
    }
    super.finalize();
  }

  public void assign(TElPGPCustomSecretKey Source) {
    // Source already has this type, so only a null Source fails this check and raises the
    // exception.
    if (!(Source instanceof TElPGPCustomSecretKey))
      throw new EElPGPInvalidTypeCastException("Invalid type cast");
    this.FKey.assign(Source.FKey);
    this.FPublicKey.assign(Source.FPublicKey);
    this.FReadOnly = Source.FReadOnly;
    this.FPassphrase = Source.FPassphrase;
    this.FKeyHashAlgorithm = Source.FKeyHashAlgorithm;
    this.FQBits = Source.FQBits;
    this.FEnabled = Source.FEnabled;
    this.FCurve = Source.FCurve;
    // Existing key material is freed before cloning the source's, so the two keys never share one
    // instance.
    if (this.FKeyMaterial != null) {
      Object[] x = new Object[]{this.FKeyMaterial};
      SBUtils.freeAndNil(x);
      this.FKeyMaterial = (TElPublicKeyMaterial)x[0];
    }
    if (Source.FKeyMaterial != null)
      this.FKeyMaterial = (TElPublicKeyMaterial)Source.FKeyMaterial.clone();
    this.FSalt = SBBufferUtils.cloneArray(Source.FSalt);
  }

  public void assignTo(TElPGPCustomSecretKey Source) {
    if (!(Source instanceof TElPGPCustomSecretKey))
      throw new EElPGPInvalidTypeCastException("Invalid type cast");
    Source.assign(this);
  }

  /**
   * Takes the write side of FLock; every call must be matched by releaseLock.
   */
  public final void acquireLock() {
    this.FLock.waitToWrite();
  }

  public final void releaseLock() {
    this.FLock.done();
  }

  public final byte[] generateSalt(int hashAlg) {
    // Only version 6 keys carry a salt. Any other version clears it and returns an empty array.
    if (this.FKey.getVersion() != 6)
      this.FSalt = SBUtils.emptyArray();
    else {
      // The salt length depends on hashAlg, and each call replaces the previous salt.
      int saltSize = SBPGPUtils.getSaltLength(hashAlg);
      this.FSalt = (byte[])system.fpc_setlength_dynarr_generic(this.FSalt, new byte[saltSize], false, true);
      SBRandom.sbRndGenerate(this.FSalt, 0, saltSize);
    }
    return this.FSalt;
  }

  public final byte[] getSalt() {
    // This returns the stored array itself, not a copy. It is empty for non-version-6 keys even if
    // FSalt was set earlier.
    return this.FKey.getVersion() != 6 ? SBUtils.emptyArray() : this.FSalt;
  }
}
