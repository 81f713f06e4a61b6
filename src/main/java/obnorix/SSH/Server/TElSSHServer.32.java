package obnorix.SSH.Server;

import org.freepascal.rtl.system;
import obnorix.Base.SBBaseClasses;
import obnorix.Base.SBBufferUtils;
import obnorix.Base.SBConstants;
import obnorix.Base.SBUtils;
import obnorix.Base.TByteArrayConst;
import obnorix.Base.TElBits;
import obnorix.Base.TElCustomCryptoProvider;
import obnorix.Base.TElHashFunction;
import obnorix.Base.TElMemoryCertStorage;
import obnorix.Base.TElOCSPResponseStorage;
import obnorix.Base.TElStringList;
import obnorix.Base.TMessageDigest128;
import obnorix.Base.TSBBoolean;
import obnorix.Base.TSBString;
import obnorix.SSH.SBSSHConstants;
import obnorix.SSH.TElSSHClass;
import obnorix.SSH.TElSSHKey;
import obnorix.SSH.TSBSSHAuthOrder;
import obnorix.SSH.TSSHAuthenticationFailedEvent;
import obnorix.SSH.TSSHAuthenticationSucceededEvent;

public class TElSSHServer extends TElSSHClass {
    protected TSSHAuthAttemptEvent FOnAuthAttempt = new TSSHAuthAttemptEvent();
    protected TSSHAuthenticationFailedEvent FOnAuthFailed = new TSSHAuthenticationFailedEvent();
    protected TSSHAuthenticationSucceededEvent FOnAuthSucceeded = new TSSHAuthenticationSucceededEvent();
    protected TSSHAuthPasswordEvent FOnAuthPassword = new TSSHAuthPasswordEvent();
    protected TSSHAuthPublicKeyEvent FOnAuthPublicKey = new TSSHAuthPublicKeyEvent();
    protected TSSHAuthHostbasedEvent FOnAuthHostbased = new TSSHAuthHostbasedEvent();
    protected TSSHAuthKeyboardResponseEvent FOnAuthKeyboardResponse = new TSSHAuthKeyboardResponseEvent();
    protected TElStringList FPassedKeys;
    protected TSBSSHAuthOrder FAuthOrder;

