package obnorix.SSH.Server;
import org.freepascal.rtl.system;
import obnorix.Base.SBBaseClasses;
import obnorix.Base.SBBufferUtils;
import obnorix.Base.SBDumper;
import obnorix.Base.SBRandom;
import obnorix.Base.SBStrUtils;
import obnorix.Base.SBUtils;
import obnorix.Base.TByteArrayConst;
import obnorix.Base.TSBDumperDetailLevel;
import obnorix.SSH.SBSSHConstants;
import obnorix.SSH.SBSSHUtils;
import obnorix.SSH.TElSSHAuthHandler;
import obnorix.SSH.TElSSHClass;
import obnorix.SSH.TElSSHKey;
import obnorix.SSH.TSSHCloseType;

public class TElSSHServer extends TElSSHClass {
  
  protected boolean FAfterSendKexInit;
  protected int FAuthKeyIndex;
    
  protected boolean FKexInitSent;
  protected int FKexKeyIndex;
  
  protected String FClientCloseReason;
  protected int FUsedServerKeyIndex;
  
  
  protected boolean FNegotiationInProgress;
  
  
  
  
  
  protected final void ssh2ParseClientDisconnect(byte[] pData, int pDataLen){
    int reasonCode;
    int tagOffset;
    byte[] reasonString = new byte[0], languageTag = new byte[0];
    
    if ((SBDumper.dumper() != null) && (SBDumper.dumper().getLevel().fpcOrdinal() != 0)){
      SBDumper.dumper().writeBinary(TSBDumperDetailLevel.ddlDebug, getInternalObjectID(), "SSH", "", "", "SSH2ParseClientDisconnect", pData, 0, pDataLen);
      doDebug("Executing SSH2ParseClientDisconnect", 2);
    };
    
    try{
      try{
        reasonCode = SBSSHUtils.readLength(pData, 1, pDataLen);
        reasonString = SBSSHUtils.readBuffer(pData, 5, pDataLen);
        
        tagOffset = (reasonString != null ? reasonString.length : 0) + 9;
        languageTag = SBSSHUtils.readBuffer(pData, tagOffset, pDataLen);
        
      } catch(Exception ee) {if(SBBaseClasses.defaultExceptionHandler(ee, getInternalObjectID())) throw ee;
        doError(6);
        closeByError(2, "Invalid packet");
        return;
      };
      
      
      FClientCloseReason = decodeString(reasonString);
      
      for(int lastChannel = (FChannels.getCount() - 1), channelIndex = 0; channelIndex <= lastChannel; channelIndex++){
        ((TElSSHServerTunnelConnection) FChannels.getItem(channelIndex)).doClose(TSSHCloseType.ctError);
      }
      
      doError(translateDisconnectReasonCodeToErrorCode(reasonCode));
      doCloseConnection();
    } finally {
      
      byte[][] refArray=new byte[1][]; system.fpc_initialize_array_dynarr(refArray, 0);refArray[0] = languageTag;SBUtils.releaseArray(refArray);languageTag = refArray[0];
      byte[][] refArray1=new byte[1][]; system.fpc_initialize_array_dynarr(refArray1, 0);refArray1[0] = reasonString;SBUtils.releaseArray(refArray1);reasonString = refArray1[0];
    }
  }
  
