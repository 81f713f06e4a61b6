package obnorix.SSH.Server;

import obnorix.Base.SBBaseClasses;
import obnorix.Base.SBBufferUtils;
import obnorix.Base.SBDumper;
import obnorix.Base.SBUtils;
import obnorix.Base.TElDumper;
import obnorix.Base.TElStringList;
import obnorix.Base.TSBDumperDetailLevel;
import obnorix.Base.TSBString;
import obnorix.SSH.SBSSHConstants;
import obnorix.SSH.SBSSHUtils;
import obnorix.SSH.TElSSHClass;
import obnorix.SSH.TElTerminalInfo;

/**
 * Server side of SSH channel requests; FTermInfo is one object per server, so each accepted
 * pty-req overwrites the same terminal settings.
 */
public class TElSSHServer extends TElSSHClass
{
	protected TSSHOpenShellEvent FOnOpenShell = new TSSHOpenShellEvent();
	protected TSSHOpenCommandEvent FOnOpenCommand = new TSSHOpenCommandEvent();
	protected TSSHOpenSubsystemEvent FOnOpenSubsystem = new TSSHOpenSubsystemEvent();
	protected TElStringList FAllowedSubsystems;
	protected TElTerminalInfo FTermInfo;
	
	//Processes incoming SSH2_MSG_CHANNEL_REQUEST packets and raises corresponding events
	protected final void ssh2ParseClientChannelRequest(byte[] buffer, int buffer_len) 
	{
		try
		{
			// Every holder starts as an empty value so the finally block can release all of them
			// even after an early return from any branch.
			byte[] reqName = new byte[0];
			byte[] term_mode_bits = new byte[0];
			byte[] pty_modes = new byte[0];
			byte[] cmd = new byte[0];
			byte[] sig = new byte[0];
			String StrCmd = "";
			String x11_auth_protocol = "";
			String x11_auth_cookie = "";
			int remoteChan = 0;
			int startpos = 0;
			boolean wantReply = false;
			TElSSHServerTunnelConnection conn = null;
			boolean requestResult = false;
			TSSHChannelType conType = TSSHChannelType.ctNone;
			TSBString strCmdHolder = new TSBString();
			$SBSSHServer$$_fpc_nestedvars$565 nestedVars = new $SBSSHServer$$_fpc_nestedvars$565();

			boolean doCallMethod = false;

			// The raw packet is dumped only when a dumper exists and its level is non-zero.
			if (SBDumper.dumper() != null && SBDumper.dumper().getLevel().fpcOrdinal() != 0)
			{
				doDebug("Executing SSH2ParseClientChannelRequest", 2);
				TElDumper dumper = SBDumper.dumper();
				dumper.writeBinary(TSBDumperDetailLevel.ddlDebug, getInternalObjectID(), "SSH", "SBSSHServer", "TElSSHServer", "SSH2ParseClientChannelRequest", buffer, 0, buffer_len);
			}

			try
			{
				try
				{
					// Fixed layout: the channel number is at offset 1, the request name (4-byte
					// length plus bytes) is at 5, and want_reply follows the name. For "shell" (5
					// bytes), want_reply is at 14 and the request data starts at 15.
					remoteChan = SBSSHUtils.readLength(buffer, 1, buffer_len);
					reqName = SBSSHUtils.readBuffer(buffer, 5, buffer_len);
					int reqNameLen = (reqName != null) ? reqName.length : 0;
					wantReply = SBSSHUtils.readBoolean(buffer, 9 + reqNameLen, buffer_len);

					// Request-specific fields start right after the one-byte want_reply flag.
					startpos = 10 + reqNameLen;
				}
				catch (Exception ex)
				{
					// A truncated header is not answered on the channel. It closes the whole
					// connection unless the default handler asks for a rethrow.
					if (SBBaseClasses.defaultExceptionHandler(ex, getInternalObjectID()))
						throw ex;
					
					doError(6);
					closeByError(2, "Invalid packet");
					return;
				}

				if (SBBufferUtils.compareContent(reqName, SBSSHConstants.SSH_CONST_BUF_PTY_REQ))
				{
					int cols;
					int rows;
					int width;
					int height;
					try
					{
						// The first string is stored as the terminal type. With "pty-req" (7
						// bytes), startpos is 17; for "xterm", cols sits at 26, rows at 30, width
						// at 34, height at 38, and the mode string at 42.
						term_mode_bits = SBSSHUtils.readBuffer(buffer, startpos, buffer_len);

						// Skips the 4-byte length prefix as well as the string itself.
						startpos += ((term_mode_bits != null) ? term_mode_bits.length : 0) + 4;
						cols = SBSSHUtils.readLength(buffer, startpos, buffer_len);
						rows = SBSSHUtils.readLength(buffer, startpos + 4, buffer_len);
						width = SBSSHUtils.readLength(buffer, startpos + 8, buffer_len);
						height = SBSSHUtils.readLength(buffer, startpos + 12, buffer_len);

						pty_modes = SBSSHUtils.readBuffer(buffer, startpos + 16, buffer_len);

						ssh2DecodePtyModes(pty_modes, FTermInfo);
						FTermInfo.setCols(cols);
						FTermInfo.setRows(rows);
						FTermInfo.setWidth(width);
						FTermInfo.setHeight(height);
						FTermInfo.setTerminalType(SBUtils.stringOfBytes(term_mode_bits));
					}
					catch (Exception ex)
					{
						if (SBBaseClasses.defaultExceptionHandler(ex, getInternalObjectID()))
							throw ex;
						
						doError(6);
						closeByError(2, "Invalid packet");
						return;
					}

					// The channel number from the packet is looked up as our local channel.
					// doTerminalRequest runs only when a session was requested on it.
					conn = ssh2GetTunnelConnectionByLocalChannel(remoteChan);
					requestResult = ((conn != null) && conn.FSessionRequested) && doTerminalRequest(conn, FTermInfo);
				}
				else
				{
					/* X11-forwarding */
					if (SBBufferUtils.compareContent(reqName, SBSSHConstants.SSH_CONST_BUF_X11_REQ))
					{
						boolean TmpBool;
						int ScreenNumber;
						try
						{
							// Fields are read in wire order: single-connection flag, protocol
							// string, cookie string, screen number. Each string advances by its
							// length plus the 4-byte prefix.
							TmpBool = SBSSHUtils.readBoolean(buffer, startpos, buffer_len);	/* single connection */

							startpos++;
							x11_auth_protocol = SBSSHUtils.readString(buffer, startpos, buffer_len);	/* x11 authentication protocol name */

							startpos += ((x11_auth_protocol != null) ? x11_auth_protocol.length() : 0) + 4;
							x11_auth_cookie = SBSSHUtils.readString(buffer, startpos, buffer_len);	/* x11 authentication cookie */
							startpos += ((x11_auth_cookie != null) ? x11_auth_cookie.length() : 0) + 4;

							ScreenNumber = SBSSHUtils.readLength(buffer, startpos, buffer_len);	/* x11 screen number */
						}
						catch (Exception ex)
						{
							if (SBBaseClasses.defaultExceptionHandler(ex, getInternalObjectID()))
								throw ex;
							
							doError(6);
							closeByError(2, "Invalid packet");
							return;
						}

						// X11 forwarding is decided without any channel lookup, so the reply block
						// below still needs a valid channel.
						requestResult = doX11ForwardingRequest(TmpBool, x11_auth_protocol, x11_auth_cookie, ScreenNumber);
					}
					else
					{
						/* Keepalive */
						if (SBBufferUtils.compareContent(reqName, SBSSHConstants.SSH_CONST_BUF_KEEPALIVE))
						{
		                    // Keepalive is never accepted; when a reply is wanted, the client gets
		                    // channel failure.
		                    requestResult = false;
		                }
		                else
		                {
		                    if (SBBufferUtils.compareContent(reqName, SBSSHConstants.SSH_CONST_BUF_ENV))
		                    {
		                        byte[] varNameBuf;
		                        String varName;
		                        String varVal;

		                        try
		                        {
		                            varNameBuf = SBSSHUtils.readBuffer(buffer, startpos, buffer_len);
		                            varName = decodeString(varNameBuf);
		                            // The value string begins after the name's 4-byte prefix and
		                            // bytes.
		                            varVal = decodeString(SBSSHUtils.readBuffer(buffer, startpos + 4 +
		                                    ((varNameBuf != null) ? varNameBuf.length : 0), buffer_len));
		                        }
		                        catch (Exception ex)
		                        {
		                            if (SBBaseClasses.defaultExceptionHandler(ex, getInternalObjectID()))
		                                throw ex;

		                            doError(6);
		                            closeByError(2, "Invalid packet");
		                            return;
		                        }

		                        conn = ssh2GetTunnelConnectionByLocalChannel(remoteChan);
		                        if (conn != null)
		                            doEnvironmentVariableReceived(conn, varName, varVal);

		                        // Accepted even for an unknown channel. With want_reply set, the
		                        // reply block then finds no channel and closes the connection.
		                        requestResult = true;
		                    }
		                    else /* shell/exec/subsystem/window-change/signal */
		                    {
		                        if (SBBufferUtils.compareContent(reqName, SBSSHConstants.SSH_CONST_BUF_SHELL))
		                        {
		                            conn = ssh2GetTunnelConnectionByLocalChannel(remoteChan);
		                            conType = TSSHChannelType.ctShell;

		                            // Shell, exec and subsystem are accepted only once per
		                            // channel, after a session was requested and before one
		                            // completed.
		                            if ((conn != null && !conn.FSessionCompleted && conn.FSessionRequested))
		                            {
		                                requestResult = doBeforeOpenShell(conn);
		                                doCallMethod = true;
		                            }
		                            else
		                            {
		                                // A second start on an already completed session is only
		                                // refused. A missing channel or one without a session
		                                // request closes the connection.
		                                if (conn == null || !conn.FSessionCompleted)
		                                {
		                                    closeByError(2, "Invalid channel ID");
		                                }
		                                requestResult = false;
		                            }
		                        }
		                        else
		                        {
		                            if (SBBufferUtils.compareContent(reqName, SBSSHConstants.SSH_CONST_BUF_EXEC))
		                            {
		                                try
		                                {
		                                    cmd = SBSSHUtils.readBuffer(buffer, startpos, buffer_len);

		                                    StrCmd = decodeString(cmd);
		                                }
		                                catch (Exception ex)
		                                {
		                                    if (SBBaseClasses.defaultExceptionHandler(ex, getInternalObjectID()))
		                                        throw ex;

		                                    doError(6);
		                                    closeByError(2, "Invalid packet");
		                                    return;
		                                }

		                                conn = ssh2GetTunnelConnectionByLocalChannel(remoteChan);
		                                conType = TSSHChannelType.ctCommand;

		                                if ((conn != null && !conn.FSessionCompleted && conn.FSessionRequested))
		                                {
		                                    // The command passes through strCmdHolder so the
		                                    // handler can replace it. OnOpenCommand receives the
		                                    // possibly changed text.
		                                    TSBString.assign(StrCmd).fpcDeepCopy(strCmdHolder);
		                                    requestResult = doBeforeOpenCommand(conn, strCmdHolder);
		                                    StrCmd = TSBString.assign(strCmdHolder);
		                                    doCallMethod = true;
		                                }
		                                else
		                                    requestResult = false;
		                            }
		                            else
		                            {
		                                if (SBBufferUtils.compareContent(reqName, SBSSHConstants.SSH_CONST_BUF_SUBSYSTEM))
		                                {
		                                    try
		                                    {
		                                        cmd = SBSSHUtils.readBuffer(buffer, startpos, buffer_len);

		                                        StrCmd = decodeString(cmd);
		                                    }
		                                    catch (Exception ex)
		                                    {
		                                        if (SBBaseClasses.defaultExceptionHandler(ex, getInternalObjectID()))
		                                            throw ex;

		                                        doError(6);
		                                        closeByError(2, "Invalid packet");
		                                        return;
		                                    }

		                                    conn = ssh2GetTunnelConnectionByLocalChannel(remoteChan);

		                                    if ((conn != null && !conn.FSessionCompleted && conn.FSessionRequested))
		                                    {
		                                        conType = TSSHChannelType.ctSubsystem;

		                                        //Check if the subsystem requested is in the allowed subsystems list
		                                        if (FAllowedSubsystems.indexOf(StrCmd) >= 0)
		                                        {
		                                            TSBString.assign(StrCmd).fpcDeepCopy(strCmdHolder);
		                                            requestResult = doBeforeOpenSubsystem(conn, strCmdHolder);
		                                            StrCmd = TSBString.assign(strCmdHolder);
		                                            doCallMethod = true;
		                                        }
		                                        else
		                                            requestResult = false;
		                                    }
		                                    else
		                                        requestResult = false;
		                                }
		                                else
		                                {
		                                    if (SBBufferUtils.compareContent(reqName, SBSSHConstants.SSH_CONST_BUF_WINDOW_CHANGE))
		                                    {
		                                        int Chars;
		                                        int Pixels;
		                                        int fromRow;
		                                        int toRow;
		                                        try
		                                        {
		                                            // Four uint32 fields are read in wire order and
		                                            // passed on to doWindowChanged in the same order.
		                                            Chars = SBSSHUtils.readLength(buffer, startpos, buffer_len);	// number of columns
		                                            Pixels = SBSSHUtils.readLength(buffer, startpos + 4, buffer_len);	// number of rows
		                                            fromRow = SBSSHUtils.readLength(buffer, startpos + 8, buffer_len);
		                                            toRow = SBSSHUtils.readLength(buffer, startpos + 12, buffer_len);
		                                        }
		                                        catch (Exception ex)
		                                        {
		                                            if (SBBaseClasses.defaultExceptionHandler(ex, getInternalObjectID()))
		                                                throw ex;

		                                            doError(6);
		                                            closeByError(2, "Invalid packet");
		                                            return;
		                                        }

		                                        conn = ssh2GetTunnelConnectionByLocalChannel(remoteChan);
		                                        if (conn != null)
		                                            conn.doWindowChanged(Chars, Pixels, fromRow, toRow);

		                                        requestResult = true;
		                                        // A window-change never gets a reply, whatever the
		                                        // client set.
		                                        wantReply = false;
		                                    }
		                                    else /* signal */
		                                    {
		                                        if (SBBufferUtils.compareContent(reqName, SBSSHConstants.SSH_CONST_BUF_SIGNAL))
		                                        {
		                                            try
		                                            {
		                                                // This call sits inside the try, so anything it
		                                                // throws ends in the same error close as a short
		                                                // packet.
		                                                if (wantReply == true)
		                                                    $ssh2ParseClientChannelRequest$2071$raiseSpecException(nestedVars);

		                                                sig = SBSSHUtils.readBuffer(buffer, startpos, buffer_len);
		                                            }
		                                            catch (Exception ex)
		                                            {
		                                                if (SBBaseClasses.defaultExceptionHandler(ex, getInternalObjectID()))
		                                                    throw ex;

		                                                doError(6);
		                                                closeByError(2, "Invalid packet");
		                                                return;
		                                            }

		                                            conn = ssh2GetTunnelConnectionByLocalChannel(remoteChan);
		                                            // Accepted only when the channel exists.
		                                            requestResult = (conn != null);
		                                        }
		                                        else
		                                        {
		                                            requestResult = false;
		                                        }
		                                    }
		                                }
		                            }
		                        }
		                    }
		                }
		            }
		        }

				if ( (wantReply == true) )
				{
					// Looked up again because the X11 and keepalive branches never set conn.
					conn = ssh2GetTunnelConnectionByLocalChannel(remoteChan);

					if (conn == null)
					{
						//No channel to reply on
						doError(102);
						closeByError(2, "Invalid packet");
					}
					else
					{
						// Replies go to the peer's channel number, not the number from the
						// request.
						if (requestResult == false)
							ssh2SendChannelFailure(conn.getRemoteChannel());
						else
							ssh2SendChannelSuccess(conn.getRemoteChannel());
					}
				}

				// Open events fire only after any success reply has been sent. This ordering lets
				// the client see the success before the handler starts using the channel.
				if ( (doCallMethod == true) && (requestResult == true) && (conn != null) )
				{
					if (conType == TSSHChannelType.ctShell)
					{
						if ( (FOnOpenShell.method.code != null) )
							FOnOpenShell.invoke(this, conn);
					}
					else if (conType == TSSHChannelType.ctCommand)
					{
						if ( (FOnOpenCommand.method.code != null) )
							FOnOpenCommand.invoke(this, conn, StrCmd);
					}
					else if (conType == TSSHChannelType.ctSubsystem)
					{
						if ( (FOnOpenSubsystem.method.code != null) )
							FOnOpenSubsystem.invoke(this, conn, StrCmd);
					}

					// Marking the session completed makes any later shell, exec or subsystem
					// request on this channel fail.
					conn.FSessionCompleted = true;
				}
			}
			finally
			{
				// Each value is wrapped in a one-element array because the release helpers take an
				// array slot rather than the bare value.
				byte[][] sigHolder = new byte[][] { sig };
				SBUtils.releaseArray(sigHolder);
				byte[][] reqNameHolder = new byte[][] { reqName };
				SBUtils.releaseArray(reqNameHolder);
				byte[][] cmdHolder = new byte[][] { cmd };
				SBUtils.releaseArray(cmdHolder);
				String[] protocolHolder = new String[] { x11_auth_protocol };
				SBUtils.releaseString(protocolHolder);
				String[] cookieHolder = new String[] { x11_auth_cookie };
				SBUtils.releaseString(cookieHolder);
				String[] strCmdRelease = new String[] { StrCmd };
				SBUtils.releaseString(strCmdRelease);
				byte[][] termTypeHolder = new byte[][] { term_mode_bits };
				SBUtils.releaseArray(termTypeHolder);
				byte[][] ptyModesHolder = new byte[][] { pty_modes };
				SBUtils.releaseArray(ptyModesHolder);
			}
		}
		catch (Throwable undeclared$)
		{
			// Every throwable, including checked exceptions rethrown by the inner handlers, leaves
			// through rethrow$, so the method needs no throws clause.
			throw rethrow$(undeclared$);
		}
	}
    
}
