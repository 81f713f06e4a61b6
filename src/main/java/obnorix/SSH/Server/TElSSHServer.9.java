package obnorix.SSH.Server;
import obnorix.Base.SBBaseClasses;
import obnorix.Base.SBBufferUtils;
import obnorix.Base.SBDumper;
import obnorix.Base.SBStrUtils;
import obnorix.Base.SBUtils;
import obnorix.Base.TByteArrayConst;
import obnorix.Base.TElStringList;
import obnorix.Base.TElStringTokenizer;
import obnorix.Base.TSBDumperDetailLevel;
import obnorix.SSH.SBSSHConstants;
import obnorix.SSH.SBSSHUtils;
import obnorix.SSH.TElSSHClass;

/* TElSSHServer:
     SSH server component.
*/
public class TElSSHServer extends TElSSHClass 
{
  protected TSSHServerProtService FActiveService;     
    
  protected boolean FClientSupportsExtensions;

  /**
   * True when findKeyByAlgorithm finds a stored key for this algorithm id; it returns -1 when
   * there is none.
   */
  protected final boolean publicKeyAvailable(int PublicKeyAlgorithm) 
  {
      return  findKeyByAlgorithm( (short)(PublicKeyAlgorithm)) != -1;
      
  }
  
  /**
   * Picks each algorithm by walking the client's list in its own order and taking the first name
   * the server both recognises and has enabled. Strings holds eight lists, in this order: key
   * exchange, host key, cipher C->S, cipher S->C, MAC C->S, MAC S->C, compression C->S,
   * compression S->C.
   */
  protected final void ssh2ChooseAlgorithms( final TElStringList Strings)
  {
  	int i = 0;    
  	String S = "";    
  	TElStringTokenizer st = null;        
  	// ones supported by the server and by the client    
  	
  	if ((SBDumper.dumper() != null) && (SBDumper.dumper().getLevel().fpcOrdinal() != 0))      
  	{
      // Tracing runs only when a dumper exists and its level is above the lowest ordinal.
      SBDumper.dumper().writeString(TSBDumperDetailLevel.ddlTrace, getInternalObjectID(), "SSH", "SBSSHServer", "TElSSHServer", "SSH2ChooseAlgorithms", "");                
  	} 
  		
  	st =  new TElStringTokenizer();    
  	
  	try
  	{
      st.setDelimiters(",");      
      st.setReturnEmptyTokens(false);      
      st.setTrimSpaces(true);                      
      st.setSourceString( Strings.getString(0));      
      
      for(;;) 
      {                                                         
      	// getNext writes the token into Token[0]. The one-element array carries it back into S.
      	String[] Token = {S};
      	boolean Found = st.getNext(Token);
      	S = Token[0];
      	if (!Found)
        {
         	i = -1;         
          break;  
        } 
      	i = ssh2GetKexByName(S);
      	// FKexAlgorithms is indexed by key-exchange id and marks the ones enabled on this server.
      	if ( i == -1 || !( FKexAlgorithms[ i] ) )
      	{
      		// Each rejected token is released before the next one is read into S.
      		String[] Released = {S};
      		SBUtils.releaseString(Released);
      		S = Released[0];
      	}
        else        
          break;           
      }
      
      // No acceptable name in the list. Error 6 is reported and the connection is closed with code
      // 2.
      if (i == -1)
      {                
      	doError(6);        
        closeByError(2, "Invalid packet");          
        return;        
      } 
      
      // The choice is kept both in FSSH2Params and in the component's own field. Later code reads
      // both, so they must stay equal.
      FSSH2Params.KexAlgorithm = i;              
      this.FKexAlgorithm = (short)(i);
      
      // hash algorithm used by the chosen key exchange
      if (this.FKexAlgorithm == 3)   
      {          
      	FSSH2Params.HashAlgorithm = 28932;        

      } else if ((this.FKexAlgorithm == 6) || ((this.FKexAlgorithm >= 9) && (this.FKexAlgorithm <= 13)) || (this.FKexAlgorithm == 18)) 
      {          
      	FSSH2Params.HashAlgorithm = 28932;        
        
      } else if ((this.FKexAlgorithm == 7) || (this.FKexAlgorithm == 14)) {                  

      	FSSH2Params.HashAlgorithm = 28933;        
        
      } else if ((this.FKexAlgorithm == 8) || (this.FKexAlgorithm == 15) || (this.FKexAlgorithm == 16) || (this.FKexAlgorithm == 17)) {                          

      	FSSH2Params.HashAlgorithm = 28934;        
        
      } else if (FKexAlgorithm == 19) 
      {                                  	 		                            
      	FSSH2Params.HashAlgorithm = 28932;      		
      } 
      else if (FSSH2Params.KexAlgorithm == 20) 
      {
      	FSSH2Params.HashAlgorithm = 28934;
      } 
      else if (FSSH2Params.KexAlgorithm == 24) 
      {
      	FSSH2Params.HashAlgorithm = 28932;
      } else if ((FSSH2Params.KexAlgorithm >= 25) && (FSSH2Params.KexAlgorithm <= 28)) 
      {
      	FSSH2Params.HashAlgorithm = 28934;
      } 
      else 
      {
      	// Any key-exchange id not listed above falls back to hash 28929.
      	FSSH2Params.HashAlgorithm = 28929;      
      }
      
      // A stringIndexOf result below 1 counts as absent. Extensions are flagged only when the
      // global switch is on and the client's key-exchange list names "ext-info-c".
      if (!(SBSSHServer.G_SendSSHServerExtensions) || (SBStrUtils.stringIndexOf(Strings.getString(0), "ext-info-c") < 1))                    
      	FClientSupportsExtensions = false;      	      
      else        
        FClientSupportsExtensions = true;        
      
      // Once FPeerSupportsStrictKex is true it stays true. Otherwise it is set only when the
      // client's key-exchange list carries the strict-kex marker.
      if (!(FPeerSupportsStrictKex) && (SBStrUtils.stringIndexOf(Strings.getString(0), "kex-strict-c-v00@openssh.com") < 1)) 
      {
      	FPeerSupportsStrictKex = false;      	
      } else
      {
        FPeerSupportsStrictKex = true;        
      }  
      
      // The same tokenizer is reused for every list. The delimiter, empty-token and trim settings
      // from the first list still apply.
      st.setSourceString( Strings.getString(1));                  
      for(;;)                                                                  
      {
      	String[] Token = {S};
      	boolean Found = st.getNext(Token);
      	S = Token[0];
      	if (!Found)        
        {
        	i = -1;          
        	break;          
        }
      	// A host-key algorithm also needs a loaded server key of that type. An enabled algorithm
      	// with no key is skipped.
      	i = ssh2GetPublicKeyAlgorithmByName(S);        
        if ((i == -1) || !( getPublicKeyAlgorithm( (short)(i)) ) ||                  
          !(publicKeyAvailable(i)))                
        {
        	String[] Released = {S};
        	SBUtils.releaseString(Released);
        	S = Released[0];
        }
        else          
          break;            
      }
      
      if (i == -1)
      {                
      	doError(6);        
        closeByError(2, "Invalid packet");          
        return;        
      } 
      
      FSSH2Params.ServerHostKeyAlgorithm = i;
      FPublicKeyAlgorithm = (short)(i);                                                          
      st.setSourceString( Strings.getString(2));          
      
      for(;;)                                                      
      {
      	String[] Token = {S};
      	boolean Found = st.getNext(Token);
      	S = Token[0];
      	if (!Found)        
        {        
        	i = -1;          
          break;          
        }                                        	
      	i = ssh2GetEncryptionAlgorithmByName(S);        
        if ((i == -1) || !(getEncryptionAlgorithm( (short)(i))))        
        {
        	String[] Released = {S};
        	SBUtils.releaseString(Released);
        	S = Released[0];
        }
        else          
          break;            
      }
      
      if (i == -1)
      {                
      	doError(6);        
        closeByError(2, "Invalid packet");          
        return;        
      } 
      
      FSSH2Params.EncryptionAlgorithmCS = i;
      FEncryptionAlgorithmCS = (short)(i);                                                      
      st.setSourceString( Strings.getString(3));                  
      
      for(;;)                                                     
      {        
      	String[] Token = {S};
      	boolean Found = st.getNext(Token);
      	S = Token[0];
      	if (!Found)        
        {                
      		i = -1;          
          break;          
        }                                                           
        
      	i = ssh2GetEncryptionAlgorithmByName(S);        
        if ((i == -1) || !(getEncryptionAlgorithm((short)(i))))                     
        {
        	String[] Released = {S};
        	SBUtils.releaseString(Released);
        	S = Released[0];
        }
        else          
          break;            
      }
      
      if (i == -1)
      {               
      	doError(6);        	
        closeByError(2, "Invalid packet");          
        return;        
      } 
      
      FSSH2Params.EncryptionAlgorithmSC =  i;                              
      this.FEncryptionAlgorithmSC = (short)(i);            
      // some ciphers come with a fixed MAC; otherwise the MAC is negotiated
      if ((this.FEncryptionAlgorithmCS == 31) || (this.FEncryptionAlgorithmCS == 33))
        i = 16;
      else if ((this.FEncryptionAlgorithmCS == 32) || (this.FEncryptionAlgorithmCS == 34))
        i = 17;
      else if ((this.FEncryptionAlgorithmCS == 35) || (this.FEncryptionAlgorithmCS == 36))
        i = 18;
      else
        {                                  	
        	st.setSourceString( Strings.getString(4));                                          
          
        	for(;;)                                              
          {                  
          	String[] Token = {S};
          	boolean Found = st.getNext(Token);
          	S = Token[0];
          	if (!Found)            
            {
            	i = -1;              
              break;              
            }                              
            
          	i = ssh2GetMacAlgorithmByName(S);            
            if ((i == -1) || !(getMACAlgorithm( (short)(i)) ))            
            {
            	String[] Released = {S};
            	SBUtils.releaseString(Released);
            	S = Released[0];
            }
            else              
              break;                
          }
          
          if (i == -1)
          {                  
          	doError(6);          	
            closeByError(2, "Invalid packet");              
            return;            
          } 
          
          // Choosing one of these MAC ids forces the paired cipher id, the reverse of the mapping
          // above. This keeps the cipher and MAC tied together when the pairing comes from the MAC
          // list.
          if (i == 16)        		
          {
          	FSSH2Params.EncryptionAlgorithmCS = 31;            
          	FEncryptionAlgorithmCS = 31;          
          }
          
          if (i == 17)        		
          {            
          	FSSH2Params.EncryptionAlgorithmCS = 32;        		
            FEncryptionAlgorithmCS = 32;          
          }
          
          if (i == 18)        		
          {
          	FSSH2Params.EncryptionAlgorithmCS = 35;            
          	FEncryptionAlgorithmCS = 35;                      	
          }                    
        }
        
        // i holds either the fixed MAC implied by the cipher or the one negotiated above.
        FSSH2Params.MacAlgorithmCS = i;
        FMacAlgorithmCS = (short)(i);                                    
        if ((FEncryptionAlgorithmSC == 31) || (FEncryptionAlgorithmSC == 33))
          i = 16;
        else if ((FEncryptionAlgorithmSC == 32) || (FEncryptionAlgorithmSC == 34))
          i = 17;
        else if ((FEncryptionAlgorithmSC == 35) || (FEncryptionAlgorithmSC == 36))
          i = 18;
        else
        {                
        	st.setSourceString( Strings.getString(5));                  
          	for(;;)                                              
          	{                  
          		String[] Token = {S};
          		boolean Found = st.getNext(Token);
          		S = Token[0];
          		if (!Found)            
          		{                   
          			i = -1;              
          			break;              
          		}                              
            
          		i = ssh2GetMacAlgorithmByName(S);            
          		if ((i == -1) || !(getMACAlgorithm((short)(i))))            
          		{
          			String[] Released = {S};
          			SBUtils.releaseString(Released);
          			S = Released[0];
          		}
          		else              
          			break;                
          	}
          if (i == -1)
          {                  
          	doError(6);         	
            closeByError(2, "Invalid packet");
            return;            
          } 
          
          if (i == 16)        		
          {
          	FSSH2Params.EncryptionAlgorithmSC = 31;            
          	FEncryptionAlgorithmSC = 31;          
          }
          
          if (i == 17)        		
          {            
          	FSSH2Params.EncryptionAlgorithmSC = 32;        		
          	FEncryptionAlgorithmSC = 32;          
          }
          
          if (i == 18)        		
          {
	          FSSH2Params.EncryptionAlgorithmSC = 35;
      	    FEncryptionAlgorithmSC = 35;                    
          }
        } 
        FSSH2Params.MacAlgorithmSC = i;              
        FMacAlgorithmSC = (short)(i);              
        st.setSourceString( Strings.getString(6));                  
        for(;;)                                                     
        {
        	String[] Token = {S};
        	boolean Found = st.getNext(Token);
        	S = Token[0];
        	if (!Found)        
        	{        
        		i = -1;          
   	      	break;          
        	}                                                           
        
        	i = ssh2GetCompressionAlgorithmByName(S);        
        	if ((i == -1) || !(getCompressionAlgorithm((short)(i))))                     
        	{
        		String[] Released = {S};
        		SBUtils.releaseString(Released);
        		S = Released[0];
        	}
        else                  
          break;             
      }
      
      // A failed C->S compression match is fatal only when FRequestCompression is set. Otherwise
      // -1 is stored as the C->S compression algorithm.
      if ((FRequestCompression) && (i == -1))
      {                
      	doError(6);        
        closeByError(2, "Invalid packet");          
        return;        
      } 
      FSSH2Params.CompAlgorithmCS = i;              
      FCompressionAlgorithmCS = (short)(i);        
                                                            
      st.setSourceString( Strings.getString(7));                  
      for(;;)                                                     
      {
      	String[] Token = {S};
      	boolean Found = st.getNext(Token);
      	S = Token[0];
      	if (!Found)        
      	{               
      		i = -1;          
          break;          
        }                                                           
        
        i = ssh2GetCompressionAlgorithmByName(S);        	
        if ((i == -1) || !(getCompressionAlgorithm((short)(i))))                
        {
        	String[] Released = {S};
        	SBUtils.releaseString(Released);
        	S = Released[0];
        }
        else                  
          break;             
      }      
      // Unlike C->S, a failed S->C compression match always closes the connection.
      if (i == -1)
      {                
      	doError(6);        
        closeByError(2, "Invalid packet");          
        return;        
      } 
      
      FSSH2Params.CompAlgorithmSC = i;      
      FCompressionAlgorithmSC = (short)(i);                    
      // Logs the numeric ids of every negotiated algorithm, one per line, at trace level.
      if ((SBDumper.dumper() != null) && (SBDumper.dumper().getLevel().fpcOrdinal() != 0))
      {                                                   
      	S = "Negotiated algorithms: \r\n";        
        S = ((String) S ) + ((String) ( "KEX: " ) ) + ((String) ( SBStrUtils.intToStr(FSSH2Params.KexAlgorithm) ) ) + ((String) ( "\r\n" ) );                
        S = ((String) S ) + ((String) ( "Server host key: " ) ) + ((String) ( SBStrUtils.intToStr(FSSH2Params.ServerHostKeyAlgorithm) ) ) + ((String) ( "\r\n" ) );
        S = ((String) S ) + ((String) ( "Encryption C->S: " ) ) + ((String) ( SBStrUtils.intToStr(FSSH2Params.EncryptionAlgorithmCS) ) ) + ((String) ( "\r\n" ) );
        S = ((String) S ) + ((String) ( "Encryption S->C: " ) ) + ((String) ( SBStrUtils.intToStr(FSSH2Params.EncryptionAlgorithmSC) ) ) + ((String) ( "\r\n" ) );
        S = ((String) S ) + ((String) ( "MAC C->S: " ) ) + ((String) ( SBStrUtils.intToStr(FSSH2Params.MacAlgorithmCS) ) ) + ((String) ( "\r\n" ) );                                      
        S = ((String) S ) + ((String) ( "MAC S->C: " ) ) + ((String) ( SBStrUtils.intToStr(FSSH2Params.MacAlgorithmSC) ) ) + ((String) ( "\r\n" ) );                                          
        S = ((String) S ) + ((String) ( "Compression C->S: " ) ) + ((String) ( SBStrUtils.intToStr(FSSH2Params.CompAlgorithmCS) ) ) + ((String) ( "\r\n" ) );                
        S = ((String) S ) + ((String) ( "Compression S->C: " ) ) + ((String) ( SBStrUtils.intToStr(FSSH2Params.CompAlgorithmSC) ) ) + ((String) ( "\r\n" ) );
        S = ((String) S ) + ((String) ( "Hash: " ) ) + ((String) ( SBStrUtils.intToStr(FSSH2Params.HashAlgorithm) ) ) + ((String) ( "\r\n" ) );                                    
        SBDumper.dumper().writeString(TSBDumperDetailLevel.ddlTrace, getInternalObjectID(), "SSH", "SBSSHServer", "TElSSHServer", "SSH2ChooseAlgorithms", S);          
      }
      
      // Mode ordinal 3 always requires strict kex from the peer. Mode ordinal 2 requires it only
      // when cipher 35/36 or MAC 19/20 was chosen in either direction.
      if ((FStrictKexMode.fpcOrdinal() == 3) && !(FPeerSupportsStrictKex))
      {                
      	// No return follows, so the method ends here and the tokenizer is still freed in finally.
      	doError(7);         
        closeByError( 2, "Strict kex violation: the peer does not support strict kex.");                      
      } else if ((FStrictKexMode.fpcOrdinal() == 2) && !(FPeerSupportsStrictKex))    
      {
      	if (((FSSH2Params.EncryptionAlgorithmCS == 35) || (FSSH2Params.EncryptionAlgorithmCS == 36)) ||                       
          ((FSSH2Params.EncryptionAlgorithmSC == 35) || (FSSH2Params.EncryptionAlgorithmSC == 36)) || 
          ((FSSH2Params.MacAlgorithmCS == 19) || (FSSH2Params.MacAlgorithmCS == 20)) ||
          ((FSSH2Params.MacAlgorithmSC == 19) || (FSSH2Params.MacAlgorithmSC == 20))) 
        {                    	              
        	doError(7);
        	closeByError( 2, "Strict kex violation: the peer does not support strict kex.");
        }        
      }                                    
    } 
    finally      
    {        
        // The tokenizer is freed in finally, so every early return after a failed match also frees
        // it.
        Object[] Freed = {st};
        SBUtils.freeAndNil(Freed);                
    }          
  }
  
