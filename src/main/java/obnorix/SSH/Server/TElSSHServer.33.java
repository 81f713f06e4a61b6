package obnorix.SSH.Server;

import org.freepascal.rtl.FpcBaseProcVarType;
import org.freepascal.rtl.system;

import obnorix.Base.ArrayList;
import obnorix.Base.SBUtils;
import obnorix.Base.TSBBoolean;
import obnorix.Base.TSBInteger;
import obnorix.Base.TSBString;
import obnorix.SSH.TElSSHClass;
import obnorix.SSH.TElSSHTunnelConnection;
import obnorix.SSH.TElTerminalInfo;

/**
 * Server side of the SSH protocol; each do* method asks the matching application handler and
 * applies a fixed default when no handler is assigned.
 */
public class TElSSHServer extends TElSSHClass {
    protected TSSHAuthPasswordChangeEvent FOnAuthPasswordChange = new TSSHAuthPasswordChangeEvent();
    protected TSSHFurtherAuthNeededEvent FOnFurtherAuthNeeded = new TSSHFurtherAuthNeededEvent();
    protected TSSHBeforeOpenSessionEvent FOnBeforeOpenSession = new TSSHBeforeOpenSessionEvent();
    protected TSSHBeforeOpenShellEvent FOnBeforeOpenShell = new TSSHBeforeOpenShellEvent();
    protected TSSHBeforeOpenCommandEvent FOnBeforeOpenCommand = new TSSHBeforeOpenCommandEvent();
    protected TSSHBeforeOpenSubsystemEvent FOnBeforeOpenSubsystem = new TSSHBeforeOpenSubsystemEvent();
    protected TSSHBeforeOpenClientForwardingEvent FOnBeforeOpenClientForwarding = new TSSHBeforeOpenClientForwardingEvent();
    protected TSSHBeforeOpenX11ForwardingEvent FOnBeforeOpenX11Forwarding = new TSSHBeforeOpenX11ForwardingEvent();
    protected TSSHServerForwardingRequestEvent FOnServerForwardingRequest = new TSSHServerForwardingRequestEvent();
    protected TSSHServerForwardingCancelEvent FOnServerForwardingCancel = new TSSHServerForwardingCancelEvent();
    protected TSSHX11ForwardingRequestEvent FOnX11ForwardingRequest = new TSSHX11ForwardingRequestEvent();
    protected TSSHTerminalRequestEvent FOnTerminalRequest = new TSSHTerminalRequestEvent();
    protected TSSHSpecialMessageEvent FOnSpecialMessageReceived = new TSSHSpecialMessageEvent();
    protected TSSHEnvironmentVariableReceivedEvent FOnEnvironmentVariableReceived = new TSSHEnvironmentVariableReceivedEvent();
    protected ArrayList FAllowedServerForwardings;

    /**
     * With no handler assigned no further authentication is requested, since the result starts as
     * false.
     */
    protected final boolean doFurtherAuthNeeded(String Account) {
        TSBBoolean result = new TSBBoolean();
        TSBBoolean.assign(false).fpcDeepCopy(result);
        FpcBaseProcVarType handler = FOnFurtherAuthNeeded;
        TSSHFurtherAuthNeededEvent event;
        // The handler object is read again after the check, and only a handler with assigned code
        // is invoked. Its written result is what gets returned.
        if ((event = ((TSSHFurtherAuthNeededEvent)(handler))).method.code != null) {
            TSSHFurtherAuthNeededEvent currentHandler = FOnFurtherAuthNeeded;
            event = ((TSSHFurtherAuthNeededEvent)(currentHandler));
            event.invoke(this, Account, result);
        }
        return TSBBoolean.assign(result);
    }

    /**
     * A password change is refused unless a handler accepts it.
     */
    protected final boolean doAuthPasswordChange(String Account, String Oldpassphrase, String Newpassphrase) {
        TSBBoolean result = new TSBBoolean();
        TSBBoolean.assign(false).fpcDeepCopy(result);
        FpcBaseProcVarType handler = FOnAuthPasswordChange;
        TSSHAuthPasswordChangeEvent event;
        if ((event = ((TSSHAuthPasswordChangeEvent)(handler))).method.code != null) {
            TSSHAuthPasswordChangeEvent currentHandler = FOnAuthPasswordChange;
            event = ((TSSHAuthPasswordChangeEvent)(currentHandler));
            event.invoke(this, Account, Oldpassphrase, Newpassphrase, result);
        }
        return TSBBoolean.assign(result);
    }

