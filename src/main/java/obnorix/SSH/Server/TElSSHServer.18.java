package obnorix.SSH.Server;
import org.freepascal.rtl.system;
import obnorix.Base.SBBaseClasses;
import obnorix.Base.SBBufferUtils;
import obnorix.Base.SBDumper;
import obnorix.Base.SBMath;
import obnorix.Base.SBRandom;
import obnorix.Base.SBUtils;
import obnorix.Base.TElCustomCryptoProvider;
import obnorix.Base.TElHashFunction;
import obnorix.Base.TElRSAKeyMaterial;
import obnorix.Base.TElRSAPublicKeyCrypto;
import obnorix.Base.TLInt;
import obnorix.Base.TSBDumperDetailLevel;
import obnorix.Base.TSBInteger;
import obnorix.Base.TSBRSAPublicKeyCryptoType;
import obnorix.SSH.SBSSHConstants;
import obnorix.SSH.SBSSHUtils;
import obnorix.SSH.TElSSHClass;
import obnorix.SSH.TElSSHKey;
import obnorix.SSH.TSBSSHKeyFormat;

/**
 * Server side of the SSH handshake; FAuthKeyIndex selects the key that signs the exchange hash,
 * FKexKeyIndex the RSA key that decrypts the client's secret.
 */
public class TElSSHServer extends TElSSHClass {

