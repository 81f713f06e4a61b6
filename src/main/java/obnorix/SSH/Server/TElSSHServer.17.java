package obnorix.SSH.Server;
import org.freepascal.rtl.system;
import obnorix.Base.SBBaseClasses;
import obnorix.Base.SBBufferUtils;
import obnorix.Base.SBDumper;
import obnorix.Base.SBUtils;
import obnorix.Base.TElCPParameters;
import obnorix.Base.TElCustomCryptoProvider;
import obnorix.Base.TElHashFunction;
import obnorix.Base.TElRSAKeyMaterial;
import obnorix.Base.TMessageDigest512;
import obnorix.Base.TSBDumperDetailLevel;
import obnorix.SSH.EElSSHError;
import obnorix.SSH.SBSSHConstants;
import obnorix.SSH.SBSSHUtils;
import obnorix.SSH.TElSSHAuthHandler;
import obnorix.SSH.TElSSHClass;
import obnorix.SSH.TElSSHKey;

/**
 * This component implements an SSH server.
 */
public class TElSSHServer extends TElSSHClass 
{
	protected int FUsedServerKeyIndex;
	
	/**
	 * Handles the client's curve448 key exchange init. It derives the session keys from the
	 * exchange hash and replies with the host key blob and a signature.
	 */
	protected final void ssh2ParseKexC448Init(byte[] aBuffer, int aLen)
	{
		try
		{
		TMessageDigest512 digest = new TMessageDigest512();
		byte[] keyBlob = new byte[0];
		byte[] clientPubKey = new byte[0];
		byte[] buf = new byte[0];
		byte[] hostKey = new byte[0];
		byte[] sign = new byte[0];
		byte[] exchangeHash = new byte[0];
		byte[] K = new byte[0];
		
		if (SBDumper.dumper() != null && SBDumper.dumper().getLevel().fpcOrdinal() != 0)
		{
			doDebug("Executing SSH2ParseKexC448Init", 2);
			SBDumper.dumper().writeBinary(TSBDumperDetailLevel.ddlDebug, getInternalObjectID(), "SSH", "SBSSHServer", "TElSSHServer", "SSH2ParseKexC448Init", aBuffer, 0, aLen);
		}
		
	    if (getKeyStorage() == null)
	    {
	      doError(103);
	      closeByError(3, "Key exchange failed");
	      return;
	    }
	    
	    // obtaining the server's current public key...
	    int keyIndex;
	    TElSSHKey key;
	    try
	    {
			  keyIndex = findKeyByAlgorithm(tElSSHClass$PublicKeyAlgorithm$public$getter$1052());
			  key = getKeyStorage().getKey(keyIndex);
			  // The index is stored only after getKey has returned without throwing.
			  FUsedServerKeyIndex = keyIndex;
	    }
	    catch(Exception y)
	    {
			  // If the default handler claims the exception it is rethrown. Otherwise it becomes
			  // error 103 and the connection is closed.
			  if (SBBaseClasses.defaultExceptionHandler(y, getInternalObjectID()))
				  throw(y);
			  doError(103);
			  closeByError(3, "Key exchange failed");
			  return;
	    }
	    
		try
		{
	  	try 
	  	{
	  		// extracting the client's public key from incoming packet
			  clientPubKey = SBSSHUtils.readBuffer(aBuffer, 1, aLen);
			  
			  
			  // The client's curve448 public key must be exactly 56 bytes. Any other length,
			  // including an empty or unreadable buffer, ends the connection as an invalid packet.
			  if ((clientPubKey != null ? clientPubKey.length : 0) != 56)
			  {
			    throw new EElSSHError("Unsupported key type");
			  }				  
			  
			  
		} 
		catch(Exception y)
		{
			if (SBBaseClasses.defaultExceptionHandler(y, getInternalObjectID()))
				throw(y);
			doError(6);
			closeByError(2, "Invalid packet");
			return;   
		}

		keyBlob = getKeyBlob(key);

		try
		{
			 hostKey = SBSSHUtils.readBuffer(keyBlob, 0, keyBlob != null ? keyBlob.length : 0);
		}
		catch(Exception y)
		{
		   if (SBBaseClasses.defaultExceptionHandler(y, getInternalObjectID()))
			   throw(y);
		   doError(6);
		   closeByError(2, "Invalid packet");
		   return;   
		}
		
			// Our key pair and the shared secret must exist before hashing, because
			// FC448Params.PublicKey and FC448Params.K are both hashed.
			ssh2KexC448Generate();
			ssh2KexC448Power(clientPubKey);
		    try
		    {
		      int i;
		      byte[][] bufRef = new byte[1][];
		      
		      TElHashFunction hashFunction = new TElHashFunction(28934, (TElCPParameters) null, FCryptoProviderManager, (TElCustomCryptoProvider) null);
		      try
		      {
		      
				  {
				  	// The hash covers, in this fixed order, the client version, server version,
				  	// client KEXINIT, server KEXINIT, host key blob, client key, server key, and
				  	// K. The peer must hash the same sequence, so reordering breaks the key
				  	// exchange.
				  	i = FHandshakeParams.ClientVersionString != null ? FHandshakeParams.ClientVersionString.length : 0;
		              // Each field is preceded by its length as 4 big-endian bytes. For example, a
		              // 21-byte string is preceded by 00 00 00 15.
		              buf = SBBufferUtils.getByteArrayFromDWordBE(i);
		              hashFunction.update(buf, 0, 4);
		              hashFunction.update(FHandshakeParams.ClientVersionString, 0, FHandshakeParams.ClientVersionString != null ? FHandshakeParams.ClientVersionString.length : 0);			  
		              bufRef[0] = buf;
		              SBUtils.releaseArray(bufRef);
		              buf = bufRef[0];
					  
					  i = FHandshakeParams.ServerVersionString != null ? FHandshakeParams.ServerVersionString.length : 0;
		              buf = SBBufferUtils.getByteArrayFromDWordBE(i);
		              hashFunction.update(buf, 0, 4);				  
		              hashFunction.update(FHandshakeParams.ServerVersionString, 0, FHandshakeParams.ServerVersionString != null ? FHandshakeParams.ServerVersionString.length : 0);
		              bufRef[0] = buf;
		              SBUtils.releaseArray(bufRef);
		              buf = bufRef[0];
					  
					  i = FHandshakeParams.ClientKexInit != null ? FHandshakeParams.ClientKexInit.length : 0;					  
		              buf = SBBufferUtils.getByteArrayFromDWordBE(i);
		              hashFunction.update(buf, 0, 4);
		              hashFunction.update(FHandshakeParams.ClientKexInit, 0, FHandshakeParams.ClientKexInit != null ? FHandshakeParams.ClientKexInit.length : 0);
		              bufRef[0] = buf;
		              SBUtils.releaseArray(bufRef);
		              buf = bufRef[0];
			         				  					  
					  i = FHandshakeParams.ServerKexInit != null ? FHandshakeParams.ServerKexInit.length : 0;
		              buf = SBBufferUtils.getByteArrayFromDWordBE(i);
		              hashFunction.update(buf, 0, 4);			   
		              hashFunction.update(FHandshakeParams.ServerKexInit, 0, FHandshakeParams.ServerKexInit != null ? FHandshakeParams.ServerKexInit.length : 0);			   
		              bufRef[0] = buf;
		              SBUtils.releaseArray(bufRef);
		              buf = bufRef[0];

					  i = (keyBlob != null ? keyBlob.length : 0);
		              buf = SBBufferUtils.getByteArrayFromDWordBE(i);
		              hashFunction.update(buf, 0, 4);				  
		              hashFunction.update(keyBlob, 0, keyBlob != null ? keyBlob.length : 0);					  
		              bufRef[0] = buf;
		              SBUtils.releaseArray(bufRef);
		              buf = bufRef[0];

					  i = (clientPubKey != null ? clientPubKey.length : 0);
		              buf = SBBufferUtils.getByteArrayFromDWordBE(i);
		              hashFunction.update(buf, 0, 4);
		              hashFunction.update(clientPubKey, 0, clientPubKey != null ? clientPubKey.length : 0);				 
		              bufRef[0] = buf;
		              SBUtils.releaseArray(bufRef);
		              buf = bufRef[0];

					  i = (FC448Params.PublicKey != null ? FC448Params.PublicKey.length : 0);
		              buf = SBBufferUtils.getByteArrayFromDWordBE(i);
		              hashFunction.update(buf, 0, 4);
		              hashFunction.update(FC448Params.PublicKey, 0, FC448Params.PublicKey != null ? FC448Params.PublicKey.length : 0); 					  
		              bufRef[0] = buf;
		              SBUtils.releaseArray(bufRef);
		              buf = bufRef[0];

					  // K is written as an SSH mpint, which carries its own length prefix, so no
					  // separate 4-byte length is hashed before it.
					  buf = SBSSHUtils.writeSSH2MPInt(FC448Params.K, FC448Params.K != null ? FC448Params.K.length : 0);
		              hashFunction.update(buf, 0, buf != null ? buf.length : 0);			  
					  
					  // The hash result is read into a 64-byte digest, which is the size used for
					  // the session ID and the exchange hash.
					  SBBufferUtils.byteArrayToDigest512(hashFunction.finish(), 0, digest);
		          
		  		  
				  }
			  }
			  
              finally
              {
                  // The hash object is freed even when an update throws.
                  Object[] hashRef = new Object[1];
                  hashRef[0] = hashFunction;
                  SBUtils.freeAndNil(hashRef);
              }
		      
		    }
		    catch(Exception y)
		    {
		      if (SBBaseClasses.defaultExceptionHandler(y, getInternalObjectID()))
				  throw(y);
			  doError(103);
			  closeByError(3, "Key exchange failed");
			  return;
		    }

		    // When FSSH2State has ordinal 1, the session ID already held is kept. Otherwise it is
		    // resized to 64 bytes and set to this exchange hash.
		    if (FSSH2State.fpcOrdinal() != 1)  
		      {
		        FSSH2Params.SessionID = (byte[]) system.fpc_setlength_dynarr_generic(FSSH2Params.SessionID, new byte[64], false, true);
		      }
		    exchangeHash = new byte[64];

		    // handling distribution of digest
		    if (FSSH2State.fpcOrdinal() != 1)
		    {
		        SBBufferUtils.sbMove(SBBufferUtils.digestToByteArray512(digest), 0, FSSH2Params.SessionID, 0, 64);
		    }
		    SBBufferUtils.sbMove(SBBufferUtils.digestToByteArray512(digest), 0, exchangeHash, 0, 64);

		    // At this point buf still holds K encoded as an mpint by the last hashing step, and
		    // that encoding is what the key derivation receives.
		    ssh2GenerateKeys(buf, SBBufferUtils.digestToByteArray512(digest), 64);
		    sign = ssh2CalculateSignature(exchangeHash, keyIndex);
		    ssh2SendKexC448Reply(getKeyBlob(key), sign, 31);

		}
		finally
		{
			// These arrays are released on every exit from the outer try, including the early
			// returns.
			byte[][] ref = new byte[1][];
			ref[0] = keyBlob;
			SBUtils.releaseArray(ref);
			keyBlob = ref[0];
			ref[0] = clientPubKey;
			SBUtils.releaseArray(ref);
			clientPubKey = ref[0];
			ref[0] = buf;
			SBUtils.releaseArray(ref);
			buf = ref[0];
			ref[0] = hostKey;
			SBUtils.releaseArray(ref);
			hostKey = ref[0];
			ref[0] = K;
			SBUtils.releaseArray(ref);
			K = ref[0];
			ref[0] = exchangeHash;
			SBUtils.releaseArray(ref);
			exchangeHash = ref[0];
			ref[0] = sign;
			SBUtils.releaseArray(ref);
			sign = ref[0];
		} 		
		}
		catch (Throwable t)
		{
			throw rethrow$(t);
		}
	}
	