    /**
     * The session, shell, command, subsystem and terminal checks start at true, so they are
     * allowed when no handler is assigned.
     */
    protected final boolean doBeforeOpenSession() {
        TSBBoolean result = new TSBBoolean();
        TSBBoolean.assign(true).fpcDeepCopy(result);
        FpcBaseProcVarType handler = FOnBeforeOpenSession;
        TSSHBeforeOpenSessionEvent event;
        if ((event = ((TSSHBeforeOpenSessionEvent)(handler))).method.code != null) {
            TSSHBeforeOpenSessionEvent currentHandler = FOnBeforeOpenSession;
            event = ((TSSHBeforeOpenSessionEvent)(currentHandler));
            event.invoke(this, result);
        }
        return TSBBoolean.assign(result);
    }

    protected final boolean doBeforeOpenShell(TElSSHTunnelConnection Tunnel) {
        TSBBoolean result = new TSBBoolean();
        TSBBoolean.assign(true).fpcDeepCopy(result);
        FpcBaseProcVarType handler = FOnBeforeOpenShell;
        TSSHBeforeOpenShellEvent event;
        if ((event = ((TSSHBeforeOpenShellEvent)(handler))).method.code != null) {
            TSSHBeforeOpenShellEvent currentHandler = FOnBeforeOpenShell;
            event = ((TSSHBeforeOpenShellEvent)(currentHandler));
            event.invoke(this, Tunnel, result);
        }
        return TSBBoolean.assign(result);
    }

    /**
     * Command is passed as the holder, so any change the handler writes into it is seen by the
     * caller.
     */
    protected final boolean doBeforeOpenCommand(TElSSHTunnelConnection Tunnel, TSBString Command) {
        TSBBoolean result = new TSBBoolean();
        TSBBoolean.assign(true).fpcDeepCopy(result);
        FpcBaseProcVarType handler = FOnBeforeOpenCommand;
        TSSHBeforeOpenCommandEvent event;
        if ((event = ((TSSHBeforeOpenCommandEvent)(handler))).method.code != null) {
            TSSHBeforeOpenCommandEvent currentHandler = FOnBeforeOpenCommand;
            event = ((TSSHBeforeOpenCommandEvent)(currentHandler));
            event.invoke(this, Tunnel, Command, result);
        }
        return TSBBoolean.assign(result);
    }

    protected final boolean doBeforeOpenSubsystem(TElSSHTunnelConnection Tunnel, TSBString SubsystemName) {
        TSBBoolean result = new TSBBoolean();
        TSBBoolean.assign(true).fpcDeepCopy(result);
        FpcBaseProcVarType handler = FOnBeforeOpenSubsystem;
        TSSHBeforeOpenSubsystemEvent event;
        if ((event = ((TSSHBeforeOpenSubsystemEvent)(handler))).method.code != null) {
            TSSHBeforeOpenSubsystemEvent currentHandler = FOnBeforeOpenSubsystem;
            event = ((TSSHBeforeOpenSubsystemEvent)(currentHandler));
            // This handler takes the subsystem name before the tunnel, unlike the other tunnel
            // events.
            event.invoke(this, SubsystemName, Tunnel, result);
        }
        return TSBBoolean.assign(result);
    }

    /**
     * Client forwardings are refused unless a handler accepts them. DestHost and DestPort go in as
     * holders the handler may rewrite.
     */
    protected final boolean doBeforeOpenClientForwarding(TSBString DestHost, TSBInteger DestPort, String OriginatorHost, int OriginatorPort) {
        TSBBoolean result = new TSBBoolean();
        TSBBoolean.assign(false).fpcDeepCopy(result);
        FpcBaseProcVarType handler = FOnBeforeOpenClientForwarding;
        TSSHBeforeOpenClientForwardingEvent event;
        if ((event = ((TSSHBeforeOpenClientForwardingEvent)(handler))).method.code != null) {
            TSSHBeforeOpenClientForwardingEvent currentHandler = FOnBeforeOpenClientForwarding;
            event = ((TSSHBeforeOpenClientForwardingEvent)(currentHandler));
            event.invoke(this, DestHost, DestPort, OriginatorHost, OriginatorPort, result);
        }
        return TSBBoolean.assign(result);
    }

