package obnorix.SSH.Server;

import org.freepascal.rtl.FpcBaseProcVarType;
import obnorix.Base.SBBaseClasses;
import obnorix.Base.SBBufferUtils;
import obnorix.Base.SBDumper;
import obnorix.Base.SBStrUtils;
import obnorix.Base.SBUtils;
import obnorix.Base.TElBits;
import obnorix.Base.TElStringList;
import obnorix.Base.TElStringTokenizer;
import obnorix.Base.TSBBoolean;
import obnorix.Base.TSBDumperDetailLevel;
import obnorix.Base.TSBString;
import obnorix.SSH.SBSSHConstants;
import obnorix.SSH.SBSSHUtils;
import obnorix.SSH.TElSSHClass;

/**
 * Server side of the SSH connection. It handles client authentication requests and the banners and
 * replies that go with them.
 */
public class TElSSHServer extends TElSSHClass
{
  protected boolean FAfterSendKexInit;

  protected boolean FKexInitSent;

  protected TSSHAuthBannerEvent FOnAuthBanner = new TSSHAuthBannerEvent();

  protected TSSHAuthKeyboardEvent FOnAuthKeyboard = new TSSHAuthKeyboardEvent();

  /**
   * Filled by the keyboard handler with the prompts for one round. It is cleared before each call.
   */
  protected TElStringList FKeyboardRequests;

  protected TSBSSHBannerSendStage FBannerSendStage;