  protected final void ssh2ParseClientDebug(byte[] pData, int pDataLen){
    byte[] debugInfo = new byte[0];
    int i;
    
    if ((SBDumper.dumper() != null) && (SBDumper.dumper().getLevel().fpcOrdinal() != 0)){
      doDebug("Executing SSH2ParseClientDebug", 2);
    };
    
    if ((FStrictKexMode.fpcOrdinal() != 0) && (FPeerSupportsStrictKex) && (FSSH2State.fpcOrdinal() != 1)){
      doError(6);
      closeByError(2, "Invalid packet");
      return;
    };
    
    try{
      i = SBSSHUtils.readLength(pData, 2, pDataLen);
    } catch(Exception ee) {if(SBBaseClasses.defaultExceptionHandler(ee, getInternalObjectID())) throw ee;
      doError(6);
      closeByError(2, "Invalid packet");
      return;
    };
    
    if ((i + 4) > pDataLen){
      doError(6);
      closeByError(2, "Invalid packet");
      return;
    };
    
    debugInfo = ((byte[])system.fpc_setlength_dynarr_generic(debugInfo, new byte[i], false, true));
    SBBufferUtils.sbMove(pData, 6, debugInfo, 0, i);
    doDataDebug(debugInfo);
    byte[][] refArray=new byte[1][]; system.fpc_initialize_array_dynarr(refArray, 0);refArray[0] = debugInfo;SBUtils.releaseArray(refArray);debugInfo = refArray[0];
  }
  
  protected final void ssh2ParseUnrecognizedMessage(byte[] pData, int pDataLen){
    if ((FStrictKexMode.fpcOrdinal() != 0) && (FPeerSupportsStrictKex) && (FSSH2State.fpcOrdinal() != 1)){
      doError(6);
      closeByError(2, "Invalid packet");
    }
    else {
      ssh2SendUnimplemented(FSSH2ClientSequenceNumber);
    };
  }
  
  
  
