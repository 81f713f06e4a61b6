package obnorix.SSH.Server;

// When the authentication banner goes out: on the first ("none") request, right before
// USERAUTH_SUCCESS, or with each USERAUTH_FAILURE.
public enum TSBSSHBannerSendStage {
    bssBeforeAuth, bssAfterSuccess, bssOnFailure;

    public int fpcOrdinal() {
        return ordinal();
    }
}