  protected final void ssh2ParseClientServiceRequest(byte[] Buffer, int Buflen)
  {
  	byte[] BufName = new byte[0];			
  	// The whole packet, Buflen bytes from offset 0, is dumped before parsing.
  	if ((SBDumper.dumper() != null) && (SBDumper.dumper().getLevel().fpcOrdinal() != 0))    		
  	{                        		
  		doDebug("Executing SSH2ParseClientServiceRequest", 2);        			
  		SBDumper.dumper().writeBinary(TSBDumperDetailLevel.ddlDebug, getInternalObjectID(), "SSH", "SBSSHServer", "TElSSHServer", "SSH2ParseClientServiceRequest", Buffer,                                    
  				0, Buflen);    		
  	} 
  	try	
  	{		
  		try	
  		{
  			// The service name is read starting at offset 1, past the packet's first byte.
  			BufName = SBSSHUtils.readBuffer(Buffer, 1, Buflen);
  		} catch (Exception e)
  		{			
  			// A true result from the handler means the exception is rethrown. Otherwise the packet
  			// is treated as malformed.
  			if (SBBaseClasses.defaultExceptionHandler(e, getInternalObjectID()))				
  			{
  				throw e;                                                                                       
  			}			
  			
  			doError(6);     	
  			closeByError(2, "Invalid packet");	
  			return;		
  		}								
  		// Only "ssh-userauth" is accepted, and only while no service is active (ordinal 0). A
  		// repeated request, or any other name, closes the connection with code 7.
  		if (!( SBBufferUtils.compareContent(BufName, SBSSHConstants.SSH_CONST_BUF_SSH_USERAUTH) ) ||
  				( FActiveService.fpcOrdinal() >= 1 ))
  		{							
  			doError(107);		
  			closeByError( 7, "Bad service id");          			
  		} else
  		{        
  			// The active service is set before the accept is sent, so a second request is refused.
  			FActiveService = TSSHServerProtService.spsAuth;
  			ssh2SendClientServiceAccept(TByteArrayConst.assign(SBSSHConstants.SSH_CONST_BUF_SSH_USERAUTH));        		
  		}     	
  	} finally		
  	{			
  		// Released in finally, so this also runs after the early return on a malformed packet.
  		byte[][] Released = {BufName};
  		SBUtils.releaseArray(Released);
  	}  	    
  }
}