    // Auth type bits: 2 = publickey, 4 = password, 8 = hostbased, 16 = keyboard-interactive
    protected final byte[] ssh2FormatSupportedAuthTypes() {
        byte[] result = SBUtils.emptyArray();
        byte[][] authParts = new byte[0][];
        int authPartsCount = 0;

        // each method name is followed by a comma, so at most 4 names and 4 commas
        authParts = (byte[][])system.fpc_setlength_dynarr_generic(authParts, new byte[8][], false, true);

        // The advertised order depends on FAuthOrder: ordinal 1 gives publickey, password,
        // hostbased, keyboard-interactive; ordinal 0 gives password, publickey,
        // keyboard-interactive, hostbased; any other ordinal orders by the configured priorities.
        // Methods whose bit is not set in FAuthenticationTypes are always skipped.
        switch (FAuthOrder.fpcOrdinal()) {
        case 1:
            if ((FAuthenticationTypes & 2) > 0) {
                byte[] tmpBuf = TByteArrayConst.assign(SBSSHConstants.SSH_CONST_BUF_PUBLICKEY);

                // Each accepted method takes two slots: the name at 2k and a comma at 2k+1, where
                // k is the count before it. For example, the third method (count 2) fills slots 4
                // and 5. The fixed capacity of 8 holds all four methods.
                authParts[((authPartsCount + 1) << 1) - 2] = tmpBuf;
                authParts[((authPartsCount + 1) << 1) - 1] = TByteArrayConst.assign(SBConstants.CommaByteArray);
                authPartsCount++;
            }

            if ((FAuthenticationTypes & 4) > 0) {
                byte[] tmpBuf = TByteArrayConst.assign(SBSSHConstants.SSH_CONST_BUF_PASSWORD);

                authParts[((authPartsCount + 1) << 1) - 2] = tmpBuf;
                authParts[((authPartsCount + 1) << 1) - 1] = TByteArrayConst.assign(SBConstants.CommaByteArray);
                authPartsCount++;
            }

            if ((FAuthenticationTypes & 8) > 0) {
                byte[] tmpBuf = TByteArrayConst.assign(SBSSHConstants.SSH_CONST_BUF_HOSTBASED);
                authParts[((authPartsCount + 1) << 1) - 2] = tmpBuf;
                authParts[((authPartsCount + 1) << 1) - 1] = TByteArrayConst.assign(SBConstants.CommaByteArray);
                authPartsCount++;
            }

            if ((FAuthenticationTypes & 0x10) > 0) {
                byte[] tmpBuf = TByteArrayConst.assign(SBSSHConstants.SSH_CONST_BUF_KEYBOARD_INTERACTIVE);

                authParts[((authPartsCount + 1) << 1) - 2] = tmpBuf;
                authParts[((authPartsCount + 1) << 1) - 1] = TByteArrayConst.assign(SBConstants.CommaByteArray);
                authPartsCount++;
            }
            break;
        default:
            int[] types = new int[0];
            int tmpInt = 0;

            types = (int[])system.fpc_setlength_dynarr_generic(types, new int[4], false, true);
            types[0] = 2;
            types[1] = 4;
            types[2] = 8;
            types[3] = 16;

            // order the methods by their configured priority, highest first
            for (int i = 0; i <= types.length - 2; i++)
                for (int j = 0; j <= types.length - 2; j++)
                    if (tElSSHServer$AuthTypePriorities$public$getter$682(types[j + 1])
                            > tElSSHServer$AuthTypePriorities$public$getter$682(types[j])) {
                        // The swap only happens on a strictly higher priority, so methods with
                        // equal priority keep the default order 2, 4, 8, 16.
                        tmpInt = types[j];
                        types[j] = types[j + 1];
                        types[j + 1] = tmpInt;
                    }

            // Walk the sorted list and emit only the methods that are enabled, so a high priority
            // alone does not advertise a method.
            for (int i = 0; i <= types.length - 1; i++) {
                if ((types[i] == 2) && ((FAuthenticationTypes & 2) > 0)) {
                    byte[] tmpBuf = TByteArrayConst.assign(SBSSHConstants.SSH_CONST_BUF_PUBLICKEY);

                    authParts[((authPartsCount + 1) << 1) - 2] = tmpBuf;
                    authParts[((authPartsCount + 1) << 1) - 1] = TByteArrayConst.assign(SBConstants.CommaByteArray);
                    authPartsCount++;
                }

                if ((types[i] == 4) && ((FAuthenticationTypes & 4) > 0)) {
                    byte[] tmpBuf = TByteArrayConst.assign(SBSSHConstants.SSH_CONST_BUF_PASSWORD);

                    authParts[((authPartsCount + 1) << 1) - 2] = tmpBuf;
                    authParts[((authPartsCount + 1) << 1) - 1] = TByteArrayConst.assign(SBConstants.CommaByteArray);
                    authPartsCount++;
                }

                if ((types[i] == 8) && ((FAuthenticationTypes & 8) > 0)) {
                    byte[] tmpBuf = TByteArrayConst.assign(SBSSHConstants.SSH_CONST_BUF_HOSTBASED);

                    authParts[((authPartsCount + 1) << 1) - 2] = tmpBuf;
                    authParts[((authPartsCount + 1) << 1) - 1] = TByteArrayConst.assign(SBConstants.CommaByteArray);
                    authPartsCount++;
                }

                if ((types[i] == 16) && ((FAuthenticationTypes & 0x10) > 0)) {
                    byte[] tmpBuf = TByteArrayConst.assign(SBSSHConstants.SSH_CONST_BUF_KEYBOARD_INTERACTIVE);

                    authParts[((authPartsCount + 1) << 1) - 2] = tmpBuf;
                    authParts[((authPartsCount + 1) << 1) - 1] = TByteArrayConst.assign(SBConstants.CommaByteArray);
                    authPartsCount++;
                }
            }

            int[][] fpcVar1 = new int[1][];
            fpcVar1[0] = types;
            SBUtils.releaseArray(fpcVar1);
            types = fpcVar1[0];

            break;
        case 0:
            if ((FAuthenticationTypes & 4) > 0) {
                byte[] tmpBuf = TByteArrayConst.assign(SBSSHConstants.SSH_CONST_BUF_PASSWORD);

                authParts[((authPartsCount + 1) << 1) - 2] = tmpBuf;
                authParts[((authPartsCount + 1) << 1) - 1] = TByteArrayConst.assign(SBConstants.CommaByteArray);
                authPartsCount++;
            }

            if ((FAuthenticationTypes & 2) > 0) {
                byte[] tmpBuf = TByteArrayConst.assign(SBSSHConstants.SSH_CONST_BUF_PUBLICKEY);

                authParts[((authPartsCount + 1) << 1) - 2] = tmpBuf;
                authParts[((authPartsCount + 1) << 1) - 1] = TByteArrayConst.assign(SBConstants.CommaByteArray);
                authPartsCount++;
            }

            if ((FAuthenticationTypes & 0x10) > 0) {
                byte[] tmpBuf = TByteArrayConst.assign(SBSSHConstants.SSH_CONST_BUF_KEYBOARD_INTERACTIVE);

                authParts[((authPartsCount + 1) << 1) - 2] = tmpBuf;
                authParts[((authPartsCount + 1) << 1) - 1] = TByteArrayConst.assign(SBConstants.CommaByteArray);
                authPartsCount++;
            }

            if ((FAuthenticationTypes & 8) > 0) {
                byte[] tmpBuf = TByteArrayConst.assign(SBSSHConstants.SSH_CONST_BUF_HOSTBASED);

                authParts[((authPartsCount + 1) << 1) - 2] = tmpBuf;
                authParts[((authPartsCount + 1) << 1) - 1] = TByteArrayConst.assign(SBConstants.CommaByteArray);
                authPartsCount++;
            }
        }

        // drop the trailing comma
        authParts = (byte[][])system.fpc_setlength_dynarr_generic(authParts, new byte[Math.max((authPartsCount << 1) - 1, 0)][], false, true);
        // With three methods, six parts are trimmed to five, ending on a name. With none enabled,
        // the length clamps to 0 and the empty array from the start is returned.
        if (authParts.length > 0)
            result = SBBufferUtils.sbConcatMultipleArrays(authParts);
        return result;
    }

