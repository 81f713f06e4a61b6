package obnorix.Base;

import org.freepascal.rtl.TObject;

// A source of cryptographic primitives that callers may name; the crypto classes of this library
// always run on the JDK (and Bouncy Castle where the JDK lacks an algorithm), so it carries no
// state.
public class TElCustomCryptoProvider extends TObject {
}