  protected final void ssh2SendKexInit(){
    int i;
    int outlen;
    byte[] localSupportedAlgorithms = new byte[0];
    
    if ((SBDumper.dumper() != null) && (SBDumper.dumper().getLevel().fpcOrdinal() != 0)){
      doDebug("Executing SSH2SendKexInit", 2);
      SBDumper.dumper().writeString(TSBDumperDetailLevel.ddlTrace, getInternalObjectID(), "SSH", "", "", "", "");
    };
    
    FOutBuffer[5] = 20; // SSH_MSG_KEXINIT
    // 16-byte random cookie
    for(i = 0; i <= 15; i++){
      FServerCookie[i] = (byte)(SBRandom.sbRndGenerate(255) & 255);
      FOutBuffer[5 + i + 1] = (byte)(0xff & (FServerCookie[i] & 0xff));
    }
    
    try{
      
      localSupportedAlgorithms = writeKexAlgorithms(true);
      SBBufferUtils.sbMove(localSupportedAlgorithms, 0, FOutBuffer, 22, localSupportedAlgorithms != null ? localSupportedAlgorithms.length : 0);
      outlen = 22 + (localSupportedAlgorithms != null ? localSupportedAlgorithms.length : 0);
      
      localSupportedAlgorithms = writeServerHostKeyAlgorithms(true);
      SBBufferUtils.sbMove(localSupportedAlgorithms, 0, FOutBuffer, outlen, localSupportedAlgorithms != null ? localSupportedAlgorithms.length : 0);
      outlen = outlen + (localSupportedAlgorithms != null ? localSupportedAlgorithms.length : 0);
      
      localSupportedAlgorithms = writeEncAlgorithmsCS(true);
      SBBufferUtils.sbMove(localSupportedAlgorithms, 0, FOutBuffer, outlen, localSupportedAlgorithms != null ? localSupportedAlgorithms.length : 0);
      outlen = outlen + (localSupportedAlgorithms != null ? localSupportedAlgorithms.length : 0);
      
      localSupportedAlgorithms = writeEncAlgorithmsSC(true);
      SBBufferUtils.sbMove(localSupportedAlgorithms, 0, FOutBuffer, outlen, localSupportedAlgorithms != null ? localSupportedAlgorithms.length : 0);
      outlen = outlen + (localSupportedAlgorithms != null ? localSupportedAlgorithms.length : 0);
      
      localSupportedAlgorithms = writeMACAlgorithmsCS(true);
      SBBufferUtils.sbMove(localSupportedAlgorithms, 0, FOutBuffer, outlen, localSupportedAlgorithms != null ? localSupportedAlgorithms.length : 0);
      outlen = outlen + (localSupportedAlgorithms != null ? localSupportedAlgorithms.length : 0);
      
      localSupportedAlgorithms = writeMACAlgorithmsSC(true);
      SBBufferUtils.sbMove(localSupportedAlgorithms, 0, FOutBuffer, outlen, localSupportedAlgorithms != null ? localSupportedAlgorithms.length : 0);
      outlen = outlen + (localSupportedAlgorithms != null ? localSupportedAlgorithms.length : 0);
      
      localSupportedAlgorithms = writeCompAlgorithmsCS(true);
      SBBufferUtils.sbMove(localSupportedAlgorithms, 0, FOutBuffer, outlen, localSupportedAlgorithms != null ? localSupportedAlgorithms.length : 0);
      outlen = outlen + (localSupportedAlgorithms != null ? localSupportedAlgorithms.length : 0);
      
      localSupportedAlgorithms = writeCompAlgorithmsSC(true);
      SBBufferUtils.sbMove(localSupportedAlgorithms, 0, FOutBuffer, outlen, localSupportedAlgorithms != null ? localSupportedAlgorithms.length : 0);
      outlen = outlen + (localSupportedAlgorithms != null ? localSupportedAlgorithms.length : 0);
      
      localSupportedAlgorithms = writeLanguagesCS(true);
      SBBufferUtils.sbMove(localSupportedAlgorithms, 0, FOutBuffer, outlen, localSupportedAlgorithms != null ? localSupportedAlgorithms.length : 0);
      outlen = outlen + (localSupportedAlgorithms != null ? localSupportedAlgorithms.length : 0);
      
      localSupportedAlgorithms = writeLanguagesSC(true);
      SBBufferUtils.sbMove(localSupportedAlgorithms, 0, FOutBuffer, outlen, localSupportedAlgorithms != null ? localSupportedAlgorithms.length : 0);
      outlen = outlen + (localSupportedAlgorithms != null ? localSupportedAlgorithms.length : 0);
      
      FOutBuffer[outlen] = 0;
      FOutBuffer[outlen + 1] = 0;
      FOutBuffer[outlen + 2] = 0;
      FOutBuffer[outlen + 3] = 0;
      FOutBuffer[outlen + 4] = 0;
      
      {byte[] oldKexInit=FHandshakeParams.ServerKexInit;int kexInitLen=outlen - 5 + 5;FHandshakeParams.ServerKexInit = ((byte[])system.fpc_setlength_dynarr_generic(oldKexInit, new byte[kexInitLen], false, true));}
      SBBufferUtils.sbMove(FOutBuffer, 5, FHandshakeParams.ServerKexInit, 0, outlen - 5 + 5);
      
      if ((SBDumper.dumper() != null) && (SBDumper.dumper().getLevel().fpcOrdinal() != 0)){
        {String[] message=new String[1]; system.fpc_initialize_array_unicodestring(message,0);message[0] = "";system.fpc_unicodestr_concat(message, "ServerKexInit: ",SBStrUtils.utf8ToStr(FHandshakeParams.ServerKexInit));SBDumper.dumper().writeString(TSBDumperDetailLevel.ddlDebug, getInternalObjectID(), "SSH", "", "", "", message[0]);};
      };
      
      ssh2SendOnTransportLayer(outlen - 5 + 5);
      
      FAfterSendKexInit = true;
      FKexInitSent = true;
      FNegotiationInProgress = true;
    } finally {
      byte[][] refArray1=new byte[1][]; system.fpc_initialize_array_dynarr(refArray1, 0);refArray1[0] = localSupportedAlgorithms;SBUtils.releaseArray(refArray1);localSupportedAlgorithms = refArray1[0];
    }
  }
  
