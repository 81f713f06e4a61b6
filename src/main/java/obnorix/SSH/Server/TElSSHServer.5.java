package obnorix.SSH.Server;
import org.freepascal.rtl.TObject;
import org.freepascal.rtl.system;
import obnorix.Base.SBBufferUtils;
import obnorix.Base.SBConstants;
import obnorix.Base.SBDumper;
import obnorix.Base.SBStrUtils;
import obnorix.Base.SBUtils;
import obnorix.Base.SBZlib;
import obnorix.Base.TByteArrayConst;
import obnorix.Base.TElAEADChaCha20Poly1305SymmetricCrypto;
import obnorix.Base.TSBDumperDetailLevel;
import obnorix.Base.TSBPoly1305Mode;
import obnorix.Base.TSBZLibOutputFunc;
import obnorix.SSH.SBSSHConstants;
import obnorix.SSH.TElSSHClass;
import obnorix.SSH.TElSSHTunnelConnection;

public class TElSSHServer extends TElSSHClass
{

  protected byte[] FClientSoftwareName;
  protected byte[] FDecompressionBuffer;

  protected final boolean ssh2DecryptPacket(byte[] buffer, int offset,
      byte[][] aOutput, int aOutputOffset, int length)
  {
    $SBSSHServer$$_fpc_nestedvars$534 nestedVars = new $SBSSHServer$$_fpc_nestedvars$534();

    boolean result;
    int cipherSize;
    int decLen;
    byte[] Ciphertext = new byte[16];
    byte[] decData;
    int i;
    byte[] AuthData;
    byte[] Nonce;
    byte[] LocalDecData;
    byte[][] __holder;

    Nonce = new byte[0];
    AuthData = new byte[0];
    LocalDecData = new byte[0];

    nestedVars.$self = this;

    result = true;
    decData = new byte[0];
    // A negative length, algorithm 14, or no input crypto returns true without writing aOutput.
    if (length < 0)
      return result;

    if (SBDumper.dumper() != null
        && SBDumper.dumper().getLevel().fpcOrdinal() != 0)
      ((TElSSHServer) nestedVars.$self).doDebug(
          "Executing SSH2DecryptPacket", 2);

    if (((TElSSHServer) nestedVars.$self).FEncryptionAlgorithmCS == 14
        || ((TElSSHServer) nestedVars.$self).FInputCrypto == null)
      return result;

    try
    {
      // ChaCha20-Poly1305 ciphers
      if (((TElSSHServer) nestedVars.$self).FEncryptionAlgorithmCS == 35
          || ((TElSSHServer) nestedVars.$self).FEncryptionAlgorithmCS == 36)
      {
        Nonce = $ssh2DecryptPacket$1936$generateRemoteChaChaAEADNonce(nestedVars);

        // A 4-byte call decrypts only the packet length with FInputCrypto1; any other length is
        // the body. The length call also sets the AAD on FInputCrypto, so it must come before the
        // body call for the same packet.
        if (length != 4)
        {
          ((TElSSHServer) nestedVars.$self).FInputCrypto.setNonce(Nonce);
          // Algorithm 36 uses the OpenSSH Poly1305 mode; 35 uses the default mode.
          if (((TElSSHServer) nestedVars.$self).FEncryptionAlgorithmCS != 36)
            ((TElAEADChaCha20Poly1305SymmetricCrypto) ((TElSSHServer) nestedVars.$self).FInputCrypto).setPoly1305Mode(
                TSBPoly1305Mode.pmDefault);
          else
            ((TElAEADChaCha20Poly1305SymmetricCrypto) ((TElSSHServer) nestedVars.$self).FInputCrypto).setPoly1305Mode(
                TSBPoly1305Mode.pmOpenSSH);
          // The body length includes the MAC digest size for MacAlgorithmCS. For example, 52 bytes
          // with a 16-byte digest gives cipherSize 36, and 35 bytes are copied out after the
          // padding byte.
          cipherSize = length
              - SBSSHConstants.SSH2MacDigestSizes[((TElSSHServer) nestedVars.$self).FSSH2Params.MacAlgorithmCS];
          LocalDecData = (byte[]) system.fpc_setlength_dynarr_generic(LocalDecData,
              new byte[cipherSize], false, true);

          SBBufferUtils.sbMove(buffer, offset, LocalDecData, 0, cipherSize);
          // the 16-byte tag follows the encrypted data
          SBBufferUtils.sbMove(buffer, offset + cipherSize, Ciphertext, 0, 16);
          ((TElAEADChaCha20Poly1305SymmetricCrypto) ((TElSSHServer) nestedVars.$self).FInputCrypto).setTag(Ciphertext);
          decData = (byte[]) system.fpc_setlength_dynarr_generic(decData,
              new byte[cipherSize], false, true);

          try
          {
            __holder = new byte[][]{decData};
            i = ((TElSSHServer) nestedVars.$self).FInputCrypto.decryptUpdate(LocalDecData, 0,
                cipherSize, __holder, 0, cipherSize);
            decData = __holder[0];
            ((TElSSHServer) nestedVars.$self).FPaddingSize = (int) ((decData[0]) & 0xFF & 0xFF);
            decData = (byte[]) system.fpc_setlength_dynarr_generic(decData,
                new byte[i], false, true);
            SBBufferUtils.sbMove(decData, 1, aOutput[0], aOutputOffset, i - 1);
            result = true;
          }
          catch (Exception __ee)
          {
            if (SBDumper.dumper() != null
                && SBDumper.dumper().getLevel().fpcOrdinal() != 0)
              SBDumper.dumper().writeException(TSBDumperDetailLevel.ddlDebug,
                  ((TElSSHServer) nestedVars.$self).getInternalObjectID(),
                  "SSHServer", "SBSSHServer", "TElSSHServer",
                  "SSH2DecryptPacket", __ee);

            result = false;
          }
          return result;
        }
        // With no FInputCrypto1, the length is not decrypted, but true is still returned.
        if (((TElSSHServer) nestedVars.$self).FInputCrypto1 == null)
          return result;
        ((TElSSHServer) nestedVars.$self).FInputCrypto1.setNonce(Nonce);
        // The four raw, still-encrypted length bytes become the AAD for the body decryption.
        AuthData = (byte[]) system.fpc_setlength_dynarr_generic(AuthData,
            new byte[4], false, true);

        SBBufferUtils.sbMove(buffer, offset, AuthData, 0,
            (AuthData != null ? AuthData.length : 0));
        ((TElAEADChaCha20Poly1305SymmetricCrypto) ((TElSSHServer) nestedVars.$self).FInputCrypto).setAAD(AuthData);
        decData = (byte[]) system.fpc_setlength_dynarr_generic(decData,
            new byte[length], false, true);

        __holder = new byte[][]{decData};
        decLen = ((TElSSHServer) nestedVars.$self).FInputCrypto1.decryptUpdate(buffer,
            offset, length, __holder, 0, length);
        decData = __holder[0];
        SBBufferUtils.sbMove(decData, 0, aOutput[0], aOutputOffset, decLen);
        return result;
      }

      // In this path the whole output is copied, padding byte included, and FPaddingSize is not
      // updated.
      if (((TElSSHServer) nestedVars.$self).FEncryptionAlgorithmCS != 31
          && ((TElSSHServer) nestedVars.$self).FEncryptionAlgorithmCS != 32
          && ((TElSSHServer) nestedVars.$self).FEncryptionAlgorithmCS != 33
          && ((TElSSHServer) nestedVars.$self).FEncryptionAlgorithmCS != 34)
      {
        decData = (byte[]) system.fpc_setlength_dynarr_generic(
            decData, new byte[length], false, true);

        __holder = new byte[][]{decData};
        i = ((TElSSHServer) nestedVars.$self).FInputCrypto.decryptUpdate(buffer, offset,
            length, __holder, 0, length);
        decData = __holder[0];
        SBBufferUtils.sbMove(decData, 0, aOutput[0], aOutputOffset, i);
        return result;
      }

      // AEAD ciphers
      if (length < 16)
        return result;

      // Algorithms 31 and 32 use the plain remote nonce; 33 and 34 use the OpenSSH form.
      if (((TElSSHServer) nestedVars.$self).FEncryptionAlgorithmCS != 31
          && ((TElSSHServer) nestedVars.$self).FEncryptionAlgorithmCS != 32)
        Nonce = $ssh2DecryptPacket$1936$generateRemoteAEADNonce_OpenSSH(nestedVars);
      else
        Nonce = $ssh2DecryptPacket$1936$generateRemoteAEADNonce(nestedVars);

      // The AAD is the ciphertext length minus the tag, written as four bytes by swapUInt32.
      decLen = length - ((TElSSHServer) nestedVars.$self).FInputCrypto.getTagSize();
      __holder = new byte[][]{AuthData};
      SBUtils.swapUInt32(decLen, __holder);
      AuthData = __holder[0];
      ((TElSSHServer) nestedVars.$self).FInputCrypto.setNonce(Nonce);
      decData = new byte[0];

      // first call only determines the output size
      __holder = new byte[][]{decData};
      // This call only sizes the output; the second call decrypts into a buffer of that size.
      decLen = ((TElSSHServer) nestedVars.$self).FInputCrypto.decryptAEAD(AuthData, 0,
          (AuthData != null ? AuthData.length : 0), buffer, offset, length,
          __holder, 0, 0);
      decData = __holder[0];
      decData = (byte[]) system.fpc_setlength_dynarr_generic(decData,
          new byte[decLen], false, true);

      __holder = new byte[][]{decData};
      i = ((TElSSHServer) nestedVars.$self).FInputCrypto.decryptAEAD(AuthData, 0,
          (AuthData != null ? AuthData.length : 0), buffer, offset, length,
          __holder, 0, decLen);
      decData = __holder[0];
      // The finally block still releases buffers on this early false return.
      if (i < 0)
        return false;

      ((TElSSHServer) nestedVars.$self).FPaddingSize = (int) ((decData[0]) & 0xFF & 0xFF);
      decData = (byte[]) system.fpc_setlength_dynarr_generic(
          decData, new byte[i], false, true);

      SBBufferUtils.sbMove(decData, 1, aOutput[0], aOutputOffset, i - 1);

      result = true;
    }
    finally
    {
      byte[][] __temp1 = new byte[][]{decData};
      SBUtils.releaseArray(__temp1);
      decData = __temp1[0];
      byte[][] __temp2 = new byte[][]{Nonce};
      SBUtils.releaseArray(__temp2);
      Nonce = __temp2[0];
      byte[][] __temp3 = new byte[][]{AuthData};
      SBUtils.releaseArray(__temp3);
      AuthData = __temp3[0];
    }
    return result;
  }