    /**
     * The user name is recorded before any check, even when the attempt is then rejected. The
     * result is false unless this type is enabled and a handler sets Accept.
     */
    protected final boolean doAuthAttempt(String user, int authType) {
        TSBBoolean Accept = new TSBBoolean();

        TSBBoolean.assign(false).fpcDeepCopy(Accept);
        FUserName = user;

        if ((FAuthenticationTypes & authType) > 0) {
            if (FOnAuthAttempt.method.code != null)
                FOnAuthAttempt.invoke(this, user, authType, Accept);
        }

        return TSBBoolean.assign(Accept);
    }

    /**
     * The event is raised only for enabled types, so a failure on a disabled method is silent.
     */
    protected final void doAuthFailed(int authType) {
        if ((FAuthenticationTypes & authType) > 0) {
            if (FOnAuthFailed.method.code != null)
                FOnAuthFailed.invoke(this, authType);
        }
    }

    protected final void doAuthSucceeded(int authType) {
        if ((FAuthenticationTypes & authType) > 0) {
            if (FOnAuthSucceeded.method.code != null)
                FOnAuthSucceeded.invoke(this, authType);
        }
    }

    /**
     * PasswordChangeIssued is always cleared here and the handler never receives it. The result is
     * taken only from eventParams.Accept, as left by the handler.
     */
    protected final boolean doAuthPassword(String user, String oldpassword, TSBBoolean PasswordChangeIssued) {
        boolean result;
        TSBBoolean Accept = new TSBBoolean();
        TSSHAuthPasswordEventParams eventParams = new TSSHAuthPasswordEventParams();

        TSBBoolean.assign(false).fpcDeepCopy(Accept);
        TSBBoolean.assign(false).fpcDeepCopy(PasswordChangeIssued);

        if (FOnAuthPassword.method.code != null)
            FOnAuthPassword.invoke(this, user, oldpassword, eventParams);

        result = eventParams.Accept;
        return result;
    }

