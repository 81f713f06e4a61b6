package obnorix.SSH;

import obnorix.Base.SBMath;
import obnorix.Base.TLInt;

// Finite-field Diffie-Hellman values of one key exchange: group prime P, generator G, order Q,
// the server's secret X and public E, and the shared secret K.
public class TDHParams {
    public TLInt P, G, Q, X, E, K;

    public TDHParams() {
        TLInt[] t = new TLInt[1];
        SBMath.lCreate(t); P = t[0];
        SBMath.lCreate(t); G = t[0];
        SBMath.lCreate(t); Q = t[0];
        SBMath.lCreate(t); X = t[0];
        SBMath.lCreate(t); E = t[0];
        SBMath.lCreate(t); K = t[0];
    }
}