    protected int FAuthKeyIndex;
    protected int FKexKeyIndex;
    protected int dhN;
    protected int dhNMa;
    protected int dhNMi;
    /**
     * Decrypts the client's secret with the RSA key, builds and signs the exchange hash, derives
     * keys and answers. Any failure the default handler doesn't rethrow closes the connection.
     */
    protected final void ssh2ParseKexRSASecret(byte[] buffer, int bufferLen) {
        byte[] hashInput = {};
        byte[] keyBlob = {};
        byte[] exchangeHash = {};
        byte[] signature = {};
        byte[] premasterSecret = {};
        byte[] encrypted = {};
        byte[] privateKeyBlob = {};
        TSBSSHKeyFormat prevKeyFormat = TSBSSHKeyFormat.kfOpenSSH;
        if (SBDumper.dumper() != null) {
            if (SBDumper.dumper().getLevel().fpcOrdinal() != 0) {
                SBDumper.dumper().writeBinary(TSBDumperDetailLevel.ddlDebug, this.getInternalObjectID(), "SSH", "SBSSHServer", "TElSSHServer", "SSH2ParseKexRSASecret", buffer, 0, bufferLen);
            }
        }
        try {
            TSBInteger secLen = new TSBInteger();
            // Reading starts at offset 1, so the leading byte of the message is skipped.
            encrypted = SBSSHUtils.readBuffer(buffer, 1, bufferLen);
            TElSSHKey kexKey = this.getKexKeyStorage().getKey(FKexKeyIndex);
            prevKeyFormat = kexKey.getKeyFormat();
            try {
                // The secret must be exported in OpenSSH format for loadSecret below; the finally
                // block restores the caller's format even if export fails.
                kexKey.setKeyFormat(TSBSSHKeyFormat.kfOpenSSH);
                // A zero size makes the first save call a size query.
                TSBInteger.assign(0).fpcDeepCopy(secLen);
                // the first call only reports the required buffer size
                kexKey.savePrivateKey(privateKeyBlob, secLen, "");
                privateKeyBlob = (byte[]) system.fpc_setlength_dynarr_generic(privateKeyBlob, new byte[TSBInteger.assign(secLen)], false, true);
                kexKey.savePrivateKey(privateKeyBlob, secLen, "");
            } finally 
            {
                kexKey.setKeyFormat(prevKeyFormat);
            }
            keyBlob = getKeyBlob(kexKey);
            int hashAlgorithm;
            TElRSAPublicKeyCrypto rsapub = new TElRSAPublicKeyCrypto(this.FCryptoProviderManager, null);
            try 
            {
                TElRSAKeyMaterial rsap = new TElRSAKeyMaterial(this.FCryptoProviderManager,null);
                try 
                {
                    rsap.loadSecret(privateKeyBlob, 0, TSBInteger.assign(secLen));
                    rsapub.setCryptoType(TSBRSAPublicKeyCryptoType.rsapktOAEP);
                    // the OAEP hash depends on the negotiated RSA key exchange variant
                    if (this.FSSH2Params.KexAlgorithm != 4)
                    {
                        hashAlgorithm = 28932;
                    } else {
                        hashAlgorithm = 28929;
                    }
                    rsapub.setHashAlgorithm(hashAlgorithm);
                    rsapub.setKeyMaterial(rsap);
                    int enclen = encrypted != null ? encrypted.length : 0;
                    // the first call only reports the required output size
                    int seclen = rsapub.decrypt(encrypted, 0, enclen, premasterSecret, 0, 0);
                    premasterSecret = (byte[]) system.fpc_setlength_dynarr_generic(premasterSecret, new byte[seclen], false, true);
                    enclen = encrypted != null ? encrypted.length : 0;
                    seclen = rsapub.decrypt(encrypted, 0, enclen, premasterSecret, 0, seclen);
                    // Shrinks the buffer to the length the second decrypt actually produced.
                    premasterSecret = (byte[]) system.fpc_setlength_dynarr_generic(premasterSecret, new byte[seclen], false, true);
                } finally 
                {
                    Object[] rsapRef = {rsap};
                    SBUtils.freeAndNil(rsapRef);
                    rsap = (TElRSAKeyMaterial) rsapRef[0];
                }
            } finally 
            {
                Object[] rsapubRef = {rsapub};
                SBUtils.freeAndNil(rsapubRef);
                rsapub = (TElRSAPublicKeyCrypto) rsapubRef[0];
            }
            // The exchange hash reuses the OAEP hash chosen above, so both change together with
            // the key exchange variant.
            TElHashFunction hash = new TElHashFunction(hashAlgorithm, (TElCustomCryptoProvider) (null));
            try {
                // Each field is hashed as a 4-byte big-endian length followed by its bytes; a null
                // field counts as length 0 with no bytes.
                hashInput = SBBufferUtils.getByteArrayFromDWordBE(this.FHandshakeParams.ClientVersionString != null ? this.FHandshakeParams.ClientVersionString.length : 0);
                hash.update(hashInput, 0, 4);
                hash.update(this.FHandshakeParams.ClientVersionString, 0, this.FHandshakeParams.ClientVersionString != null ? this.FHandshakeParams.ClientVersionString.length : 0);
                hashInput = SBBufferUtils.getByteArrayFromDWordBE(this.FHandshakeParams.ServerVersionString != null ? this.FHandshakeParams.ServerVersionString.length : 0);
                hash.update(hashInput, 0, 4);
                hash.update(this.FHandshakeParams.ServerVersionString, 0, this.FHandshakeParams.ServerVersionString != null ? this.FHandshakeParams.ServerVersionString.length : 0);
                hashInput = SBBufferUtils.getByteArrayFromDWordBE(this.FHandshakeParams.ClientKexInit != null ? this.FHandshakeParams.ClientKexInit.length : 0);
                hash.update(hashInput, 0, 4);
                hash.update(this.FHandshakeParams.ClientKexInit, 0, this.FHandshakeParams.ClientKexInit != null ? this.FHandshakeParams.ClientKexInit.length : 0);
                hashInput = SBBufferUtils.getByteArrayFromDWordBE(this.FHandshakeParams.ServerKexInit != null ? this.FHandshakeParams.ServerKexInit.length : 0);
                hash.update(hashInput, 0, 4);
                hash.update(this.FHandshakeParams.ServerKexInit, 0, this.FHandshakeParams.ServerKexInit != null ? this.FHandshakeParams.ServerKexInit.length : 0);
                // The host key and the decrypted secret are hashed raw, without the length prefix
                // the other fields get.
                hash.update(this.FHandshakeParams.PubHostKey, 0, this.FHandshakeParams.PubHostKey != null ? this.FHandshakeParams.PubHostKey.length : 0);
                hashInput = SBBufferUtils.getByteArrayFromDWordBE(keyBlob != null ? keyBlob.length : 0);
                hash.update(hashInput, 0, 4);
                hash.update(keyBlob, 0, keyBlob != null ? keyBlob.length : 0);
                hashInput = SBBufferUtils.getByteArrayFromDWordBE(encrypted != null ? encrypted.length : 0);
                hash.update(hashInput, 0, 4);
                hash.update(encrypted, 0, encrypted != null ? encrypted.length : 0);
                hash.update(premasterSecret, 0, premasterSecret != null ? premasterSecret.length : 0);
                exchangeHash = hash.finish();
            } finally 
            {
                Object[] hashRef = {hash};
                SBUtils.freeAndNil(hashRef);
                hash = (TElHashFunction) hashRef[0];
            }
            // Signed with the authentication key, not the key-exchange key.
            signature = ssh2CalculateSignature(exchangeHash, FAuthKeyIndex);
            // The session ID is replaced by this exchange hash only when the state ordinal is not
            // 1; otherwise the existing ID is kept.
            if (this.FSSH2State.fpcOrdinal() != 1) {
                FSSH2Params.SessionID = (byte[]) system.fpc_setlength_dynarr_generic(FSSH2Params.SessionID, new byte[exchangeHash != null ? exchangeHash.length : 0], false, true);
            }
            if (this.FSSH2State.fpcOrdinal() != 1) {
                SBBufferUtils.sbMove(exchangeHash, 0, this.FSSH2Params.SessionID, 0, exchangeHash != null ? exchangeHash.length : 0);
            }
            ssh2GenerateKeys(premasterSecret, exchangeHash, exchangeHash != null ? exchangeHash.length : 0);
            ssh2SendKexRSADone(signature);
        } catch (Exception e) {
            if (SBBaseClasses.defaultExceptionHandler(e,this.getInternalObjectID())) {
                throw rethrow$(e);
            } else {
                // Reached only when the default handler declines to rethrow.
                this.doError(6);
                this.closeByError(3, "Key exchange failed" );
            }
        } finally 
        {
            {
                // Drops the references to the secret and derived values whatever the outcome.
                encrypted = (byte[]) (null);
                premasterSecret = (byte[]) (null);
                hashInput = (byte[]) (null);
                keyBlob = (byte[]) (null);
                exchangeHash = (byte[]) (null);
                signature = (byte[]) (null);
                privateKeyBlob = (byte[]) (null);
            }

        }
    }

