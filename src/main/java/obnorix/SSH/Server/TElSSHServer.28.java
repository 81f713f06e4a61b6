package obnorix.SSH.Server;

import obnorix.Base.SBBaseClasses;
import obnorix.Base.SBDumper;
import obnorix.Base.SBStrUtils;
import obnorix.Base.SBUtils;
import obnorix.Base.TSBBoolean;
import obnorix.Base.TSBDumperDetailLevel;
import obnorix.Base.TSBInteger;
import obnorix.Base.TSBString;
import obnorix.SSH.EElSSHSilentException;
import obnorix.SSH.SBSSHUtils;
import obnorix.SSH.TElSSHClass;
import obnorix.SSH.TElSSHTunnelConnection;

/**
 * Server side of the SSH connection protocol, parsing the client's channel open, open failure, EOF
 * and close messages and keeping the channel list in FChannels.
 */
public class TElSSHServer extends TElSSHClass
{
	//Events
	/** 
	* This event is fired after a session channel has been opened and confirmed.
	* @param sender			The SSH server.
	* @param Channel		The newly established SSH session.
	*/
	protected TSSHOpenSessionEvent FOnOpenSession = new TSSHOpenSessionEvent();
	/** 
	* This event is fired after a direct-tcpip channel requested by the client has been opened and confirmed.
	* @param sender				The SSH server.
	* @param Channel			The requested SSH channel.
	* @param HostToConnect		The host to be connected.
	* @param PortToConnect		The port to be connected.
	* @param OriginatorIP		The originator's IP address.
	* @param OriginatorPort		The originator's port.
	*/
	protected TSSHOpenClientForwardingEvent FOnOpenClientForwarding = new TSSHOpenClientForwardingEvent();
	/** 
	* This event is fired after an X11 channel requested by the client has been opened and confirmed.
	* @param sender			The SSH server.
	* @param Channel		The requested SSH channel.
	* @param Host			The originator's address.
	* @param Port			The originator's port.
	*/
	protected TSSHOpenX11ForwardingEvent FOnOpenX11Forwarding = new TSSHOpenX11ForwardingEvent();
	protected TElSSHServerAdditionalSettings FAdditionalSettings;