  protected final byte[] getKeyBlob(TElSSHKey key){
    byte[] result = new byte[0];
    byte[] buffer1 = new byte[0];

    result = SBUtils.emptyArray();
        
    // auth handlers get the first chance to build the blob
    for(int handlerIndex = 0; ; handlerIndex++){
      TElSSHAuthHandler authHandler = getAuthHandler(handlerIndex);
      if (authHandler == null) break;
      result = authHandler.getKeyBlob(key);
      if ((result != null ? result.length : 0) > 0) break;
    };

    if ((result != null ? result.length : 0) == 0){
      if ((key.getKeyFormat().fpcOrdinal() == 4) && isX509Algorithm(FSSH2Params.ServerHostKeyAlgorithm)){
        if (!isNewX509Algorithm(FSSH2Params.ServerHostKeyAlgorithm)){
          // first call only queries the certificate size
          byte[][] certRef = new byte[1][];
          system.fpc_initialize_array_dynarr(certRef, 0);
          certRef[0] = result;
          int[] certSize = {0};
          key.getCertificate().saveToBuffer(certRef, certSize);
          byte[] certData = ((byte[])system.fpc_setlength_dynarr_generic(certRef[0], new byte[certSize[0]], false, true));

          byte[][] certRef1 = new byte[1][];
          system.fpc_initialize_array_dynarr(certRef1, 0);
          certRef1[0] = certData;
          int[] certSize1 = {certSize[0]};
          key.getCertificate().saveToBuffer(certRef1, certSize1);
          certData = certRef1[0];
          
          if (key.getCertificate().getPublicKeyAlgorithm() == 0){
            buffer1 = SBUtils.bytesOfString("");
          }
          else if (key.getCertificate().getPublicKeyAlgorithm() == 4){
            buffer1 = SBUtils.bytesOfString("");
          };
          
          result = SBBufferUtils.sbConcatArrays(buffer1, certData);
          {byte[][] refArray=new byte[1][]; system.fpc_initialize_array_dynarr(refArray, 0);refArray[0] = buffer1;SBUtils.releaseArray(refArray);buffer1 = refArray[0];};
          {byte[][] refArray=new byte[1][]; system.fpc_initialize_array_dynarr(refArray, 0);refArray[0] = certData;SBUtils.releaseArray(refArray);certData = refArray[0];};
        }
        else {
          String curveOidString = "";
          byte[] x509OidBuffer = new byte[0], certsAndOCSPs = new byte[0];
          
          if (FSSH2Params.ServerHostKeyAlgorithm == 21){
            result = SBUtils.bytesOfString("");
          }
          else if (FSSH2Params.ServerHostKeyAlgorithm == 22){
            result = SBUtils.bytesOfString("");
          }
          else if (FSSH2Params.ServerHostKeyAlgorithm == 23){
            result = SBUtils.bytesOfString("");
          }
          else if (FSSH2Params.ServerHostKeyAlgorithm >= 24 && FSSH2Params.ServerHostKeyAlgorithm <= 36){
            {String[] curveName=new String[1]; system.fpc_initialize_array_unicodestring(curveName,0);curveName[0] = "";system.fpc_unicodestr_concat(curveName,curveName[0],SBSSHConstants.SSH2CurveIdentifierStrings[key.getCurveID()]);curveOidString = curveName[0];};
            x509OidBuffer = SBUtils.bytesOfString(curveOidString);
            result = SBSSHUtils.writeString(x509OidBuffer, false);
            {byte[][] refArray=new byte[1][]; system.fpc_initialize_array_dynarr(refArray, 0);refArray[0] = x509OidBuffer;SBUtils.releaseArray(refArray);x509OidBuffer = refArray[0];};
          };
          
          certsAndOCSPs = saveCertsAndOCSPs(key);
          result = SBBufferUtils.sbConcatArrays(result, certsAndOCSPs);
          {byte[][] refArray=new byte[1][]; system.fpc_initialize_array_dynarr(refArray, 0);refArray[0] = certsAndOCSPs;SBUtils.releaseArray(refArray);certsAndOCSPs = refArray[0];};
        };
      }
      else {
        if (key.getAlgorithm() == 0){
          // RSA
          byte[] rsaPubExp = SBSSHServer.writeInt(key.getRSAPublicExponent());
          byte[] rsaPubMod = SBSSHServer.writeInt(key.getRSAPublicModulus());
          
          result = SBBufferUtils.sbConcatArrays(TByteArrayConst.assign(SBSSHConstants.SSHKEY_PREFIX_RSA), rsaPubExp, rsaPubMod);

          {byte[][] refArray=new byte[1][]; system.fpc_initialize_array_dynarr(refArray, 0);refArray[0] = rsaPubExp;SBUtils.releaseArray(refArray);rsaPubExp = refArray[0];};
          {byte[][] refArray=new byte[1][]; system.fpc_initialize_array_dynarr(refArray, 0);refArray[0] = rsaPubMod;SBUtils.releaseArray(refArray);rsaPubMod = refArray[0];};
        }
        else if (key.getAlgorithm() == 1){
          // DSS
          byte[] dssP = SBSSHServer.writeInt(key.getDSSP());
          byte[] dssQ = SBSSHServer.writeInt(key.getDSSQ());
          byte[] dssG = SBSSHServer.writeInt(key.getDSSG());
          byte[] dssY = SBSSHServer.writeInt(key.getDSSY());
          
          result = SBBufferUtils.sbConcatArrays(TByteArrayConst.assign(SBSSHConstants.SSHKEY_PREFIX_DSS), dssP, dssQ, dssG, dssY);

          {byte[][] refArray=new byte[1][]; system.fpc_initialize_array_dynarr(refArray, 0);refArray[0] = dssP;SBUtils.releaseArray(refArray);dssP = refArray[0];};
          {byte[][] refArray=new byte[1][]; system.fpc_initialize_array_dynarr(refArray, 0);refArray[0] = dssQ;SBUtils.releaseArray(refArray);dssQ = refArray[0];};
          {byte[][] refArray=new byte[1][]; system.fpc_initialize_array_dynarr(refArray, 0);refArray[0] = dssG;SBUtils.releaseArray(refArray);dssG = refArray[0];};
          {byte[][] refArray=new byte[1][]; system.fpc_initialize_array_dynarr(refArray, 0);refArray[0] = dssY;SBUtils.releaseArray(refArray);dssY = refArray[0];};
        }
        else if (key.getAlgorithm() == 2){
          // ECDSA
          if (key.getCurveID() != 12){
            result = SBBufferUtils.sbConcatArrays(TByteArrayConst.assign(SBSSHConstants.SSHKEY_PREFIX_ECDSA), SBUtils.bytesOfString(SBSSHConstants.SSH2CurveIdentifierStrings[key.getCurveID()]), SBSSHUtils.writeString(SBUtils.bytesOfString(SBSSHConstants.SSH2CurveIdentifierStrings[key.getCurveID()]), false), SBSSHUtils.writeString(SBBufferUtils.sbConcatArrays(SBBufferUtils.getByteArrayFromByte((byte)(4)), key.getECCQX(), key.getECCQY()), false));
          }
          else {
            result = SBBufferUtils.sbConcatArrays(TByteArrayConst.assign(SBSSHConstants.SSHKEY_PREFIX_ECDSA_CURVE25519), SBUtils.bytesOfString(SBSSHConstants.SSH2CurveIdentifierStrings[key.getCurveID()]), SBSSHUtils.writeString(SBUtils.bytesOfString(SBSSHConstants.SSH2CurveIdentifierStrings[key.getCurveID()]), false), SBSSHUtils.writeString(SBBufferUtils.sbConcatArrays(SBBufferUtils.getByteArrayFromByte((byte)(4)), key.getECCQX(), key.getECCQY()), false));
          };
        }
        else if (key.getAlgorithm() == 3){
          if (key.getCurveID() == 12){
            result = SBBufferUtils.sbConcatArrays(TByteArrayConst.assign(SBSSHConstants.SSHKEY_PREFIX_ED25519), SBSSHUtils.writeString(key.getEdPublic(), false));
          }
          else if (key.getCurveID() == 13){
            result = SBBufferUtils.sbConcatArrays(TByteArrayConst.assign(SBSSHConstants.SSHKEY_PREFIX_ED448), SBSSHUtils.writeString(key.getEdPublic(), false));
          };
        };
      };
    };
    return result;
  }
  