    /**
     * X11 channels are refused unless a handler accepts them.
     */
    protected final boolean doBeforeOpenX11Forwarding(String OriginatorHost, int OriginatorPort) {
        TSBBoolean result = new TSBBoolean();
        TSBBoolean.assign(false).fpcDeepCopy(result);
        FpcBaseProcVarType handler = FOnBeforeOpenX11Forwarding;
        TSSHBeforeOpenX11ForwardingEvent event;
        if ((event = ((TSSHBeforeOpenX11ForwardingEvent)(handler))).method.code != null) {
            TSSHBeforeOpenX11ForwardingEvent currentHandler = FOnBeforeOpenX11Forwarding;
            event = ((TSSHBeforeOpenX11ForwardingEvent)(currentHandler));
            event.invoke(this, OriginatorHost, OriginatorPort, result);
        }
        return TSBBoolean.assign(result);
    }

    /**
     * Asks whether a remote forwarding may be opened; false when no handler is set. A granted
     * forwarding is recorded as Host plus BoundPort, so later requests and cancels match against
     * that record.
     */
    protected final boolean doServerForwardingRequest(String Host, int Port, TSBInteger BoundPort) {
        TSBBoolean result = new TSBBoolean();
        TSBBoolean.assign(false).fpcDeepCopy(result);
        FpcBaseProcVarType handler = FOnServerForwardingRequest;
        TSSHServerForwardingRequestEvent event;
        if ((event = ((TSSHServerForwardingRequestEvent)(handler))).method.code != null) {
            // a forwarding already granted for this host and port is refused
            boolean found = false;
            // Host must match exactly as a string and Port must equal the recorded bound port. If
            // the handler bound a different port, for example request 0 bound as 2222, a later
            // request for 0 finds no match.
            for (int i = 0, last = FAllowedServerForwardings.getCount() - 1; i <= last; i++) {
                if (system.fpc_unicodestr_compare_equal(((TElSSHServerForwarding)(FAllowedServerForwardings.getItem(i))).Host, Host) == 0) {
                    if ((((TElSSHServerForwarding)(FAllowedServerForwardings.getItem(i))).Port == Port)) {
                        found = true;
                        break;
                    }
                }
            }
            if (!found) {
                TSSHServerForwardingRequestEvent currentHandler = FOnServerForwardingRequest;
                event = ((TSSHServerForwardingRequestEvent)(currentHandler));
                // BoundPort is passed as the holder so the handler can report the port it actually
                // bound; its value after the call is what gets recorded.
                event.invoke(this, Host, Port, result, BoundPort);
                if (TSBBoolean.assign(result)) {
                    TElSSHServerForwarding forwarding = new TElSSHServerForwarding();
                    forwarding.Host = Host;
                    forwarding.Port = TSBInteger.assign(BoundPort);
                    FAllowedServerForwardings.add_2(forwarding);
                }
            } else {
                // The handler is not called at all for a duplicate.
                TSBBoolean.assign(false).fpcDeepCopy(result);
            }
        }
        return TSBBoolean.assign(result);
    }

