package obnorix.SSH.Server;
import obnorix.Base.SBBaseClasses;
import obnorix.Base.SBBufferUtils;
import obnorix.Base.SBDumper;
import obnorix.Base.SBUtils;
import obnorix.Base.TElCPParameters;
import obnorix.Base.TElCustomCryptoProvider;
import obnorix.Base.TElHashFunction;
import obnorix.Base.TMessageDigest256;
import obnorix.Base.TSBDumperDetailLevel;
import obnorix.SSH.EElSSHError;
import obnorix.SSH.SBSSHUtils;
import obnorix.SSH.TElSSHClass;
import obnorix.SSH.TElSSHKey;

public class TElSSHServer extends TElSSHClass
{

	protected int FUsedServerKeyIndex = 0;

	/**
	 * Handles the client's Curve25519 key exchange init. It parses the client key, derives the
	 * shared secret and exchange hash, generates session keys, signs the hash with the host key
	 * and sends the reply. Every failure path reports an error and closes the connection.
	 */
	protected final void ssh2ParseKexC25519Init(byte[] buf, int bufSize)
    {
        try
        {
            int keyIndex = 0;
            TElSSHKey key = null;
            byte[] sharedSecretEncoded = new byte[0];
            byte[] clientPublicKey = new byte[0];
            byte[] keyBlob = new byte[0];
            byte[] k1 = new byte[0];
            byte[] h1 = new byte[0];
            byte[] hash = new byte[0];
            byte[] signature = new byte[0];
            TMessageDigest256 sessionHash = new TMessageDigest256();
            TElHashFunction auxHash = null;
            byte[][] releaseHolder = new byte[1][];

            if ((SBDumper.dumper() != null) && (SBDumper.dumper().getLevel().fpcOrdinal() != 0))
            {
                doDebug("Executing SSH2ParseKexC25519Init", 2);
                SBDumper.dumper().writeBinary(TSBDumperDetailLevel.ddlDebug, getInternalObjectID(), "SSH", "SBSSHServer", 
                    "TElSSHServer", "SSH2ParseKexC25519Init", buf, 0, bufSize);
            }

            // Without key storage no host key can be chosen, so the exchange fails with disconnect
            // reason 3, key exchange failed.
            if (getKeyStorage() == null)
            {
                doError(103);
                closeByError(3, "Key exchange failed");
                return;
            }

            try
            {
                keyIndex = findKeyByAlgorithm(tElSSHClass$PublicKeyAlgorithm$public$getter$1052());
                key = getKeyStorage().getKey(keyIndex);
                // The chosen key index is recorded before the client packet is parsed, so it is
                // already set even if parsing then fails.
                FUsedServerKeyIndex = keyIndex;
            }
            catch (Exception e)
            {
                // The shared handler decides whether the exception propagates; otherwise the
                // connection is closed and the method returns.
                if (SBBaseClasses.defaultExceptionHandler(e, getInternalObjectID()))
                    throw e;
                doError(103);
                closeByError(3, "Key exchange failed");
                return;
            }            

            try
            {
                try
                {
                    // Offset 1 skips the message type byte. A null buffer counts as length 0, so
                    // anything other than a 32-byte Curve25519 key is rejected as an invalid
                    // packet (disconnect reason 2, protocol error).
                    clientPublicKey = SBSSHUtils.readBuffer(buf, 1, bufSize);
                    if ((clientPublicKey != null ? clientPublicKey.length : 0) != 32)
                        throw new EElSSHError("Unsupported key type"); 
                }
                catch (Exception e)
                {
                    if (SBBaseClasses.defaultExceptionHandler(e, getInternalObjectID()))
                        throw e;
                    doError(6);
                    closeByError(2, "Invalid packet");
                    return;
                }
                
                keyBlob = getKeyBlob(key);
                try
                {
                    k1 = SBSSHUtils.readBuffer(keyBlob, 0, keyBlob != null ? keyBlob.length : 0 );
                }
                catch (Exception e)
                {
                    if (SBBaseClasses.defaultExceptionHandler(e, getInternalObjectID()))
                        throw e;
                    doError(6);
                    closeByError( 2, "Invalid packet");
                    return;
                }
                
                // The ephemeral key pair must exist and the shared secret must be computed before
                // hashing, since both the server public key and K are hash inputs.
                ssh2KexC25519Generate();
                ssh2KexC25519Power(clientPublicKey);
     
                try
                {
                    // SHA-256 exchange hash
                    auxHash = new TElHashFunction(28932, (TElCPParameters) null, FCryptoProviderManager,
                        (TElCustomCryptoProvider) null);
                    try
                    {
                        h1 = SBBufferUtils.getByteArrayFromDWordBE(FHandshakeParams.ClientVersionString != null ? FHandshakeParams.ClientVersionString.length : 0);
                        auxHash.update(h1, 0, 4);
                        auxHash.update(FHandshakeParams.ClientVersionString, 0, 
                            FHandshakeParams.ClientVersionString != null ? FHandshakeParams.ClientVersionString.length : 0);
                        // Each length prefix is released before the variable is reused for the
                        // next one.
                        releaseHolder[0] = h1;
                        SBUtils.releaseArray(releaseHolder);
                        h1 = releaseHolder[0];
                        h1 = SBBufferUtils.getByteArrayFromDWordBE(FHandshakeParams.ServerVersionString != null ? FHandshakeParams.ServerVersionString.length : 0);
                        auxHash.update(h1, 0, 4);
                        auxHash.update(FHandshakeParams.ServerVersionString, 0, 
                            FHandshakeParams.ServerVersionString != null ? FHandshakeParams.ServerVersionString.length : 0);
                        releaseHolder[0] = h1;
                        SBUtils.releaseArray(releaseHolder);
                        h1 = releaseHolder[0];
                        h1 = SBBufferUtils.getByteArrayFromDWordBE(FHandshakeParams.ClientKexInit != null ? FHandshakeParams.ClientKexInit.length : 0);
                        auxHash.update(h1, 0, 4);
                        auxHash.update(FHandshakeParams.ClientKexInit, 0, 
                            FHandshakeParams.ClientKexInit != null ? FHandshakeParams.ClientKexInit.length : 0);
                        releaseHolder[0] = h1;
                        SBUtils.releaseArray(releaseHolder);
                        h1 = releaseHolder[0];
                        h1 = SBBufferUtils.getByteArrayFromDWordBE(FHandshakeParams.ServerKexInit != null ? FHandshakeParams.ServerKexInit.length : 0);
                        auxHash.update(h1, 0, 4);
                        auxHash.update(FHandshakeParams.ServerKexInit, 0, 
                            FHandshakeParams.ServerKexInit != null ? FHandshakeParams.ServerKexInit.length : 0);
                        releaseHolder[0] = h1;
                        SBUtils.releaseArray(releaseHolder);
                        h1 = releaseHolder[0];
                        h1 = SBBufferUtils.getByteArrayFromDWordBE(keyBlob != null ? keyBlob.length : 0);
                        auxHash.update(h1, 0, 4);
                        auxHash.update(keyBlob, 0, keyBlob != null ? keyBlob.length : 0);
                        releaseHolder[0] = h1;
                        SBUtils.releaseArray(releaseHolder);
                        h1 = releaseHolder[0];
                        h1 = SBBufferUtils.getByteArrayFromDWordBE(clientPublicKey != null ? clientPublicKey.length : 0);
                        auxHash.update(h1, 0, 4);
                        auxHash.update(clientPublicKey, 0, clientPublicKey != null ? clientPublicKey.length : 0);
                        releaseHolder[0] = h1;
                        SBUtils.releaseArray(releaseHolder);
                        h1 = releaseHolder[0];
                        h1 = SBBufferUtils.getByteArrayFromDWordBE(FC25519Params.PublicKey != null ? FC25519Params.PublicKey.length : 0);
                        auxHash.update(h1, 0, 4);
                        auxHash.update(FC25519Params.PublicKey, 0, 
                            FC25519Params.PublicKey != null ? FC25519Params.PublicKey.length : 0);
                        releaseHolder[0] = h1;
                        SBUtils.releaseArray(releaseHolder);
                        h1 = releaseHolder[0];
                        // K is hashed in mpint form, which carries its own length, so it gets no
                        // extra prefix. The same encoded bytes feed key derivation below.
                        sharedSecretEncoded = SBSSHUtils.writeSSH2MPInt(FC25519Params.K, 
                            FC25519Params.K != null ? FC25519Params.K.length : 0);
                        auxHash.update(sharedSecretEncoded, 0, sharedSecretEncoded != null ? sharedSecretEncoded.length : 0);

                        SBBufferUtils.byteArrayToDigest256(auxHash.finish(), 0, sessionHash);
                    }
                    finally
                    {
                        // The holder array lets freeAndNil update the reference, and the result is
                        // read back into auxHash.
                        Object[] hashHolder = new Object[] { auxHash };
                        SBUtils.freeAndNil(hashHolder);
                        auxHash = (TElHashFunction) hashHolder[0];
                    }
                }
                catch (Exception e)
                {
                    if (SBBaseClasses.defaultExceptionHandler(e, getInternalObjectID()))
                        throw e;
                    doError(103);
                    closeByError(3, "Key exchange failed");
                    return;
                }            

                // The session identifier is overwritten only when the state ordinal is not 1; in
                // that state it keeps its earlier value, while the new hash still drives key
                // derivation and the signature.
                if (FSSH2State.fpcOrdinal() != 1)
                {
                    FSSH2Params.SessionID = new byte[32];
                }

                // The signature is computed over a separate copy of this exchange's hash, not over
                // the session identifier.
                hash = new byte[32];

                if (FSSH2State.fpcOrdinal() != 1)
                {
                    SBBufferUtils.sbMove(SBBufferUtils.digestToByteArray256(sessionHash) , 0, FSSH2Params.SessionID , 0, 32);
                }

                SBBufferUtils.sbMove(SBBufferUtils.digestToByteArray256(sessionHash) , 0, hash , 0, 32);

                ssh2GenerateKeys(sharedSecretEncoded, SBBufferUtils.digestToByteArray256(sessionHash) , 32);
                signature = ssh2CalculateSignature(hash, keyIndex);
                // 31 is the SSH message number of the ECDH key exchange reply.
                ssh2SendKexC25519Reply(getKeyBlob(key), signature, 31);
            }
            finally
            {
                // Release the temporary buffers
                releaseHolder[0] = keyBlob;
                SBUtils.releaseArray(releaseHolder);
                releaseHolder[0] = clientPublicKey;
                SBUtils.releaseArray(releaseHolder);
                releaseHolder[0] = sharedSecretEncoded;
                SBUtils.releaseArray(releaseHolder);
                releaseHolder[0] = k1;
                SBUtils.releaseArray(releaseHolder);
                releaseHolder[0] = h1;
                SBUtils.releaseArray(releaseHolder);
                releaseHolder[0] = hash;
                SBUtils.releaseArray(releaseHolder);
                releaseHolder[0] = signature;
                SBUtils.releaseArray(releaseHolder);
            }
        }
        catch (Throwable undeclared)
        {
            // Undeclared checked exceptions are passed through without changing the method
            // signature.
            throw rethrow$(undeclared);
        }

    }

}
