package obnorix.PGP;

import org.freepascal.rtl.TObject;
import org.freepascal.rtl.system;
import obnorix.Base.SBBufferUtils;
import obnorix.Base.SBConstants;
import obnorix.Base.SBStrUtils;
import obnorix.Base.SBUtils;
import obnorix.Base.TByteArrayConst;
import obnorix.Base.TElDSAKeyMaterial;
import obnorix.Base.TElDSAPublicKeyCrypto;
import obnorix.Base.TElECDSAPublicKeyCrypto;
import obnorix.Base.TElECKeyMaterial;
import obnorix.Base.TElEdDSAKeyMaterial;
import obnorix.Base.TElEdDSAPublicKeyCrypto;
import obnorix.Base.TElElGamalKeyMaterial;
import obnorix.Base.TElElGamalPublicKeyCrypto;
import obnorix.Base.TElHashFunction;
import obnorix.Base.TElPublicKeyCrypto;
import obnorix.Base.TElPublicKeyMaterial;
import obnorix.Base.TElRSAPublicKeyCrypto;
import obnorix.Base.TSBEdDSAAlgorithmVariant;
import obnorix.Base.TSBRSAPublicKeyCryptoType;

public class TElPGPCustomSecretKey extends TObject
{

  /**
   * When true, sign frees FPreparedKM after using it.
   */
  protected boolean FDestroyPreparedKM;
  /**
   * Filled by writePacketData during a save and emptied again once its length has been taken.
   */
  byte[] FPacketData;
  /**
   * When set, it is used instead of FKeyMaterial by every algorithm except RSA.
   */
  protected TElPublicKeyMaterial FPreparedKM = null;
  protected TElPGPSecretKeyEntity FKey;

  protected TElPublicKeyMaterial FKeyMaterial;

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
        if ((fKeyAlgorithm &0xff) == (int)0x1 || (FKey.getPublicKeyAlgorithm() &0xff) == (int)0x3)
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

}