    /**
     * Hashes the raw key blob and copies the 16-byte digest from offset 0. The temporary buffer
     * and the hash object are released even if hashing throws.
     */
    public static final TMessageDigest128 $doAuthPublicKey$2232$hash_MD5($SBSSHServer$$_fpc_nestedvars$614 nestedVars, byte[] buf) {
        TMessageDigest128 result = new TMessageDigest128();

        byte[] tmpHash = new byte[0];
        // 28930 is the MD5 algorithm identifier
        TElHashFunction hash = new TElHashFunction(28930, (TElCustomCryptoProvider) null);
        try {
            hash.update(buf);
            tmpHash = hash.finish();
            SBBufferUtils.byteArrayToDigest128(tmpHash,0, result);
        }
        finally {
            byte[][] fpcVar1 = new byte[1][];
            fpcVar1[0] = tmpHash;
            SBUtils.releaseArray(fpcVar1);
            tmpHash = fpcVar1[0];
            Object[] fpcVar2 = {hash};
            SBUtils.freeAndNil(fpcVar2);
            hash = (TElHashFunction) fpcVar2[0];
        }

        return result;
    }

    /**
     * The cache key is the user name followed by the digest of the key blob. A key already in
     * FPassedKeys for this user is accepted without calling the handler or validating certificates
     * again, because certOK stays true.
     */
    protected final boolean doAuthPublicKey(String user, byte[] key) {
        try {
            boolean result;

            $SBSSHServer$$_fpc_nestedvars$614 nestedVars = new $SBSSHServer$$_fpc_nestedvars$614();
            TSBBoolean result1 = new TSBBoolean();
            TSBBoolean certOK = new TSBBoolean();
            String[] fpcVar1 = new String[1];
            system.fpc_initialize_array_unicodestring(fpcVar1, 0);
            fpcVar1[0] = "";
            system.fpc_unicodestr_concat(fpcVar1,
                    user,
                    SBBufferUtils.digestToStr128($doAuthPublicKey$2232$hash_MD5(nestedVars, key),
                            true));
            String passedKey = fpcVar1[0];

            TSBBoolean.assign(false).fpcDeepCopy(result1);
            // certOK starts true, so a key with no certificates depends only on the handler's
            // decision.
            TSBBoolean.assign(true).fpcDeepCopy(certOK);

            // With no handler and no cached entry, result1 stays false and the key is rejected.
            if (FPassedKeys.indexOf(passedKey) >= 0)
                TSBBoolean.assign(true).fpcDeepCopy(result1);
            else if (FOnAuthPublicKey.method.code != null) {
                TElSSHKey curKeyObj = null;
                TElMemoryCertStorage certStorage = new TElMemoryCertStorage(null);
                TElOCSPResponseStorage ocspStorage = new TElOCSPResponseStorage();
                boolean error = false;
                try {
                    try {
                        try {
                            // If parsing fails and the default exception handler returns false,
                            // the handler is not called and the method returns false. If it
                            // returns true, the exception propagates instead.
                            curKeyObj = keyBlob2Key(key, certStorage, ocspStorage);
                        } catch (Exception ee) {
                            if (SBBaseClasses.defaultExceptionHandler(ee, this.getInternalObjectID()))
                                throw ee;
                            error = true;
                        }
                        if (!error)
                            FOnAuthPublicKey.invoke(this, user, curKeyObj, result1);
                    } finally {
                        // The key object is freed before certificate validation. Only the storages
                        // filled while parsing are used after this point.
                        if (curKeyObj != null) {
                            Object[] fpcVar2 = {curKeyObj};
                            SBUtils.freeAndNil(fpcVar2);
                            curKeyObj = (TElSSHKey) fpcVar2[0];
                        }
                    }
                    if (!error) {
                        doCertificateValidate(certStorage, ocspStorage, certOK);
                        if (TSBBoolean.and(result1, certOK)) {
                            // The key is cached only when both the handler and certificate
                            // validation accept it, so a rejected key is offered to the handler
                            // again on the next attempt.
                            FPassedKeys.add(passedKey);
                            savePeerCertificate(certStorage);
                        }
                    }
                } finally {
                    // Both storages are freed on every path, including a rethrown parse error.
                    Object[] fpcVar3 = {ocspStorage};
                    SBUtils.freeAndNil(fpcVar3);
                    ocspStorage = (TElOCSPResponseStorage) fpcVar3[0];
                    Object[] fpcVar4 = {certStorage};
                    SBUtils.freeAndNil(fpcVar4);
                    certStorage = (TElMemoryCertStorage) fpcVar4[0];
                }
                if (error)
                    return false;
            }

            result = TSBBoolean.and(result1, certOK);

            return result;
        } catch (Throwable undeclared$) {
            throw rethrow$(undeclared$);
        }
    }