  /**
   * Parses a user authentication request from ABuffer[0..ASize). The user, service and method
   * fields are read first, then the fields for that method. Every path either sends exactly one
   * success, failure, PK_OK, change-request or info-request reply, or closes the connection.
   */
  protected final void ssh2ParseClientUserauthRequest(byte[] ABuffer, int ASize)
  {
    byte[] kbLang = new byte[0];
    byte[] kbSubmeth = new byte[0];
    TSBString paramName = new TSBString();
    TSBString paramValue = new TSBString();
    TSBBoolean isChReq = new TSBBoolean();
    byte[] s8 = new byte[0];
    byte[] s2 = new byte[0];
    byte[] s3 = new byte[0];
    byte[] s4 = new byte[0];
    byte[] s5 = new byte[0];
    byte[] s7 = new byte[0];
    byte[] s9 = new byte[0];
    byte[] s11 = new byte[0];
    // The packet is dumped up to ASize only when a dumper exists with a nonzero level.
    if ((SBDumper.dumper() != null) && (SBDumper.dumper().getLevel().fpcOrdinal() != 0))
    {
      doDebug("Executing SSH2ParseClientUserauthRequest", 2);
      SBDumper.dumper().writeBinary(TSBDumperDetailLevel.ddlDebug, getInternalObjectID(), "SSH", "SBSSHServer", "TElSSHServer", "SSH2ParseClientUserauthRequest", ABuffer, 0, ASize);
    }
    try
    {
      // Reading starts at 1 to skip the message code byte. Each SSH string field is a 4-byte
      // length plus its bytes, so the offset moves by 4 + length. A null result counts as length
      // 0.
      int offset = 1;
      try
      {
        s8 = SBSSHUtils.readBuffer(ABuffer, offset, ASize);
        offset += 4 + (s8 != null ? s8.length : 0);
        s2 = SBSSHUtils.readBuffer(ABuffer, offset, ASize);
        offset += 4 + (s2 != null ? s2.length : 0);
        s3 = SBSSHUtils.readBuffer(ABuffer, offset, ASize);
        offset += 4 + (s3 != null ? s3.length : 0);
      }
      catch (java.lang.Exception e)
      {
        // If the shared handler claims the exception, it is rethrown. Otherwise the packet is
        // treated as malformed, the connection is closed, and nothing is sent.
        if (SBBaseClasses.defaultExceptionHandler(e, getInternalObjectID()))
          throw e;
        doError(6);
        closeByError(2, "Invalid packet");
        return;
      }
      FUserName = decodeString(s8);
      // The method is stored before the service check, so it is updated even when the request is
      // rejected.
      FSSH2LastUserauthMethod = SBSSHServer.lookupAuthMethod(s3);

      if (SBBufferUtils.compareContent(s2, SBSSHConstants.SSH_CONST_BUF_SSH_CONNECTION))
      {
        // Checking whether authentication is allowed
        if (doAuthAttempt(FUserName, FSSH2LastUserauthMethod))
        {
          switch (FSSH2LastUserauthMethod)
          {
            case 4: // password
              boolean fChangeReq = false;
              try
              {
                // The flag is one byte on the wire, which is why the offset moves by only 1.
                fChangeReq = SBSSHUtils.readBoolean(ABuffer, offset, ASize);
                offset++;
                s4 = SBSSHUtils.readBuffer(ABuffer, offset, ASize);
                offset += 4 + (s4 != null ? s4.length : 0);
              }
              catch (java.lang.Exception e)
              {
                if (SBBaseClasses.defaultExceptionHandler(e, getInternalObjectID()))
                  throw e;
                doError(6);
                closeByError(2, "Invalid packet");
                return;
              }
              FPassword = decodeString(s4);

              if (fChangeReq)
              {
                // s6 keeps the old password. After the next read, FPassword holds the new one, and
                // both go to doAuthPasswordChange.
                String s6 = FPassword;
                try
                {
                  // The new password is the last field, so the offset is not advanced. The same
                  // holds for s11 and kbSubmeth.
                  s9 = SBSSHUtils.readBuffer(ABuffer, offset, ASize);
                }
                catch (java.lang.Exception e)
                {
                  if (SBBaseClasses.defaultExceptionHandler(e, getInternalObjectID()))
                    throw e;
                  doError(6);
                  closeByError(2, "Invalid packet");
                  return;
                }

                FPassword = decodeString(s9);

                if (doAuthPasswordChange(FUserName, s6, FPassword))
                {
                  if (!doFurtherAuthNeeded(FUserName))
                  {
                    doAuthSucceeded(FSSH2LastUserauthMethod);
                    ssh2SendUserauthSuccess();
                    doOpenConnection();

                    // Every success path clears both key-exchange flags. A new success branch must
                    // do the same.
                    FKexInitSent = false;
                    FAfterSendKexInit = false;
                  }
                  else
                  {
                    // The user is accepted, but more methods are still required, so failure is
                    // sent with the partial-success flag set.
                    ssh2SendUserauthFailure(ssh2FormatSupportedAuthTypes(), true);
                  }
                }
                else
                {
                  FpcBaseProcVarType equ20;
                  equ20 = FOnAuthBanner;
                  // On a failed check, the banner is sent only when a banner handler is assigned
                  // and the stage ordinal is 2. All later failure branches follow this rule.
                  if ((equ20.method.code != null) && (FBannerSendStage.fpcOrdinal() == 2))
                    ssh2SendUserauthBanner();
                  ssh2SendUserauthFailure(ssh2FormatSupportedAuthTypes(), false);
                }
              }
              else
              {
                if (doAuthPassword(FUserName, FPassword, isChReq))
                {
                  // isChReq is set by doAuthPassword. When true, the server asks for a password
                  // change instead of reporting success, even though the check passed.
                  if (TSBBoolean.assign(isChReq))
                    ssh2SendUserauthChangePwdReq();
                  else
                  {
                    if (!doFurtherAuthNeeded(FUserName))
                    {
                      doAuthSucceeded(FSSH2LastUserauthMethod);
                      ssh2SendUserauthSuccess();
                      doOpenConnection();

                      FKexInitSent = false;
                      FAfterSendKexInit = false;
                    }
                    else
                    {
                      ssh2SendUserauthFailure(ssh2FormatSupportedAuthTypes(), true);
                    }
                  }
                }
                else
                {
                  FpcBaseProcVarType equ23;
                  equ23 = FOnAuthBanner;
                  if ((equ23.method.code != null) && (FBannerSendStage.fpcOrdinal() == 2))
                    ssh2SendUserauthBanner();
                  ssh2SendUserauthFailure(ssh2FormatSupportedAuthTypes(), false);
                }
              }

              break;
            case 2: // publickey
              boolean okFirst = false;

              try
              {
                okFirst = SBSSHUtils.readBoolean(ABuffer, offset, ASize);
                offset++;
                FSSH2UserauthAlgName = SBSSHUtils.readBuffer(ABuffer, offset, ASize);
                offset += 4 + (FSSH2UserauthAlgName != null ? FSSH2UserauthAlgName.length : 0);
                FSSH2UserauthKeyBlob = SBSSHUtils.readBuffer(ABuffer, offset, ASize);
                offset += 4 + (FSSH2UserauthKeyBlob != null ? FSSH2UserauthKeyBlob.length : 0);
              }
              catch (java.lang.Exception e)
              {
                if (SBBaseClasses.defaultExceptionHandler(e, getInternalObjectID()))
                  throw e;
                doError(6);
                closeByError(2, "Invalid packet");
                return;
              }

              if (doAuthPublicKey(FUserName, FSSH2UserauthKeyBlob))
              {
                // With the flag false, the client is only asking whether the key is acceptable. No
                // signature is read, and a PK_OK reply is sent.
                if (!okFirst)
                  ssh2SendUserauthPkOk();
                else
                {
                  try
                  {
                    s11 = SBSSHUtils.readBuffer(ABuffer, offset, ASize);
                  }
                  catch (java.lang.Exception e)
                  {
                    if (SBBaseClasses.defaultExceptionHandler(e, getInternalObjectID()))
                      throw e;
                    doError(6);
                    closeByError(2, "Invalid packet");
                    return;
                  }

                  // The publickey signature check passes empty client user and host values and
                  // true. The hostbased path passes s7, s5 and false.
                  if (ssh2ValidateUserauthSignature(s8, s2, FSSH2UserauthAlgName, FSSH2UserauthKeyBlob, s11, SBUtils.bytesOfString(""), SBUtils.bytesOfString(""), true))
                  {
                    if (!doFurtherAuthNeeded(FUserName))
                    {
                      doAuthSucceeded(FSSH2LastUserauthMethod);
                      ssh2SendUserauthSuccess();
                      doOpenConnection();

                      FKexInitSent = false;
                      FAfterSendKexInit = false;
                    }
                    else
                    {
                      ssh2SendUserauthFailure(ssh2FormatSupportedAuthTypes(), true);
                    }
                  }
                  else
                  {
                    FpcBaseProcVarType equ28;
                    equ28 = FOnAuthBanner;
                    if ((equ28.method.code != null) && (FBannerSendStage.fpcOrdinal() == 2))
                      ssh2SendUserauthBanner();
                    ssh2SendUserauthFailure(ssh2FormatSupportedAuthTypes(), false);
                  }
                }
              }
              else
              {
                FpcBaseProcVarType equ26;
                equ26 = FOnAuthBanner;
                if ((equ26.method.code != null) && (FBannerSendStage.fpcOrdinal() == 2))
                  ssh2SendUserauthBanner();
                ssh2SendUserauthFailure(ssh2FormatSupportedAuthTypes(), false);
              }

              break;
            case 8: // hostbased
              try
              {
                FSSH2UserauthAlgName = SBSSHUtils.readBuffer(ABuffer, offset, ASize);
                offset += 4 + (FSSH2UserauthAlgName != null ? FSSH2UserauthAlgName.length : 0);
                FSSH2UserauthKeyBlob = SBSSHUtils.readBuffer(ABuffer, offset, ASize);
                offset += 4 + (FSSH2UserauthKeyBlob != null ? FSSH2UserauthKeyBlob.length : 0);
                s5 = SBSSHUtils.readBuffer(ABuffer, offset, ASize);
                offset += 4 + (s5 != null ? s5.length : 0);
                s7 = SBSSHUtils.readBuffer(ABuffer, offset, ASize);
                offset += 4 + (s7 != null ? s7.length : 0);
                s11 = SBSSHUtils.readBuffer(ABuffer, offset, ASize);
              }
              catch (java.lang.Exception e)
              {
                if (SBBaseClasses.defaultExceptionHandler(e, getInternalObjectID()))
                  throw e;
                doError(6);
                closeByError(2, "Invalid packet");
                return;
              }

              FClientUserName = decodeString(s7);
              // The host name uses the default encoding, while the client user name goes through
              // decodeString like the other names.
              FClientHostName = SBStrUtils.defEncodingToStr(s5);

              if (doAuthHostbased(FUserName, FClientUserName, FClientHostName, FSSH2UserauthKeyBlob))
              {
                if (ssh2ValidateUserauthSignature(s8, s2, FSSH2UserauthAlgName, FSSH2UserauthKeyBlob, s11, s7, s5, false))
                {
                  if (!doFurtherAuthNeeded(FUserName))
                  {
                    doAuthSucceeded(FSSH2LastUserauthMethod);
                    ssh2SendUserauthSuccess();
                    doOpenConnection();

                    FKexInitSent = false;
                    FAfterSendKexInit = false;
                  }
                  else
                  {
                    ssh2SendUserauthFailure(ssh2FormatSupportedAuthTypes(), true);
                  }
                }
                else
                {
                  FpcBaseProcVarType equ28;
                  equ28 = FOnAuthBanner;
                  if ((equ28.method.code != null) && (FBannerSendStage.fpcOrdinal() == 2))
                      ssh2SendUserauthBanner();
                  ssh2SendUserauthFailure(ssh2FormatSupportedAuthTypes(), false);
                }
              }
              else
              {
                FpcBaseProcVarType equ26;
                equ26 = FOnAuthBanner;
                if ((equ26.method.code != null) && (FBannerSendStage.fpcOrdinal() == 2))
                  ssh2SendUserauthBanner();
                ssh2SendUserauthFailure(ssh2FormatSupportedAuthTypes(), false);
              }

              break;
            case 16: // keyboard-interactive
              FpcBaseProcVarType equ15;
              equ15 = FOnAuthKeyboard;
              // Without a keyboard handler, the method always fails and its fields are not read.
              if (equ15.method.code != null)
              {
                try
                {
                  kbLang = SBSSHUtils.readBuffer(ABuffer, offset, ASize);
                  offset += 4 + (kbLang != null ? kbLang.length : 0);
                  kbSubmeth = SBSSHUtils.readBuffer(ABuffer, offset, ASize);
                }
                catch (java.lang.Exception e)
                {
                  if (SBBaseClasses.defaultExceptionHandler(e, getInternalObjectID()))
                    throw e;
                  doError(6);
                  closeByError(2, "Invalid packet");
                  return;
                }

                TElStringList methods;
                int mask;
                TElStringTokenizer tokenizer = new TElStringTokenizer();
                try
                {
                  // Submethods are a comma list. Empty tokens are dropped and spaces trimmed, so
                  // "a, ,b" gives two entries.
                  tokenizer.setDelimiters(",");
                  tokenizer.setReturnEmptyTokens(false);
                  tokenizer.setTrimSpaces(true);
                  tokenizer.setSourceString(SBUtils.stringOfBytes(kbSubmeth));
                  methods = tokenizer.getAll();
                }
                finally
                {
                  // The tokenizer is freed even if reading fails. The list it returned is freed in
                  // the later finally block.
                  Object[] a = new Object[1];
                  a[0] = tokenizer;
                  SBUtils.freeAndNil(a);
                  tokenizer = (TElStringTokenizer)a[0];
                }

                TElBits responseMask = new TElBits();
                // Requests left from an earlier round are cleared, so the list holds only what
                // this handler call adds.
                FKeyboardRequests.clear();
                try
                {
                  FpcBaseProcVarType equ27;
                  equ27 = FOnAuthKeyboard;
                  if (equ27.method.code != null)
                  {
                    FOnAuthKeyboard.invoke(this, FUserName, methods, paramName, paramValue, FKeyboardRequests, responseMask);
                    mask = responseMask.getSize();
                    responseMask.setSize(FKeyboardRequests.getCount());
                    // Example: if the handler sized responseMask to 2 and added 4 requests, the
                    // mask grows to 4 and bits 2 and 3 are cleared. If it holds more bits than
                    // requests, setSize shrinks it and the loop does nothing.
                    for (int i = mask; i <= responseMask.getSize() - 1; i++)
                      responseMask.setBits(i, false);

                    // If the handler adds no requests, the attempt fails instead of sending an
                    // empty info request.
                    if (FKeyboardRequests.getCount() != 0)
                    {
                      // kbLang and kbSubmeth are reused to carry the encoded paramName and
                      // paramValue set by the handler. The third argument goes out empty.
                      kbLang = encodeString(TSBString.assign(paramName));
                      kbSubmeth = encodeString(TSBString.assign(paramValue));
                      ssh2SendUserauthInfoRequest(kbLang, kbSubmeth, SBUtils.emptyArray(), FKeyboardRequests, responseMask);
                    }
                    else
                    {
                      FpcBaseProcVarType equ18;
                      equ18 = FOnAuthBanner;
                      if ((equ18.method.code != null) && (FBannerSendStage.fpcOrdinal() == 2))
                        ssh2SendUserauthBanner();
                      ssh2SendUserauthFailure(ssh2FormatSupportedAuthTypes(), false);
                    }
                  }
                  else
                  {
                    FpcBaseProcVarType equ19;
                    equ19 = FOnAuthBanner;
                    if ((equ19.method.code != null) && (FBannerSendStage.fpcOrdinal() == 2))
                      ssh2SendUserauthBanner();
                    ssh2SendUserauthFailure(ssh2FormatSupportedAuthTypes(), false);
                  }
                }
                finally
                {
                  Object[] a = new Object[1];
                  a[0] = methods;
                  SBUtils.freeAndNil(a);
                  methods = (TElStringList)a[0];
                  Object[] b = new Object[1];
                  b[0] = responseMask;
                  SBUtils.freeAndNil(b);
                  responseMask = (TElBits)b[0];
                }
              }
              else
              {
                FpcBaseProcVarType equ16;
                equ16 = FOnAuthBanner;
                if ((equ16.method.code != null) && (FBannerSendStage.fpcOrdinal() == 2))
                  ssh2SendUserauthBanner();
                ssh2SendUserauthFailure(ssh2FormatSupportedAuthTypes(), false);
              }

              break;
            default:
              FpcBaseProcVarType equ16_default;
              equ16_default = FOnAuthBanner;
              if ((equ16_default.method.code != null) && (FBannerSendStage.fpcOrdinal() == 2))
                ssh2SendUserauthBanner();
              ssh2SendUserauthFailure(ssh2FormatSupportedAuthTypes(), false);
          }
        }
        else
        {
          doAuthFailed(FSSH2LastUserauthMethod);

          FpcBaseProcVarType equ17;
          equ17 = FOnAuthBanner;
          if (equ17.method.code != null)
          {
            // On a refused attempt, the banner goes out for method 0 only at stage ordinal 0, and
            // for any other method only at stage ordinal 2.
            if ((FSSH2LastUserauthMethod == 0) && (FBannerSendStage.fpcOrdinal() == 0))
            {
              ssh2SendUserauthBanner();
            }
            else
            {
              if ((FSSH2LastUserauthMethod != 0) && (FBannerSendStage.fpcOrdinal() == 2))
                ssh2SendUserauthBanner();
            }
          }

          ssh2SendUserauthFailure(ssh2FormatSupportedAuthTypes(), false);
        }
      }
      else
      {
        // For any other service, failure is sent without calling doAuthAttempt or doAuthFailed.
        ssh2SendUserauthFailure(ssh2FormatSupportedAuthTypes(), false);
      }
    }
    finally
    {
      // References are dropped on every exit, including early returns after a close.
      s8 = null;
      s2 = null;
      s3 = null;
      s4 = null;
      s5 = null;
      s7 = null;
      s9 = null;
      s11 = null;
      kbLang = null;
      kbSubmeth = null;
      paramName = null;
      paramValue = null;
    }
  }

}