  protected final void ssh2CompressPacket(byte[] aData, byte[][] aOutput,
      int[] aOutputLen)
  {
    byte[] buffer;
    int resLen;

    buffer = new byte[0];

    if (SBDumper.dumper() != null
        && SBDumper.dumper().getLevel().fpcOrdinal() != 0)
      doDebug("Executing SSH2CompressPacket", 2);

    try
    {
      // The buffer gets 255 spare bytes so that data which does not shrink still fits; 100 input
      // bytes get a 355-byte buffer.
      buffer = (byte[]) system.fpc_setlength_dynarr_generic(buffer,
          new byte[(aData != null ? aData.length : 0) + 255], false, true);

      resLen = (aData != null ? aData.length : 0) + 255;
      byte[][] __bufHolder = new byte[][]{buffer};
      // resLen goes in as the buffer capacity and comes back as the number of compressed bytes.
      int[] __lenHolder = new int[]{resLen};
      SBZlib.compress(
          FSSH2CompressionCtx, aData, (aData != null ? aData.length : 0),
          __bufHolder, __lenHolder);
      buffer = __bufHolder[0];
      resLen = __lenHolder[0];
      aOutput[0] = (byte[]) system.fpc_setlength_dynarr_generic(aOutput[0],
          new byte[resLen], false, true);
      SBBufferUtils.sbMove(buffer, 0, aOutput[0], 0, resLen);
      aOutputLen[0] = resLen;
    }
    finally
    {
      byte[][] __temp4 = new byte[][]{buffer};
      SBUtils.releaseArray(__temp4);
      buffer = __temp4[0];
    }
  }