    /**
     * There is no cache here, so every hostbased attempt calls the handler and validates
     * certificates again.
     */
    protected final boolean doAuthHostbased(String user, String clientUserName, String clientHostName, byte[] clientKey) {
        try {
            boolean result;

            TSBBoolean result1 = new TSBBoolean();
            TSBBoolean certOK = new TSBBoolean();

            TSBBoolean.assign(false).fpcDeepCopy(result1);
            TSBBoolean.assign(true).fpcDeepCopy(certOK);

            if (FOnAuthHostbased.method.code != null) {
                TElSSHKey curKeyObj = null;
                TElMemoryCertStorage certStorage = new TElMemoryCertStorage(null);
                TElOCSPResponseStorage ocspStorage = new TElOCSPResponseStorage();
                boolean error = false;

                try {
                    try {
                        try {
                            curKeyObj = keyBlob2Key(clientKey, certStorage,
                                    ocspStorage);
                        } catch (Exception ee) {
                            if (SBBaseClasses.defaultExceptionHandler(ee, getInternalObjectID()))
                                throw ee;
                            error = true;
                        }
                        if (!error)
                            FOnAuthHostbased.invoke(this, user, clientUserName,
                                    clientHostName, curKeyObj, result1);
                    } finally {
                        if (curKeyObj != null) {
                            Object[] fpcVar1 = {curKeyObj};
                            SBUtils.freeAndNil(fpcVar1);
                            curKeyObj = (TElSSHKey) fpcVar1[0];
                        }
                    }
                    if (!error) {
                        doCertificateValidate(certStorage, ocspStorage, certOK);
                        // The peer certificate is saved when validation passes, whatever the
                        // handler decided. The return value still requires both the handler and
                        // the certificate check to accept.
                        if (TSBBoolean.assign(certOK))
                            savePeerCertificate(certStorage);
                    }
                } finally {
                    Object[] fpcVar2 = {ocspStorage};
                    SBUtils.freeAndNil(fpcVar2);
                    ocspStorage = (TElOCSPResponseStorage) fpcVar2[0];
                    Object[] fpcVar3 = {certStorage};
                    SBUtils.freeAndNil(fpcVar3);
                    certStorage = (TElMemoryCertStorage) fpcVar3[0];
                }
                // A key blob that cannot be parsed rejects the attempt without calling the
                // handler.
                if (error)
                    return false;
            }

            result = TSBBoolean.and(result1, certOK);

            return result;
        } catch (Throwable undeclared$) {
            throw rethrow$(undeclared$);
        }
    }

    /**
     * instruction and language are one-element in/out holders. The handler may change them, and
     * they are written back only when a handler is assigned. Without a handler they are left
     * untouched and the result is false.
     */
    protected final boolean doAuthKeyboardResponse(TElStringList sList, TElStringList methods, String[] instruction,
                                                   String[] language, TElStringList responses, TElBits responseEcho) {
        TSBBoolean accept = new TSBBoolean();
        TSBString instr = new TSBString();
        TSBString lang = new TSBString();

        TSBBoolean.assign(false).fpcDeepCopy(accept);

        if (FOnAuthKeyboardResponse.method.code != null) {
            TSBString.assign(instruction[0]).fpcDeepCopy(instr);
            TSBString.assign(language[0]).fpcDeepCopy(lang);
            FOnAuthKeyboardResponse.invoke(this, sList, methods, instr, lang, responses, responseEcho, accept);
            instruction[0] = TSBString.assign(instr);
            language[0] = TSBString.assign(lang);
        }

        return TSBBoolean.assign(accept);
    }
}