	/**
	 * Parses a client channel open: a message type byte, the channel type string, then the sender
	 * channel, initial window size and maximum packet size as 4-byte values. Each supported type
	 * is confirmed only after its handler agrees, and its open event fires only after the
	 * confirmation is sent.
	 */
	protected final void ssh2ParseClientChannelOpen(byte[] data, int length)
	{
		try
		{
			int senderChannelInt = 0;
			int initWindowSizeInt = 0;
			int maxPacketSizeInt = 0;
			int rem = 0;
			int port = 0;
			int origPort = 0;
			String channelType = "";
			String str = "";
			String origHost = "";
			TElSSHServerTunnelConnection connection = null;
			TSBString hostToConnect = new TSBString();
			TSBInteger portToConnect = new TSBInteger();

			String fname = "SSH2ParseClientChannelOpen";
			// The packet is dumped only when a dumper is installed and its level is above zero.
			if (SBDumper.dumper() != null && SBDumper.dumper().getLevel().fpcOrdinal() != 0)
			{
				doDebug("Executing " + fname, 2);
				SBDumper.dumper().writeBinary(TSBDumperDetailLevel.ddlDebug, getInternalObjectID(), "SSH", "SBSSHServer", "TElSSHServer", fname, data, 0, length);
			}

			try
			{
				try
				{
					// channel type
					channelType = SBUtils.stringOfBytes(SBSSHUtils.readBuffer(data, 1, length));
					// Offset 1 skips the message type byte and 4 more skip the string's length
					// prefix; for "session" the sender channel starts at 1 + 4 + 7 = 12.
					rem = (channelType != null ? channelType.length() : 0) + 5;
					// sender channel
					senderChannelInt = SBSSHUtils.readLength(data, rem, length);
					rem += 4;
					// init window size
					initWindowSizeInt = SBSSHUtils.readLength(data, rem, length);
					rem += 4;
					// max packet size
					maxPacketSizeInt = SBSSHUtils.readLength(data, rem, length);
					rem += 4;
				}
				catch (Exception e)
				{
					// Exceptions the default handler claims are rethrown; any other read failure
					// means a malformed packet and closes the connection.
					if (SBBaseClasses.defaultExceptionHandler(e, getInternalObjectID()))
					{
						throw e;
					}
					doError(6);
					closeByError(2, "Invalid packet");
					return;
				}

				if (SBStrUtils.compareStr(channelType, "session") == 0)
				{
					// default failure reason, the handler may override it
					FAdditionalSettings.FOperationStatusCode = 1;
					FAdditionalSettings.FOperationStatusString = "Forbidden";
					if (!doBeforeOpenSession())
					{
						// No local channel exists yet, so the failure is addressed to the client's
						// sender channel and carries an empty language tag.
						ssh2SendChannelOpenFailure(senderChannelInt, FAdditionalSettings.FOperationStatusCode, SBStrUtils.strToUTF8(FAdditionalSettings.FOperationStatusString), SBUtils.emptyArray());
						return;
					}

					TElSSHServerTunnelConnection[] connections = {null};
					ssh2CreateChannel(null, connections);
					connection = connections[0];
					connection.setRemoteChannel(senderChannelInt);
					connection.setWindowSize(initWindowSizeInt);
					connection.setMaxPacketSize(maxPacketSizeInt);
					connection.FSessionRequested = true;

					// connection created. sending confirmation.
					ssh2SendChannelOpenConfirmation(connection.getRemoteChannel(), connection.getLocalChannel(), connection.getLocalWindowSize(), connection.getMaxPacketSize());
					// connection confirmed. informing application, that the channel is ready to use
					if (FOnOpenSession.method.code != null)
					{
						FOnOpenSession.invoke(this, connection);
					}

					return;
				}

				if (SBStrUtils.compareStr(channelType, "direct-tcpip") == 0)
				{
					try
					{
						// host to connect
						str = SBSSHUtils.readString(data, rem, length);
						// Steps over the 4-byte length prefix and the host string to reach the
						// port.
						rem = rem + 4 + (str != null ? str.length() : 0);
						// port to connect
						port = SBSSHUtils.readLength(data, rem, length);
						rem += 4;
						// read orig host
						origHost = SBSSHUtils.readString(data, rem, length);
						rem = rem + 4 + (origHost != null ? origHost.length() : 0);
						// read orig port
						origPort = SBSSHUtils.readLength(data, rem, length);
					}
					catch (Exception e)
					{
						if (SBBaseClasses.defaultExceptionHandler(e, getInternalObjectID()))
						{
							throw e;
						}
						doError(6);
						closeByError(2, "Invalid packet");
						return;
					}

					// Same default reason as for sessions; a handler that refuses without setting
					// its own reason sends "Forbidden".
					FAdditionalSettings.FOperationStatusCode = 1;
					FAdditionalSettings.FOperationStatusString = "Forbidden";
					// The destination is passed in holders so the handler can change it before the
					// channel is created.
					TSBString.assign(str).fpcDeepCopy(hostToConnect);
					TSBInteger.assign(port).fpcDeepCopy(portToConnect);
					if (!doBeforeOpenClientForwarding(hostToConnect, portToConnect, origHost, origPort))
					{
						ssh2SendChannelOpenFailure(senderChannelInt, FAdditionalSettings.FOperationStatusCode, SBStrUtils.strToUTF8(FAdditionalSettings.FOperationStatusString), SBUtils.emptyArray());
						return;
					}

					// the handler may have changed the destination
					str = TSBString.assign(hostToConnect);
					port = TSBInteger.assign(portToConnect);

					// create connection
					TElSSHServerTunnelConnection[] connections = {null};
					ssh2CreateChannel(null, connections);
					connection = connections[0];
					connection.setRemoteChannel(senderChannelInt);
					connection.setWindowSize(initWindowSizeInt);
					connection.setMaxPacketSize(maxPacketSizeInt);
					connection.FPFOrigHost = origHost;
					connection.FPFOrigPort = origPort;

					// connection created. sending confirmation.
					ssh2SendChannelOpenConfirmation(connection.getRemoteChannel(), connection.getLocalChannel(), connection.getLocalWindowSize(), connection.getMaxPacketSize());
					// connection confirmed. informing application, that the channel is ready to use
					if (FOnOpenClientForwarding.method.code != null)
					{
						FOnOpenClientForwarding.invoke(this, connection, str, port, origHost, origPort);
					}

					return;
				}

				if (SBStrUtils.compareStr(channelType, "x11") == 0)
				{
					try
					{
						// read orig host
						origHost = SBSSHUtils.readString(data, rem, length - rem);
						rem = rem + 4 + (origHost != null ? origHost.length() : 0);
						// read orig port
						origPort = SBSSHUtils.readLength(data, rem, length - rem);
					}
					catch (Exception e)
					{
						if (SBBaseClasses.defaultExceptionHandler(e, getInternalObjectID()))
						{
							throw e;
						}
						doError(6);
						closeByError(2, "Invalid packet");
						return;
					}

					FAdditionalSettings.FOperationStatusCode = 1;
					FAdditionalSettings.FOperationStatusString = "Forbidden";
					if (!doBeforeOpenX11Forwarding(origHost, origPort))
					{
						ssh2SendChannelOpenFailure(senderChannelInt, FAdditionalSettings.FOperationStatusCode, SBStrUtils.strToUTF8(FAdditionalSettings.FOperationStatusString), SBUtils.emptyArray());
						return;
					}

					// create connection
					TElSSHServerTunnelConnection[] connections = {null};
					ssh2CreateChannel(null, connections);
					connection = connections[0];
					connection.setRemoteChannel(senderChannelInt);
					connection.setWindowSize(initWindowSizeInt);
					connection.setMaxPacketSize(maxPacketSizeInt);

					// connection created. sending confirmation.
					ssh2SendChannelOpenConfirmation(connection.getRemoteChannel(), connection.getLocalChannel(), connection.getLocalWindowSize(), connection.getMaxPacketSize());
					// connection confirmed. informing application, that the channel is ready to use
					if (FOnOpenX11Forwarding.method.code != null)
					{
						FOnOpenX11Forwarding.invoke(this, connection, origHost, origPort);
					}
				}
			}
			finally
			{
				// Runs on every exit, including the early returns after a failure reply or a
				// protocol error.
				String[] __dummy__ = {channelType};
				SBUtils.releaseString(__dummy__);
				channelType = __dummy__[0];
				String[] __dummy____1__ = {str};
				SBUtils.releaseString(__dummy____1__);
				str = __dummy____1__[0];
				String[] __dummy____2__ = {origHost};
				SBUtils.releaseString(__dummy____2__);
				origHost = __dummy____2__[0];
			}
		}
		catch (Throwable ex)
		{
			throw rethrow$(ex);
		}
	}

