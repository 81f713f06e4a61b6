package obnorix.SSH.Server;

import org.freepascal.rtl.TObject;

// What the OnAuthBanner handler fills: the banner text (empty sends none) and its language tag.
public class TSSHAuthBannerEventParams extends TObject {
    public String Banner = "";
    public String LanguageTag = "";
}