  protected final void ssh2InitiateKeyExchange(){
    int keyIndex = 0;
    
    byte[] pubKeyBuffer = new byte[0];
    byte[] pubKexKeyBuffer = new byte[0];
    
    TElSSHKey key;
    int reqlen;
    
    if ((SBDumper.dumper() != null) && (SBDumper.dumper().getLevel().fpcOrdinal() != 0)){
      SBDumper.dumper().writeString(TSBDumperDetailLevel.ddlTrace, getInternalObjectID(), "SSH", "", "", "SSH2InitiateKeyExchange", "");
    };
    
    if ((FSSH2Params.KexAlgorithm == 4) || (FSSH2Params.KexAlgorithm == 5)){  // RSA key exchange
    
      if ((getKeyStorage() != null) && (getKexKeyStorage() != null)){
        try{
          keyIndex = findKeyByAlgorithm(tElSSHClass$PublicKeyAlgorithm$public$getter$1052());
          key = getKeyStorage().getKey(keyIndex);
          FUsedServerKeyIndex = keyIndex;
        } catch(Exception ee) {if(SBBaseClasses.defaultExceptionHandler(ee, getInternalObjectID())) throw ee;
          doError(103);
          closeByError(3, "Key exchange failed");
          return;
        };
        
        try{
          FAuthKeyIndex = keyIndex;
          pubKeyBuffer = getKeyBlob(key);
          
          if (FSSH2Params.KexAlgorithm != 4){
            reqlen = 2048;
          }
          else {
            reqlen = 1024;
          };
          
          // first RSA key of at least reqlen bits
          int lastKexKey = getKexKeyStorage().getCount() - 1;
          keyIndex = -1;
          for(int kexIndex = 0; kexIndex <= lastKexKey; kexIndex++){
            if ((getKexKeyStorage().getKey(kexIndex).getAlgorithm() == 0) && (getKexKeyStorage().getKey(kexIndex).getBits() >= reqlen)){
              keyIndex = kexIndex;
              break;
            };
          }
          
          if (keyIndex != -1){
            FKexKeyIndex = keyIndex;
            pubKexKeyBuffer = getKeyBlob(getKexKeyStorage().getKey(keyIndex));
            
            byte[] addBuffer0 = SBBufferUtils.getByteArrayFromDWordBE(pubKeyBuffer != null ? pubKeyBuffer.length : 0);
            byte[] addBuffer1 = SBBufferUtils.sbConcatArrays(addBuffer0, pubKeyBuffer);
            
            FHandshakeParams.PubHostKey = addBuffer1;
            {byte[][] refArray=new byte[1][]; system.fpc_initialize_array_dynarr(refArray, 0);refArray[0] = addBuffer0;SBUtils.releaseArray(refArray);addBuffer0 = refArray[0];};
            ssh2SendKexRSAPubKey(pubKeyBuffer, pubKexKeyBuffer);
          }
          else {
            doError(103);
            closeByError(3, "Key exchange failed");
          };
        } finally {
          byte[][] refArray=new byte[1][]; system.fpc_initialize_array_dynarr(refArray, 0);refArray[0] = pubKeyBuffer;SBUtils.releaseArray(refArray);pubKeyBuffer = refArray[0];
          byte[][] refArray1=new byte[1][]; system.fpc_initialize_array_dynarr(refArray1, 0);refArray1[0] = pubKexKeyBuffer;SBUtils.releaseArray(refArray1);pubKexKeyBuffer = refArray1[0];
        }
      }
      else {
        doError(103);
        closeByError(3, "Key exchange failed");
      };
    };
  }
  
}
