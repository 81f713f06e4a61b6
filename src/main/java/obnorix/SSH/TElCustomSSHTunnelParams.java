package obnorix.SSH;

import org.freepascal.rtl.TObject;

// Parameters a tunnel hands to the transport when it opens a channel.
public class TElCustomSSHTunnelParams extends TObject {
}