  /**
   * Each decompressed chunk is appended to FDecompressionBuffer. This callback always returns
   * true.
   */
  protected final boolean decomprFunc(byte[] aData, int aDataLen,
      TObject aUserInfo)
  {
    int offset;

    offset = (FDecompressionBuffer != null ? FDecompressionBuffer.length : 0);
    FDecompressionBuffer = (byte[]) system.fpc_setlength_dynarr_generic(
        FDecompressionBuffer, new byte[offset + aDataLen], false, true);

    SBBufferUtils.sbMove(aData, 0, FDecompressionBuffer, offset, aDataLen);
    return true;
  }

  protected final void ssh2DecompressPacket(byte[] aData, int aDataLen)
      throws ClassNotFoundException
  {
    // The buffer is cleared first, so it holds only this packet's decompressed data.
    FDecompressionBuffer = new byte[0];

    SBZlib.decompressEx(FSSH2DecompressionCtx, aData, aDataLen,
        new TSBZLibOutputFunc(this, "decomprFunc", new Class[]{
            Class.forName("[B"), int.class, TObject.class}),
        null);
  }

  @Override
  protected void closeTunnel(TElSSHTunnelConnection aTunnel,
      boolean aEvListCount)
  {

    if (SBDumper.dumper() != null
        && SBDumper.dumper().getLevel().fpcOrdinal() != 0)
      doDebug("Executing CloseTunnel", 2);

    // The cast fails with ClassCastException unless the tunnel is a TElSSHServerTunnelConnection.
    ssh2CloseTunnel((TElSSHServerTunnelConnection) aTunnel, aEvListCount);
  }

