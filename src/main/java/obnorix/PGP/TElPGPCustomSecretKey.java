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
import obnorix.Base.SBStrUtils;
import obnorix.Base.TElHashFunction;
import obnorix.Base.TElSymmetricCrypto;
import obnorix.Base.TElDSAKeyMaterial;
import obnorix.Base.TElECKeyMaterial;
import obnorix.Base.TElEdDSAKeyMaterial;
import obnorix.Base.TElElGamalKeyMaterial;
import obnorix.Base.TElRSAKeyMaterial;
import obnorix.Base.TSBEdDSAAlgorithmVariant;
import obnorix.Base.TSBInteger;
import java.util.Date;
import obnorix.Base.EElLicenseError;
import obnorix.Base.SBMath;
import obnorix.Base.TLInt;
import obnorix.Base.TElAESSymmetricCrypto;
import obnorix.Base.TElECDHPublicKeyCrypto;
import obnorix.Base.TElElGamalPublicKeyCrypto;
import obnorix.Base.TElPublicKeyCrypto;
import obnorix.Base.TElRSAPublicKeyCrypto;
import obnorix.Base.TElSymmetricKeyMaterial;
import obnorix.Base.TSBRSAPublicKeyCryptoType;
import obnorix.Base.TSBSymmetricCipherPadding;
import obnorix.Base.TSBSymmetricCryptoMode;
import obnorix.Base.SBConstants;
import obnorix.Base.TByteArrayConst;
import obnorix.Base.TElDSAPublicKeyCrypto;
import obnorix.Base.TElECDSAPublicKeyCrypto;
import obnorix.Base.TElEdDSAPublicKeyCrypto;
import org.freepascal.rtl.FpcBaseProcVarType;
import org.freepascal.rtl.TMethod;

/**
 * Base for PGP secret keys that wraps a secret key entity and converts its public and secret
 * values into the library's generic key material objects.
 */
/**
 * Base for PGP secret keys; FKey is the entity whose public parts are paired with the secret data
 * on export.
 */
/**
 * This class represents the secret key for OpenPGP engine.
 */
/**
 * Secret half of a PGP key pair; FKey holds the secret key entity and FPublicKey the matching
 * public key, and generate writes both so their public fields agree.
 */
/**
 * Secret key that holds its key material while generation is in progress.
 */
/**
 * Decrypting half of an OpenPGP secret key. FKey holds the key entity and its ECDH KDF/KEK
 * settings; FKeyMaterial is an optional cached key material, used for decryption only when it
 * carries the secret part.
 */
/**
 * A class representing PGP key in the secret keyring.
 */
/**
 * Secret-key side of OpenPGP signing. Each signing method serializes the packets to be signed into
 * FPacketData, feeds them to a hash, and then finishes with the sign(Hash, ...) overload.
 */
/**
 * Secret half of a PGP key pair. FPublicKey is the matching public key and FKey the secret packet.
 * FPacketData is a scratch buffer: the entity writers fill it and it is fed to a hash, so a lock
 * guards it in the methods that take one.
 */
@SuppressWarnings("all")

public class TElPGPCustomSecretKey extends TObject {

  /**
   * When set, it is used instead of FKeyMaterial by every algorithm except RSA.
   */
  protected TElPublicKeyMaterial FPreparedKM = null;

  /**
   * When true, sign frees FPreparedKM after using it.
   */
  protected boolean FDestroyPreparedKM;

  protected int FGenerationBits;

  protected int FGenerationAlgorithm;

  protected TElPublicKeyMaterial FGenerationKM = null;

  TElSharedResource FLock = SBSharedResource.sharedResourcePool().acquire();

  String FPassphrase;

    /**
     * Every signing method checks this first and throws EElPGPKeyException while it is false.
     */
    boolean FReadOnly;

    /**
     * Entity that supplies the algorithm id, the public values and the secret data;
     * exportKeyMaterial reads it without changing it.
     */
    protected TElPGPSecretKeyEntity FKey;

  boolean FEnabled;

   /**
    * A value of -1 means no hash algorithm is recorded, and exportSecretKeyMaterial then leaves
    * the DSA material's hash setting untouched.
    */
   int FKeyHashAlgorithm;

  boolean FUseOldPackets;

  protected TElPGPCustomPublicKey FPublicKey;

    /**
     * Filled through writePacketData during the public key save and used as AEAD associated data.
     */
  /**
   * Filled by writePacketData during a save and emptied again once its length has been taken.
   */
    /**
     * Collection buffer for the redirected saves. It is reset to empty before and after each use,
     * so no bytes carry over between calls.
     */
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