    /**
     * Returns false and leaves prime and genNum untouched when no group size lies within the
     * requested and global bounds.
     */
    protected final boolean findSuitableDHGroup(TLInt prime, TLInt genNum) {
        boolean result = false;
        int minsize = 0;
        int maxsize = 0;
        int s = 0;
        int c = 0;
        int e = 0;

        // no requested range: use the preferred size for both bounds
        if ((this.dhNMi == 0) && (this.dhNMa == 0)) {
            e = dhN;
            c = e;
        } else {
            e = this.dhNMi;
            c = this.dhNMa;
        };

        // Global limits only narrow the range, and only when set above zero.
        if (SBSSHServer.G_MinDHGroupSize > 0 && SBSSHServer.G_MinDHGroupSize > e) {
            e = SBSSHServer.G_MinDHGroupSize;
        }
        if (SBSSHServer.G_MaxDHGroupSize > 0 && SBSSHServer.G_MaxDHGroupSize < c) {
            c = SBSSHServer.G_MaxDHGroupSize;
        }

        // Treats index 0 as the smallest and index 227 as the largest size, so the table must keep
        // 228 entries in ascending order.
        if ((SBSSHServer.SSH_MODULI_SIZES[227] >= e) && (SBSSHServer.SSH_MODULI_SIZES[0] <= c) && (c >= e)) {
            result = true;

            // A configured group wins whenever its size lies within the bounds.
            if ((SBSSHServer.G_CustomDHGroupIndex >= 0) && (SBSSHServer.SSH_MODULI_SIZES[SBSSHServer.G_CustomDHGroupIndex] >= e) && (SBSSHServer.SSH_MODULI_SIZES[SBSSHServer.G_CustomDHGroupIndex] <= c)) {
                s = SBSSHServer.G_CustomDHGroupIndex;
            } else {
                minsize = 0;
                while ((minsize <= 227) && (SBSSHServer.SSH_MODULI_SIZES[minsize] < e))
                {
                    minsize++;
                }
                // maxsize ends as the last index whose size is at most c.
                maxsize = minsize + 1;
                while ((maxsize <= 227) && (SBSSHServer.SSH_MODULI_SIZES[maxsize] <= c))
                {
                    maxsize++;
                }
                maxsize--;
                if (minsize > 227) {
                    minsize = 0;
                }
                if (maxsize > 227) {
                    maxsize = minsize;
                }
                // pick randomly among the groups of the smallest suitable size
                int cnt = minsize;
                while ((SBSSHServer.SSH_MODULI_SIZES[minsize] == SBSSHServer.SSH_MODULI_SIZES[cnt]) && (cnt <= maxsize))
                {
                    cnt++;
                }
                // For example, if indices 10 to 14 all hold the smallest size not below e, cnt
                // stops at 15 and the result is 10 plus the random value.
                s = minsize + SBRandom.sbRndGenerate(cnt - minsize);
                // An out-of-range pick falls back to index 0.
                if ((s < 0) || (s > 227)) {
                    s = 0;
                }
            }

            TLInt[] primeRef = new TLInt[]{prime};
            SBMath.lInit(primeRef, SBSSHConstants.SSH_MODULI[s]);
            prime = primeRef[0];
            // The generator is always a single digit.
            genNum.Length = 1;
            genNum.Digits[0] = SBSSHServer.SSH_GENERATORS[s];
        }

        return result;
    }

}
