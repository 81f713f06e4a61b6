package obnorix.SSH.Server;

import obnorix.SSH.TElSSHClass;
import obnorix.SSH.TSBSSHAuthOrder;
import obnorix.SSH.TSSHAuthenticationFailedEvent;
import obnorix.SSH.TSSHAuthenticationSucceededEvent;

/**
 * Server side of the SSH class. It holds one handler object per server event and the settings for
 * auth order, banner stage, password-change prompt and window sizes.
 */
public class TElSSHServer extends TElSSHClass {

	/**
	 * Every event field starts non-null and is never reassigned in this class. The setters below
	 * copy into these objects, so they must exist before any setter runs.
	 */
	protected TSSHAuthAttemptEvent				FOnAuthAttempt = new TSSHAuthAttemptEvent();
	protected TSSHAuthenticationFailedEvent		FOnAuthFailed = new TSSHAuthenticationFailedEvent();
	protected TSSHAuthenticationSucceededEvent	FOnAuthSucceeded = new TSSHAuthenticationSucceededEvent();

	protected TSSHAuthBannerEvent FOnAuthBanner = new TSSHAuthBannerEvent();
	protected TSSHAuthPasswordEvent	FOnAuthPassword = new TSSHAuthPasswordEvent();
	protected TSSHAuthPasswordChangeEvent FOnAuthPasswordChange = new TSSHAuthPasswordChangeEvent();
	protected TSSHAuthPublicKeyEvent FOnAuthPublicKey = new TSSHAuthPublicKeyEvent();
	protected TSSHAuthHostbasedEvent FOnAuthHostbased = new TSSHAuthHostbasedEvent();
	protected TSSHAuthKeyboardEvent FOnAuthKeyboard = new TSSHAuthKeyboardEvent();
	protected TSSHAuthKeyboardResponseEvent	FOnAuthKeyboardResponse = new TSSHAuthKeyboardResponseEvent();

	protected TSSHFurtherAuthNeededEvent	FOnFurtherAuthNeeded = new TSSHFurtherAuthNeededEvent();

	protected TSSHBeforeOpenSessionEvent FOnBeforeOpenSession = new TSSHBeforeOpenSessionEvent();
	protected TSSHBeforeOpenShellEvent FOnBeforeOpenShell = new TSSHBeforeOpenShellEvent();
	protected TSSHBeforeOpenCommandEvent FOnBeforeOpenCommand = new TSSHBeforeOpenCommandEvent();
	protected TSSHBeforeOpenSubsystemEvent FOnBeforeOpenSubsystem = new TSSHBeforeOpenSubsystemEvent();
	protected TSSHBeforeOpenClientForwardingEvent FOnBeforeOpenClientForwarding = new TSSHBeforeOpenClientForwardingEvent();
	protected TSSHBeforeOpenX11ForwardingEvent FOnBeforeOpenX11Forwarding = new TSSHBeforeOpenX11ForwardingEvent();

	protected TSSHOpenSessionEvent FOnOpenSession = new TSSHOpenSessionEvent();
	protected TSSHOpenShellEvent FOnOpenShell = new TSSHOpenShellEvent();
	protected TSSHOpenCommandEvent FOnOpenCommand = new TSSHOpenCommandEvent();
	protected TSSHOpenSubsystemEvent FOnOpenSubsystem = new TSSHOpenSubsystemEvent();
	protected TSSHOpenClientForwardingEvent FOnOpenClientForwarding = new TSSHOpenClientForwardingEvent();
	protected TSSHOpenServerForwardingEvent FOnOpenServerForwarding = new TSSHOpenServerForwardingEvent();
	protected TSSHOpenX11ForwardingEvent FOnOpenX11Forwarding = new TSSHOpenX11ForwardingEvent();

	protected TSSHServerForwardingFailedEvent FOnServerForwardingFailed = new TSSHServerForwardingFailedEvent();
	protected TSSHServerForwardingRequestEvent FOnServerForwardingRequest = new TSSHServerForwardingRequestEvent();
	protected TSSHServerForwardingCancelEvent FOnServerForwardingCancel = new TSSHServerForwardingCancelEvent();
	protected TSSHX11ForwardingRequestEvent	FOnX11ForwardingRequest = new TSSHX11ForwardingRequestEvent();
	protected TSSHTerminalRequestEvent FOnTerminalRequest = new TSSHTerminalRequestEvent();
	protected TSSHSpecialMessageEvent FOnSpecialMessageReceived = new TSSHSpecialMessageEvent();
	protected TSSHEnvironmentVariableReceivedEvent FOnEnvironmentVariableReceived = new TSSHEnvironmentVariableReceivedEvent();

	/**
	 * Holds the array passed to setChangePwdPrompt, not a copy of it. Later changes the caller
	 * makes to that array show up here.
	 */
	protected  byte[] FChangePwdPrompt;

	protected TSBSSHBannerSendStage	FBannerSendStage;
	/**
	 * Nothing in this class assigns this field except setSSHAuthOrder, so within this class it
	 * stays null until that setter is called.
	 */
	protected TSBSSHAuthOrder		FAuthOrder;