	/**
	 * <p>Finds key by the specified algorithm.</p>
	 * @param keyAlg An algorithm that is used to sign with the key.
	 * @return The index of the specified key. -1 is returned if no key is found.
	 */
	protected final int findKeyByAlgorithm(short keyAlg)
	{
		// With no key storage, neither the handlers nor the stored keys are searched.
		if (getKeyStorage() == null)
		{
			return -1;
		}
		int idx = -1;
		// Auth handlers are asked in index order. The search stops at the first handler that finds
		// a key or when getAuthHandler returns null.
		for (int i = 0;; i++)
		{
			TElSSHAuthHandler handler = getAuthHandler(i);
			if (handler != null)
			{				
				idx = handler.findKeyByAlgorithm(getKeyStorage(), keyAlg);
			}
			if ((handler == null) || (idx != -1))
			{
				break;
			}
		}
		if (idx != -1)
		{
			return idx;
		}
		else
		{
			// key format 4 keeps the key in a certificate
			int i = -1;
			for (i = 0; i <= (getKeyStorage().getCount() - 1); i++)
			{
				if ((getKeyStorage().getKey(i).getKeyFormat().fpcOrdinal() != 4) && (getKeyStorage().getKey(i).getAlgorithm() == 0) && 
					(keyAlg == 1 || keyAlg == 39 || keyAlg == 40) )
				{
					return i;
				}
				if ((getKeyStorage().getKey(i).getAlgorithm() == 1) && (keyAlg == 0))
				{
					return i;
				}
				if ((getKeyStorage().getKey(i).getKeyFormat().fpcOrdinal() == 4) && (getKeyStorage().getKey(i).getCertificate().getPublicKeyAlgorithm() == 0) && 
						(keyAlg == 1 || keyAlg == 39 || keyAlg == 40))
				{
						return i;
				}
				if ((getKeyStorage().getKey(i).getKeyFormat().fpcOrdinal() == 4) && (getKeyStorage().getKey(i).getCertificate().getPublicKeyAlgorithm() == 0) && 
						(keyAlg == 2))
				{
						return i;
				}
				if ((getKeyStorage().getKey(i).getKeyFormat().fpcOrdinal() == 4) && (getKeyStorage().getKey(i).getCertificate().getPublicKeyAlgorithm() == 0) && 
						(keyAlg == 21))
				{
						return i;
				}
				// For keyAlg 23, a certificate key also needs RSA key material of at least 2048
				// bits.
				if ((getKeyStorage().getKey(i).getKeyFormat().fpcOrdinal() == 4) && (getKeyStorage().getKey(i).getCertificate().getPublicKeyAlgorithm() == 0) && (keyAlg == 23) && 
					(((TElRSAKeyMaterial) (getKeyStorage().getKey(i).getCertificate().getKeyMaterial())).getBits() >= 2048))
				{
					return i;
				}
				if ((getKeyStorage().getKey(i).getKeyFormat().fpcOrdinal() == 4) && (getKeyStorage().getKey(i).getCertificate().getPublicKeyAlgorithm() == 4) && (keyAlg == 3))
				{
					return i;
				}
				if ((getKeyStorage().getKey(i).getKeyFormat().fpcOrdinal() == 4) && (getKeyStorage().getKey(i).getCertificate().getPublicKeyAlgorithm() == 4) && (keyAlg == 22))
				{
					return i;
				}
				// Non-certificate keys with algorithm 2 match only when the table entry for their
				// curve ID equals keyAlg, and only for keyAlg from 8 through 20.
				if ((getKeyStorage().getKey(i).getKeyFormat().fpcOrdinal() != 4) && (getKeyStorage().getKey(i).getAlgorithm() == 2) &&
						(keyAlg >= 8) &&
						(keyAlg <= 20) &&
						SBSSHConstants.SSH2EllipticCurvesPublickKeyTable[getKeyStorage().getKey(i).getCurveID()] == keyAlg)
				{
						return i;
				}
				if ((getKeyStorage().getKey(i).getKeyFormat().fpcOrdinal() != 4) && (getKeyStorage().getKey(i).getAlgorithm() == 3) && ((keyAlg == 37) || (keyAlg == 38)))
				{
						return i;
				}
				// Certificate keys with algorithm 2 match through sshCurveIDToAlgID, and only for
				// keyAlg from 24 through 36.
				if ((getKeyStorage().getKey(i).getKeyFormat().fpcOrdinal() == 4) && (getKeyStorage().getKey(i).getAlgorithm() == 2) && (keyAlg >= 24) && (keyAlg <= 36) && (sshCurveIDToAlgID(getKeyStorage().getKey(i).getCurveID()) == keyAlg))
				{
					return i;
				}
			}
		}
		return -1;

	}
	
}