  protected final void parseClientIdentificationString(byte[] data, int len)
  {
    byte[] c;
    int p;

    p = 0;
    byte[] tmp = new byte[0];

    if (SBDumper.dumper() != null
        && SBDumper.dumper().getLevel().fpcOrdinal() != 0)
    {
      doDebug("Executing ParseClientIdentificationString", 2);
      SBDumper.dumper().writeBinary(TSBDumperDetailLevel.ddlDebug,
          getInternalObjectID(), "SSH", "SBSSHServer", "TElSSHServer",
          "ParseClientIdentificationString", data, 0, len);
    }

    c = new byte[0];

    // Lines shorter than 8 bytes are rejected with error 1.
    if (len >= 8)
    {
      tmp = (byte[]) system.fpc_setlength_dynarr_generic(tmp, new byte[len
          - 4], false, true);

      // The search starts after the first four bytes. p is therefore an offset from data[4], and
      // also the length of the version text.
      SBBufferUtils.sbMove(data, 4, tmp, 0, len - 4);
      p = SBStrUtils
          .memPos(TByteArrayConst.assign(SBConstants.DashByteArray),
              SBUtils.constLength(SBConstants.DashByteArray), tmp, len - 4);
      byte[][] __temp5 = new byte[][]{tmp};
      SBUtils.releaseArray(__temp5);
      tmp = __temp5[0];

      if (p >= 0)
      {
        c = (byte[]) system.fpc_setlength_dynarr_generic(c, new byte[p],
            false, true);

        try
        {
          SBBufferUtils.sbMove(data, 4, c, 0, p);
          // Only the two supported protocol versions are accepted; anything else raises error 2.
          // The finally block still releases c.
          if (!(SBBufferUtils.compareContent(c,
              SBSSHConstants.SSH_CONST_BUF_VERSION_STR_199) || SBBufferUtils
              .compareContent(c, SBSSHConstants.SSH_CONST_BUF_VERSION_STR_200)))
          {
            doError(2);
            return;
          }

          // the software name follows the dash after the protocol version
          len -= p + 5;
          if (len >= 0)
          {
            FClientSoftwareName = (byte[]) system.fpc_setlength_dynarr_generic(
                FClientSoftwareName, new byte[len], false, true);

            SBBufferUtils.sbMove(data, p + 5, FClientSoftwareName, 0, len);
            // The stored version string is rebuilt from SSH_IDENTIFIER, not copied from the first
            // four received bytes.
            FHandshakeParams.ClientVersionString = SBBufferUtils
                .sbConcatArrays(
                    TByteArrayConst
                        .assign(SBSSHConstants.SSH_IDENTIFIER),
                    c,
                    TByteArrayConst
                        .assign(SBConstants.DashByteArray),
                    FClientSoftwareName);

            if (SBDumper.dumper() != null
                && SBDumper.dumper().getLevel().fpcOrdinal() != 0)
            {
              doDebug("Client Identification Line received", 2);
              String[] __tempStr1 = new String[1];
              system.fpc_initialize_array_unicodestring(__tempStr1, 0);
              __tempStr1[0] = "";
              system.fpc_unicodestr_concat(__tempStr1, "Version=",
                  SBStrUtils.utf8ToStr(c));
              doDebug(__tempStr1[0], 2);
              String[] __tempStr2 = new String[1];
              system.fpc_initialize_array_unicodestring(__tempStr2, 0);
              __tempStr2[0] = "";
              system.fpc_unicodestr_concat(__tempStr2, "ClientName=",
                  SBStrUtils.utf8ToStr(FClientSoftwareName));
              doDebug(__tempStr2[0], 2);
            }
          }
          else
          {
            doError(2);
          }
        }
        finally
        {
          byte[][] __temp6 = new byte[][]{c};
          SBUtils.releaseArray(__temp6);
          c = __temp6[0];
        }
      }
      else
      {
        // A missing dash after the prefix raises error 1.
        doError(1);
      }
    }
    else
    {
      doError(1);
    }
  }
}