	/**
	 * Handles the client's refusal of a channel this server asked to open; the recipient channel
	 * in the message is our local channel number.
	 */
	protected final void ssh2ParseClientChannelOpenFailure(byte[] data, int length)
	{
		try
		{
			int senderChannel = 0;
			byte[] data1 = new byte[0];
			TElSSHTunnelConnection connection = null;
			String fname = "SSH2ParseClientChannelOpenFailure";

			if (SBDumper.dumper() != null && SBDumper.dumper().getLevel().fpcOrdinal() != 0)
			{
				doDebug("Executing " + fname, 2);
				SBDumper.dumper().writeBinary(TSBDumperDetailLevel.ddlDebug, getInternalObjectID(), "SSH", "SBSSHServer", "TElSSHServer", fname, data, 0, length);
			}

			try
			{
				try
				{
					// recipient channel
					senderChannel = SBSSHUtils.readLength(data, 1, length);
					// reason code
					SBSSHUtils.readLength(data, 5, length);
					// description
					data1 = SBSSHUtils.readBuffer(data, 9, length);
					if ((data1 != null ? data1.length : 0) > 0)
					{
						doDataDebug(data1);
					}

					// destroy connection
					connection = ssh2GetTunnelConnectionByLocalChannel(senderChannel);
					// A failure for a channel this server never opened is treated as a protocol
					// error.
					if (connection == null)
					{
						doError(6);
						closeByError(2, "Invalid packet");
						return;
					}

					if (getOnServerForwardingFailed().method.code != null)
					{
						getOnServerForwardingFailed().invoke(this, connection.getData());
					}

					// The connection leaves the channel list before it is freed, so later lookups
					// by channel number no longer find it.
					FChannels.remove(connection);
					if (!connection.FLockFlag)
					{
						Object[] objects = {connection};
						SBUtils.freeAndNil(objects);
					}

					else
					{
						// the connection is in use, it is released later
						connection.FDirtyFlag = true;
					}
				}
				finally
				{
					byte[][] __dummy__ = {data1};
					SBUtils.releaseArray(__dummy__);
					data1 = __dummy__[0];
				}
			}
			catch (Exception e)
			{
				if (SBBaseClasses.defaultExceptionHandler(e, getInternalObjectID()))
				{
					throw e;
				}
				else
				{
					doError(6);
					closeByError(2, "Invalid packet");
				}
			}
		}
		catch (Throwable ex)
		{
			throw rethrow$(ex);
		}
	}