	protected int FUsedServerKeyIndex;

	/**
	 * Both window sizes are stored as given. No range is checked and nothing forces the minimum to
	 * be at most the default.
	 */
	protected  int FMinWindowSize;
	protected  int FDefaultWindowSize;

/**
 * Each getter fills a new event object through fpcDeepCopy and returns that object, never the
 * stored field. Changes made to the returned object do not touch the stored field.
 */
public TSSHOpenServerForwardingEvent getOnOpenServerForwarding() {
		TSSHOpenServerForwardingEvent tmp = new TSSHOpenServerForwardingEvent();
		FOnOpenServerForwarding.fpcDeepCopy(tmp); return tmp; }

	public TSSHOpenSessionEvent getOnOpenSession() {
		TSSHOpenSessionEvent tmp = new TSSHOpenSessionEvent();
		FOnOpenSession.fpcDeepCopy(tmp); return tmp; }

	public TSSHOpenShellEvent getOnOpenShell() {
		TSSHOpenShellEvent tmp = new TSSHOpenShellEvent();
		FOnOpenShell.fpcDeepCopy(tmp); return tmp; }

	public TSSHOpenSubsystemEvent getOnOpenSubsystem() {
		TSSHOpenSubsystemEvent tmp = new TSSHOpenSubsystemEvent(); 
		FOnOpenSubsystem.fpcDeepCopy(tmp); return tmp; }

	public TSSHOpenX11ForwardingEvent getOnOpenX11Forwarding() {
		TSSHOpenX11ForwardingEvent  tmp = new TSSHOpenX11ForwardingEvent();
		FOnOpenX11Forwarding.fpcDeepCopy(tmp);
		return tmp; }

	public TSSHServerForwardingCancelEvent getOnServerForwardingCancel() {
		TSSHServerForwardingCancelEvent tmp = new TSSHServerForwardingCancelEvent();
		FOnServerForwardingCancel.fpcDeepCopy(tmp);
		return tmp; }

	public TSSHServerForwardingFailedEvent getOnServerForwardingFailed() {
		TSSHServerForwardingFailedEvent tmp = new TSSHServerForwardingFailedEvent();
		FOnServerForwardingFailed.fpcDeepCopy(tmp); return tmp; }

	public TSSHServerForwardingRequestEvent getOnServerForwardingRequest() {
		TSSHServerForwardingRequestEvent tmp = new TSSHServerForwardingRequestEvent();
		FOnServerForwardingRequest.fpcDeepCopy(tmp); return tmp; }

	public TSSHSpecialMessageEvent getOnSpecialMessageReceived(){
		TSSHSpecialMessageEvent tmp = new TSSHSpecialMessageEvent(); 
		FOnSpecialMessageReceived.fpcDeepCopy(tmp);return tmp;  }

	public TSSHTerminalRequestEvent getOnTerminalRequest(){
		TSSHTerminalRequestEvent tmp = new TSSHTerminalRequestEvent();
		FOnTerminalRequest.fpcDeepCopy(tmp); return tmp; }

	public TSSHX11ForwardingRequestEvent getOnX11ForwardingRequest(){
	TSSHX11ForwardingRequestEvent tmp = new TSSHX11ForwardingRequestEvent();
		FOnX11ForwardingRequest.fpcDeepCopy(tmp);
		return tmp; }

	/**
	 * Returns the stored order as is, which may be null.
	 */
	public TSBSSHAuthOrder getSSHAuthOrder(){
		TSBSSHAuthOrder aoDefault = TSBSSHAuthOrder.aoDefault;
		return FAuthOrder; }

	public int getUsedServerKeyIndex(){
		return FUsedServerKeyIndex;}

	@Override
	public String getUserName() {
		return super.getUserName();
	}

