package obnorix.Base;

import org.freepascal.rtl.TObject;

// Extra parameters for a crypto provider operation; none are used by this library's providers.
public class TElCPParameters extends TObject {
}