	/**
	 * Handles the client's EOF on a channel; the connection decides through eofSent whether the
	 * channel should now be closed from this side.
	 */
	protected final void ssh2ParseClientChannelEOF(byte[] data, int length)
	{
		int recipientChannel = 0;
		TElSSHServerTunnelConnection connection = null;
		TSBBoolean eofSent = new TSBBoolean();

		String fname = "SSH2ParseClientChannelEOF";
		if (SBDumper.dumper() != null && SBDumper.dumper().getLevel().fpcOrdinal() != 0)
		{
			doDebug("Executing " + fname, 2);
			SBDumper.dumper().writeBinary(TSBDumperDetailLevel.ddlDebug, getInternalObjectID(), "SSH", "SBSSHServer", "TElSSHServer", fname, data, 0, length);
		}

		// Starts false so a connection that leaves the flag untouched causes no close message.
		TSBBoolean.assign(false).fpcDeepCopy(eofSent);
		try
		{
			// recipient channel
			recipientChannel = SBSSHUtils.readLength(data, 1, length);
		}
		catch (Exception e)
		{
			if (SBBaseClasses.defaultExceptionHandler(e, getInternalObjectID()))
			{
				throw e;
			}
			else
			{
				doError(6);
				closeByError(2, "Invalid packet");
				return;
			}
		}

		connection = ssh2GetTunnelConnectionByLocalChannel(recipientChannel);
		if (connection != null)
		{
			// Once our close has been sent, an EOF needs no further action.
			if (!connection.getLocalChannelClosed())
			{
				connection.doEOF(eofSent);
				if (TSBBoolean.assign(eofSent))
				{
					ssh2SendChannelClose(connection.getRemoteChannel());
					// Marked closed so the close message is not sent a second time when the
					// client's close arrives.
					connection.setLocalChannelClosed(true);
				}

			}

		}

		else
		{
			doError(6);
			closeByError(2, "Invalid packet");
		}

	}

	/**
	 * Handles the client's close: replies with our own close unless it was already sent, then
	 * destroys the channel.
	 */
	protected final void ssh2ParseClientChannelClose(byte[] data, int length)
	{
		int recipientChannel = 0;
		TElSSHServerTunnelConnection connection = null;
		String fname = "SSH2ParseClientChannelClose";
		if (SBDumper.dumper() != null && SBDumper.dumper().getLevel().fpcOrdinal() != 0)
		{
			doDebug("Executing " + fname, 2);
			SBDumper.dumper().writeBinary(TSBDumperDetailLevel.ddlDebug, getInternalObjectID(), "SSH", "SBSSHServer", "TElSSHServer", fname, data, 0, length);
		}

		try
		{
			// recipient channel
			recipientChannel = SBSSHUtils.readLength(data, 1, length);
		}
		catch (Exception e)
		{
			if (SBBaseClasses.defaultExceptionHandler(e, getInternalObjectID()))
			{
				throw e;
			}
			else
			{
				doError(6);
				closeByError(2, "Invalid packet");
				return;
			}
		}

		connection = ssh2GetTunnelConnectionByLocalChannel(recipientChannel);
		if (connection != null)
		{
			// Set before destroying so the connection records that both directions are finished.
			connection.setRemoteChannelClosed(true);
			if (!connection.getLocalChannelClosed())
			{
				ssh2SendChannelClose(connection.getRemoteChannel());
				connection.setLocalChannelClosed(true);
			}

			ssh2DestroyChannel(connection);
		}

		else
		{
			doError(6);
			closeByError(2, "Invalid packet");
		}

	}

	// raises the silent exception used inside ssh2ParseClientChannelRequest
	public static final void $ssh2ParseClientChannelRequest$2071$raiseSpecException($SBSSHServer$$_fpc_nestedvars$565 nestedVars)
	{
		throw new EElSSHSilentException("Internally used and handled exception. Please ignore.");
	}

}