	@Override
	protected void sendTunnelSignal(int AChannelId, byte[] AKeyName) {};
	  /**
	   * Pass-through to setAuthTypePriority. The index and value reach it unchecked.
	   */
	  public final void setAuthTypePriorities(int Index, int Value){ setAuthTypePriority(Index, Value); }
	public void setBannerSendStage(TSBSSHBannerSendStage Value){ FBannerSendStage = Value; };
	/**
	 * Keeps the caller's array reference (see the field). A null value is stored as null.
	 */
	public void setChangePwdPrompt(byte[] Value){  FChangePwdPrompt = Value; };
	public void setDefaultWindowSize(int Value){ FDefaultWindowSize = Value; };
	public void setMinWindowSize(int Value){ FMinWindowSize = Value; };
	/**
	 * Every event setter copies Value into the existing field object instead of replacing the
	 * reference, so the field keeps its identity. Value must be non-null, or the call throws a
	 * NullPointerException.
	 */
	public void setOnAuthAttempt(TSSHAuthAttemptEvent Value){  Value.fpcDeepCopy(FOnAuthAttempt) ;} ;
	public void setOnAuthBanner(TSSHAuthBannerEvent Value){ Value.fpcDeepCopy(FOnAuthBanner); };
	public void setOnAuthFailed(TSSHAuthenticationFailedEvent Value){ Value.fpcDeepCopy(FOnAuthFailed); };
	public void setOnAuthHostbased(TSSHAuthHostbasedEvent Value){ Value.fpcDeepCopy(FOnAuthHostbased); };
	public void setOnAuthKeyboard(TSSHAuthKeyboardEvent Value){ Value.fpcDeepCopy(FOnAuthKeyboard); };
	public void setOnAuthKeyboardResponse(TSSHAuthKeyboardResponseEvent Value){ Value.fpcDeepCopy(FOnAuthKeyboardResponse); };
	public void setOnAuthPassword(TSSHAuthPasswordEvent Value){ Value.fpcDeepCopy(FOnAuthPassword); };
	public void setOnAuthPasswordChange(TSSHAuthPasswordChangeEvent Value){ Value.fpcDeepCopy(FOnAuthPasswordChange); };
	public void setOnAuthPublicKey(TSSHAuthPublicKeyEvent Value){  Value.fpcDeepCopy(FOnAuthPublicKey); };
	public void setOnAuthSucceeded(TSSHAuthenticationSucceededEvent Value){  Value.fpcDeepCopy(FOnAuthSucceeded) ;} ;
	public void setOnBeforeOpenClientForwarding(TSSHBeforeOpenClientForwardingEvent Value){ Value.fpcDeepCopy(FOnBeforeOpenClientForwarding) ;} ;
	public void setOnBeforeOpenCommand(TSSHBeforeOpenCommandEvent Value){ Value.fpcDeepCopy(FOnBeforeOpenCommand); };
	public void setOnBeforeOpenSession(TSSHBeforeOpenSessionEvent Value){ Value.fpcDeepCopy(FOnBeforeOpenSession); };
	public void setOnBeforeOpenShell(TSSHBeforeOpenShellEvent Value){ Value.fpcDeepCopy(FOnBeforeOpenShell) ;} ;
	public void setOnBeforeOpenSubsystem(TSSHBeforeOpenSubsystemEvent Value){ Value.fpcDeepCopy(FOnBeforeOpenSubsystem); };
	public void setOnBeforeOpenX11Forwarding(TSSHBeforeOpenX11ForwardingEvent Value){ Value.fpcDeepCopy(FOnBeforeOpenX11Forwarding) ;} ;
	public void setOnEnvironmentVariableReceived(TSSHEnvironmentVariableReceivedEvent Value){ Value.fpcDeepCopy(FOnEnvironmentVariableReceived); };
	public void setOnFurtherAuthNeeded(TSSHFurtherAuthNeededEvent Value){ Value.fpcDeepCopy(FOnFurtherAuthNeeded) ;} ;
	public void setOnOpenClientForwarding(TSSHOpenClientForwardingEvent Value){ Value.fpcDeepCopy(FOnOpenClientForwarding); };
	public void setOnOpenCommand(TSSHOpenCommandEvent Value){ Value.fpcDeepCopy(FOnOpenCommand) ;} ;
	public void setOnOpenServerForwarding(TSSHOpenServerForwardingEvent Value){ Value.fpcDeepCopy(FOnOpenServerForwarding); };
	public void setOnOpenSession(TSSHOpenSessionEvent Value){  Value.fpcDeepCopy(FOnOpenSession) ;} ;
	public void setOnOpenShell(TSSHOpenShellEvent Value){  Value.fpcDeepCopy(FOnOpenShell) ;} ;
	public void setOnOpenSubsystem(TSSHOpenSubsystemEvent Value){ Value.fpcDeepCopy(FOnOpenSubsystem) ;} ;
	public void setOnOpenX11Forwarding(TSSHOpenX11ForwardingEvent Value){ Value.fpcDeepCopy(FOnOpenX11Forwarding); };
	public void setOnServerForwardingCancel(TSSHServerForwardingCancelEvent Value){ Value.fpcDeepCopy(FOnServerForwardingCancel) ;} ;
	public void setOnServerForwardingFailed(TSSHServerForwardingFailedEvent Value){ Value.fpcDeepCopy(FOnServerForwardingFailed); };
	public void setOnServerForwardingRequest(TSSHServerForwardingRequestEvent Value){ Value.fpcDeepCopy(FOnServerForwardingRequest) ;} ;
	public void setOnSpecialMessageReceived(TSSHSpecialMessageEvent Value) { Value.fpcDeepCopy(FOnSpecialMessageReceived) ;} ;
	public void setOnTerminalRequest(TSSHTerminalRequestEvent Value){ Value.fpcDeepCopy(FOnTerminalRequest) ;};
	public void setOnX11ForwardingRequest(TSSHX11ForwardingRequestEvent Value){ Value.fpcDeepCopy(FOnX11ForwardingRequest); };
	public void setSSHAuthOrder(TSBSSHAuthOrder Value){ FAuthOrder = Value; };

	/**
	 * Reads through getAuthTypePriority with the same index used by setAuthTypePriorities.
	 */
	public final int getAuthTypePriorities(int Index){return getAuthTypePriority(Index);}

  private static <T extends Throwable> RuntimeException rethrow (Throwable t) throws T {
    throw ((T)t);
  }

}
