package obnorix.Base;

import java.math.BigInteger;

import org.bouncycastle.asn1.x9.X9ECParameters;
import org.bouncycastle.math.ec.ECCurve;
import org.bouncycastle.math.ec.ECPoint;

// Elliptic-curve point multiplication on TLInt values: R = S * (X, Y). The field id is a
// TElECKeyMaterial curve id (getField); its named-curve parameters give the curve, and the
// values passed in (prime or reduction polynomial, a, b) must agree with them. Results are the
// affine coordinates of R in r0 (x) and r1 (y).
public final class SBECMath {
    private SBECMath() {
    }

    static BigInteger toBig(TLInt v) {
        BigInteger r = BigInteger.ZERO;
        for (int i = v.Length - 1; i >= 0; i--)
            r = r.shiftLeft(32).or(BigInteger.valueOf(v.Digits[i] & 0xFFFFFFFFL));
        return r;
    }

    static void toLInt(BigInteger v, TLInt[] dest) {
        if (dest[0] == null)
            SBMath.lCreate(dest);
        int n = Math.max(1, (v.bitLength() + 31) / 32);
        for (int i = 0; i < n; i++)
            dest[0].Digits[i] = v.shiftRight(32 * i).intValue();
        dest[0].Length = n;
    }

    private static X9ECParameters named(int field) {
        TElECKeyMaterial km = new TElECKeyMaterial();
        km.setCurve(field);
        if (km.FParams == null)
            throw new TElPublicKeyMaterial.EElPublicKeyCryptoError("Not a Weierstrass curve: " + field);
        return km.FParams;
    }

    private static void multiply(ECCurve curve, BigInteger x, BigInteger y, BigInteger s, TLInt[] r0, TLInt[] r1) {
        ECPoint p = curve.validatePoint(x, y).multiply(s).normalize();
        if (p.isInfinity())
            throw new TElPublicKeyMaterial.EElPublicKeyCryptoError("Point at infinity");
        toLInt(p.getAffineXCoord().toBigInteger(), r0);
        toLInt(p.getAffineYCoord().toBigInteger(), r1);
    }

    // Prime field (Jacobian coordinates inside the multiplier).
    public static void ecpFpExpJA(TLInt x, TLInt y, TLInt p, TLInt a, TLInt s, TLInt[] r0, TLInt[] r1, int field) {
        ECCurve c = named(field).getCurve();
        if (!(c instanceof ECCurve.AbstractFp) || !c.getField().getCharacteristic().equals(toBig(p))
                || !c.getA().toBigInteger().equals(toBig(a)))
            throw new TElPublicKeyMaterial.EElPublicKeyCryptoError("Curve parameters do not match field " + field);
        multiply(c, toBig(x), toBig(y), toBig(s), r0, r1);
    }

    // Binary field (polynomial basis, Lopez-Dahab coordinates inside the multiplier).
    public static void ecpf2mPExpLDA(TLInt x, TLInt y, TLInt a, TLInt b, TLInt p, TLInt s, TLInt[] r0, TLInt[] r1, int field) {
        ECCurve c = named(field).getCurve();
        if (!(c instanceof ECCurve.AbstractF2m) || !c.getA().toBigInteger().equals(toBig(a))
                || !c.getB().toBigInteger().equals(toBig(b)))
            throw new TElPublicKeyMaterial.EElPublicKeyCryptoError("Curve parameters do not match field " + field);
        multiply(c, toBig(x), toBig(y), toBig(s), r0, r1);
    }
}