  public void assignTo(TElPGPCustomSecretKey Dest) {
    if (!(Dest instanceof TElPGPCustomSecretKey))
      throw new EElPGPInvalidTypeCastException("Invalid type cast");
    Dest.assign(this);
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

    /**
     * Tests the passphrase from getPassphrase by decrypting the secret key material and checking
     * its hash, checksum or AEAD tag. Throws when the data is shorter than its check value.
     */
    public final boolean passphraseValid() {
        try {
            boolean result = false;
            // Keeps the public key's write handler while writePacketData temporarily replaces it.
            final TSBPGPWriteEvent savedWriteEvent = new TSBPGPWriteEvent();
            String pass = "";
            byte[] keyData = new byte[0];
            byte[] sk = new byte[0];
            byte[] encData = new byte[0];
            byte[] digest = new byte[0];
            byte[] check = new byte[0];
            byte[] ck = new byte[0];
            byte[] decr = new byte[0];
            byte[] iv = new byte[0];

            TElSymmetricCrypto c = null;

            try {
                digest = SBUtils.emptyArray();
                ck = SBUtils.emptyArray();
                iv = SBUtils.emptyArray();
                keyData = SBStrUtils.copy(FKey.getEncryptedKey());

                pass = "";
                sk = new byte[0];

                byte[] encryptedKey = FKey.getEncryptedKey();
                // Key material that is not encrypted counts as valid for any passphrase.
                if ((encryptedKey != null ? encryptedKey.length : 0) == 0)
                    return true;

                pass = "";
                if (((FKey.getVersion() != 3) && (FKey.getVersion() != 2))) {
                    int dataLen;

                    // v5 packets prefix the encrypted key material with its four-octet length
                    if ((FKey.getVersion() == 5) && ((keyData != null ? keyData.length : 0) >= 4)) {
                        // The four-octet length is big-endian whatever the order of the terms, so
                        // octets 00 00 01 00 give 256.
                        dataLen = ((keyData[1] & 0xFF & 0xFF) << 16)
                                | ((keyData[0] & 0xFF & 0xFF) << 24)
                                | ((keyData[2] & 0xFF & 0xFF) << 8)
                                |
                                (keyData[3] & 0xFF & 0xFF);
                        // When the declared length is negative or exceeds the octets after the
                        // prefix, the whole buffer, prefix included, is decrypted instead.
                        if (((keyData != null ? keyData.length : 0) - 4) >= dataLen && dataLen >= 0)
                            encData = SBBufferUtils.cloneArray(keyData, 4, dataLen);
                        else {
                            dataLen = (keyData != null ? keyData.length : 0);
                            encData = SBStrUtils.copy(keyData);
                        }
                    } else {
                        dataLen = (keyData != null ? keyData.length : 0);
                        encData = SBStrUtils.copy(keyData);
                    }

                    int symmKeySize = SBPGPUtils.skGetKeySize(FKey.getSymmetricAlgorithm() & 0xFF);

                    // Usage 253 and above derives the key through the S2K specifier. Below that,
                    // the legacy hash is used only when an algorithm is set.
                    if ((FKey.getS2KUsage() & 0xFF) >= 253) {
                        sk = FKey.getS2K().getSymmetricKey(getPassphrase(), symmKeySize);
                        pass = "";
                    } else {
                        if ((FKey.getSymmetricAlgorithm() & 0xFF) != 0) {
                            sk = (byte[]) system.fpc_setlength_dynarr_generic(sk, new byte[symmKeySize], false, true);
                            pass = "";
                            // legacy key derivation: hash the passphrase in up to 16-octet rounds,
                            // extending it by a zero character after every round
                            pass = getPassphrase();
                            // Each round fills up to 16 octets of sk from one digest, and each
                            // later round hashes one more zero character. A 24-octet key takes 16
                            // octets from the first digest and 8 from the second.
                            for (int i = 0; symmKeySize > i; ) {
                                int len = symmKeySize - i;
                                if (len > 16)
                                    len = 16;
                                TElHashFunction[] hash__1 = new TElHashFunction[1];
                                SBPGPMD.mdInitialize(hash__1, 1);
                                TElHashFunction hash = hash__1[0];
                                byte[] pp = SBUtils.bytesOfString(pass);
                                hash.update(pp, 0, (pp != null ? pp.length : 0));

                                byte[][] tmp__1 = new byte[1][];
                                system.fpc_initialize_array_dynarr(tmp__1, 0);
                                tmp__1[0] = pp;
                                SBUtils.releaseArray(tmp__1);

                                TElHashFunction[] hash__2 = new TElHashFunction[]{hash};
                                digest = SBPGPMD.mdFinalize(hash__2);

                                SBBufferUtils.sbMove(digest, 0, sk, i, len);

                                String[] tmp__2 = new String[1];
                                system.fpc_initialize_array_unicodestring(tmp__2, 0);
                                tmp__2[0] = pass;
                                system.fpc_unicodestr_concat(tmp__2, "\0", pass);
                                pass = tmp__2[0];

                                i += len;
                            }
                        }
                    }

                    // Usage 253 takes the AEAD path. Every other value decrypts the whole buffer
                    // in one call and checks a trailing hash or checksum.
                    if ((FKey.getS2KUsage() & 0xFF) != 253) {
                        decr = (byte[]) system.fpc_setlength_dynarr_generic(decr, new byte[dataLen], false, true);
                        TElSymmetricCrypto[] tmp__3 = new TElSymmetricCrypto[1];
                        SBPGPUtils.symmetricInitialize(FKey.getSymmetricAlgorithm() & 0xFF, tmp__3, sk, FKey.getIV());
                        c = tmp__3[0];

                        byte[][] tmp__4 = new byte[1][];
                        system.fpc_initialize_array_dynarr(tmp__4, 0);
                        tmp__4[0] = decr;
                        c.decrypt(encData, 0, dataLen, tmp__4, 0, dataLen);
                        decr = tmp__4[0];

                        TElSymmetricCrypto[] tmp__5 = new TElSymmetricCrypto[]{c};
                        SBPGPUtils.symmetricFinalize(tmp__5);
                        c = tmp__5[0];

                        if ((FKey.getS2KUsage() & 0xFF) == 254) {
                            // the last 20 octets hold the SHA-1 hash of the key material
                            if ((encData != null ? encData.length : 0) < 20)
                                throw new EElPGPInvalidKeyException("Invalid PGP key data");

                            check = (byte[]) system.fpc_setlength_dynarr_generic(check, new byte[20], false, true);
                            // The check value is cut from the end and decr is shortened, so the
                            // hash covers only the key material.
                            SBBufferUtils.sbMove(decr, dataLen - 20, check, 0, 20);
                            decr = (byte[]) system.fpc_setlength_dynarr_generic(decr, new byte[dataLen - 20], false, true);
                            ck = SBPGPMD.mdHash(2, decr, dataLen - 20);
                            result = SBBufferUtils.compareMem(check, ck);
                        } else if (FKey.getVersion() >= 6 && (FKey.getSymmetricAlgorithm() & 0xFF) <= 0)
                            return true;
                        else {
                            // the last two octets hold the checksum of the key material
                            if ((encData != null ? encData.length : 0) < 2)
                                throw new EElPGPInvalidKeyException("Invalid PGP key data");

                            // The checksum is read before decr loses its last two octets; FF 01
                            // gives 65281. It is compared with the 16-bit checksum of the
                            // remaining octets.
                            int chksum = ((((decr[dataLen - 2] & 0xFF & 0xFF)) << 8) + (decr[dataLen - 1] & 0xFF & 0xFF)) & 0xFFFF;
                            decr = (byte[]) system.fpc_setlength_dynarr_generic(decr, new byte[dataLen - 2], false, true);

                            result = ((SBPGPUtils.calculateChecksum(decr) & 0xFFFF) == chksum);
                        }
                    } else {
                        // AEAD protection: the key is derived from the S2K output by HKDF
                        sk = SBPGPUtils.hkdf(sk, getInfoBuf(), SBUtils.emptyArray(), SBPGPUtils.skGetKeySize(FKey.getSymmetricAlgorithm() & 0xFF));

                        // FPacketData restarts as a single header octet with the two high bits
                        // set; packet type 5 gives 0xC5.
                        FPacketData = (byte[]) system.fpc_setlength_dynarr_generic(FPacketData, new byte[1], false, true);
                        FPacketData[0] = (byte) (0xC0 | (FKey.getPacketType() & 0xFF) & 0xFF);

                        // collect the associated data by saving the public key through writePacketData
                        FPublicKey.FKey.getOnWrite().fpcDeepCopy(savedWriteEvent);
                        FPublicKey.FKey.setOnWrite(new TSBPGPWriteEvent(this, "writePacketData", new Class<?>[]{TObject.class, TObject.class, Class.forName("[B"), int.class, int.class}));
                        FPublicKey.FKey.setWriteFlags(1);
                        FPublicKey.FKey.save(null, null);
                        FPublicKey.FKey.setWriteFlags(0);
                        FPublicKey.FKey.setOnWrite(savedWriteEvent);

                        // Taken only after save, so the associated data is the header octet plus
                        // whatever writePacketData collected.
                        byte[] aad = SBBufferUtils.cloneArray(FPacketData);

                        // The authentication tag trails the ciphertext, so with dataLen 50 and a
                        // 16-octet tag, outLen is 34.
                        int outLen = dataLen - SBPGPUtils.aeadGetTagSize(FKey.getAEADAlgorithm() & 0xFF);
                        decr = (byte[]) system.fpc_setlength_dynarr_generic(decr, new byte[outLen], false, true);

                        TElSymmetricCrypto[] tmp__6 = new TElSymmetricCrypto[1];
                        SBPGPUtils.symmetricInitialize(FKey.getSymmetricAlgorithm() & 0xFF, FKey.getAEADAlgorithm() & 0xFF, tmp__6, sk, FKey.getIV());
                        c = tmp__6[0];

                        try {
                            byte[][] tmp__7 = new byte[1][];
                            system.fpc_initialize_array_dynarr(tmp__7, 0);
                            tmp__7[0] = decr;
                            // Only a positive return counts as valid. Any exception from
                            // decryptAEAD becomes false rather than leaving the method.
                            result = c.decryptAEAD(aad, 0, (aad != null ? aad.length : 0), encData, 0, dataLen, tmp__7, 0, outLen) > 0;
                            decr = tmp__7[0];
                        } catch (Throwable E) {
                            result = false;
                        } finally {
                            TElSymmetricCrypto[] tmp__8 = new TElSymmetricCrypto[]{c};
                            SBPGPUtils.symmetricFinalize(tmp__8);
                            c = tmp__8[0];
                        }
                    }
                } else {
                    // v2/v3 keys: every MPI is encrypted on its own, the checksum follows in two octets
                    int dataLen = (keyData != null ? keyData.length : 0) - 2;
                    encData = (byte[]) system.fpc_setlength_dynarr_generic(encData, new byte[dataLen], false, true);
                    SBBufferUtils.sbMove(keyData, 0, encData, 0, dataLen);

                    // The checksum sits right after the dataLen octets and is kept out of encData.
                    int chksum = ((((keyData[dataLen] & 0xFF & 0xFF)) << 8) + (keyData[dataLen + 1] & 0xFF & 0xFF)) & 0xFFFF;
                    decr = (byte[]) system.fpc_setlength_dynarr_generic(decr, new byte[dataLen], false, true);

                    int alg = FKey.getSymmetricAlgorithm() & 0xFF;
                    // Only algorithm 0 and these identifiers are accepted here; any other value
                    // raises EElPGPUnsupportedAlgorithmException.
                    if (alg != 0 && alg != 1 && alg != 3 && alg != 4 && alg != 7 && alg != 9)
                        throw new EElPGPUnsupportedAlgorithmException(SBStrUtils.format("Unsupported stream cipher algorithm : %d",
                                new Object[]{Integer.valueOf(FKey.getSymmetricAlgorithm() & 0xFF)}));

                    int pskSize = SBPGPUtils.skGetKeySize(FKey.getSymmetricAlgorithm() & 0xFF);
                    // With algorithm 0 no key is derived and sk stays empty.
                    if ((FKey.getSymmetricAlgorithm() & 0xFF) != 0) {
                        sk = (byte[]) system.fpc_setlength_dynarr_generic(sk, new byte[pskSize], false, true);
                        // legacy key derivation: hash the passphrase in up to 16-octet rounds,
                        // extending it by a zero character after every round
                        pass = getPassphrase();
                        // Same rounds as the other branch, so a 32-octet key takes two digests of
                        // 16 octets each.
                        for (int i = 0; pskSize > i; ) {
                            int len = pskSize - i;
                            if (len > 16)
                                len = 16;
                            TElHashFunction[] hash__3 = new TElHashFunction[1];
                            SBPGPMD.mdInitialize(hash__3, 1);
                            TElHashFunction hash = hash__3[0];
                            byte[] pp = SBUtils.bytesOfString(pass);
                            hash.update(pp, 0, (pp != null ? pp.length : 0));

                            byte[][] tmp__9 = new byte[1][];
                            system.fpc_initialize_array_dynarr(tmp__9, 0);
                            tmp__9[0] = pp;
                            SBUtils.releaseArray(tmp__9);

                            TElHashFunction[] hash__4 = new TElHashFunction[]{hash};
                            digest = SBPGPMD.mdFinalize(hash__4);

                            SBBufferUtils.sbMove(digest, 0, sk, i, len);

                            String[] tmp__10 = new String[1];
                            system.fpc_initialize_array_unicodestring(tmp__10, 0);
                            tmp__10[0] = pass;
                            system.fpc_unicodestr_concat(tmp__10, "\0", pass);
                            pass = tmp__10[0];

                            i += len;
                        }
                    } else {
                        pass = "";
                    }

                    TElSymmetricCrypto[] tmp__11 = new TElSymmetricCrypto[1];
                    SBPGPUtils.symmetricInitialize(FKey.getSymmetricAlgorithm() & 0xFF, tmp__11, sk, FKey.getIV());
                    c = tmp__11[0];
                    int ivLen = (FKey.getIV() != null ? FKey.getIV().length : 0);
                    iv = SBStrUtils.copy(FKey.getIV(), 0, ivLen);
                    {
                        // decrypt the four MPIs, leaving their two-octet bit counts in the clear
                        int i = -1;
                        int j = 0;
                        // Runs exactly four times, with i going from 0 to 3, one pass per MPI.
                        do {
                            i++;
                            c.getKeyMaterial().setIV(iv);
                            // ub counts only the MPI body, without its two-octet bit count.
                            int ub = SBPGPUtils.mpIntSize(encData, j, dataLen) - 2;

                            byte[][] tmp = new byte[1][];
                            system.fpc_initialize_array_dynarr(tmp, 0);
                            tmp[0] = decr;
                            int k = c.decrypt(encData, j + 2, ub, tmp, j + 2, ub);
                            decr = tmp[0];
                            // The bit-count octets are copied through unencrypted, so decr keeps
                            // the plain MPI layout for the checksum.
                            SBBufferUtils.sbMove(encData, j, decr, j, 2);
                            // the next MPI continues with the last ivLen ciphertext octets as IV
                            if (ivLen <= k && ivLen > 0)
                                iv = SBStrUtils.copy(encData, k - ivLen + j + 2, ivLen);
                            k += 2;
                            // j moves past the body and its two prefix octets to the next MPI.
                            j += k;
                        } while (i < 3);
                    }

                    TElSymmetricCrypto[] tmp__12 = new TElSymmetricCrypto[]{c};
                    SBPGPUtils.symmetricFinalize(tmp__12);
                    c = tmp__12[0];

                    // The checksum covers decr including the clear bit-count octets.
                    result = ((SBPGPUtils.calculateChecksum(decr) & 0xFFFF) == chksum);
                }

                return result;
            } finally {
                // Runs on every exit, including early returns and exceptions, so the passphrase
                // and every working buffer are always released.
                String[] tmp__13 = new String[1];
                system.fpc_initialize_array_unicodestring(tmp__13, 0);
                tmp__13[0] = pass;
                SBUtils.releaseString(tmp__13);

                byte[][] rel1 = new byte[1][];
                system.fpc_initialize_array_dynarr(rel1, 0);
                rel1[0] = keyData;
                byte[][] rel2 = new byte[1][];
                system.fpc_initialize_array_dynarr(rel2, 0);
                rel2[0] = sk;
                byte[][] rel3 = new byte[1][];
                system.fpc_initialize_array_dynarr(rel3, 0);
                rel3[0] = encData;
                byte[][] rel4 = new byte[1][];
                system.fpc_initialize_array_dynarr(rel4, 0);
                rel4[0] = digest;
                byte[][] rel5 = new byte[1][];
                system.fpc_initialize_array_dynarr(rel5, 0);
                rel5[0] = check;
                byte[][] rel6 = new byte[1][];
                system.fpc_initialize_array_dynarr(rel6, 0);
                rel6[0] = ck;
                byte[][] rel7 = new byte[1][];
                system.fpc_initialize_array_dynarr(rel7, 0);
                rel7[0] = decr;
                byte[][] rel8 = new byte[1][];
                system.fpc_initialize_array_dynarr(rel8, 0);
                rel8[0] = iv;
                SBUtils.releaseArrays(rel1, rel2, rel3, rel4, rel5, rel6, rel7, rel8);
            }
        } catch (Throwable undeclared$) {
            // The method declares no checked exceptions, so every throwable, including the checked
            // one Class.forName may raise, is handed to rethrow$.
            throw rethrow$(undeclared$);
        }
    }

    protected final byte[] getSecretData() {
        try {
            TSBPGPWriteEvent writeEvent = new TSBPGPWriteEvent();
            byte[] data = new byte[0];
            byte[] encryptedKey = new byte[0];
            byte[] symmetricKey = new byte[0];
            byte[] encryptedData = new byte[0];
            byte[] hash = new byte[0];
            byte[] storedHash = new byte[0];
            byte[] computedHash = new byte[0];
            byte[] ivc = new byte[0];
            String strPassword = "";
            byte[] result;
            try {
                hash = SBUtils.emptyArray();
                computedHash = SBUtils.emptyArray();
                ivc = SBUtils.emptyArray();
                encryptedKey = SBStrUtils.copy(FKey.getEncryptedKey());
                symmetricKey = new byte[0];
                if ((FKey.getVersion() == 3) || (FKey.getVersion() == 2)) {
                    // Fewer than two bytes make dataLen negative, and the allocation below throws.
                    int dataLen = (encryptedKey != null ? encryptedKey.length : 0) - 2;
                    encryptedData = (byte[]) system.fpc_setlength_dynarr_generic(encryptedData, new byte[dataLen], false, true);
                    SBBufferUtils.sbMove(encryptedKey, 0, encryptedData, 0, dataLen);
                    // the last two bytes hold the checksum of the secret key material
                    int checksum = ((encryptedKey[dataLen] & 0xff) << 8) + (encryptedKey[dataLen + 1] & 0xff) & 0xffff;
                    // The result has the same size as the encrypted material; every MPI is written
                    // back at its own offset.
                    result = (byte[]) system.fpc_setlength_dynarr_generic(data, new byte[dataLen], false, true);
                    int alg = FKey.getSymmetricAlgorithm() & 0xff;
                    // Any algorithm outside this list is rejected before a key is derived; 0
                    // passes and leaves symmetricKey empty.
                    if (alg != 0 && alg != 1 && alg != 3 && alg != 4 && alg != 7 && alg != 9) {
                        Object[] args = new Object[1];
                        args[0] = FKey.getSymmetricAlgorithm() & 0xff;
                        String message = SBStrUtils.format("Unsupported stream cipher algorithm : %d", args);
                        throw new EElPGPUnsupportedAlgorithmException(message);
                    }
                    int keyLen = SBPGPUtils.skGetKeySize(FKey.getSymmetricAlgorithm() & 0xff);
                    if ((FKey.getSymmetricAlgorithm() & 0xff) != 0) {
                        symmetricKey = (byte[]) system.fpc_setlength_dynarr_generic(symmetricKey, new byte[keyLen], false, true);
                        strPassword = getPassphrase();
                        int p = 0;
                        // each further 16-byte block is hashed from the passphrase extended by a zero character
                        while (keyLen > p) {
                            int c = keyLen - p;
                            if (c > 16) {
                                c = 16;
                            }
                            byte[] passwordBytes = SBUtils.bytesOfString(strPassword);
                            hash = SBPGPMD.mdHash(1, passwordBytes, strPassword == null ? 0 : strPassword.length());
                            SBBufferUtils.sbMove(hash, 0, symmetricKey, p, c);
                            String[] tempVar = new String[1];
                            system.fpc_initialize_array_unicodestring(tempVar, 0);
                            tempVar[0] = strPassword;
                            system.fpc_unicodestr_concat(tempVar, "\0", strPassword);
                            strPassword = tempVar[0];
                            p += c;
                        }
                    }
                    TElSymmetricCrypto[] cryptos = new TElSymmetricCrypto[1];
                    SBPGPUtils.symmetricInitialize(FKey.getSymmetricAlgorithm() & 0xff, cryptos, symmetricKey, FKey.getIV());
                    TElSymmetricCrypto crypto = cryptos[0];
                    byte[] keyIV = FKey.getIV();
                    int blockLen = keyIV != null ? keyIV.length : 0;
                    ivc = SBStrUtils.copy(FKey.getIV(), 0, blockLen);
                    int index = 0;
                    // the four secret MPIs are decrypted one by one; their length prefixes stay in clear
                    for (int mpi = 0; mpi < 4; mpi++) {
                        // The IV is set again before every MPI, so each one is decrypted starting
                        // from the block carried over from the previous one.
                        crypto.getKeyMaterial().setIV(ivc);
                        int mpiLen = SBPGPUtils.mpIntSize(encryptedData, index, dataLen) - 2;
                        int mpiStart = index + 2;
                        byte[][] tempVar2 = new byte[1][];
                        system.fpc_initialize_array_dynarr(tempVar2, 0);
                        tempVar2[0] = result;
                        int decrypted = crypto.decrypt(encryptedData, mpiStart, mpiLen, tempVar2, mpiStart, mpiLen);
                        result = tempVar2[0];
                        // The two-byte length prefix is copied unchanged, so the checksum below
                        // covers prefixes and decrypted bodies together.
                        SBBufferUtils.sbMove(encryptedData, index, result, index, 2);
                        // A zero block length would divide by zero, and an MPI shorter than one
                        // block leaves the previous IV in place.
                        if (blockLen <= decrypted && blockLen > 0) {
                            // The next IV is the last blockLen ciphertext bytes of this MPI; with
                            // blockLen 8 and 20 bytes decrypted, bytes 12 to 19 of the MPI are
                            // taken.
                            ivc = SBStrUtils.copy(encryptedData, decrypted - blockLen + mpiStart, blockLen);
                        }
                        // Each MPI takes up its body plus two prefix bytes.
                        index += decrypted + 2;
                    }
                    TElSymmetricCrypto[] tempVar3 = new TElSymmetricCrypto[1];
                    tempVar3[0] = crypto;
                    SBPGPUtils.symmetricFinalize(tempVar3);
                    if ((SBPGPUtils.calculateChecksum(result) & 0xffff) != checksum) {
                        throw new EElPGPUserException("Invalid password");
                    }
                }
                else {
                    int dataLen;
                    if (FKey.getVersion() == 5 && (encryptedKey != null ? encryptedKey.length : 0) >= 4) {
                        // a four-byte big-endian length precedes the key material
                        dataLen = (encryptedKey[0] & 0xff) << 24 | (encryptedKey[1] & 0xff) << 16
                                | (encryptedKey[2] & 0xff) << 8 | encryptedKey[3] & 0xff;
                        if ((encryptedKey != null ? encryptedKey.length : 0) - 4 < dataLen || dataLen < 0) {
                            dataLen = encryptedKey != null ? encryptedKey.length : 0;
                            encryptedData = SBStrUtils.copy(encryptedKey);
                        }
                        else {
                            encryptedData = SBBufferUtils.cloneArray(encryptedKey, 4, dataLen);
                        }
                    }
                    else {
                        dataLen = encryptedKey != null ? encryptedKey.length : 0;
                        encryptedData = SBStrUtils.copy(encryptedKey);
                    }
                    int keyLen = SBPGPUtils.skGetKeySize(FKey.getSymmetricAlgorithm() & 0xff);
                    // Usage values below 253 derive the key from the passphrase without S2K
                    // parameters; 253 and above use the stored S2K specifier.
                    if ((FKey.getS2KUsage() & 0xff) < 253) {
                        if ((FKey.getSymmetricAlgorithm() & 0xff) != 0) {
                            symmetricKey = (byte[]) system.fpc_setlength_dynarr_generic(symmetricKey, new byte[keyLen], false, true);
                            strPassword = getPassphrase();
                            int p = 0;
                            while (keyLen > p) {
                                int c = keyLen - p;
                                if (c > 16) {
                                    c = 16;
                                }
                                byte[] passwordBytes = SBUtils.bytesOfString(strPassword);
                                hash = SBPGPMD.mdHash(1, passwordBytes, strPassword == null ? 0 : strPassword.length());
                                SBBufferUtils.sbMove(hash, 0, symmetricKey, p, c);
                                String[] tempVar6 = new String[1];
                                system.fpc_initialize_array_unicodestring(tempVar6, 0);
                                tempVar6[0] = strPassword;
                                system.fpc_unicodestr_concat(tempVar6, "\0", strPassword);
                                strPassword = tempVar6[0];
                                p += c;
                            }
                        }
                    }
                    else {
                        symmetricKey = FKey.getS2K().getSymmetricKey(getPassphrase(), keyLen);
                    }
                    if ((FKey.getS2KUsage() & 0xff) == 253) {
                        // The S2K output is expanded again to exactly the cipher's key size, using
                        // the info buffer as context.
                        symmetricKey = SBPGPUtils.hkdf(symmetricKey, getInfoBuf(), SBUtils.emptyArray(), SBPGPUtils.skGetKeySize(FKey.getSymmetricAlgorithm() & 0xff));
                        FPacketData = (byte[]) system.fpc_setlength_dynarr_generic(FPacketData, new byte[1], false, true);
                        // The associated data starts with a single header byte, the packet type
                        // with the two top bits set; the public key packet that follows is
                        // appended after it.
                        FPacketData[0] = (byte) ((FKey.getPacketType() & 0xff | 0xc0) & 0xff);
                        // the public key packet is written into FPacketData to serve as associated data
                        FPublicKey.FKey.getOnWrite().fpcDeepCopy(writeEvent);
                        // The handler is bound by method name and parameter types, so renaming or
                        // changing the signature of writePacketData breaks this call at run time,
                        // not at compile time.
                        FPublicKey.FKey.setOnWrite(new TSBPGPWriteEvent(this, "writePacketData", new Class[]{TObject.class, TObject.class, Class.forName("[B"), int.class, int.class}));
                        FPublicKey.FKey.setWriteFlags(1);
                        FPublicKey.FKey.save(null, null);
                        FPublicKey.FKey.setWriteFlags(0);
                        FPublicKey.FKey.setOnWrite(writeEvent);
                        byte[] authTag = SBBufferUtils.cloneArray(FPacketData);
                        // The AEAD tag trails the ciphertext, so the plaintext is shorter by the
                        // tag size.
                        int actualDataSize = dataLen - SBPGPUtils.aeadGetTagSize(FKey.getAEADAlgorithm() & 0xff);
                        byte[] plain = (byte[]) system.fpc_setlength_dynarr_generic(data, new byte[actualDataSize], false, true);
                        TElSymmetricCrypto[] cryptos = new TElSymmetricCrypto[1];
                        SBPGPUtils.symmetricInitialize(FKey.getSymmetricAlgorithm() & 0xff, FKey.getAEADAlgorithm() & 0xff, cryptos, symmetricKey, FKey.getIV());
                        TElSymmetricCrypto crypto = cryptos[0];
                        try {
                            int authLen = authTag != null ? authTag.length : 0;
                            byte[][] tempVar49 = new byte[1][];
                            system.fpc_initialize_array_dynarr(tempVar49, 0);
                            tempVar49[0] = plain;
                            crypto.decryptAEAD(authTag, 0, authLen, encryptedData, 0, dataLen, tempVar49, 0, actualDataSize);
                            result = tempVar49[0];
                        }
                        catch (Throwable e) {
                            throw new EElPGPUserException("Invalid password");
                        }
                        finally {
                            // The cipher is finalized whether or not decryption succeeds.
                            TElSymmetricCrypto[] tempVar51 = new TElSymmetricCrypto[1];
                            tempVar51[0] = crypto;
                            SBPGPUtils.symmetricFinalize(tempVar51);
                        }
                    }
                    else {
                        byte[] plain = (byte[]) system.fpc_setlength_dynarr_generic(data, new byte[dataLen], false, true);
                        TElSymmetricCrypto[] cryptos = new TElSymmetricCrypto[1];
                        SBPGPUtils.symmetricInitialize(FKey.getSymmetricAlgorithm() & 0xff, cryptos, symmetricKey, FKey.getIV());
                        TElSymmetricCrypto crypto = cryptos[0];
                        byte[][] tempVar53 = new byte[1][];
                        system.fpc_initialize_array_dynarr(tempVar53, 0);
                        tempVar53[0] = plain;
                        crypto.decrypt(encryptedData, 0, dataLen, tempVar53, 0, dataLen);
                        result = tempVar53[0];
                        TElSymmetricCrypto[] tempVar55 = new TElSymmetricCrypto[1];
                        tempVar55[0] = crypto;
                        SBPGPUtils.symmetricFinalize(tempVar55);
                        if ((FKey.getS2KUsage() & 0xff) != 254) {
                            // For version 6 or later keys with symmetric algorithm 0 there is no
                            // trailing checksum, and the whole buffer is returned.
                            if (!(FKey.getVersion() >= 6 && (FKey.getSymmetricAlgorithm() & 0xff) <= 0)) {
                                if ((encryptedData != null ? encryptedData.length : 0) < 2) {
                                    throw new EElPGPInvalidKeyException("Invalid PGP key data");
                                }
                                // The checksum is stored big-endian in the last two plaintext
                                // bytes, which are then cut off before the material is checked.
                                int checksum = (result[dataLen - 1] & 0xff) + ((result[dataLen - 2] & 0xff) << 8) & 0xffff;
                                result = (byte[]) system.fpc_setlength_dynarr_generic(result, new byte[dataLen - 2], false, true);
                                if ((SBPGPUtils.calculateChecksum(result) & 0xffff) != checksum) {
                                    throw new EElPGPUserException("Invalid password");
                                }
                            }
                        }
                        else {
                            // the last 20 bytes hold the SHA-1 hash of the secret key material
                            if ((encryptedData != null ? encryptedData.length : 0) < 20) {
                                throw new EElPGPInvalidKeyException("Invalid PGP key data");
                            }
                            storedHash = (byte[]) system.fpc_setlength_dynarr_generic(storedHash, new byte[20], false, true);
                            int hashedLen = dataLen - 20;
                            SBBufferUtils.sbMove(result, hashedLen, storedHash, 0, 20);
                            // The stored hash is removed, so the result holds only the key
                            // material.
                            result = (byte[]) system.fpc_setlength_dynarr_generic(result, new byte[hashedLen], false, true);
                            computedHash = SBPGPMD.mdHash(2, result, hashedLen);
                            if (!SBBufferUtils.compareMem(storedHash, computedHash)) {
                                throw new EElPGPUserException("Invalid password");
                            }
                        }
                    }
                }
            }
            finally {
                // Every transient secret is released on all paths, including failures; result is
                // not, because it is returned.
                String[] tempVar37 = new String[1];
                system.fpc_initialize_array_unicodestring(tempVar37, 0);
                tempVar37[0] = strPassword;
                SBUtils.releaseString(tempVar37);
                byte[][] tempVar38 = new byte[1][];
                system.fpc_initialize_array_dynarr(tempVar38, 0);
                tempVar38[0] = encryptedKey;
                byte[][] tempVar39 = new byte[1][];
                system.fpc_initialize_array_dynarr(tempVar39, 0);
                tempVar39[0] = symmetricKey;
                byte[][] tempVar40 = new byte[1][];
                system.fpc_initialize_array_dynarr(tempVar40, 0);
                tempVar40[0] = encryptedData;
                byte[][] tempVar41 = new byte[1][];
                system.fpc_initialize_array_dynarr(tempVar41, 0);
                tempVar41[0] = hash;
                byte[][] tempVar42 = new byte[1][];
                system.fpc_initialize_array_dynarr(tempVar42, 0);
                tempVar42[0] = storedHash;
                byte[][] tempVar43 = new byte[1][];
                system.fpc_initialize_array_dynarr(tempVar43, 0);
                tempVar43[0] = computedHash;
                byte[][] tempVar44 = new byte[1][];
                system.fpc_initialize_array_dynarr(tempVar44, 0);
                tempVar44[0] = ivc;
                SBUtils.releaseArrays(tempVar38, tempVar39, tempVar40, tempVar41, tempVar42, tempVar43, tempVar44);
            }
            return result;
        }
        catch (Throwable undeclared$) {
            throw rethrow$(undeclared$);
        }
    }

    public final int getVersion() {
        return FKey.getVersion();
    }

    public final int getKeyHashAlgorithm() {
        // -1 means no explicit choice, and the hash is then derived from the public-key algorithm
        // on every call without being stored.
        if ((this.FKeyHashAlgorithm == -1)) {
            if ((((FKey.getPublicKeyAlgorithm() & 0xff) == 17) == false)) {
                if ((((FKey.getPublicKeyAlgorithm() & 0xff) == 19) == false)) {
                    if ((((FKey.getPublicKeyAlgorithm() & 0xff) == 22) == false)) {
                        if ((((FKey.getPublicKeyAlgorithm() & 0xff) == 27) == false)) {
                            if ((((FKey.getPublicKeyAlgorithm() & 0xff) == 28) == false)) {
                                if ((((FKey.getPublicKeyAlgorithm() & 0xff) == 25) == false)) {
                                    if ((((FKey.getPublicKeyAlgorithm() & 0xff) == 26) == false)) {
                                        // For unlisted algorithms this returns -1.
                                        return this.FKeyHashAlgorithm;
                                    }
                                    else {
                                        return 12;
                                    }
                                }
                                else {
                                    return 10;
                                }
                            }
                            else {
                                return 12;
                            }
                        }
                        else {
                            return 10;
                        }
                    }
                    else {
                        return 10;
                    }
                }
                else {
                    // This algorithm takes its hash from the curve named by the key's OID.
                    return SBPGPUtils.hashAlgorithmByPGPCurve(SBPGPUtils.pgpCurveByOID(FKey.getCurveOID()));
                }
            }
            else {
                // The hash follows the byte size of the DSA group order; a 32-byte order gives 8.
                int sz = SBPGPUtils.mpIntSize(FKey.getDSAPublicGroupOrder(), 0, FKey.getDSAPublicGroupOrder() != null ? FKey.getDSAPublicGroupOrder().length : 0) - 2;
                if ((sz == 20)) {
                    return 2;
                }
                else if ((sz <= 28)) {
                    return 11;
                }
                else if ((sz <= 32)) {
                    return 8;
                }
                else if ((sz <= 48)) {
                    return 9;
                }
                else if ((sz <= 64)) {
                    return 10;
                }
                else {
                    // Orders longer than 64 bytes give -1.
                    return this.FKeyHashAlgorithm;
                }
            }
        }
        else {
            return this.FKeyHashAlgorithm;
        }
    }

    /**
     * Any value other than -1 overrides the derived choice, and setting -1 brings the derivation
     * back.
     */
    public final void setKeyHashAlgorithm(int value) {
        FKeyHashAlgorithm = value;
    }

    /**
     * <p>Exports the key material of the PGP secret key.</p>
     *
     * @param publicOnly if true, only the public part of the key is exported.
     * @return The prepared key material object. May be null.
     */
    public final TElPublicKeyMaterial exportKeyMaterial(boolean publicOnly) {
        // Any Throwable from the body, checked or not, is passed to rethrow$ after the inner
        // finally has released the buffers.
        try {
            TElPublicKeyMaterial result;
            byte[] eCPoint;
            TElDSAKeyMaterial dsaKey;
            TElECKeyMaterial ecKey;
            TElEdDSAKeyMaterial edKey;
            TElElGamalKeyMaterial egKey;
            TElRSAKeyMaterial rsaKey;
            TSBInteger rsaEncodedSize = new TSBInteger();
            byte[] secretData = new byte[0];
            // The buffers are shared between the algorithms: key_p and key_q also hold the RSA p
            // and q.
            byte[] key_rsa_n = new byte[0];
            byte[] key_rsa_e = new byte[0];
            byte[] key_rsa_d = new byte[0];
            byte[] key_p = new byte[0];
            byte[] key_q = new byte[0];
            byte[] key_g = new byte[0];
            byte[] key_x = new byte[0];
            byte[] key_y = new byte[0];
            byte[] encoded = new byte[0];
            int len = 0;
            int offset;
            result = null;
            try {
                // Starts empty so that a public-only export never reads secret bytes, and the
                // finally block always has a non-null array to release.
                secretData = SBUtils.emptyArray();
                if (!publicOnly) {
                    secretData = getSecretData();
                    // Two bytes is the smallest input that can hold a length prefix, so shorter
                    // secret data gives null for every algorithm, even those whose secret is taken
                    // raw. The finally block still runs on this return.
                    if (((secretData != null) ? secretData.length : 0) < 2) {
                        return null;
                    }
                }
                // The id is masked to 0..255. An id matched by no case leaves result null, so the
                // method returns null instead of throwing.
                switch (FKey.getPublicKeyAlgorithm() & 0xFF) {
                    case 1:
                    case 2:
                    case 3: {
                        byte[] modulus = FKey.getRSAPublicModulus();
                        // mpIntSize counts the two-byte prefix, so subtracting 2 gives the
                        // payload. For example, a size of 258 copies 256 bytes starting at offset
                        // 2.
                        len = SBPGPUtils.mpIntSize(modulus, 0, (modulus != null) ? modulus.length : 0) - 2;
                        key_rsa_n = (byte[]) system.fpc_setlength_dynarr_generic(key_rsa_n, new byte[len], false, true);
                        SBBufferUtils.sbMove(modulus, 2, key_rsa_n, 0, len);
                        byte[] exponent = FKey.getRSAPublicExponent();
                        len = SBPGPUtils.mpIntSize(exponent, 0, (exponent != null) ? exponent.length : 0) - 2;
                        key_rsa_e = (byte[]) system.fpc_setlength_dynarr_generic(key_rsa_e, new byte[len], false, true);
                        SBBufferUtils.sbMove(exponent, 2, key_rsa_e, 0, len);
                        if (!publicOnly) {
                            // d, p and q follow one another, each with a two-byte length prefix
                            len = SBPGPUtils.mpIntSize(secretData, 0, (secretData != null) ? secretData.length : 0) - 2;
                            key_rsa_d = (byte[]) system.fpc_setlength_dynarr_generic(key_rsa_d, new byte[len], false, true);
                            SBBufferUtils.sbMove(secretData, 2, key_rsa_d, 0, len);
                            offset = len + 2;
                            len = SBPGPUtils.mpIntSize(secretData, offset, ((secretData != null) ? secretData.length : 0) - offset) - 2;
                            key_p = (byte[]) system.fpc_setlength_dynarr_generic(key_p, new byte[len], false, true);
                            offset += 2;
                            SBBufferUtils.sbMove(secretData, offset, key_p, 0, len);
                            offset += len;
                            len = SBPGPUtils.mpIntSize(secretData, offset, ((secretData != null) ? secretData.length : 0) - offset) - 2;
                            key_q = (byte[]) system.fpc_setlength_dynarr_generic(key_q, new byte[len], false, true);
                            SBBufferUtils.sbMove(secretData, offset + 2, key_q, 0, len);
                            rsaKey = new TElRSAKeyMaterial();
                            // The size is reset to 0 and the output buffer is still empty, so the
                            // first call only reports the size it needs.
                            TSBInteger.assign(0).fpcDeepCopy(rsaEncodedSize);
                            rsaKey.encodePrivateKey(key_rsa_n, 0, (key_rsa_n != null) ? key_rsa_n.length : 0,
                                    key_rsa_e, 0, (key_rsa_e != null) ? key_rsa_e.length : 0,
                                    key_rsa_d, 0, (key_rsa_d != null) ? key_rsa_d.length : 0,
                                    key_p, 0, (key_p != null) ? key_p.length : 0,
                                    key_q, 0, (key_q != null) ? key_q.length : 0,
                                    encoded, 0, rsaEncodedSize);
                            // The buffer is sized to the reported length before the second call
                            // writes the encoding into it.
                            encoded = (byte[]) system.fpc_setlength_dynarr_generic(encoded,
                                    new byte[TSBInteger.assign(rsaEncodedSize)], false, true);
                            rsaKey.encodePrivateKey(key_rsa_n, 0, (key_rsa_n != null) ? key_rsa_n.length : 0,
                                    key_rsa_e, 0, (key_rsa_e != null) ? key_rsa_e.length : 0,
                                    key_rsa_d, 0, (key_rsa_d != null) ? key_rsa_d.length : 0,
                                    key_p, 0, (key_p != null) ? key_p.length : 0,
                                    key_q, 0, (key_q != null) ? key_q.length : 0,
                                    encoded, 0, rsaEncodedSize);
                            // This trims the buffer to the size the second call actually wrote, so
                            // loadSecret gets no trailing bytes.
                            encoded = (byte[]) system.fpc_setlength_dynarr_generic(encoded,
                                    new byte[TSBInteger.assign(rsaEncodedSize)], false, true);
                            result = rsaKey;
                            // Only the encoded form is loaded. The separate n, e and secret
                            // buffers are released in the finally block.
                            result.loadSecret(encoded, 0, (encoded != null) ? encoded.length : 0);
                        } else {
                            rsaKey = new TElRSAKeyMaterial();
                            result = rsaKey;
                            rsaKey.loadPublic(key_rsa_n, 0, (key_rsa_n != null) ? key_rsa_n.length : 0, key_rsa_e, 0, (key_rsa_e != null) ? key_rsa_e.length : 0);
                        }
                        break;
                    }
                    case 17: {
                        byte[] prime = FKey.getDSAPublicPrime();
                        len = SBPGPUtils.mpIntSize(prime, 0, (prime != null) ? prime.length : 0) - 2;
                        key_p = (byte[]) system.fpc_setlength_dynarr_generic(key_p, new byte[len], false, true);
                        SBBufferUtils.sbMove(prime, 2, key_p, 0, len);
                        byte[] groupOrder = FKey.getDSAPublicGroupOrder();
                        len = SBPGPUtils.mpIntSize(groupOrder, 0, (groupOrder != null) ? groupOrder.length : 0) - 2;
                        key_q = (byte[]) system.fpc_setlength_dynarr_generic(key_q, new byte[len], false, true);
                        SBBufferUtils.sbMove(groupOrder, 2, key_q, 0, len);
                        byte[] generator = FKey.getDSAPublicGroupGenerator();
                        len = SBPGPUtils.mpIntSize(generator, 0, (generator != null) ? generator.length : 0) - 2;
                        key_g = (byte[]) system.fpc_setlength_dynarr_generic(key_g, new byte[len], false, true);
                        SBBufferUtils.sbMove(generator, 2, key_g, 0, len);
                        byte[] publicValue = FKey.getDSAPublicKeyValue();
                        len = SBPGPUtils.mpIntSize(publicValue, 0, (publicValue != null) ? publicValue.length : 0) - 2;
                        key_y = (byte[]) system.fpc_setlength_dynarr_generic(key_y, new byte[len], false, true);
                        SBBufferUtils.sbMove(publicValue, 2, key_y, 0, len);
                        if (!publicOnly) {
                            // The DSA secret data holds a single value, x, with its own two-byte
                            // prefix.
                            len = SBPGPUtils.mpIntSize(secretData, 0, (secretData != null) ? secretData.length : 0) - 2;
                            key_x = (byte[]) system.fpc_setlength_dynarr_generic(key_x, new byte[len], false, true);
                            SBBufferUtils.sbMove(secretData, 2, key_x, 0, len);
                            dsaKey = new TElDSAKeyMaterial();
                            // The buffer and the size are wrapped in one-element arrays so that
                            // encodePrivateKey can hand back a replaced buffer and the required
                            // size.
                            byte[][] encodedHolder = {encoded};
                            int[] encodedSize = {0};
                            // This is the same two-pass pattern as for RSA: first ask for the
                            // size, then encode into a buffer of that size.
                            dsaKey.encodePrivateKey(key_p, 0, (key_p != null) ? key_p.length : 0,
                                    key_q, 0, (key_q != null) ? key_q.length : 0,
                                    key_g, 0, (key_g != null) ? key_g.length : 0,
                                    key_y, 0, (key_y != null) ? key_y.length : 0,
                                    key_x, 0, (key_x != null) ? key_x.length : 0,
                                    encodedHolder, 0, encodedSize);
                            encoded = (byte[]) system.fpc_setlength_dynarr_generic(encodedHolder[0],
                                    new byte[encodedSize[0]], false, true);
                            // The resized buffer must be wrapped again; otherwise the second call
                            // would see the old, empty array.
                            encodedHolder = new byte[][]{encoded};
                            dsaKey.encodePrivateKey(key_p, 0, (key_p != null) ? key_p.length : 0,
                                    key_q, 0, (key_q != null) ? key_q.length : 0,
                                    key_g, 0, (key_g != null) ? key_g.length : 0,
                                    key_y, 0, (key_y != null) ? key_y.length : 0,
                                    key_x, 0, (key_x != null) ? key_x.length : 0,
                                    encodedHolder, 0, encodedSize);
                            // This trims the buffer to the length the second call wrote.
                            encoded = (byte[]) system.fpc_setlength_dynarr_generic(encodedHolder[0],
                                    new byte[encodedSize[0]], false, true);
                            dsaKey.loadSecret(encoded, 0, (encoded != null) ? encoded.length : 0);
                            result = dsaKey;
                        } else {
                            dsaKey = new TElDSAKeyMaterial();
                            result = dsaKey;
                            dsaKey.importPublicKey(key_p, 0, (key_p != null) ? key_p.length : 0,
                                    key_q, 0, (key_q != null) ? key_q.length : 0,
                                    key_g, 0, (key_g != null) ? key_g.length : 0,
                                    key_y, 0, (key_y != null) ? key_y.length : 0);
                        }
                        break;
                    }
                    // Ids 16 and 20 share one path. ElGamal material takes its values directly, so
                    // no encoding pass is needed.
                    case 16:
                    case 20: {
                        byte[] prime = FKey.getElGamalPrime();
                        len = SBPGPUtils.mpIntSize(prime, 0, (prime != null) ? prime.length : 0) - 2;
                        key_p = (byte[]) system.fpc_setlength_dynarr_generic(key_p, new byte[len], false, true);
                        SBBufferUtils.sbMove(prime, 2, key_p, 0, len);
                        byte[] generator = FKey.getElGamalGroupGenerator();
                        len = SBPGPUtils.mpIntSize(generator, 0, (generator != null) ? generator.length : 0) - 2;
                        key_g = (byte[]) system.fpc_setlength_dynarr_generic(key_g, new byte[len], false, true);
                        SBBufferUtils.sbMove(generator, 2, key_g, 0, len);
                        byte[] publicValue = FKey.getElGamalPublicKeyValue();
                        len = SBPGPUtils.mpIntSize(publicValue, 0, (publicValue != null) ? publicValue.length : 0) - 2;
                        key_y = (byte[]) system.fpc_setlength_dynarr_generic(key_y, new byte[len], false, true);
                        SBBufferUtils.sbMove(publicValue, 2, key_y, 0, len);
                        if (!publicOnly) {
                            len = SBPGPUtils.mpIntSize(secretData, 0, (secretData != null) ? secretData.length : 0) - 2;
                            key_x = (byte[]) system.fpc_setlength_dynarr_generic(key_x, new byte[len], false, true);
                            SBBufferUtils.sbMove(secretData, 2, key_x, 0, len);
                            egKey = new TElElGamalKeyMaterial();
                            egKey.loadSecret(key_p, 0, (key_p != null) ? key_p.length : 0,
                                    key_g, 0, (key_g != null) ? key_g.length : 0,
                                    key_y, 0, (key_y != null) ? key_y.length : 0,
                                    key_x, 0, (key_x != null) ? key_x.length : 0);
                        } else {
                            egKey = new TElElGamalKeyMaterial();
                            egKey.loadPublic(key_p, 0, (key_p != null) ? key_p.length : 0,
                                    key_g, 0, (key_g != null) ? key_g.length : 0,
                                    key_y, 0, (key_y != null) ? key_y.length : 0);
                        }
                        result = egKey;
                        break;
                    }
                    case 18:
                    case 19: {
                        ecKey = new TElECKeyMaterial();
                        result = ecKey;
                        // The curve OID is set before the point.
                        ecKey.setCurveOID(FKey.getCurveOID());
                        eCPoint = FKey.getKeyMaterial(0);
                        // For the curves that getCurve() returns as 5, 9 or 10, raw points are
                        // switched on before Q and D are assigned.
                        if ((getCurve() == 5) || (getCurve() == 10) || (getCurve() == 9)) {
                            ecKey.setRawPoints(true);
                        }
                        // The public point goes through extractPoint, unlike ids 25, 26, 27 and
                        // 28, where the key material is passed as stored.
                        ecKey.setQ(SBPGPUtils.extractPoint(eCPoint, false));
                        if (!publicOnly) {
                            // The secret passes through extractPoint in the same way as Q.
                            ecKey.setD(SBPGPUtils.extractPoint(secretData, false));
                        }
                        break;
                    }
                    case 25: {
                        ecKey = new TElECKeyMaterial();
                        result = ecKey;
                        ecKey.setRawPoints(true);
                        // Ids 25 and 26 set the curve by number instead of by OID. Q and D are
                        // taken without extractPoint.
                        ecKey.setCurve(TElECKeyMaterial.SB_EC_X25519);
                        ecKey.setQ(FKey.getKeyMaterial(0));
                        if (!publicOnly) {
                            // The secret data is passed without parsing, because for this id it is
                            // not read as a length-prefixed value.
                            ecKey.setD(secretData);
                        }
                        break;
                    }
                    case 26: {
                        ecKey = new TElECKeyMaterial();
                        result = ecKey;
                        ecKey.setRawPoints(true);
                        ecKey.setCurve(TElECKeyMaterial.SB_EC_X448);
                        ecKey.setQ(FKey.getKeyMaterial(0));
                        if (!publicOnly) {
                            ecKey.setD(secretData);
                        }
                        break;
                    }
                    // Id 22 sets no variant. Its public and secret shares both go through
                    // extractPoint.
                    case 22: {
                        edKey = new TElEdDSAKeyMaterial();
                        result = edKey;
                        eCPoint = FKey.getKeyMaterial(0);
                        edKey.setPublicShare(SBPGPUtils.extractPoint(eCPoint, false));
                        if (!publicOnly) {
                            edKey.setSecretShare(SBPGPUtils.extractPoint(secretData, false));
                        }
                        break;
                    }
                    case 27: {
                        edKey = new TElEdDSAKeyMaterial();
                        result = edKey;
                        // Ids 27 and 28 differ only in the variant. Their key material and secret
                        // are passed without extractPoint.
                        edKey.setVariant(TSBEdDSAAlgorithmVariant.edvEd25519);
                        edKey.setPublicShare(FKey.getKeyMaterial(0));
                        if (!publicOnly) {
                            edKey.setSecretShare(secretData);
                        }
                        break;
                    }
                    case 28: {
                        edKey = new TElEdDSAKeyMaterial();
                        result = edKey;
                        edKey.setVariant(TSBEdDSAAlgorithmVariant.edvEd448);
                        edKey.setPublicShare(FKey.getKeyMaterial(0));
                        if (!publicOnly) {
                            edKey.setSecretShare(secretData);
                        }
                        break;
                    }
                }
            } finally {
                // The buffers are wrapped in one-element arrays because releaseArrays takes
                // holders. This runs on every exit, including the early null return and
                // exceptions.
                byte[][] secretDataRef = {secretData};
                byte[][] encodedRef = {encoded};
                SBUtils.releaseArrays(secretDataRef, encodedRef);
                byte[][] key_rsa_nRef = {key_rsa_n};
                byte[][] key_rsa_eRef = {key_rsa_e};
                byte[][] key_rsa_dRef = {key_rsa_d};
                byte[][] key_pRef = {key_p};
                byte[][] key_qRef = {key_q};
                byte[][] key_gRef = {key_g};
                byte[][] key_xRef = {key_x};
                byte[][] key_yRef = {key_y};
                // All component buffers are released, including those an algorithm never filled;
                // the unfilled ones are still the empty arrays from their declarations.
                SBUtils.releaseArrays(key_rsa_nRef, key_rsa_eRef, key_rsa_dRef, key_pRef, key_qRef, key_gRef,
                        key_xRef, key_yRef);
            }
            return result;
        } catch (Throwable e) {
            throw rethrow$(e);
        }
    }

   // Copies the secret key material of this key into the given key material object,
   // choosing the layout by the key's public key algorithm.
   public final void exportSecretKeyMaterial(TElPublicKeyMaterial material) {
      try {
         TSBInteger resultSize = new TSBInteger();
         // Every buffer starts out empty rather than null, so the finally block can release all
         // nine whatever branch ran.
         byte[] n = new byte[0];
         byte[] e = new byte[0];
         byte[] d = new byte[0];
         byte[] p = new byte[0];
         byte[] q = new byte[0];
         byte[] g = new byte[0];
         byte[] x = new byte[0];
         byte[] y = new byte[0];
         byte[] encoded = new byte[0];
         byte[] secretData = this.getSecretData();
         // A null secret counts as length zero and is rejected just below.
         int len = secretData != null ? secretData.length : 0;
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
                  n = new byte[size];
                  SBBufferUtils.sbMove(source, 2, n, 0, size);
                  source = this.FKey.getRSAPublicExponent();
                  size = SBPGPUtils.mpIntSize(source, 0, source != null ? source.length : 0) - 2;
                  e = new byte[size];
                  SBBufferUtils.sbMove(source, 2, e, 0, size);
                  // the secret data holds three consecutive MPIs
                  size = SBPGPUtils.mpIntSize(secretData, 0, len) - 2;
                  d = new byte[size];
                  SBBufferUtils.sbMove(secretData, 2, d, 0, size);
                  // This offset points at the second MPI's header. For example, a 256-byte first
                  // value gives offset 258.
                  offset = size + 2;
                  size = SBPGPUtils.mpIntSize(secretData, offset, len - offset) - 2;
                  p = new byte[size];
                  // This skips the second MPI's header. If that value is 128 bytes, it is read
                  // from offset 260, and the third MPI's header then starts at 388.
                  offset += 2;
                  SBBufferUtils.sbMove(secretData, offset, p, 0, size);
                  offset += size;
                  size = SBPGPUtils.mpIntSize(secretData, offset, len - offset) - 2;
                  q = new byte[size];
                  SBBufferUtils.sbMove(secretData, offset + 2, q, 0, size);
                  // The size is reset to zero before the sizing call, so the buffer passed to it
                  // is treated as empty.
                  TSBInteger.assign(0).fpcDeepCopy(resultSize);
                  // the first call only reports the needed size
                  ((TElRSAKeyMaterial) material).encodePrivateKey(n, 0, n != null ? n.length : 0, e, 0, e != null ? e.length : 0, d, 0, d != null ? d.length : 0, p, 0, p != null ? p.length : 0, q, 0, q != null ? q.length : 0, encoded, 0, resultSize);
                  // The buffer grows to the size reported by the first call.
                  encoded = (byte[]) system.fpc_setlength_dynarr_generic(encoded, new byte[TSBInteger.assign(resultSize)], false, true);
                  ((TElRSAKeyMaterial) material).encodePrivateKey(n, 0, n != null ? n.length : 0, e, 0, e != null ? e.length : 0, d, 0, d != null ? d.length : 0, p, 0, p != null ? p.length : 0, q, 0, q != null ? q.length : 0, encoded, 0, resultSize);
                  // The buffer is cut to the length actually written by the second call, so that
                  // loadSecret gets no trailing bytes.
                  encoded = (byte[]) system.fpc_setlength_dynarr_generic(encoded, new byte[TSBInteger.assign(resultSize)], false, true);
                  material.loadSecret(encoded, 0, encoded != null ? encoded.length : 0);
                  break;
               }
               case 17: {
                  source = this.FKey.getDSAPublicPrime();
                  size = SBPGPUtils.mpIntSize(source, 0, source != null ? source.length : 0) - 2;
                  p = new byte[size];
                  SBBufferUtils.sbMove(source, 2, p, 0, size);
                  source = this.FKey.getDSAPublicGroupOrder();
                  size = SBPGPUtils.mpIntSize(source, 0, source != null ? source.length : 0) - 2;
                  q = new byte[size];
                  SBBufferUtils.sbMove(source, 2, q, 0, size);
                  source = this.FKey.getDSAPublicGroupGenerator();
                  size = SBPGPUtils.mpIntSize(source, 0, source != null ? source.length : 0) - 2;
                  g = new byte[size];
                  SBBufferUtils.sbMove(source, 2, g, 0, size);
                  source = this.FKey.getDSAPublicKeyValue();
                  size = SBPGPUtils.mpIntSize(source, 0, source != null ? source.length : 0) - 2;
                  y = new byte[size];
                  SBBufferUtils.sbMove(source, 2, y, 0, size);
                  size = SBPGPUtils.mpIntSize(secretData, 0, len) - 2;
                  x = new byte[size];
                  SBBufferUtils.sbMove(secretData, 2, x, 0, size);
                  // The output buffer is wrapped in an array so that the encoder can hand back a
                  // replaced buffer, which is read back from output[0].
                  byte[][] output = { encoded };
                  int[] outputSize = { 0 };
                  // the first call only reports the needed size
                  ((TElDSAKeyMaterial) material).encodePrivateKey(p, 0, p != null ? p.length : 0, q, 0, q != null ? q.length : 0, g, 0, g != null ? g.length : 0, y, 0, y != null ? y.length : 0, x, 0, x != null ? x.length : 0, output, 0, outputSize);
                  encoded = output[0];
                  // The buffer is sized from the reported length, then stored back so the second
                  // call sees it.
                  encoded = (byte[]) system.fpc_setlength_dynarr_generic(encoded, new byte[outputSize[0]], false, true);
                  output[0] = encoded;
                  ((TElDSAKeyMaterial) material).encodePrivateKey(p, 0, p != null ? p.length : 0, q, 0, q != null ? q.length : 0, g, 0, g != null ? g.length : 0, y, 0, y != null ? y.length : 0, x, 0, x != null ? x.length : 0, output, 0, outputSize);
                  encoded = output[0];
                  // The buffer is cut to the length written, as in the RSA branch.
                  encoded = (byte[]) system.fpc_setlength_dynarr_generic(encoded, new byte[outputSize[0]], false, true);
                  material.loadSecret(encoded, 0, encoded != null ? encoded.length : 0);
                  // The hash algorithm is only set when this key records one.
                  if (this.FKeyHashAlgorithm != -1)
                     ((TElDSAKeyMaterial) material).setHashAlgorithm(SBPGPUtils.translateMDAlgorithmFromPGP(this.FKeyHashAlgorithm));
                  break;
               }
               case 16:
               case 20: {
                  source = this.FKey.getElGamalPrime();
                  size = SBPGPUtils.mpIntSize(source, 0, source != null ? source.length : 0) - 2;
                  p = new byte[size];
                  SBBufferUtils.sbMove(source, 2, p, 0, size);
                  source = this.FKey.getElGamalGroupGenerator();
                  size = SBPGPUtils.mpIntSize(source, 0, source != null ? source.length : 0) - 2;
                  g = new byte[size];
                  SBBufferUtils.sbMove(source, 2, g, 0, size);
                  source = this.FKey.getElGamalPublicKeyValue();
                  size = SBPGPUtils.mpIntSize(source, 0, source != null ? source.length : 0) - 2;
                  y = new byte[size];
                  SBBufferUtils.sbMove(source, 2, y, 0, size);
                  // Here the secret data holds a single MPI, read from the start.
                  size = SBPGPUtils.mpIntSize(secretData, 0, len) - 2;
                  x = new byte[size];
                  SBBufferUtils.sbMove(secretData, 2, x, 0, size);
                  ((TElElGamalKeyMaterial) material).loadSecret(p, 0, p != null ? p.length : 0, g, 0, g != null ? g.length : 0, y, 0, y != null ? y.length : 0, x, 0, x != null ? x.length : 0);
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
                  ((TElECKeyMaterial) material).setD(SBPGPUtils.extractPoint(secretData, false));
                  break;
               }
               case 22: {
                  ((TElEdDSAKeyMaterial) material).setPublicShare(SBPGPUtils.extractPoint(this.FKey.getKeyMaterial(0), false));
                  ((TElEdDSAKeyMaterial) material).setSecretShare(SBPGPUtils.extractPoint(secretData, false));
                  break;
               }
               // The public and secret data are passed as they are, with no MPI header to strip.
               case 25: {
                  ((TElECKeyMaterial) material).setRawPoints(true);
                  ((TElECKeyMaterial) material).setCurve(TElECKeyMaterial.SB_EC_X25519);
                  ((TElECKeyMaterial) material).setQ(this.FKey.getKeyMaterial(0));
                  ((TElECKeyMaterial) material).setD(secretData);
                  break;
               }
               case 26: {
                  ((TElECKeyMaterial) material).setRawPoints(true);
                  ((TElECKeyMaterial) material).setCurve(TElECKeyMaterial.SB_EC_X448);
                  ((TElECKeyMaterial) material).setQ(this.FKey.getKeyMaterial(0));
                  ((TElECKeyMaterial) material).setD(secretData);
                  break;
               }
               case 27: {
                  ((TElEdDSAKeyMaterial) material).setVariant(TSBEdDSAAlgorithmVariant.edvEd25519);
                  ((TElEdDSAKeyMaterial) material).setPublicShare(this.FKey.getKeyMaterial(0));
                  ((TElEdDSAKeyMaterial) material).setSecretShare(secretData);
                  break;
               }
               case 28: {
                  ((TElEdDSAKeyMaterial) material).setVariant(TSBEdDSAAlgorithmVariant.edvEd448);
                  ((TElEdDSAKeyMaterial) material).setPublicShare(this.FKey.getKeyMaterial(0));
                  ((TElEdDSAKeyMaterial) material).setSecretShare(secretData);
                  break;
               }
               // An unlisted algorithm leaves the material unchanged and raises no error.
               default:
                  break;
            }
         } finally {
            // wipe the secret data and all intermediate buffers
            SBUtils.releaseArrays(new byte[][] { secretData }, new byte[][] { encoded });
            // The intermediate buffers are released as well, because d, p, q and x
            // carry secret values copied out of the secret data.
            SBUtils.releaseArrays(new byte[][] { n }, new byte[][] { e }, new byte[][] { d }, new byte[][] { p }, new byte[][] { q }, new byte[][] { g }, new byte[][] { x }, new byte[][] { y });
         }

      } catch (Throwable E) {
         // Every failure, including a cast error from a material whose type does not match the
         // algorithm, leaves through this rethrow, after the buffers have been released.
         throw rethrow$(E);
      }
   }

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
			if ((version == 6 || version == -1) && (((TElECKeyMaterial) secretKeyMaterial).getCurve() == TElECKeyMaterial.SB_EC_X25519)) {
				alg = 25;
			} else if ((version == 6 || version == -1) && (((TElECKeyMaterial) secretKeyMaterial).getCurve() == TElECKeyMaterial.SB_EC_X448)) {
				alg = 26;
			} else {
				alg = 19;
			}
		} else if (secretKeyMaterial instanceof TElEdDSAKeyMaterial) {
			if ((version == 6 || version == -1)) {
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

				if (SBDateUtils.isEmptyDateTime(created)) 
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
						IV = SBStrUtils.copy(tmpBuf, encryptedCnt - ivSize + offset + 2, ivSize);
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

	final void writePacketData(TObject sender, TObject destination, byte[] buffer, int offset, int count) {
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
						if (curve == 5)
							SBPGPKeys.store((TElECKeyMaterial)km, TElECKeyMaterial.SB_EC_X25519, true);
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
					byte[] point = ((TElECKeyMaterial)km).getQ();
					// points of curves 5 and 10 carry the 0x40 prefix
					if ((curve == 5 || curve == 10) && (point != null ? point.length : 0) > 0)
						point = SBBufferUtils.sbConcatArrays((byte)0x40, point);
					byte[] publicPoint = SBPGPUtils.writeMPInt2(point);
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

    public final void beginGenerate(int bits, int generationAlgorithm) {
        SBUtils.checkLicenseKey();
        if (SBUtils.swSLicenseKeySet()) {
            if (!SBUtils.swSPackageIncluded(2))
                throw new EElLicenseError("Your ObnoRix license key doesn't enable the requested functionality. Please check if you have a license for the components that you are trying to use.");

        }
        // Both this key and its public key must be writable, since generation changes both.
        if (FReadOnly || FPublicKey.FReadOnly) {
            throw new EElPGPKeyException("Cannot modify key");
        }

        // A non-null FGenerationKM marks a generation already in progress, so a second
        // beginGenerate is refused; cancelGeneration is the shown way to release it.
        if (FGenerationKM != null) {
            throw new EElPGPUserException("Key is already prepared for the cryptographic operation");
        }

        // Bits and algorithm are stored before the switch, so an unknown algorithm still
        // overwrites them even though no key material is created.
        FGenerationBits = bits;
        FGenerationAlgorithm = generationAlgorithm;
        // Creates the key material matching the OpenPGP public key algorithm id
        switch (generationAlgorithm) {
            case 1:
            case 2:
                {
                    FGenerationKM = new TElRSAKeyMaterial();
                    TElRSAKeyMaterial rsaKM = (TElRSAKeyMaterial) FGenerationKM;
                    rsaKM.beginGenerate(bits);
                }
                break;
            case 3:
                {
                    FGenerationKM = new TElRSAKeyMaterial();
                    TElRSAKeyMaterial rsaKM = (TElRSAKeyMaterial) FGenerationKM;
                    rsaKM.beginGenerate(bits);
                }
                break;
            case 17:
                {

                    FGenerationKM = new TElDSAKeyMaterial();
                    TElDSAKeyMaterial dsaKM = (TElDSAKeyMaterial) FGenerationKM;
                    // DSA also takes the q size from FQBits, which must be set before this call.
                    dsaKM.beginGenerate(bits, FQBits);
                }
                break;
            case 16:
            case 20:
                {
                    FGenerationKM = new TElElGamalKeyMaterial();
                    TElElGamalKeyMaterial elGamalKM = (TElElGamalKeyMaterial) FGenerationKM;
                    elGamalKM.beginGenerate(bits);
                }
                break;

            case 18:
            case 19:
                {
                    int curve = FCurve;
                    // A curve of 0 means none was chosen, so the curve is picked from the
                    // requested bit size instead.
                    if (curve == 0) {
                        curve = SBPGPUtils.pgpCurveByBits(bits);
                    }

                    FGenerationKM = new TElECKeyMaterial();
                    TElECKeyMaterial ecKM = (TElECKeyMaterial) FGenerationKM;
                    ecKM.setCurveOID(SBPGPUtils.oidByPGPCurve(curve));
                    // The size argument is 0 because the curve OID set above already fixes the key
                    // size.
                    ecKM.beginGenerate(0);
                }
                break;
            case 22:
                {
                    FGenerationKM = new TElEdDSAKeyMaterial();
                    TElEdDSAKeyMaterial edKM = (TElEdDSAKeyMaterial) FGenerationKM;
                    edKM.beginGenerate(0);
                }
                break;
            case 27:
                {
                    FGenerationKM = new TElEdDSAKeyMaterial();
                    TElEdDSAKeyMaterial edKM = (TElEdDSAKeyMaterial) FGenerationKM;
                    {
                        edKM.setVariant(TSBEdDSAAlgorithmVariant.edvEd25519);
                    }
                    edKM.beginGenerate(0);
                }
                break;
            case 28:
                {
                    FGenerationKM = new TElEdDSAKeyMaterial();
                    TElEdDSAKeyMaterial edKM = (TElEdDSAKeyMaterial) FGenerationKM;
                    {
                        edKM.setVariant(TSBEdDSAAlgorithmVariant.edvEd448);
                    }
                    edKM.beginGenerate(0);
                }
                break;
            case 25:
            case 26: {
                // Key material is only created here, generation is not started
                FGenerationKM = new TElECKeyMaterial();
                break;
            }
            default:
                // For example, algorithm 99 gives "Unknown Public Key algorithm: 99".
                String[] temp = new String[1];
                system.fpc_initialize_array_unicodestring(temp, 0);
                temp[0] = "";
                system.fpc_unicodestr_concat(temp, "Unknown Public Key algorithm: ", SBStrUtils.intToStr(generationAlgorithm));
                String message = temp[0];
                throw new EElPGPUnsupportedAlgorithmException(message);

        }
    }

    public final void endGenerate(String passphrase, byte cipher, int s2kHash) {
        // Masking turns the signed byte into 0..255, so a cipher byte of -1 becomes 255.
        int generationCipher = cipher & 0xFF & 0xFF;
        // endGenerate is only valid between beginGenerate and completion or cancellation.
        if (FGenerationKM == null) {
            throw new EElPGPKeyException("Key is not being generated, use BeginGenerate() method");
        }

        // The key keeps the version and expiry it has; the cipher and hash protect its secret part.
        generate(passphrase, FGenerationBits, FGenerationAlgorithm, (byte) FKey.getVersion(), FKey.getExpires());
        changeProtection(passphrase, TSBPGPProtectionType.ptNormal, generationCipher, s2kHash);

    }

    public final void cancelGeneration() throws InterruptedException {
        if (FGenerationKM != null) {
            try {
                // A pending generated subkey is cancelled and released before this key's own
                // material, and the field is cleared so it is not used again.
                if (this instanceof TElPGPSecretKey) {
                    if (((TElPGPSecretKey) this).FGeneratedSubkey != null) {
                        ((TElPGPSecretKey) this).FGeneratedSubkey.cancelGeneration();
                        Object[] temp = new Object[1];
                        temp[0] = ((TElPGPSecretKey) this).FGeneratedSubkey;
                        SBUtils.freeAndNil(temp);
                        ((TElPGPSecretKey) this).FGeneratedSubkey = null;

                    }
                }

                FGenerationKM.cancelAsyncOperation();
            } finally {
                Object[] temp1 = new Object[1];
                temp1[0] = FGenerationKM;
                SBUtils.freeAndNil(temp1);
                FGenerationKM = ((TElPublicKeyMaterial) temp1[0]);

            }

        }

    }

    /**
     * Recovers the session-key bytes from an encrypted symmetric key's fields. Value0 is the first
     * value of the packet (MPI or ephemeral point), and Value1 is the second, when present
     * (ElGamal MPI or wrapped key). Unsupported or unknown algorithms throw instead of returning.
     */
    public final byte[] decrypt(TSBPGPEncryptedSymmetricKey key) {
        try {
            byte[] decStruct = new byte[0];
            byte[] blockIn = new byte[0];
            byte[] blockOut = new byte[0];
            byte[] keyData = new byte[0];
            byte[] workBuf = new byte[0];
            byte[] egDecrypted = new byte[0];
            byte[] result;
            try {
                result = SBUtils.emptyArray();
                int algorithm = getPublicKeyAlgorithm();

                // Dispatch is on the OpenPGP public-key algorithm id; each branch either sets
                // result or throws.
                if (algorithm == 1 || algorithm == 2) {
                    // RSA
                    int mpiLen = SBPGPUtils.mpIntSize(key.Value0, 0,
                            (key.Value0 != null) ? key.Value0.length : 0) - 2;
                    // An OpenPGP MPI starts with a 2-byte bit count, so the payload starts at
                    // offset 2 and is mpIntSize - 2 bytes long.
                    keyData = SBBufferUtils.cloneArray(key.Value0, 2, mpiLen);

                    TElPublicKeyMaterial keyMaterial;
                    // The cached material is reused only if it holds the secret key; otherwise a
                    // temporary copy is exported, and the finally block must free it.
                    if ((FKeyMaterial != null) && (FKeyMaterial.getSecretKey()))
                        keyMaterial = FKeyMaterial;
                    else
                        keyMaterial = exportKeyMaterial(false);

                    TElRSAPublicKeyCrypto rsaCrypto = new TElRSAPublicKeyCrypto(0, null);
                    rsaCrypto.setCryptoType(TSBRSAPublicKeyCryptoType.rsapktPKCS1);
                    rsaCrypto.setUseAlgorithmPrefix(true);
                    rsaCrypto.setKeyMaterial(keyMaterial);
                    try {
                        // Called with zero output length, this only reports the needed buffer
                        // size; the second call fills the buffer and returns the real length,
                        // which can be shorter.
                        int keyOutLen = rsaCrypto.decrypt(keyData, 0, mpiLen, decStruct, 0, 0);
                        byte[] output = (byte[]) system.fpc_setlength_dynarr_generic(decStruct,
                                new byte[keyOutLen], false, true);
                        keyOutLen = rsaCrypto.decrypt(keyData, 0, mpiLen, output, 0, keyOutLen);
                        result = (byte[]) system.fpc_setlength_dynarr_generic(output,
                                new byte[keyOutLen], false, true);
                    } finally {
                        Object[] cryptoRef = {rsaCrypto};
                        SBUtils.freeAndNil(cryptoRef);
                        // Frees the material only when it was exported above; the cached
                        // FKeyMaterial stays owned by this object.
                        if (FKeyMaterial != keyMaterial) {
                            Object[] materialRef = {keyMaterial};
                            SBUtils.freeAndNil(materialRef);
                        }
                    }
                } else if (algorithm == 16 || algorithm == 20) {
                    // ElGamal
                    int mpiGLen = SBPGPUtils.mpIntSize(key.Value0, 0,
                            (key.Value0 != null) ? key.Value0.length : 0) - 2;
                    // ElGamal carries two MPIs, Value0 and Value1, and both are stripped of their
                    // 2-byte headers in the same way.
                    int mpiPLen = SBPGPUtils.mpIntSize(key.Value1, 0,
                            (key.Value1 != null) ? key.Value1.length : 0) - 2;

                    TElPublicKeyMaterial keyMaterial;
                    if ((FKeyMaterial != null) && (FKeyMaterial.getSecretKey()))
                        keyMaterial = FKeyMaterial;
                    else
                        keyMaterial = exportKeyMaterial(false);

                    TElElGamalPublicKeyCrypto egCrypto = new TElElGamalPublicKeyCrypto(14, null);
                    egCrypto.setKeyMaterial(keyMaterial);
                    try {
                        // first call reports the size of the encoded structure
                        byte[][] structRef = {workBuf};
                        int[] structLen = {0};
                        egCrypto.encodeResult(key.Value0, 2, mpiGLen, key.Value1, 2, mpiPLen,
                                structRef, 0, structLen);
                        workBuf = structRef[0];
                        int encodedLen = structLen[0];
                        workBuf = (byte[]) system.fpc_setlength_dynarr_generic(workBuf,
                                new byte[encodedLen], false, true);

                        // The second call fills the buffer sized by the first; the result is
                        // trimmed to the length it reports.
                        structRef = new byte[][]{workBuf};
                        structLen = new int[]{encodedLen};
                        egCrypto.encodeResult(key.Value0, 2, mpiGLen, key.Value1, 2, mpiPLen,
                                structRef, 0, structLen);
                        workBuf = structRef[0];
                        workBuf = (byte[]) system.fpc_setlength_dynarr_generic(workBuf,
                                new byte[structLen[0]], false, true);

                        // Same two-step sizing as the RSA branch: query the length, allocate,
                        // decrypt, then trim to the returned length.
                        int keyOutLen = egCrypto.decrypt(workBuf, 0,
                                (workBuf != null) ? workBuf.length : 0, egDecrypted, 0, 0);
                        egDecrypted = (byte[]) system.fpc_setlength_dynarr_generic(egDecrypted,
                                new byte[keyOutLen], false, true);
                        egDecrypted = (byte[]) system.fpc_setlength_dynarr_generic(egDecrypted,
                                new byte[egCrypto.decrypt(workBuf, 0,
                                (workBuf != null) ? workBuf.length : 0, egDecrypted, 0, keyOutLen)],
                                false, true);
                    } finally {
                        Object[] cryptoRef = {egCrypto};
                        SBUtils.freeAndNil(cryptoRef);
                        if (FKeyMaterial != keyMaterial) {
                            Object[] materialRef = {keyMaterial};
                            SBUtils.freeAndNil(materialRef);
                        }
                    }

                    // ElGamal output still carries PKCS#1 padding, which is removed here rather
                    // than by the crypto object.
                    byte[] blockType = {(byte) 0};
                    result = SBPGPUtils.unformatPKCS1(egDecrypted, blockType);
                    int blockTypeValue = blockType[0] & 0xff;
                    // Only block type 2, encryption padding, is accepted.
                    if (blockTypeValue != 2)
                        throw new EElPGPDecryptionFailedException(SBStrUtils.format("Unexpected block type: [%d]",
                                new Object[]{blockTypeValue}));
                } else if (algorithm == 18) {
                    // ECDH
                    if (SBPGPUtils.skGetKeySize(FKey.getKEKSymmetricAlgorithm() & 0xff)
                            > SBPGPMD.mdGetDigestSize(FKey.getKDFHashAlgorithm() & 0xff)) {
                        // The KEK key is cut from a single KDF hash, with counter 1 and no further
                        // rounds, so the digest must be at least as long as the key.
                        throw new EElPGPException("Invalid key size: KDF digest size should be at least the key size of KEK algorithm");
                    }

                    // Key unwrap works on 8-byte blocks, so the wrapped key length must be a
                    // multiple of 8.
                    if ((((key.Value1 != null) ? key.Value1.length : 0) & 7) != 0) {
                        throw new EElPGPException("Invalid PGP key data");
                    }

                    int pointLen;
                    // Curves 5 and 10, handled by pgpc25519Decrypt and pgpc448Decrypt, take the
                    // ephemeral key as a plain MPI payload; other curves need the point extracted
                    // from its encoding.
                    if ((getCurve() != 5) && (getCurve() != 10)) {
                        keyData = SBPGPUtils.extractPoint(key.Value0, false);
                        pointLen = (keyData != null) ? keyData.length : 0;
                    } else {
                        pointLen = SBPGPUtils.mpIntSize(key.Value0, 0,
                                (key.Value0 != null) ? key.Value0.length : 0) - 2;
                        keyData = SBBufferUtils.cloneArray(key.Value0, 2, pointLen);
                    }

                    TElPublicKeyMaterial keyMaterial;
                    if ((FKeyMaterial != null) && (FKeyMaterial.getSecretKey()))
                        keyMaterial = FKeyMaterial;
                    else
                        keyMaterial = exportKeyMaterial(false);

                    byte[] sharedSecret;
                    try {
                        if (getCurve() == 5) {
                            sharedSecret = SBPGPKeys.pgpc25519Decrypt(keyData, (TElECKeyMaterial) keyMaterial, true);
                        } else if (getCurve() == 10) {
                            sharedSecret = SBPGPKeys.pgpc448Decrypt(keyData, (TElECKeyMaterial) keyMaterial);
                        } else {
                            TElPublicKeyCrypto ecdhCrypto = new TElECDHPublicKeyCrypto(29705, null);
                            ecdhCrypto.setKeyMaterial(keyMaterial);
                            try {
                                int secretLen = ecdhCrypto.decrypt(keyData, 0, pointLen, decStruct, 0, 0);
                                byte[] output = (byte[]) system.fpc_setlength_dynarr_generic(decStruct,
                                        new byte[secretLen], false, true);
                                sharedSecret = (byte[]) system.fpc_setlength_dynarr_generic(output,
                                        new byte[ecdhCrypto.decrypt(keyData, 0, pointLen, output, 0, secretLen)],
                                        false, true);
                            } finally {
                                Object[] cryptoRef = {ecdhCrypto};
                                SBUtils.freeAndNil(cryptoRef);
                            }
                        }
                    } finally {
                        if (FKeyMaterial != keyMaterial) {
                            Object[] materialRef = {keyMaterial};
                            SBUtils.freeAndNil(materialRef);
                        }
                    }

                    // KDF parameters: curve OID, algorithm, KDF parameters, sender label and key fingerprint
                    byte[] curveOID = FKey.getCurveOID();
                    int oidLen = (curveOID != null) ? curveOID.length : 0;
                    // Layout: 1 OID-length byte, the OID, the algorithm byte, 4 KDF parameter
                    // bytes, a 20-byte label and the fingerprint (20 bytes for v4 keys, 32 for v5
                    // and v6). That is oidLen + 46 bytes for a v4 key, for example 54 for an 8-byte
                    // OID.
                    byte[] bytes = keyFP();
                    keyData = (byte[]) system.fpc_setlength_dynarr_generic(keyData,
                            new byte[oidLen + 26 + bytes.length], false, true);
                    keyData[0] = (byte) (oidLen & 0xff);
                    SBBufferUtils.sbMove(FKey.getCurveOID(), 0, keyData, 1, oidLen);
                    keyData[oidLen + 1] = (byte) (FKey.getPublicKeyAlgorithm() & 0xff);
                    keyData[oidLen + 2] = 3;
                    keyData[oidLen + 3] = 1;
                    keyData[oidLen + 4] = (byte) (FKey.getKDFHashAlgorithm() & 0xff);
                    keyData[oidLen + 5] = (byte) (FKey.getKEKSymmetricAlgorithm() & 0xff);
                    // The label, including its trailing spaces, is exactly 20 bytes, matching the
                    // fixed copy length.
                    workBuf = SBUtils.bytesOfString("Anonymous Sender    ");
                    SBBufferUtils.sbMove(workBuf, 0, keyData, oidLen + 6, 20);
                    // The whole fingerprint is copied into the last bytes.
                    SBBufferUtils.sbMove(bytes, 0, keyData, oidLen + 26, bytes.length);

                    // KDF counter
                    workBuf = (byte[]) system.fpc_setlength_dynarr_generic(workBuf, new byte[4], false, true);
                    // The KDF counter is a 32-bit big-endian 1, meaning one hash round.
                    workBuf[0] = 0;
                    workBuf[1] = 0;
                    workBuf[2] = 0;
                    workBuf[3] = 1;

                    // The KDF hashes counter, then shared secret, then the parameter block;
                    // changing this order changes the derived key.
                    TElHashFunction[] hashFunc = new TElHashFunction[1];
                    SBPGPMD.mdInitialize(hashFunc, FKey.getKDFHashAlgorithm() & 0xff);
                    hashFunc[0].update(workBuf, 0, 4);
                    hashFunc[0].update(sharedSecret, 0, (sharedSecret != null) ? sharedSecret.length : 0);
                    hashFunc[0].update(keyData, 0, (keyData != null) ? keyData.length : 0);
                    keyData = SBPGPMD.mdFinalize(hashFunc);
                    // The digest is truncated to the KEK size, which the check above guarantees
                    // fits.
                    keyData = (byte[]) system.fpc_setlength_dynarr_generic(keyData,
                            new byte[SBPGPUtils.skGetKeySize(FKey.getKEKSymmetricAlgorithm() & 0xff)],
                            false, true);

                    byte[] keyAESInput = key.Value1;
                    TElSymmetricKeyMaterial mat = new TElSymmetricKeyMaterial(null);
                    TElSymmetricCrypto aesCrypto = new TElAESSymmetricCrypto(
                            SBPGPUtils.translateSKAlgorithmFromPGP(FKey.getKEKSymmetricAlgorithm() & 0xff),
                            TSBSymmetricCryptoMode.cmECB, null);
                    // Key unwrap needs raw single-block AES, so ECB mode is used with no padding.
                    aesCrypto.setPadding(TSBSymmetricCipherPadding.cpNone);
                    try {
                        mat.setKey(keyData);
                        aesCrypto.setKeyMaterial(mat);
                        aesCrypto.initializeDecryption();
                        // r is the number of 8-byte data blocks after the 8-byte check value; a
                        // 40-byte wrapped key gives r = 4.
                        int r = (((keyAESInput != null) ? keyAESInput.length : 0) >>> 3) - 1;
                        blockIn = (byte[]) system.fpc_setlength_dynarr_generic(blockIn, new byte[16], false, true);
                        blockOut = (byte[]) system.fpc_setlength_dynarr_generic(blockOut, new byte[16], false, true);
                        // The unwrap works on a copy, so the caller's wrapped key stays as it was.
                        workBuf = SBStrUtils.copy(key.Value1);

                        // AES key unwrap
                        for (int j = 5; j >= 0; j--) {
                            for (int i = r; i >= 1; i--) {
                                SBBufferUtils.sbMove(workBuf, 0, blockIn, 0, 8);
                                int offset = i << 3;
                                SBBufferUtils.sbMove(workBuf, offset, blockIn, 8, 8);
                                // t runs from 6·r down to 1. With r = 4 the first step uses t = 24
                                // and the last uses t = 1.
                                int t = r * j + i;
                                // t is XORed into the low 32 bits of the 8-byte check value A,
                                // big-endian, in bytes 4 to 7. The high bytes of a 64-bit t are
                                // always zero here.
                                blockIn[4] = (byte) (((blockIn[4] & 0xff) ^ ((t >>> 24) & 0xff)) & 0xff);
                                blockIn[5] = (byte) (((blockIn[5] & 0xff) ^ ((t >>> 16) & 0xff)) & 0xff);
                                blockIn[6] = (byte) (((blockIn[6] & 0xff) ^ ((t >>> 8) & 0xff)) & 0xff);
                                blockIn[7] = (byte) (((blockIn[7] & 0xff) ^ (t & 0xff)) & 0xff);

                                byte[][] outRef = {blockOut};
                                // Decrypts one 16-byte block made of A followed by data block i.
                                aesCrypto.decrypt(blockIn, 0, 16, outRef, 0, 16);
                                blockOut = outRef[0];

                                // The first half becomes the new A, and the second half replaces
                                // data block i.
                                SBBufferUtils.sbMove(blockOut, 0, workBuf, 0, 8);
                                SBBufferUtils.sbMove(blockOut, 8, workBuf, offset, 8);
                            }
                        }
                        byte[][] outRef = {blockOut};
                        aesCrypto.finalizeDecryption(outRef, 0, 0);
                        blockOut = outRef[0];
                    } finally {
                        Object[] matRef = {mat};
                        SBUtils.freeAndNil(matRef);
                        Object[] cryptoRef = {aesCrypto};
                        SBUtils.freeAndNil(cryptoRef);
                    }

                    // integrity check value
                    for (int i = 0; i <= 7; i++) {
                        // After unwrapping, A must be eight bytes of 0xA6 (166); any other value
                        // means a wrong key or corrupt data.
                        if ((workBuf[i] & 0xff) != 166)
                            throw new EElPGPException("Invalid PGP key data");
                    }

                    // strip the padding
                    int padLen = workBuf[((workBuf != null) ? workBuf.length : 0) - 1] & 0xff;
                    // The last byte gives the pad length, which must be non-zero and leave at
                    // least one key byte. For 40 unwrapped bytes (32 after A), a last byte of 5
                    // leaves 27 bytes.
                    if ((padLen == 0) || (((workBuf != null) ? workBuf.length : 0) - 8 <= padLen))
                        throw new EElPGPException("Invalid PGP key data");

                    // sharedSecret's array is only reused as storage; the following move
                    // overwrites every byte of result.
                    result = (byte[]) system.fpc_setlength_dynarr_generic(sharedSecret,
                            new byte[((workBuf != null) ? workBuf.length : 0) - 8 - padLen], false, true);
                    SBBufferUtils.sbMove(workBuf, 8, result, 0, (result != null) ? result.length : 0);
                } else if (algorithm == 25) {
                    // X25519
                    TElPublicKeyMaterial keyMaterial;
                    if ((FKeyMaterial != null) && (FKeyMaterial.getSecretKey()))
                        keyMaterial = FKeyMaterial;
                    else
                        keyMaterial = exportKeyMaterial(false);

                    byte[] sharedSecret;
                    byte[] info;
                    try {
                        sharedSecret = SBPGPKeys.pgpc25519Decrypt(key.Value0, (TElECKeyMaterial) keyMaterial, false);
                        info = SBUtils.bytesOfString("OpenPGP X25519");
                        // The HKDF input is the ephemeral key (32), the recipient public key Q
                        // (32) and the shared secret (32), 96 bytes in total, in that order.
                        workBuf = (byte[]) system.fpc_setlength_dynarr_generic(workBuf, new byte[96], false, true);
                        SBBufferUtils.sbMove(key.Value0, 0, workBuf, 0, 32);
                        SBBufferUtils.sbMove(((TElECKeyMaterial) keyMaterial).getQ(), 0, workBuf, 32, 32);
                        SBBufferUtils.sbMove(sharedSecret, 0, workBuf, 64, 32);
                    } finally {
                        if (FKeyMaterial != keyMaterial) {
                            Object[] materialRef = {keyMaterial};
                            SBUtils.freeAndNil(materialRef);
                        }
                    }

                    int keySize = SBPGPUtils.skGetKeySize(7);
                    // HKDF with an empty salt, and the info string bound to the algorithm name.
                    keyData = SBPGPUtils.hkdf(workBuf, info, SBUtils.emptyArray(), keySize);
                    TElSymmetricKeyMaterial mat = new TElSymmetricKeyMaterial(null);
                    TElSymmetricCrypto aesCrypto = new TElAESSymmetricCrypto(
                            SBPGPUtils.translateSKAlgorithmFromPGP(7), TSBSymmetricCryptoMode.cmECB, null);
                    aesCrypto.setPadding(TSBSymmetricCipherPadding.cpNone);
                    try {
                        mat.setKey(keyData);
                        aesCrypto.setKeyMaterial(mat);
                        aesCrypto.initializeDecryption();
                        workBuf = SBStrUtils.copy(key.Value1);
                        int r = (((workBuf != null) ? workBuf.length : 0) >>> 3) - 1;
                        blockIn = (byte[]) system.fpc_setlength_dynarr_generic(blockIn, new byte[16], false, true);
                        blockOut = (byte[]) system.fpc_setlength_dynarr_generic(blockOut, new byte[16], false, true);

                        // AES key unwrap
                        for (int j = 5; j >= 0; j--) {
                            for (int i = r; i >= 1; i--) {
                                SBBufferUtils.sbMove(workBuf, 0, blockIn, 0, 8);
                                int offset = i << 3;
                                SBBufferUtils.sbMove(workBuf, offset, blockIn, 8, 8);
                                int t = r * j + i;
                                blockIn[4] = (byte) (((blockIn[4] & 0xff) ^ ((t >>> 24) & 0xff)) & 0xff);
                                blockIn[5] = (byte) (((blockIn[5] & 0xff) ^ ((t >>> 16) & 0xff)) & 0xff);
                                blockIn[6] = (byte) (((blockIn[6] & 0xff) ^ ((t >>> 8) & 0xff)) & 0xff);
                                blockIn[7] = (byte) (((blockIn[7] & 0xff) ^ (t & 0xff)) & 0xff);

                                byte[][] outRef = {blockOut};
                                aesCrypto.decrypt(blockIn, 0, 16, outRef, 0, 16);
                                blockOut = outRef[0];

                                SBBufferUtils.sbMove(blockOut, 0, workBuf, 0, 8);
                                SBBufferUtils.sbMove(blockOut, 8, workBuf, offset, 8);
                            }
                        }
                        byte[][] outRef = {blockOut};
                        aesCrypto.finalizeDecryption(outRef, 0, 0);
                        blockOut = outRef[0];
                    } finally {
                        Object[] matRef = {mat};
                        SBUtils.freeAndNil(matRef);
                        Object[] cryptoRef = {aesCrypto};
                        SBUtils.freeAndNil(cryptoRef);
                    }

                    // integrity check value
                    for (int i = 0; i <= 7; i++) {
                        if ((workBuf[i] & 0xff) != 166)
                            throw new EElPGPException("Invalid PGP key data");
                    }

                    // This branch strips no padding; everything after the 8-byte check value is
                    // the result.
                    result = (byte[]) system.fpc_setlength_dynarr_generic(sharedSecret,
                            new byte[((workBuf != null) ? workBuf.length : 0) - 8], false, true);
                    SBBufferUtils.sbMove(workBuf, 8, result, 0, (result != null) ? result.length : 0);
                } else if (algorithm == 26) {
                    // X448
                    TElPublicKeyMaterial keyMaterial;
                    if ((FKeyMaterial != null) && (FKeyMaterial.getSecretKey()))
                        keyMaterial = FKeyMaterial;
                    else
                        keyMaterial = exportKeyMaterial(false);

                    byte[] sharedSecret;
                    byte[] info;
                    try {
                        sharedSecret = SBPGPKeys.pgpc448Decrypt(key.Value0, (TElECKeyMaterial) keyMaterial);
                        info = SBUtils.bytesOfString("OpenPGP X448");
                        // The same layout as X25519 with 56-byte fields: 3 × 56 = 168 bytes.
                        workBuf = (byte[]) system.fpc_setlength_dynarr_generic(workBuf, new byte[168], false, true);
                        SBBufferUtils.sbMove(key.Value0, 0, workBuf, 0, 56);
                        SBBufferUtils.sbMove(((TElECKeyMaterial) keyMaterial).getQ(), 0, workBuf, 56, 56);
                        SBBufferUtils.sbMove(sharedSecret, 0, workBuf, 112, 56);
                    } finally {
                        if (FKeyMaterial != keyMaterial) {
                            Object[] materialRef = {keyMaterial};
                            SBUtils.freeAndNil(materialRef);
                        }
                    }

                    int keySize = SBPGPUtils.skGetKeySize(9);
                    keyData = SBPGPUtils.hkdf(TElHashFunction.SB_ALGORITHM_MAC_HMACSHA512, workBuf, info, SBUtils.emptyArray(), keySize);
                    TElSymmetricKeyMaterial mat = new TElSymmetricKeyMaterial(null);
                    TElSymmetricCrypto aesCrypto = new TElAESSymmetricCrypto(
                            SBPGPUtils.translateSKAlgorithmFromPGP(9), TSBSymmetricCryptoMode.cmECB, null);
                    aesCrypto.setPadding(TSBSymmetricCipherPadding.cpNone);
                    try {
                        mat.setKey(keyData);
                        aesCrypto.setKeyMaterial(mat);
                        aesCrypto.initializeDecryption();
                        workBuf = SBStrUtils.copy(key.Value1);
                        int r = (((workBuf != null) ? workBuf.length : 0) >>> 3) - 1;
                        blockIn = (byte[]) system.fpc_setlength_dynarr_generic(blockIn, new byte[16], false, true);
                        blockOut = (byte[]) system.fpc_setlength_dynarr_generic(blockOut, new byte[16], false, true);

                        // AES key unwrap
                        for (int j = 5; j >= 0; j--) {
                            for (int i = r; i >= 1; i--) {
                                SBBufferUtils.sbMove(workBuf, 0, blockIn, 0, 8);
                                int offset = i << 3;
                                SBBufferUtils.sbMove(workBuf, offset, blockIn, 8, 8);
                                int t = r * j + i;
                                blockIn[4] = (byte) ((((t >>> 24) & 0xff) ^ (blockIn[4] & 0xff)) & 0xff);
                                blockIn[5] = (byte) ((((t >>> 16) & 0xff) ^ (blockIn[5] & 0xff)) & 0xff);
                                blockIn[6] = (byte) ((((t >>> 8) & 0xff) ^ (blockIn[6] & 0xff)) & 0xff);
                                blockIn[7] = (byte) (((t & 0xff) ^ (blockIn[7] & 0xff)) & 0xff);

                                byte[][] outRef = {blockOut};
                                aesCrypto.decrypt(blockIn, 0, 16, outRef, 0, 16);
                                blockOut = outRef[0];

                                SBBufferUtils.sbMove(blockOut, 0, workBuf, 0, 8);
                                SBBufferUtils.sbMove(blockOut, 8, workBuf, offset, 8);
                            }
                        }
                        byte[][] outRef = {blockOut};
                        aesCrypto.finalizeDecryption(outRef, 0, 0);
                        blockOut = outRef[0];
                    } finally {
                        Object[] matRef = {mat};
                        SBUtils.freeAndNil(matRef);
                        Object[] cryptoRef = {aesCrypto};
                        SBUtils.freeAndNil(cryptoRef);
                    }

                    // integrity check value
                    for (int i = 0; i <= 7; i++) {
                        if ((workBuf[i] & 0xff) != 166)
                            throw new EElPGPException("Invalid PGP key data");
                    }

                    result = (byte[]) system.fpc_setlength_dynarr_generic(sharedSecret,
                            new byte[((workBuf != null) ? workBuf.length : 0) - 8], false, true);
                    SBBufferUtils.sbMove(workBuf, 8, result, 0, (result != null) ? result.length : 0);
                } else if (algorithm == 3 || algorithm == 17 || algorithm == 22
                        || algorithm == 27 || algorithm == 28) {
                    // These ids are recognised but cannot decrypt, so they get a different message
                    // from unknown ids.
                    throw new EElPGPUnsupportedAlgorithmException("Invalid encryption algorithm: "
                            + SBStrUtils.intToStr(getPublicKeyAlgorithm()));
                } else {
                    throw new EElPGPUnsupportedAlgorithmException("Unknown Public Key algorithm: "
                            + SBStrUtils.intToStr(getPublicKeyAlgorithm()));
                }
            } finally {
                // result is not in this list, so it is the only buffer that reaches the caller.
                SBUtils.releaseArrays(new byte[][]{blockIn}, new byte[][]{blockOut},
                        new byte[][]{keyData}, new byte[][]{workBuf}, new byte[][]{egDecrypted});
            }
            return result;
        } catch (Throwable undeclared$) {
            throw rethrow$(undeclared$);
        }
    }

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

			// The default salt is 8 bytes. The v6 Argon2 branch enlarges it to 16.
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
								SBRandom.sbRndGenerate(iv, 0, SBPGPUtils.skGetBlockSize((FKey.getSymmetricAlgorithm() & 0xff)));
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
								SBRandom.sbRndGenerate(iv, 0, SBPGPUtils.skGetBlockSize((FKey.getSymmetricAlgorithm() & 0xff)));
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

								// The iterated and salted specifier carries an 8-byte salt, as set above.
								salt = (byte[]) system.fpc_setlength_dynarr_generic(salt, new byte[8 - 1 + 1], false, true);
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
								SBRandom.sbRndGenerate(iv, 0, SBPGPUtils.skGetBlockSize((FKey.getSymmetricAlgorithm() & 0xff)));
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
								SBRandom.sbRndGenerate(iv, 0, SBPGPUtils.skGetBlockSize((FKey.getSymmetricAlgorithm() & 0xff)));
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

  public final void sign(TElHashFunction fHashFunction, TElPGPSignature sig, byte[] fData, int fSigClass)
  {
    try
    {
      byte fKeyAlgorithm;
      TElPublicKeyMaterial keyMaterial = null;
      TSBPGPWriteEvent oev = new TSBPGPWriteEvent();
      TSBPGPSignatureMaterial mat = new TSBPGPSignatureMaterial();
      byte[] trailer = new byte[0];
      byte[] digest = new byte[0];
      byte[] sigValue = new byte[0];
      byte[] rValue = new byte[0];
      byte[] sValue = new byte[0];
      int size;
      int packetLen;

      // Every signature field is set before the packet is saved for hashing. Only the saved bytes
      // are fed to the hash, so a field changed after that save would not be covered by the
      // digest.
      setSignatureFields(sig);

      // The hash algorithm recorded in the signature is taken from the hash function that is
      // actually used, so the two cannot disagree.
      sig.setHashAlgorithm(SBPGPUtils.translateMDAlgorithmToPGP(fHashFunction.getAlgorithm()));
      // A class of 255 keeps whatever signature class was already set.
      if (fSigClass != 255)
      {
        sig.FSignature.setSignatureClass((byte)(fSigClass));
      }

      // The lock covers both hashing and signing, because FPacketData and FPreparedKM are instance
      // state that this method changes.
      acquireLock();

      try
      {
        if ((sig.FSignature.getVersion() &0xff) == 4 || (sig.FSignature.getVersion() &0xff) == 5 || (sig.FSignature.getVersion() &0xff) == 6)
        {
          // FPacketData is emptied first so it holds only the bytes written by the save below. The
          // original write handler is copied into oev and put back afterwards, and the write flags
          // go back to 0, so later saves of this signature behave as before.
          this.FPacketData = new byte[0];
          sig.FSignature.getOnWrite().fpcDeepCopy(oev);
          // The handler is found by reflection under the name "writePacketData" with this exact
          // parameter list, so renaming or changing the signature of that method breaks signing at
          // run time rather than at compile time.
          sig.FSignature.setOnWrite(new TSBPGPWriteEvent(this, "writePacketData", new Class[]{ TObject.class, TObject.class, Class.forName("[B"), int.class, int.class}));
          sig.FSignature.setWriteFlags(9);
          sig.FSignature.save(null, null);
          sig.FSignature.setWriteFlags(0);
          sig.FSignature.setOnWrite(oev);
          fHashFunction.update(this.FPacketData, 0,(this.FPacketData != null)?this.FPacketData.length:0);
          // For version 5 with signature class 0x00 or 0x01, fData is hashed after the packet
          // bytes and before the trailer. Moving this update changes the digest.
          if ((sig.FSignature.getVersion() &0xff) == 5) 
          {
            if((sig.getSignatureClass() == 0x00) || (sig.getSignatureClass() == 0x01)) 
            {
              fHashFunction.update(fData, 0,(fData != null)?fData.length:0);
            }
          }

          // The trailer is 10 bytes for version 5 and 6 bytes otherwise: one version byte, one
          // 0xFF byte, then the length field.
          if ((sig.FSignature.getVersion() &0xff)  == 5)
          {
            size = 10;
          }
          else
          {
            size = 6;
          }
          trailer = (byte[])system.fpc_setlength_dynarr_generic(trailer,new byte[size],false, true);
          // The packet length is read before FPacketData is emptied, because the trailer has to
          // carry the number of bytes that were hashed.
          packetLen = (this.FPacketData != null)?this.FPacketData.length:0;
          this.FPacketData = new byte[0];

          int version;
          version = sig.FSignature.getVersion() & 0xff;

          // In this branch the first trailer byte equals the signature version, which is 4, 5 or
          // 6.
          if (version < 4)
          {
            trailer[0] = 6;
          }
          else if (version == 4)
          {
            trailer[0] = 4;
          }
          else if ((version-4) == 1) 
          {
            trailer[0] = 5;
          }
          else
          {
            trailer[0] = 6;
          }

          trailer[0+1] = (byte)0xFF;

          // Version 5 writes the length as 8 big-endian bytes with the upper four always zero. The
          // other versions write 4 bytes. For packetLen = 300 (0x12C), version 4 hashes 04 FF 00
          // 00 01 2C and version 5 hashes 05 FF 00 00 00 00 00 00 01 2C.
          if ((sig.FSignature.getVersion() &0xff) != 5)
          {
            trailer[0+2] = (byte)((packetLen >>> 24) & 0xff);
            trailer[0+3] = (byte)(((packetLen >>> 16) & 0xFF) & 0xFF);
            trailer[0+4] = (byte)(((packetLen >>> 8) & 0xFF) & 0xFF);
            trailer[0+5] = (byte)((packetLen & 0xFF) & 0xFF);
          }
          else
          {
            trailer[0 +2] = (byte)0;
            trailer[0 +3] = (byte)0;
            trailer[0 +4] = (byte)0;
            trailer[0 +5] = (byte)0;
            trailer[0 +6] = (byte)((packetLen >>> 24) & 0xff);
            trailer[0 +7] = (byte)(((packetLen >>> 16) & 0xFF) & 0xFF);
            trailer[0 +8] = (byte)(((packetLen >>> 8) & 0xFF) & 0xFF);
            trailer[0 +9] = (byte)((packetLen & 0xFF) & 0xFF);
          }

          fHashFunction.update(trailer, 0, size);
        }
        else if ((sig.FSignature.getVersion() &0xff) == 3 || (sig.FSignature.getVersion() &0xff) == 2)
        {
          // Older signatures hash the saved packet data without a trailer
          this.FPacketData = new byte[0];
          sig.FSignature.getOnWrite().fpcDeepCopy(oev);
          sig.FSignature.setOnWrite(new TSBPGPWriteEvent(this, "writePacketData", new Class[]{ TObject.class, TObject.class, Class.forName("[B"), int.class, int.class}));
          sig.FSignature.setWriteFlags(9);
          sig.FSignature.save(null, null);
          sig.FSignature.setWriteFlags(0);
          sig.FSignature.setOnWrite(oev);
          fHashFunction.update(this.FPacketData, 0,(this.FPacketData != null)?this.FPacketData.length:0);
        }
        else
        {
          // An unknown version fails before the hash is finalized and before any key material is
          // touched.
          String[] msgRef = new String[1];
          system.fpc_initialize_array_unicodestring(msgRef,0);
          msgRef[0] = "";
          system.fpc_unicodestr_concat(msgRef, "Unknown PGP signature version: ", SBStrUtils.intToStr((sig.FSignature.getVersion() & 0xff)));
          String s = msgRef[0];
          throw new EElPGPInvalidSignatureException(s);
        }
        /* Finishing hash */
        digest = SBPGPMD.mdFinalize(new TElHashFunction[]{fHashFunction});
        // The left 16 bits are the first two digest bytes, big-endian. A digest starting AB CD
        // gives 0xABCD. The digest therefore needs at least two bytes.
        sig.FSignature.setLeftBits((short)(((((digest[0]&0xFF) & 0xFF) << 8) + ((digest[1]&0xFF) & 0xFF)) & 0xffff));
        fKeyAlgorithm = FKey.getPublicKeyAlgorithm();
        // Algorithms 1 and 3 get the PKCS#1 prefix here because the RSA crypto below is set not to
        // add an algorithm prefix and to treat its input as a hash.
        if ((fKeyAlgorithm &0xff) == 0x1 || (FKey.getPublicKeyAlgorithm() &0xff) == 0x3)
        {
          digest = SBPGPUtils.addPKCS1Prefix(digest, sig.getHashAlgorithm());
        }

        switch (getPublicKeyAlgorithm())
        {
          case 1:
          case 3:
          /* RSA */
          {
            // FKeyMaterial is used directly only when it holds a secret part. Otherwise a
            // temporary material is exported and freed in the finally block, which is recognised
            // by its being different from FKeyMaterial.
            if (FKeyMaterial != null && FKeyMaterial.getSecretKey())
            {
              keyMaterial = FKeyMaterial;
            }
            else
            {
              keyMaterial = exportKeyMaterial(false);
            }
            TElRSAPublicKeyCrypto rsa = new TElRSAPublicKeyCrypto(0, null);
            rsa.setCryptoType(TSBRSAPublicKeyCryptoType.rsapktPKCS1);
            rsa.setUseAlgorithmPrefix(false);
            rsa.setInputIsHash(true);
            rsa.setKeyMaterial(keyMaterial);
            try
            {
              // The first call passes zero capacity and is used only to learn the output length.
              // The second call fills the buffer, and the array is then trimmed to the length
              // actually written.
              int sigLen = rsa.signDetached(digest, 0, (digest != null) ? digest.length : 0, sigValue, 0, 0);
              sigValue = (byte[]) system.fpc_setlength_dynarr_generic(sigValue, new byte[sigLen], false, true);
              sigLen = rsa.signDetached(digest, 0, (digest != null) ? digest.length : 0, sigValue, 0, sigLen);
              sigValue = (byte[]) system.fpc_setlength_dynarr_generic(sigValue, new byte[sigLen], false, true);
            }
            finally
            {
              Object[] cryptoRef = {rsa};
              SBUtils.freeAndNil(cryptoRef);
              if (FKeyMaterial != keyMaterial)
              {
                Object[] kmRef = {keyMaterial};
                SBUtils.freeAndNil(kmRef);
              }
            }
            mat.Value0 = SBPGPUtils.writeMPInt2(sigValue);
            break;
          }
          case 17:
          /* DSA */
          {
            // A prepared material takes precedence over FKeyMaterial, but only if it has the type
            // this algorithm needs. The secret part is exported into it before every use.
            if (FPreparedKM != null)
            {
              if (!(FPreparedKM instanceof TElDSAKeyMaterial))
                throw new EElPGPInvalidOperationException("Invalid PGP key data");
              exportSecretKeyMaterial(FPreparedKM);
              keyMaterial = FPreparedKM;
            }
            else
            {
              if (FKeyMaterial != null && FKeyMaterial.getSecretKey())
              {
                keyMaterial = FKeyMaterial;
              }
              else
              {
                keyMaterial = exportKeyMaterial(false);
              }
            }
            TElDSAPublicKeyCrypto dsa = new TElDSAPublicKeyCrypto(4, null);
            dsa.setInputIsHash(true);
            dsa.setKeyMaterial(keyMaterial);
            try
            {
              int sigLen = dsa.signDetached(digest, 0, (digest != null) ? digest.length : 0, sigValue, 0, 0);
              sigValue = (byte[]) system.fpc_setlength_dynarr_generic(sigValue, new byte[sigLen], false, true);
              sigLen = dsa.signDetached(digest, 0, (digest != null) ? digest.length : 0, sigValue, 0, sigLen);
              sigValue = (byte[]) system.fpc_setlength_dynarr_generic(sigValue, new byte[sigLen], false, true);
              // The first pass obtains the sizes of R and S
              byte[][] rRef = new byte[][]{rValue};
              int[] rSize = new int[]{0};
              byte[][] sRef = new byte[][]{sValue};
              int[] sSize = new int[]{0};
              dsa.decodeSignature(sigValue, 0, sigLen, rRef, 0, rSize, sRef, 0, sSize);
              rValue = rRef[0];
              sValue = sRef[0];
              rValue = (byte[]) system.fpc_setlength_dynarr_generic(rValue, new byte[rSize[0]], false, true);
              sValue = (byte[]) system.fpc_setlength_dynarr_generic(sValue, new byte[sSize[0]], false, true);
              rRef[0] = rValue;
              sRef[0] = sValue;
              dsa.decodeSignature(sigValue, 0, sigLen, rRef, 0, rSize, sRef, 0, sSize);
              rValue = rRef[0];
              sValue = sRef[0];
              mat.Value0 = SBPGPUtils.writeMPInt2(rValue);
              mat.Value1 = SBPGPUtils.writeMPInt2(sValue);
            }
            finally
            {
              Object[] cryptoRef = {dsa};
              SBUtils.freeAndNil(cryptoRef);
              // A prepared material is freed only when FDestroyPreparedKM is set. The field is
              // then reassigned from the reference array, so it reflects the cleared reference.
              if (FPreparedKM != null && FDestroyPreparedKM)
              {
                Object[] kmRef = {FPreparedKM};
                SBUtils.freeAndNil(kmRef);
                FPreparedKM = (TElPublicKeyMaterial) kmRef[0];
              }
              else if (FPreparedKM == null && FKeyMaterial != keyMaterial)
              {
                Object[] kmRef = {keyMaterial};
                SBUtils.freeAndNil(kmRef);
              }
            }
            break;
          }
          case 19:
          /* ECDSA */
          {
            // Curve 5 is rejected before any key material is exported, so nothing needs freeing on
            // this path.
            if (getCurve() == 5)
            {
              throw new EElPGPUnsupportedAlgorithmException("Invalid signing algorithm: Curve25519 should not be used with ECDSA signatures");
            }
            if (FPreparedKM != null)
            {
              if (!(FPreparedKM instanceof TElECKeyMaterial))
                throw new EElPGPInvalidOperationException("Invalid PGP key data");
              exportSecretKeyMaterial(FPreparedKM);
              keyMaterial = FPreparedKM;
            }
            else
            {
              if (FKeyMaterial != null && FKeyMaterial.getSecretKey())
              {
                keyMaterial = FKeyMaterial;
              }
              else
              {
                keyMaterial = exportKeyMaterial(false);
              }
            }
            TElECDSAPublicKeyCrypto ecdsa = new TElECDSAPublicKeyCrypto(15, null);
            ecdsa.setInputIsHash(true);
            ecdsa.setKeyMaterial(keyMaterial);
            try
            {
              int sigLen = ecdsa.signDetached(digest, 0, (digest != null) ? digest.length : 0, sigValue, 0, 0);
              sigValue = (byte[]) system.fpc_setlength_dynarr_generic(sigValue, new byte[sigLen], false, true);
              sigLen = ecdsa.signDetached(digest, 0, (digest != null) ? digest.length : 0, sigValue, 0, sigLen);
              sigValue = (byte[]) system.fpc_setlength_dynarr_generic(sigValue, new byte[sigLen], false, true);
              // The first pass obtains the sizes of R and S
              byte[][] rRef = new byte[][]{rValue};
              int[] rSize = new int[]{0};
              byte[][] sRef = new byte[][]{sValue};
              int[] sSize = new int[]{0};
              ecdsa.decodeSignature(sigValue, 0, sigLen, rRef, 0, rSize, sRef, 0, sSize);
              rValue = rRef[0];
              sValue = sRef[0];
              rValue = (byte[]) system.fpc_setlength_dynarr_generic(rValue, new byte[rSize[0]], false, true);
              sValue = (byte[]) system.fpc_setlength_dynarr_generic(sValue, new byte[sSize[0]], false, true);
              rRef[0] = rValue;
              sRef[0] = sValue;
              ecdsa.decodeSignature(sigValue, 0, sigLen, rRef, 0, rSize, sRef, 0, sSize);
              rValue = rRef[0];
              sValue = sRef[0];
              mat.Value0 = SBPGPUtils.writeMPInt2(rValue);
              mat.Value1 = SBPGPUtils.writeMPInt2(sValue);
            }
            finally
            {
              Object[] cryptoRef = {ecdsa};
              SBUtils.freeAndNil(cryptoRef);
              if (FPreparedKM != null && FDestroyPreparedKM)
              {
                Object[] kmRef = {FPreparedKM};
                SBUtils.freeAndNil(kmRef);
                FPreparedKM = (TElPublicKeyMaterial) kmRef[0];
              }
              else if (FPreparedKM == null && FKeyMaterial != keyMaterial)
              {
                Object[] kmRef = {keyMaterial};
                SBUtils.freeAndNil(kmRef);
              }
            }
            break;
          }
          case 20:
          /* ElGamal */
          {
            // Unlike the other algorithms, ElGamal never reuses FKeyMaterial. Without a prepared
            // material it always signs with a fresh export.
            if (FPreparedKM != null)
            {
              if (!(FPreparedKM instanceof TElElGamalKeyMaterial))
                throw new EElPGPInvalidOperationException("Invalid PGP key data");
              exportSecretKeyMaterial(FPreparedKM);
              keyMaterial = FPreparedKM;
            }
            else
            {
              keyMaterial = exportKeyMaterial(false);
            }
            TElElGamalPublicKeyCrypto elGamal = new TElElGamalPublicKeyCrypto(14, null);
            elGamal.setInputIsHash(true);
            elGamal.setKeyMaterial(keyMaterial);
            try
            {
              int sigLen = elGamal.signDetached(digest, 0, (digest != null) ? digest.length : 0, sigValue, 0, 0);
              sigValue = (byte[]) system.fpc_setlength_dynarr_generic(sigValue, new byte[sigLen], false, true);
              sigLen = elGamal.signDetached(digest, 0, (digest != null) ? digest.length : 0, sigValue, 0, sigLen);
              sigValue = (byte[]) system.fpc_setlength_dynarr_generic(sigValue, new byte[sigLen], false, true);
              // The first pass obtains the sizes of both values
              byte[][] rRef = new byte[][]{rValue};
              int[] rSize = new int[]{0};
              byte[][] sRef = new byte[][]{sValue};
              int[] sSize = new int[]{0};
              elGamal.decodeResult(sigValue, 0, sigLen, rRef, 0, rSize, sRef, 0, sSize);
              rValue = rRef[0];
              sValue = sRef[0];
              rValue = (byte[]) system.fpc_setlength_dynarr_generic(rValue, new byte[rSize[0]], false, true);
              sValue = (byte[]) system.fpc_setlength_dynarr_generic(sValue, new byte[sSize[0]], false, true);
              rRef[0] = rValue;
              sRef[0] = sValue;
              elGamal.decodeResult(sigValue, 0, sigLen, rRef, 0, rSize, sRef, 0, sSize);
              rValue = rRef[0];
              sValue = sRef[0];
              mat.Value0 = SBPGPUtils.writeMPInt2(rValue);
              mat.Value1 = SBPGPUtils.writeMPInt2(sValue);
            }
            finally
            {
              Object[] cryptoRef = {elGamal};
              SBUtils.freeAndNil(cryptoRef);
              if (FPreparedKM != null && FDestroyPreparedKM)
              {
                Object[] kmRef = {FPreparedKM};
                SBUtils.freeAndNil(kmRef);
                FPreparedKM = (TElPublicKeyMaterial) kmRef[0];
              }
              else if (FPreparedKM == null)
              {
                Object[] kmRef = {keyMaterial};
                SBUtils.freeAndNil(kmRef);
              }
            }
            break;
          }
          case 22:
          /* EdDSA with curve-dependent split of the signature into R and S */
          {
            if (FPreparedKM != null)
            {
              if (!(FPreparedKM instanceof TElEdDSAKeyMaterial))
                throw new EElPGPInvalidOperationException("Invalid PGP key data");
              exportSecretKeyMaterial(FPreparedKM);
              keyMaterial = FPreparedKM;
            }
            else
            {
              if (FKeyMaterial != null && FKeyMaterial.getSecretKey())
              {
                keyMaterial = FKeyMaterial;
              }
              else
              {
                keyMaterial = exportKeyMaterial(false);
              }
            }
            TElPublicKeyCrypto edDsa = new TElEdDSAPublicKeyCrypto();
            edDsa.setKeyMaterial(keyMaterial);
            try
            {
              int sigLen = edDsa.signDetached(digest, 0, (digest != null) ? digest.length : 0, sigValue, 0, 0);
              sigValue = (byte[]) system.fpc_setlength_dynarr_generic(sigValue, new byte[sigLen], false, true);
              sigLen = edDsa.signDetached(digest, 0, (digest != null) ? digest.length : 0, sigValue, 0, sigLen);
              sigValue = (byte[]) system.fpc_setlength_dynarr_generic(sigValue, new byte[sigLen], false, true);
              // The raw signature is split in half only when both the curve and the length match:
              // 64 bytes become 32 + 32, and 114 bytes become 57 + 57. In any other case rValue
              // and sValue stay empty.
              if ((getCurve() == 5 || getCurve() == 4 || getCurve() == 9) && sigLen == 64)
              {
                rValue = (byte[]) system.fpc_setlength_dynarr_generic(rValue, new byte[32], false, true);
                sValue = (byte[]) system.fpc_setlength_dynarr_generic(sValue, new byte[32], false, true);
                SBBufferUtils.sbMove(sigValue, 0, rValue, 0, 32);
                SBBufferUtils.sbMove(sigValue, 32, sValue, 0, 32);
              }
              else if ((getCurve() == 8 || getCurve() == 10) && sigLen == 114)
              {
                rValue = (byte[]) system.fpc_setlength_dynarr_generic(rValue, new byte[57], false, true);
                sValue = (byte[]) system.fpc_setlength_dynarr_generic(sValue, new byte[57], false, true);
                SBBufferUtils.sbMove(sigValue, 0, rValue, 0, 57);
                SBBufferUtils.sbMove(sigValue, 57, sValue, 0, 57);
              }
              mat.Value0 = SBPGPUtils.writeMPIntNoTruncate(rValue);
              mat.Value1 = SBPGPUtils.writeMPIntNoTruncate(sValue);
            }
            finally
            {
              Object[] cryptoRef = {edDsa};
              SBUtils.freeAndNil(cryptoRef);
              if (FPreparedKM != null && FDestroyPreparedKM)
              {
                Object[] kmRef = {FPreparedKM};
                SBUtils.freeAndNil(kmRef);
                FPreparedKM = (TElPublicKeyMaterial) kmRef[0];
              }
              else if (FPreparedKM == null && FKeyMaterial != keyMaterial)
              {
                Object[] kmRef = {keyMaterial};
                SBUtils.freeAndNil(kmRef);
              }
            }
            break;
          }
          case 27:
          /* Ed25519 */
          {
            if (FPreparedKM != null)
            {
              if (!(FPreparedKM instanceof TElEdDSAKeyMaterial))
                throw new EElPGPInvalidOperationException("Invalid PGP key data");
              exportSecretKeyMaterial(FPreparedKM);
              keyMaterial = FPreparedKM;
            }
            else
            {
              if (FKeyMaterial != null && FKeyMaterial.getSecretKey())
              {
                keyMaterial = FKeyMaterial;
              }
              else
              {
                keyMaterial = exportKeyMaterial(false);
              }
            }
            TElEdDSAPublicKeyCrypto edDsa = new TElEdDSAPublicKeyCrypto();
            edDsa.setVariant(TSBEdDSAAlgorithmVariant.edvEd25519);
            edDsa.setKeyMaterial(keyMaterial);
            try
            {
              int sigLen = edDsa.signDetached(digest, 0, (digest != null) ? digest.length : 0, sigValue, 0, 0);
              sigValue = (byte[]) system.fpc_setlength_dynarr_generic(sigValue, new byte[sigLen], false, true);
              sigLen = edDsa.signDetached(digest, 0, (digest != null) ? digest.length : 0, sigValue, 0, sigLen);
              sigValue = (byte[]) system.fpc_setlength_dynarr_generic(sigValue, new byte[sigLen], false, true);
              // Algorithm 27 stores the whole signature as one value instead of splitting it into
              // R and S.
              mat.Value0 = SBBufferUtils.cloneArray(sigValue);
            }
            finally
            {
              Object[] cryptoRef = {edDsa};
              SBUtils.freeAndNil(cryptoRef);
              if (FPreparedKM != null && FDestroyPreparedKM)
              {
                Object[] kmRef = {FPreparedKM};
                SBUtils.freeAndNil(kmRef);
                FPreparedKM = (TElPublicKeyMaterial) kmRef[0];
              }
              else if (FPreparedKM == null && FKeyMaterial != keyMaterial)
              {
                Object[] kmRef = {keyMaterial};
                SBUtils.freeAndNil(kmRef);
              }
            }
            break;
          }
          case 28:
          /* Ed448 */
          {
            if (FPreparedKM != null)
            {
              if (!(FPreparedKM instanceof TElEdDSAKeyMaterial))
                throw new EElPGPInvalidOperationException("Invalid PGP key data");
              exportSecretKeyMaterial(FPreparedKM);
              keyMaterial = FPreparedKM;
            }
            else
            {
              if (FKeyMaterial != null && FKeyMaterial.getSecretKey())
              {
                keyMaterial = FKeyMaterial;
              }
              else
              {
                keyMaterial = exportKeyMaterial(false);
              }
            }
            // Unlike the Ed25519 branch, this crypto is built with the Ed448 OID as well as the
            // Ed448 variant.
            byte[] oid = TByteArrayConst.assign(SBConstants.SB_OID_EDDSA_ED448);
            TElEdDSAPublicKeyCrypto edDsa = new TElEdDSAPublicKeyCrypto(oid, null);
            edDsa.setVariant(TSBEdDSAAlgorithmVariant.edvEd448); 
            edDsa.setKeyMaterial(keyMaterial);
            try
            {
              int sigLen = edDsa.signDetached(digest, 0, (digest != null) ? digest.length : 0, sigValue, 0, 0);
              sigValue = (byte[]) system.fpc_setlength_dynarr_generic(sigValue, new byte[sigLen], false, true);
              sigLen = edDsa.signDetached(digest, 0, (digest != null) ? digest.length : 0, sigValue, 0, sigLen);
              sigValue = (byte[]) system.fpc_setlength_dynarr_generic(sigValue, new byte[sigLen], false, true);
              mat.Value0 = SBBufferUtils.cloneArray(sigValue);
            }
            finally
            {
              Object[] cryptoRef = {edDsa};
              SBUtils.freeAndNil(cryptoRef);
              if (FPreparedKM != null && FDestroyPreparedKM)
              {
                Object[] kmRef = {FPreparedKM};
                SBUtils.freeAndNil(kmRef);
                FPreparedKM = (TElPublicKeyMaterial) kmRef[0];
              }
              else if (FPreparedKM == null && FKeyMaterial != keyMaterial)
              {
                Object[] kmRef = {keyMaterial};
                SBUtils.freeAndNil(kmRef);
              }
            }
            break;
          }
          // These algorithm numbers are recognised but cannot sign, so they get a different
          // message from truly unknown algorithms.
          case 2:
          case 16:
          case 18:
          case 25:
          case 26:
          /* Known algorithms that cannot sign */
          {
            String[] msgRef = new String[1];
            system.fpc_initialize_array_unicodestring(msgRef,0);
            msgRef[0] = "";
            system.fpc_unicodestr_concat(msgRef, "Invalid signing algorithm: ", SBStrUtils.intToStr(getPublicKeyAlgorithm()));
            String s = msgRef[0];
            throw new EElPGPUnsupportedAlgorithmException(s);
          }
          default:
          {
            String[] msgRef = new String[1];
            system.fpc_initialize_array_unicodestring(msgRef,0);
            msgRef[0] = "";
            system.fpc_unicodestr_concat(msgRef, "Unknown Public Key algorithm: ", SBStrUtils.intToStr(getPublicKeyAlgorithm()));
            String s = msgRef[0];
            throw new EElPGPUnsupportedAlgorithmException(s);
          }
        }
        // The material is attached and the signature is made read-only only after signing has
        // succeeded. Any exception leaves the signature writable and without new material.
        sig.FSignature.setSignatureMaterial(mat);
        sig.FReadOnly = true;
      }
      finally
      {
        // The lock and the working arrays are released on every exit, including exceptions thrown
        // by the signers.
        releaseLock();
        SBUtils.releaseArrays(new byte[][]{trailer}, new byte[][]{digest}, new byte[][]{sigValue}, new byte[][]{rValue}, new byte[][]{sValue});
      }
    }
    catch (Throwable thrown)
    {
      // Everything thrown here, including the checked exception from Class.forName, goes through
      // rethrow$.
      throw rethrow$(thrown);
    }
  }

    /**
     * Certifies User on Key. The key packet and the user packet are hashed, then signed with the
     * class chosen by CertType and the version from calculateSignatureVersion.
     */
    public final void sign(TElPGPPublicKey Key, TElPGPCustomUser User, TElPGPSignature Signature, int CertType) {
        TSBPGPWriteEvent LocalWriteHandler = new TSBPGPWriteEvent();
        if (!FReadOnly)
            throw new EElPGPKeyException("Key data not set");

        byte SgnClass;
        TElHashFunction Hash = null;
        // CertType 0 to 3 maps to the OpenPGP certification classes 0x10 to 0x13. Any other value
        // is rejected before Signature is modified at all.
        switch (CertType) {
            case 0:
                SgnClass = 0x10;
                break;
            case 1:
                SgnClass = 0x11;
                break;
            case 2:
                SgnClass = 0x12;
                break;
            case 3:
                SgnClass = 0x13;
                break;
            default:
                throw new EElPGPInvalidArgException("Invalid parameter: CertType");
        }

        Signature.setVersion((byte)(calculateSignatureVersion(Signature) & 0xFF));
        Signature.FSignature.setSignatureClass((byte)(SgnClass & 0xFF));
        Signature.setHashAlgorithm(calculateSignatureHashAlgorithm(Signature));
        // The lock is held only while FPacketData serves as the buffer for the write callbacks.
        // The finally block releases it even when a save or a wrong User type throws.
        acquireLock();
        try {
            if (((Signature.getVersion() & 0xFF) == 4) || ((Signature.getVersion() & 0xFF) == 5) || ((Signature.getVersion() & 0xFF) == 6)) {
                TElHashFunction[] tmpHash = new TElHashFunction[1];
                SBPGPMD.mdInitialize(tmpHash, Signature.getHashAlgorithm());
                Hash = tmpHash[0];
                FPacketData = new byte[0];
                // For version 6 the salt is copied to the front of the buffer, so it is hashed
                // before the key. A null salt leaves the prefix empty.
                if (Signature.getVersion() == 6) {
                    FPacketData = (byte[]) system.fpc_setlength_dynarr_generic(FPacketData, new byte[((Signature.getSalt() != null) ? Signature.getSalt().length : 0)], false, true);
                    SBBufferUtils.sbMove(Signature.getSalt(), 0, FPacketData, 0, ((Signature.getSalt() != null) ? Signature.getSalt().length : 0));
                }

                // The entities are saved through writePacketData, which collects their bytes in FPacketData
                TElPGPEntity Entity = Key.FKey;
                // Stores the entity's current write handler in LocalWriteHandler so it can be
                // restored after the redirected save. The same holder is reused for every entity
                // saved below.
                Entity.getOnWrite().fpcDeepCopy(LocalWriteHandler);
                try {
                    Entity.setOnWrite(new TSBPGPWriteEvent(this, "writePacketData", 
                        new Class[] { TObject.class, 
                            TObject.class, 
                            Class.forName("[B"), 
                            Integer.TYPE, 
                            Integer.TYPE }));

                } catch(ClassNotFoundException ee) {
                    throw rethrow$(ee);
                }
                // Write flags are 3 only for this save and return to 0 straight after. Later saves
                // of the entity elsewhere then use the default flags.
                Entity.setWriteFlags(3);
                Entity.save(null, null);
                Entity.setWriteFlags(0);
                Entity.setOnWrite(LocalWriteHandler);

                TElPGPEntity UEntity = null;
                if (User instanceof TElPGPUserID)
                    UEntity = ((TElPGPUserID)User).FPacket;
                else if (User instanceof TElPGPUserAttr)
                    UEntity = ((TElPGPUserAttr)User).FPacket;
                else
                    throw new EElPGPUserException("Invalid parameter: User");
                UEntity.getOnWrite().fpcDeepCopy(LocalWriteHandler);
                try {
                    UEntity.setOnWrite(new TSBPGPWriteEvent(this, "writePacketData", 
                        new Class[] { TObject.class, 
                            TObject.class, 
                            Class.forName("[B"), 
                            Integer.TYPE, 
                            Integer.TYPE }));

                } catch(ClassNotFoundException ee) {
                    throw rethrow$(ee);
                }
                UEntity.setWriteFlags(3);
                UEntity.save(null, null);
                UEntity.setWriteFlags(0);
                UEntity.setOnWrite(LocalWriteHandler);
                // The key and user bytes go into the hash as one block after both saves. The order
                // of the saves therefore fixes the hash input: salt (version 6 only), key packet,
                // then user packet.
                Hash.update(FPacketData, 0, (FPacketData != null) ? FPacketData.length : 0);
                FPacketData = new byte[0];
            } else if ((Signature.getVersion() & 0xFF) == 3) {
                TElHashFunction[] tmpHash = new TElHashFunction[1];
                SBPGPMD.mdInitialize(tmpHash, Signature.getHashAlgorithm());
                Hash = tmpHash[0];
                FPacketData = new byte[0];
                TElPGPEntity Entity = Key.FKey;
                Entity.getOnWrite().fpcDeepCopy(LocalWriteHandler);
                try {
                    Entity.setOnWrite(new TSBPGPWriteEvent(this, "writePacketData", 
                        new Class[] { TObject.class, 
                            TObject.class, 
                            Class.forName("[B"), 
                            Integer.TYPE, 
                            Integer.TYPE }));

                } catch(ClassNotFoundException ee) {
                    throw rethrow$(ee);
                }
                Entity.setWriteFlags(3);
                Entity.save(null, null);
                Entity.setWriteFlags(0);
                Entity.setOnWrite(LocalWriteHandler);

                TElPGPEntity UEntity = null;
                // In version 3 certification only a user ID is accepted. A user attribute raises
                // EElPGPUserException here, while the version 4 to 6 path accepts both.
                if (User instanceof TElPGPUserID)
                    UEntity = ((TElPGPUserID)User).FPacket;
                else
                    throw new EElPGPUserException("Invalid parameter: User");
                UEntity.getOnWrite().fpcDeepCopy(LocalWriteHandler);
                try {
                    UEntity.setOnWrite(new TSBPGPWriteEvent(this, "writePacketData", 
                        new Class[] { TObject.class, 
                            TObject.class, 
                            Class.forName("[B"), 
                            Integer.TYPE, 
                            Integer.TYPE }));

                } catch(ClassNotFoundException ee) {
                    throw rethrow$(ee);
                }
                // Version 3 writes the user packet with flag 1 instead of 3, so the bytes hashed
                // here are not in the form used by the version 4 to 6 path.
                UEntity.setWriteFlags(1);
                UEntity.save(null, null);
                UEntity.setWriteFlags(0);
                UEntity.setOnWrite(LocalWriteHandler);
                Hash.update(FPacketData, 0, (FPacketData != null) ? FPacketData.length : 0);
                FPacketData = new byte[0];
            }
        } finally {
            releaseLock();
        }

        // The user is marked read-only only after its packet has been hashed and the lock
        // released.
        User.FReadOnly = true;
        // Final signing runs outside the lock in this method. If the version was not 3 to 6,
        // nothing was hashed and Hash is still null.
        sign(Hash, Signature, SBUtils.emptyArray(), 255);
    }

    /**
     * Revokes the key itself with class 0x30. The key packet is hashed, a reason subpacket is
     * ensured, and when Target is given, a target subpacket carrying a digest of Target is filled
     * in. ClassNotFoundException is declared here instead of being rethrown.
     */
    public final void directRevoke(TElPGPCustomPublicKey Key, TElPGPSignature Signature, TElPGPSignature Target) throws ClassNotFoundException {
        TSBPGPWriteEvent LocalWriteHandler = new TSBPGPWriteEvent();
        if (!FReadOnly)
            throw new EElPGPKeyException("Key data not set");

        // The version is taken from the key, not from calculateSignatureVersion.
        Signature.setVersion((byte)(Key.getVersion() & 0xFF));
        Signature.FSignature.setSignatureClass((byte)0x30);
        Signature.setHashAlgorithm(calculateSignatureHashAlgorithm(Signature));
        TElHashFunction[] tmpHash = new TElHashFunction[1];
        SBPGPMD.mdInitialize(tmpHash, Signature.getHashAlgorithm());
        TElHashFunction Hash = tmpHash[0];
        acquireLock();
        try {
            FPacketData = new byte[0];
            if (Signature.getVersion() == 6) {
                FPacketData = (byte[]) system.fpc_setlength_dynarr_generic(FPacketData, new byte[((Signature.getSalt() != null) ? Signature.getSalt().length : 0)], false, true);
                SBBufferUtils.sbMove(Signature.getSalt(), 0, FPacketData, 0, ((Signature.getSalt() != null) ? Signature.getSalt().length : 0));
            }

            TElPGPEntity Entity = Key.FKey;
            Entity.getOnWrite().fpcDeepCopy(LocalWriteHandler);
            Entity.setOnWrite(new TSBPGPWriteEvent(this, "writePacketData", 
                new Class[] { TObject.class, 
                    TObject.class, 
                    Class.forName("[B"), 
                    Integer.TYPE, 
                    Integer.TYPE }));

            Entity.setWriteFlags(3);
            Entity.save(null, null);
            Entity.setWriteFlags(0);
            Entity.setOnWrite(LocalWriteHandler);
            Hash.update(FPacketData, 0, (FPacketData != null) ? FPacketData.length : 0);
            FPacketData = new byte[0];
            // The reason subpacket is handled after the key bytes have been hashed. When none
            // exists, a default with reason 0 and an empty comment is created.
            TElPGPSignatureSubpacket Subpacket = Signature.getExtensionByType(TSBPGPSignatureExtension.seReasonForRevocation, 0);
            if (Subpacket == null) {
                Signature.addExtension(TSBPGPSignatureExtension.seReasonForRevocation, true, false);
                Subpacket = Signature.getExtensionByType(TSBPGPSignatureExtension.seReasonForRevocation, 0);
                ((TElPGPReasonForRevocationSignatureSubpacket)Subpacket).setComment("");
                ((TElPGPReasonForRevocationSignatureSubpacket)Subpacket).setReason(0);
            }

            // The target signature's bytes are collected in the emptied buffer and digested
            // separately with mdHash. They never reach Hash.
            if (Target != null) {
                if (Signature.getExtensionCount(TSBPGPSignatureExtension.seTarget) == 0)
                    Signature.addExtension(TSBPGPSignatureExtension.seTarget, true, false);
                // Only the first target subpacket is filled, and an existing one is overwritten.
                // The algorithm ID 8 set as its hash algorithm must match the ID passed to mdHash
                // below.
                Subpacket = Signature.getExtensionByType(TSBPGPSignatureExtension.seTarget, 0);
                ((TElPGPTargetSignatureSubpacket)Subpacket).setPublicKeyAlgorithm((byte)(Target.FSignature.getPublicKeyAlgorithm() & 0xFF));
                ((TElPGPTargetSignatureSubpacket)Subpacket).setHashAlgorithm((byte)8);
                Entity = Target.FSignature;
                Entity.getOnWrite().fpcDeepCopy(LocalWriteHandler);
                Entity.setOnWrite(new TSBPGPWriteEvent(this, "writePacketData", 
                    new Class[] { TObject.class, 
                        TObject.class, 
                        Class.forName("[B"), 
                        Integer.TYPE, 
                        Integer.TYPE }));

                Target.FSignature.setWriteFlags(3);
                Target.FSignature.save(null, null);
                Target.FSignature.setWriteFlags(0);
                Target.FSignature.setOnWrite(LocalWriteHandler);
                ((TElPGPTargetSignatureSubpacket)Subpacket).setHash(SBPGPMD.mdHash(8, FPacketData, ((FPacketData != null) ? FPacketData.length : 0)));
                FPacketData = new byte[0];
            }
        } finally {
            releaseLock();
        }

        // Final signing runs after the lock is released.
        sign(Hash, Signature, SBUtils.emptyArray(), 255);
    }

    /**
     * Direct-key signature (class 0x1F) over the key packet alone. The version comes from Key.
     */
    public final void directSign(TElPGPCustomPublicKey Key, TElPGPSignature Signature) {
        TSBPGPWriteEvent LocalWriteHandler = new TSBPGPWriteEvent();
        if (!FReadOnly)
            throw new EElPGPKeyException("Key data not set");

        Signature.setVersion((byte)(Key.getVersion() & 0xFF));
        Signature.FSignature.setSignatureClass((byte)0x1F);
        Signature.setHashAlgorithm(calculateSignatureHashAlgorithm(Signature));
        TElHashFunction[] tmpHash = new TElHashFunction[1];
        SBPGPMD.mdInitialize(tmpHash, Signature.getHashAlgorithm());
        TElHashFunction Hash = tmpHash[0];
        acquireLock();
        try {
            FPacketData = new byte[0];
            if (Signature.getVersion() == 6) {
                FPacketData = (byte[]) system.fpc_setlength_dynarr_generic(FPacketData, new byte[((Signature.getSalt() != null) ? Signature.getSalt().length : 0)], false, true);
                SBBufferUtils.sbMove(Signature.getSalt(), 0, FPacketData, 0, ((Signature.getSalt() != null) ? Signature.getSalt().length : 0));
            }

            TElPGPEntity Entity = Key.FKey;
            Entity.getOnWrite().fpcDeepCopy(LocalWriteHandler);
            try {
                Entity.setOnWrite(new TSBPGPWriteEvent(this, "writePacketData", 
                new Class[] { TObject.class, 
                    TObject.class, 
                    Class.forName("[B"), 
                    Integer.TYPE, 
                    Integer.TYPE }));
                
            } catch(ClassNotFoundException ee) {
                throw rethrow$(ee);
            }
            Entity.setWriteFlags(3);
            Entity.save(null, null);
            Entity.setWriteFlags(0);
            Entity.setOnWrite(LocalWriteHandler);
            Hash.update(FPacketData, 0, (FPacketData != null) ? FPacketData.length : 0);
            FPacketData = new byte[0];
        } finally {
            releaseLock();
        }

        // Final signing runs after the lock is released.
        sign(Hash, Signature, SBUtils.emptyArray(), 255);
    }

    /**
     * Revokes a certification of User on Key with class 0x30. The hash input matches sign; for
     * versions 4 to 6 the reason and target subpackets are also prepared.
     */
    public final void revoke(TElPGPPublicKey Key, TElPGPCustomUser User, TElPGPSignature Signature, TElPGPSignature Target) {
        TSBPGPWriteEvent LocalWriteHandler = new TSBPGPWriteEvent();
        TElHashFunction Hash = null;
        if (!FReadOnly)
            throw new EElPGPKeyException("Key data not set");
        acquireLock();
        try {
            // Unlike sign, the version and hash setup and the final signing all run while the lock
            // is held.
            Signature.setVersion((byte)(calculateSignatureVersion(Signature) & 0xFF));
            Signature.FSignature.setSignatureClass((byte)0x30);
            Signature.setHashAlgorithm(calculateSignatureHashAlgorithm(Signature));
            if ((Signature.getVersion() & 0xFF) == 4 || (Signature.getVersion() & 0xFF) == 5 || (Signature.getVersion() & 0xFF) == 6) {
                TElHashFunction[] tmpHash = new TElHashFunction[1];
                SBPGPMD.mdInitialize(tmpHash, Signature.getHashAlgorithm());
                Hash = tmpHash[0];
                FPacketData = new byte[0];
                if (Signature.getVersion() == 6) {
                    FPacketData = (byte[]) system.fpc_setlength_dynarr_generic(FPacketData, new byte[((Signature.getSalt() != null) ? Signature.getSalt().length : 0)], false, true);
                    SBBufferUtils.sbMove(Signature.getSalt(), 0, FPacketData, 0, ((Signature.getSalt() != null) ? Signature.getSalt().length : 0));
                }

                TElPGPEntity Entity = Key.FKey;
                Entity.getOnWrite().fpcDeepCopy(LocalWriteHandler);
                try {
                    Entity.setOnWrite(new TSBPGPWriteEvent(this, "writePacketData", 
                        new Class[] { TObject.class,
                            TObject.class,
                            Class.forName("[B"),
                            Integer.TYPE,
                            Integer.TYPE }));

                } catch(ClassNotFoundException ee) {
                    throw rethrow$(ee);
                }
                Entity.setWriteFlags(3);
                Entity.save(null, null);
                Entity.setWriteFlags(0);
                Entity.setOnWrite(LocalWriteHandler);

                TElPGPEntity UEntity = null;
                if (User instanceof TElPGPUserID)
                    UEntity = ((TElPGPUserID)User).FPacket;
                else if (User instanceof TElPGPUserAttr)
                    UEntity = ((TElPGPUserAttr)User).FPacket;
                else
                    throw new EElPGPUserException("Invalid parameter: User");
                UEntity.getOnWrite().fpcDeepCopy(LocalWriteHandler);
                try {
                    UEntity.setOnWrite(new TSBPGPWriteEvent(this, "writePacketData", 
                        new Class[] { TObject.class,
                            TObject.class,
                            Class.forName("[B"),
                            Integer.TYPE,
                            Integer.TYPE }));

                } catch(ClassNotFoundException ee) {
                    throw rethrow$(ee);
                }
                UEntity.setWriteFlags(3);
                UEntity.save(null, null);
                UEntity.setWriteFlags(0);
                UEntity.setOnWrite(LocalWriteHandler);
                Hash.update(FPacketData, 0, (FPacketData != null) ? FPacketData.length : 0);
                FPacketData = new byte[0];

                TElPGPSignatureSubpacket Subpacket = Signature.getExtensionByType(TSBPGPSignatureExtension.seReasonForRevocation, 0);
                if (Subpacket == null) {
                    // The new reason subpacket is fetched through the index returned by
                    // addExtension, not looked up by type.
                    Subpacket = Signature.getExtensions(Signature.addExtension(TSBPGPSignatureExtension.seReasonForRevocation, true, false));
                    ((TElPGPReasonForRevocationSignatureSubpacket)Subpacket).setComment("");
                    ((TElPGPReasonForRevocationSignatureSubpacket)Subpacket).setReason(0);
                }

                // The target digest is computed from a separate buffer after the main hash input
                // is complete, so it does not change Hash.
                if (Target != null) {
                    if (Signature.getExtensionCount(TSBPGPSignatureExtension.seTarget) == 0)
                        Signature.addExtension(TSBPGPSignatureExtension.seTarget, true, false);
                    Subpacket = Signature.getExtensionByType(TSBPGPSignatureExtension.seTarget, 0);
                    ((TElPGPTargetSignatureSubpacket)Subpacket).setPublicKeyAlgorithm((byte)(Target.FSignature.getPublicKeyAlgorithm() & 0xFF));
                    ((TElPGPTargetSignatureSubpacket)Subpacket).setHashAlgorithm((byte)8);
                    TElPGPEntity TEntity = Target.FSignature;
                    TEntity.getOnWrite().fpcDeepCopy(LocalWriteHandler);
                    try {
                        TEntity.setOnWrite(new TSBPGPWriteEvent(this, "writePacketData", 
                            new Class[] { TObject.class,
                                TObject.class,
                                Class.forName("[B"),
                                Integer.TYPE,
                                Integer.TYPE }));

                    } catch(ClassNotFoundException ee) {
                        throw rethrow$(ee);
                    }
                    Target.FSignature.setWriteFlags(3);
                    Target.FSignature.save(null, null);
                    Target.FSignature.setWriteFlags(0);
                    Target.FSignature.setOnWrite(LocalWriteHandler);
                    ((TElPGPTargetSignatureSubpacket)Subpacket).setHash(SBPGPMD.mdHash(8, FPacketData, ((FPacketData != null) ? FPacketData.length : 0)));
                    FPacketData = new byte[0];
                }
            } else if ((Signature.getVersion() & 0xFF) == 3) {
                TElHashFunction[] tmpHash = new TElHashFunction[1];
                SBPGPMD.mdInitialize(tmpHash, Signature.getHashAlgorithm());
                Hash = tmpHash[0];
                FPacketData = new byte[0];
                TElPGPEntity Entity = Key.FKey;
                Entity.getOnWrite().fpcDeepCopy(LocalWriteHandler);
                try {
                    Entity.setOnWrite(new TSBPGPWriteEvent(this, "writePacketData", 
                        new Class[] { TObject.class,
                            TObject.class,
                            Class.forName("[B"),
                            Integer.TYPE,
                            Integer.TYPE }));

                } catch(ClassNotFoundException ee) {
                    throw rethrow$(ee);
                }
                Entity.setWriteFlags(3);
                Entity.save(null, null);
                Entity.setWriteFlags(0);
                Entity.setOnWrite(LocalWriteHandler);

                // Here version 3 accepts a user attribute as well as a user ID.
                TElPGPEntity UEntity = null;
                if (User instanceof TElPGPUserID) {
                    UEntity = ((TElPGPUserID)User).FPacket;
                } else if (User instanceof TElPGPUserAttr) {
                    UEntity = ((TElPGPUserAttr)User).FPacket;
                } else {
                    throw new EElPGPUserException("Invalid parameter: User");
                }

                UEntity.getOnWrite().fpcDeepCopy(LocalWriteHandler);
                try {
                    UEntity.setOnWrite(new TSBPGPWriteEvent(this, "writePacketData", 
                        new Class[] { TObject.class,
                            TObject.class,
                            Class.forName("[B"),
                            Integer.TYPE,
                            Integer.TYPE }));

                } catch(ClassNotFoundException ee) {
                    throw rethrow$(ee);
                }
                // Flag 1 for the user packet, as in version 3 certification.
                UEntity.setWriteFlags(1);
                UEntity.save(null, null);
                UEntity.setWriteFlags(0);
                UEntity.setOnWrite(LocalWriteHandler);
                Hash.update(FPacketData, 0, (FPacketData != null) ? FPacketData.length : 0);
                FPacketData = new byte[0];
            }

            // The lock stays held until the signature is finished. If the version was not 3 to 6,
            // Hash is null at this point.
            sign(Hash, Signature, SBUtils.emptyArray(), 255);
        } finally {
            releaseLock();
        }
    }

    /**
     * Builds a revocation signature for key, which must be a primary public key or a public
     * subkey. A subkey revocation hashes the primary key's packet first and then the subkey's
     * packet. Versions 4 to 6 also get a reason-for-revocation subpacket if the caller gave none.
     */
    public final void revoke(TElPGPCustomPublicKey key, TElPGPSignature signature) {
        try {
            TSBPGPWriteEvent Event;

            Event = new TSBPGPWriteEvent();

            if (!FReadOnly)
                throw new EElPGPKeyException("Key data not set");

            // Held until the signature is produced, because FPacketData is shared between every
            // hashing step.
            acquireLock();
            try {
                signature.setVersion((byte) calculateSignatureVersion(signature));
                // 0x20: key revocation, 0x28: subkey revocation
                if (key instanceof TElPGPPublicKey) {
                    signature.FSignature.setSignatureClass((byte) 32);
                } else if (key instanceof TElPGPPublicSubkey) {
                    signature.FSignature.setSignatureClass((byte) 40);
                } else {
                    throw new EElPGPUserException("Invalid parameter: Key");
                }

                signature.setHashAlgorithm(calculateSignatureHashAlgorithm(signature));

                TElHashFunction hashFunction = null;
                if ((signature.getVersion() & 0xff) == 4 ||
                        (signature.getVersion() & 0xff) == 5 ||
                        (signature.getVersion() & 0xff) == 6) {
                    TElHashFunction[] functions = new TElHashFunction[1];
                    SBPGPMD.mdInitialize(functions, signature.getHashAlgorithm());
                    hashFunction = functions[0];

                    FPacketData = new byte[0];
                    if ((signature.getVersion() & 0xff) == 6) {
                        // For version 6 the salt is placed at the front of FPacketData, so it is
                        // hashed before any packet bytes. A null salt gives length 0 and nothing
                        // is added.
                        FPacketData = (byte[]) system.fpc_setlength_dynarr_generic(FPacketData,
                                new byte[signature.getSalt()==null?0:signature.getSalt().length], false, true);
                        SBBufferUtils.sbMove(signature.getSalt(), 0, FPacketData, 0,
                                signature.getSalt()==null?0:signature.getSalt().length);
                    }

                    if (key instanceof TElPGPPublicSubkey) {
                        TElPGPEntity entity = ((TElPGPPublicSubkey) key).getSupkey().FKey;
                        // Keeps a copy of the entity's current write handler so it can be put back
                        // after the capture.
                        entity.getOnWrite().fpcDeepCopy(Event);
                        // collect the written packet bytes into FPacketData
                        try {
                            entity.setOnWrite(
                                    new TSBPGPWriteEvent(TElPGPCustomSecretKey.this,
                                            "writePacketData",
                                            new Class[]{TObject.class, TObject.class,
                                                    Class.forName("[B"), int.class, int.class}));
                        } catch (Throwable e) {
                            throw rethrow$(e);
                        }
                        entity.setWriteFlags(3);
                        // save() is run only to produce bytes. While write flags 3 are set, the
                        // output goes to FPacketData, and the flags are then set back to 0.
                        entity.save(null, null);
                        entity.setWriteFlags(0);
                        entity.setOnWrite(Event);
                    }
                    TElPGPEntity entity = key.FKey;

                    entity.getOnWrite().fpcDeepCopy(Event);
                    try {
                        entity.setOnWrite(new TSBPGPWriteEvent(TElPGPCustomSecretKey.this,
                                "writePacketData",
                                new Class[]{TObject.class, TObject.class,
                                        Class.forName("[B"), int.class, int.class}));
                    } catch (Throwable e) {
                        throw rethrow$(e);
                    }
                    entity.setWriteFlags(3);
                    entity.save(null, null);
                    entity.setWriteFlags(0);
                    entity.setOnWrite(Event);

                    // Hashes the primary key bytes, or the salt followed by them. FPacketData is
                    // then cleared so the next capture starts empty.
                    hashFunction.update(FPacketData, 0, FPacketData == null ? 0 : FPacketData.length);
                    FPacketData = new byte[0];

                    // A caller-supplied reason is kept. Otherwise a default subpacket is added
                    // with reason 0 and an empty comment.
                    if (signature.getExtensionByType(TSBPGPSignatureExtension.seReasonForRevocation, 0) == null) {
                        TElPGPReasonForRevocationSignatureSubpacket ereason = (TElPGPReasonForRevocationSignatureSubpacket)
                                signature.getExtensions(
                                        signature.addExtension(TSBPGPSignatureExtension.seReasonForRevocation, true, false));
                        ereason.setComment("");
                        ereason.setReason(0);
                    }
                } else if ((signature.getVersion() & 0xff) == 3) {
                    TElHashFunction[] functions = new TElHashFunction[1];
                    SBPGPMD.mdInitialize(functions, signature.getHashAlgorithm());
                    hashFunction = functions[0];
                    FPacketData = new byte[0];
                    TElPGPEntity entity = key.FKey;

                    entity.getOnWrite().fpcDeepCopy(Event);
                    try {
                        entity.setOnWrite(new TSBPGPWriteEvent(
                                TElPGPCustomSecretKey.this, "writePacketData",
                                new Class[]{TObject.class, TObject.class,
                                        Class.forName("[B"), int.class, int.class}));
                    } catch (Throwable e) {
                        throw rethrow$(e);
                    }
                    entity.setWriteFlags(3);
                    entity.save(null, null);
                    entity.setWriteFlags(0);
                    entity.setOnWrite(Event);

                    hashFunction.update(FPacketData, 0, FPacketData == null ? 0 : FPacketData.length);
                    FPacketData = new byte[0];
                }
                // Each branch leaves the hash holding only the key material. The signature's own
                // fields are added by this overload.
                sign(hashFunction, signature, SBUtils.emptyArray(), 255);
            } finally {
                releaseLock();
            }
        } catch (Throwable e) {
            throw rethrow$(e);
        }
    }

    /**
     * Third-party confirmation (class 0x50) over embSignature. For versions 4 to 6, embSignature
     * is also copied into signature as an embedded-signature subpacket.
     */
    public final void sign(TElPGPSignature embSignature, TElPGPSignature signature) throws ClassNotFoundException {
        TSBPGPWriteEvent Event;

        Event = new TSBPGPWriteEvent();

        if (!FReadOnly)
            throw new EElPGPKeyException("Key data not set");

        acquireLock();
        try {
            signature.setVersion((byte) calculateSignatureVersion(signature));
            // 0x50: third-party confirmation signature
            signature.FSignature.setSignatureClass((byte) 80);
            signature.setHashAlgorithm(calculateSignatureHashAlgorithm(signature));

            TElHashFunction hashFunction = null;
            if ((signature.getVersion() & 0xff) == 4 ||
                    (signature.getVersion() & 0xff) == 5 ||
                    (signature.getVersion() & 0xff) == 6) {
                TElHashFunction[] functions = new TElHashFunction[1];
                SBPGPMD.mdInitialize(functions, signature.getHashAlgorithm());
                hashFunction = functions[0];

                FPacketData = new byte[0];
                if ((signature.getVersion() & 0xff) == 6) {
                    FPacketData = (byte[]) system.fpc_setlength_dynarr_generic(FPacketData,
                            new byte[signature.getSalt()==null?0:signature.getSalt().length], false, true);
                    SBBufferUtils.sbMove(signature.getSalt(), 0, FPacketData, 0, signature.getSalt()==null?0:signature.getSalt().length);
                }

                TElPGPEntity entity = embSignature.FSignature;

                entity.getOnWrite().fpcDeepCopy(Event);
                try {
                    entity.setOnWrite(new TSBPGPWriteEvent(
                            TElPGPCustomSecretKey.this, "writePacketData",
                            new Class[]{TObject.class, TObject.class,
                                    Class.forName("[B"), int.class, int.class}));
                } catch (Throwable e) {
                    throw rethrow$(e);
                }
                // This capture uses write flags 7, while the version 3 branch below uses 3. Both
                // reset to 0 after save().
                embSignature.FSignature.setWriteFlags(7);
                embSignature.FSignature.save(null, null);
                embSignature.FSignature.setWriteFlags(0);
                embSignature.FSignature.setOnWrite(Event);

                hashFunction.update(FPacketData, 0, FPacketData == null ? 0 : FPacketData.length);
                FPacketData = new byte[0];
                TElPGPEmbeddedSignatureSignatureSubpacket subpacket = (TElPGPEmbeddedSignatureSignatureSubpacket)
                        signature.getExtensions(
                                signature.addExtension(TSBPGPSignatureExtension.seEmbeddedSig, true, false));
                // The embedded copy is added only after the hash is taken, so the hashed bytes
                // come from embSignature alone.
                subpacket.getSignature().assign(embSignature);
            } else if ((signature.getVersion() & 0xff) == 3) {
                TElHashFunction[] functions = new TElHashFunction[1];
                SBPGPMD.mdInitialize(functions, signature.getHashAlgorithm());
                hashFunction = functions[0];
                FPacketData = new byte[0];
                TElPGPEntity entity = embSignature.FSignature;

                entity.getOnWrite().fpcDeepCopy(Event);
                try {
                    entity.setOnWrite(new TSBPGPWriteEvent(
                            TElPGPCustomSecretKey.this, "writePacketData",
                            new Class[]{TObject.class, TObject.class,
                                    Class.forName("[B"), int.class, int.class}));
                } catch (Throwable e) {
                    throw rethrow$(e);
                }

                embSignature.FSignature.setWriteFlags(3);
                embSignature.FSignature.save(null, null);
                embSignature.FSignature.setWriteFlags(0);
                embSignature.FSignature.setOnWrite(Event);

                hashFunction.update(FPacketData, 0, FPacketData == null ? 0 : FPacketData.length);
                FPacketData = new byte[0];
            }
            sign(hashFunction, signature, SBUtils.emptyArray(), 255);
        } finally {
            releaseLock();
        }
    }

    /**
     * Timestamp signature (class 0x40). No packet bytes are hashed, so this path takes no lock and
     * leaves FPacketData untouched. Only the creation time is set from timeStamp.
     */
    public final void sign(Date timeStamp, TElPGPSignature signature) {
        if (!FReadOnly)
            throw new EElPGPKeyException("Key data not set");

        TElHashFunction hashFunction = null;
        signature.setVersion((byte) calculateSignatureVersion(signature));
        // 0x40: timestamp signature
        signature.FSignature.setSignatureClass((byte) 64);
        signature.setHashAlgorithm(calculateSignatureHashAlgorithm(signature));
        if ((signature.getVersion() & 0xff) == 4 ||
                (signature.getVersion() & 0xff) == 5 ||
                (signature.getVersion() & 0xff) == 6) {
            signature.setCreationTime(timeStamp);
            TElHashFunction[] functions = new TElHashFunction[1];
            SBPGPMD.mdInitialize(functions, signature.getHashAlgorithm());
            hashFunction = functions[0];
            if ((signature.getVersion() & 0xff) == 6)
                hashFunction.update(signature.getSalt());
        } else if ((signature.getVersion() & 0xff) == 3) {
            signature.setCreationTime(timeStamp);
            TElHashFunction[] functions = new TElHashFunction[1];
            SBPGPMD.mdInitialize(functions, signature.getHashAlgorithm());
            hashFunction = functions[0];
        }

        sign(hashFunction, signature, SBUtils.emptyArray(), 255);
    }

    /**
     * Binding signature between a primary key and a subkey. The primary key's packet is hashed
     * first, then the subkey's: for 0x18 that is this key's, then key's; for 0x19 the reverse.
     */
    public final void sign(TElPGPCustomPublicKey key, TElPGPSignature signature, TElPGPSignature embSignature) {
        try {
            TSBPGPWriteEvent Event;

            Event = new TSBPGPWriteEvent();

            if (!FReadOnly)
                throw new EElPGPKeyException("Key data not set");

            // The signature version is taken from this key's version, so only key versions 4, 5
            // and 6 are accepted.
            if ((FKey.getVersion() < 4) ||
                    (FKey.getVersion() > 6))
                throw new EElPGPInvalidKeyException("Invalid key version: " + SBStrUtils.intToStr(FKey.getVersion()));

            signature.setVersion((byte) (FKey.getVersion() & 0xff));
            // 0x18: subkey binding, 0x19: primary key binding
            if (this instanceof TElPGPSecretKey && key instanceof TElPGPPublicSubkey) {
                signature.FSignature.setSignatureClass((byte) 24);
            } else if (this instanceof TElPGPSecretSubkey && key instanceof TElPGPPublicKey) {
                signature.FSignature.setSignatureClass((byte) 25);
            } else {
                throw new EElPGPUserException("Invalid parameter: subkey expected as either the signing or the target key");
            }

            acquireLock();
            try {
                signature.setHashAlgorithm(calculateSignatureHashAlgorithm(signature));

                TElHashFunction[] functions = new TElHashFunction[1];
                SBPGPMD.mdInitialize(functions, signature.getHashAlgorithm());
                TElHashFunction hashFunction = functions[0];
                FPacketData = new byte[0];
                if ((signature.getVersion() & 0xff) == 6) {
                    FPacketData = (byte[]) system.fpc_setlength_dynarr_generic(FPacketData,
                            new byte[signature.getSalt()==null?0:signature.getSalt().length], false, true);
                    SBBufferUtils.sbMove(signature.getSalt(), 0, FPacketData, 0,
                            signature.getSalt()==null?0:signature.getSalt().length);
                }

                TElPGPEntity entity = (signature.FSignature.getSignatureClass() & 0xff) == 25 ? key.FKey : FPublicKey.FKey;

                entity.getOnWrite().fpcDeepCopy(Event);
                try {
                    entity.setOnWrite(new TSBPGPWriteEvent(
                            TElPGPCustomSecretKey.this, "writePacketData",
                            new Class[]{TObject.class, TObject.class,
                                    Class.forName("[B"), int.class, int.class}));
                } catch (Throwable e) {
                    throw rethrow$(e);
                }
                entity.setWriteFlags(3);
                entity.save(null, null);
                entity.setWriteFlags(0);
                entity.setOnWrite(Event);

                hashFunction.update(FPacketData, 0, FPacketData == null ? 0 : FPacketData.length);
                FPacketData = new byte[0];

                TElPGPEntity entity1 = (signature.FSignature.getSignatureClass() & 0xff) == 25 ? FPublicKey.FKey : key.FKey;

                entity1.getOnWrite().fpcDeepCopy(Event);
                try {
                    entity1.setOnWrite(new TSBPGPWriteEvent(
                            TElPGPCustomSecretKey.this, "writePacketData",
                            new Class[]{TObject.class, TObject.class,
                                    Class.forName("[B"), int.class, int.class}));
                } catch (Throwable e) {
                    throw rethrow$(e);
                }

                entity1.setWriteFlags(3);
                entity1.save(null, null);
                entity1.setWriteFlags(0);
                entity1.setOnWrite(Event);

                hashFunction.update(FPacketData, 0, FPacketData == null ? 0 : FPacketData.length);
                FPacketData = new byte[0];
                // Only a subkey binding whose target algorithm can sign gets embSignature as an
                // embedded-signature subpacket, and only when one is given.
                if ((signature.FSignature.getSignatureClass() & 0xff) == 24 &&
                        SBPGPUtils.algorithmCanSign(key.getPublicKeyAlgorithm()) && embSignature != null) {
                    TElPGPSignatureSubpacket extension = signature.getExtensions(
                            signature.addExtension(TSBPGPSignatureExtension.seEmbeddedSig, true, false));
                    TElPGPEmbeddedSignatureSignatureSubpacket subpacket =
                            (TElPGPEmbeddedSignatureSignatureSubpacket) extension;
                    subpacket.getSignature().assign(embSignature.FSignature);
                }
                sign(hashFunction, signature, SBUtils.emptyArray(), 255);
            } finally {
                releaseLock();
            }
        } catch(Throwable e) {
            throw rethrow$(e);
        }
    }

    public final byte[] keyID() {
        // The result buffer is 8 bytes, the key ID size. The ID itself comes from the public key.
        byte[] Result = new byte[8];
        system.fpc_copy_shallow_array(FPublicKey.keyID(), Result, -1, -1);
        return Result;
    }

    public final int getExpires() {
        return FKey.getExpires();
    }

    public final int getPublicKeyAlgorithm() {
        return FKey.getPublicKeyAlgorithm() & 0xff;
    }

    public final Date getTimeStamp() {
        return FKey.getTimestamp();
    }

    /**
     * Writes to both the secret and the public packet so the two keep the same expiry.
     */
    protected final void doSetExpires(int value) {
        FKey.setExpires(value);
        FPublicKey.FKey.setExpires(value);
    }

    public final void setExpires(int value) {
        // Either half being read-only blocks the change, so the two halves are never updated
        // separately.
        if (FReadOnly || FPublicKey.FReadOnly)
            throw new EElPGPKeyException("Cannot modify key");

        doSetExpires(value);
    }

    public final void setTimeStamp(Date value) {
        if (FReadOnly || FPublicKey.FReadOnly)
            throw new EElPGPKeyException("Cannot modify key");

        FKey.setTimestamp(value);
        FPublicKey.FKey.setTimestamp(value);
    }

    public final TElPGPTrust getTrust() {
        return FPublicKey.FTrust;
    }

    public final byte[] keyFP() {
        return FPublicKey.keyFP();
    }

    public final int getBitsInKey() {
        return FPublicKey.getBitsInKey();
    }

    public final TSBPGPProtectionType getProtection() {
        TSBPGPProtectionType Result;

        Result = TSBPGPProtectionType.ptNone;
        // Versions 2 and 3 only record whether any symmetric algorithm is set. A nonzero algorithm
        // gives ptLow.
        if (FKey.getVersion() == 3 ||
                FKey.getVersion() == 2) {
            if ((FKey.getSymmetricAlgorithm() & 0xff) != 0)
                Result = TSBPGPProtectionType.ptLow;
            else
                Result = TSBPGPProtectionType.ptNone;
        } else if (FKey.getVersion() == 4 ||
                FKey.getVersion() == 5 ||
                FKey.getVersion() == 6) {
            if ((FKey.getSymmetricAlgorithm() & 0xff) == 0) {
                Result = TSBPGPProtectionType.ptNone;
            } else if ((FKey.getS2KUsage() & 0xff) == 0) {
                Result = TSBPGPProtectionType.ptLow;
            } else {
                // only S2K usage values 253..255 are accepted here
                if (((FKey.getS2KUsage() & 0xff) - 253 ^ 0x80000000) >= -2147483645)
                    throw new EElPGPInvalidS2KException("Invalid S2K: Not enough data to calculate key material.: " + SBStrUtils.intToStr(FKey.getS2KUsage() & 0xff));

                // S2K type 0 maps to ptLow, 3 to ptNormal, and 4 to ptHigh. Type 3 is raised to
                // ptHigh only when the version is 4 and the usage is 0xfe. Other types map to
                // ptNone.
                switch ((FKey.getS2K().getS2KType() & 0xff)) {
                    case 0:
                        Result = TSBPGPProtectionType.ptLow;
                        break;
                    case 3:
                        if (getVersion() == 4 &&
                                (FKey.getS2KUsage() & 0xff) == 0xfe)
                            Result = TSBPGPProtectionType.ptHigh;
                        else
                            Result = TSBPGPProtectionType.ptNormal;

                        break;
                    case 4:
                        Result = TSBPGPProtectionType.ptHigh;
                        break;
                    default:
                        Result = TSBPGPProtectionType.ptNone;
                        break;
                }
            }
        } else {
            throw new EElPGPInvalidKeyException("Unknown PGP key version: " + SBStrUtils.intToStr(FKey.getVersion()));
        }
        return Result;
    }

    /**
     * Two keys are equal only if they are of exactly the same class, with the same algorithm, key
     * ID and fingerprint, and the same public MPIs. Secret material is not compared.
     */
    public final boolean compare(TElPGPCustomSecretKey to_key) {
        boolean result;
        result = true;

        final int fsize = 8;
        byte[] bytes1 = new byte[fsize];
        byte[] bytes2 = new byte[fsize];
        int i;

        // Comparing class names means a secret key never equals a secret subkey, even when the key
        // material is the same.
        if (to_key == null ||
                system.fpc_unicodestr_compare_equal(
                        SBUtils.getObjectClassName(this),
                        SBUtils.getObjectClassName(to_key)) != 0 ||
                to_key.getPublicKeyAlgorithm() != getPublicKeyAlgorithm()) {
            result = false;
            return result;
        }

        system.fpc_copy_shallow_array(keyID(), bytes1, -1, -1);
        system.fpc_copy_shallow_array(to_key.keyID(), bytes2, -1, -1);

        // Algorithms 18 (ECDH) and 19 (ECDSA) also require the same curve OID, since the curve is
        // not part of the MPIs.
        if (!SBPGPUtils.compareKeyID(bytes1, bytes2) || !SBPGPUtils.compareKeyFP(keyFP(), to_key.keyFP()) ||
                ((getPublicKeyAlgorithm() == 18 ||
                        getPublicKeyAlgorithm() == 19) &&
                        !SBBufferUtils.compareMem(FKey.getCurveOID(), to_key.FKey.getCurveOID()))) {
            result = false;
            return result;
        }

        // Only the public MPI count is walked. A null entry counts as length 0, so two empty
        // entries compare equal.
        int count = SBPGPUtils.algorithmMPIntsPublic(getPublicKeyAlgorithm());
        for (i = 0; i < count; i++) {
            byte[] material = FKey.getKeyMaterial(i);
            int length = material == null ? 0 : material.length;
            byte[] toMaterial = to_key.FKey.getKeyMaterial(i);
            if ((toMaterial == null ? 0 : toMaterial.length) != length || length > 0 &&
                    !SBBufferUtils.compareMem(FKey.getKeyMaterial(i), 0, to_key.FKey.getKeyMaterial(i), 0, length))
            {
                result = false;
                break;
            }
        }

        return result;
    }

    protected void update(TElPGPCustomSecretKey source) {
        // Only the public part is copied from source. syncImplicitProps then refreshes the values
        // derived from it.
        FPublicKey.update(source.FPublicKey);
        syncImplicitProps();
    }

    public final boolean isSigningKey(boolean revOnly) {
        // With no public key attached, the key is reported as neither signing nor encrypting.
        return FPublicKey == null ? false : FPublicKey.isSigningKey(revOnly);
    }

    public final boolean isEncryptingKey(boolean revOnly) {
        return FPublicKey == null ? false : FPublicKey.isEncryptingKey(revOnly);
    }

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
		result[0] = (byte)(0xc0 | (FKey.getPacketType() & 0xff));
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
		TVirtualCreateFunc factory = new TVirtualCreateFunc();
		new TVirtualCreateFunc(c, "create__fpcvirtualclassmethod__", new Class[]{Class.class}).fpcDeepCopy(factory);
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

	// Throws t unchanged, checked or not; callers write "throw rethrow$(t)".
	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException rethrow$(Throwable t) throws T {
		throw (T) t;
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

	private static final class TVirtualCreateFunc extends FpcBaseProcVarType {
		public TVirtualCreateFunc() {
		}

		public TVirtualCreateFunc(Object target, String methodName, Class[] paramTypes) {
			super(target, methodName, paramTypes);
		}

		public TVirtualCreateFunc(TMethod method) {
			super(method);
		}

		public final TElPGPCustomSecretKey invoke() {
			return (TElPGPCustomSecretKey)invokeObjectFunc(new Object[0]);
		}
	}
}