    /**
     * The handler is notified before the record is dropped. The record is removed even when no
     * handler is assigned or the host and port were never granted.
     */
    protected final void doServerForwardingCancel(String Host, int Port) {
        FpcBaseProcVarType handler = FOnServerForwardingCancel;
        TSSHServerForwardingCancelEvent event;
        if ((event = ((TSSHServerForwardingCancelEvent)(handler))).method.code != null) {
            TSSHServerForwardingCancelEvent currentHandler = FOnServerForwardingCancel;
            event = ((TSSHServerForwardingCancelEvent)(currentHandler));
            event.invoke(this, Host, Port);
        }
        TElSSHServerForwarding forwarding = null;
        // Only the first matching record is removed; the break keeps the loop from running on
        // after the list has shrunk.
        for (int i = 0, last = FAllowedServerForwardings.getCount() - 1; i <= last; i++) {
            if (system.fpc_unicodestr_compare_equal(((TElSSHServerForwarding)(FAllowedServerForwardings.getItem(i))).Host, Host) == 0) {
                if ((((TElSSHServerForwarding)(FAllowedServerForwardings.getItem(i))).Port == Port)) {
                    forwarding = ((TElSSHServerForwarding)(FAllowedServerForwardings.getItem(i)));
                    FAllowedServerForwardings.removeAt(i);
                    break;
                }
            }
        }
        if (forwarding != null) {
            // freeAndNil takes a one-element array so it can clear the reference, standing in for
            // a by-reference argument.
            Object[] holder = {forwarding};
            SBUtils.freeAndNil(holder);
            forwarding = ((TElSSHServerForwarding)(holder[0]));
        }
    }

    /**
     * X11 forwarding requests are refused unless a handler accepts them.
     */
    protected final boolean doX11ForwardingRequest(boolean SingleConnection, String Protocol, String AuthenticationCookie, int ScreenNumber) {
        TSBBoolean result = new TSBBoolean();
        TSBBoolean.assign(false).fpcDeepCopy(result);
        FpcBaseProcVarType handler = FOnX11ForwardingRequest;
        TSSHX11ForwardingRequestEvent event;
        if ((event = ((TSSHX11ForwardingRequestEvent)(handler))).method.code != null) {
            TSSHX11ForwardingRequestEvent currentHandler = FOnX11ForwardingRequest;
            event = ((TSSHX11ForwardingRequestEvent)(currentHandler));
            event.invoke(this, SingleConnection, Protocol, AuthenticationCookie, ScreenNumber, result);
        }
        return TSBBoolean.assign(result);
    }

    protected final boolean doTerminalRequest(TElSSHTunnelConnection Tunnel, TElTerminalInfo Info) {
        TSBBoolean result = new TSBBoolean();
        TSBBoolean.assign(true).fpcDeepCopy(result);
        FpcBaseProcVarType handler = FOnTerminalRequest;
        TSSHTerminalRequestEvent event;
        if ((event = ((TSSHTerminalRequestEvent)(handler))).method.code != null) {
            TSSHTerminalRequestEvent currentHandler = FOnTerminalRequest;
            event = ((TSSHTerminalRequestEvent)(currentHandler));
            event.invoke(this, Tunnel, Info, result);
        }
        return TSBBoolean.assign(result);
    }

    /**
     * Notification only: the variable is neither stored nor checked here.
     */
    protected final void doEnvironmentVariableReceived(TElSSHTunnelConnection Tunnel, String Name, String Value) {
        FpcBaseProcVarType handler = FOnEnvironmentVariableReceived;
        TSSHEnvironmentVariableReceivedEvent event;
        if ((event = ((TSSHEnvironmentVariableReceivedEvent)(handler))).method.code != null) {
            TSSHEnvironmentVariableReceivedEvent currentHandler = FOnEnvironmentVariableReceived;
            event = ((TSSHEnvironmentVariableReceivedEvent)(currentHandler));
            event.invoke(this, Tunnel, Name, Value);
        }
    }

    /**
     * Special messages are passed on only when strict key exchange is off, the peer lacks it, or
     * FSSH2State is 1. Otherwise the error is reported and then the connection is closed.
     */
    protected final void doSpecialMessageReceived(int type, byte[] message, int size) {
        // under strict key exchange, special messages are only accepted once the session is established
        if (((FStrictKexMode.fpcOrdinal() == 0) || (!FPeerSupportsStrictKex) || (FSSH2State.fpcOrdinal() == 1))) {
            FpcBaseProcVarType handler = FOnSpecialMessageReceived;
            TSSHSpecialMessageEvent event;
            if ((event = ((TSSHSpecialMessageEvent)(handler))).method.code != null) {
                TSSHSpecialMessageEvent currentHandler = FOnSpecialMessageReceived;
                event = ((TSSHSpecialMessageEvent)(currentHandler));
                event.invoke(this, type, message, size);
            }
        } else {
            // The error is raised before the close.
            doError(6);
            closeByError(2, "Invalid packet");
        }
    }
}
