package com.jcraft.jsch;

import java.math.BigInteger;
import java.security.KeyFactory;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.PublicKey;
import java.security.spec.ECGenParameterSpec;

import javax.crypto.KeyAgreement;

import org.bouncycastle.jce.ECNamedCurveTable;
import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.bouncycastle.jce.spec.ECNamedCurveParameterSpec;
import org.bouncycastle.jce.spec.ECPublicKeySpec;
import org.bouncycastle.math.ec.ECPoint;

/**
 * Test-side ecdh-sha2-<OID> key exchanges (RFC 5656) over the curves JSch does not know, prime
 * and binary, on Bouncy Castle. SHA256 and SHA384 are the exchanges (JSch's DHECN with the
 * hash), the nested ECDH classes the curves; a session sets "<kex name>" to the exchange and
 * "ecdh-sha2-nistp" to the curve. The shared secret is the x-coordinate of h * d * Q (cofactor
 * Diffie-Hellman), as the server computes it.
 */
public abstract class TestECDH implements ECDH {
    private static final BouncyCastleProvider BC = new BouncyCastleProvider();
    private final String curve;
    private KeyPair pair;

    TestECDH(String curve) {
        this.curve = curve;
    }

    public static class SHA256 extends DHECN {
        public SHA256() {
            sha_name = "sha-256";
        }
    }

    public static class SHA384 extends DHECN {
        public SHA384() {
            sha_name = "sha-384";
        }
    }

    private ECNamedCurveParameterSpec spec() {
        return ECNamedCurveTable.getParameterSpec(curve);
    }

    @Override
    public void init(int size) throws Exception {
        KeyPairGenerator g = KeyPairGenerator.getInstance("EC", BC);
        g.initialize(new ECGenParameterSpec(curve));
        pair = g.generateKeyPair();
    }

    @Override
    public byte[] getQ() {
        return ((org.bouncycastle.jce.interfaces.ECPublicKey) pair.getPublic()).getQ().getEncoded(false);
    }

    private ECPoint point(byte[] r, byte[] s) {
        return spec().getCurve().createPoint(new BigInteger(1, r), new BigInteger(1, s));
    }

    @Override
    public boolean validate(byte[] r, byte[] s) {
        return point(r, s).isValid();
    }

    @Override
    public byte[] getSecret(byte[] r, byte[] s) throws Exception {
        PublicKey peer = KeyFactory.getInstance("EC", BC).generatePublic(new ECPublicKeySpec(point(r, s), spec()));
        KeyAgreement ka = KeyAgreement.getInstance("ECCDH", BC);
        ka.init(pair.getPrivate());
        ka.doPhase(peer, true);
        return ka.generateSecret();
    }

    public static class Secp192r1 extends TestECDH {
        public Secp192r1() {
            super("secp192r1");
        }
    }

    public static class Sect283k1 extends TestECDH {
        public Sect283k1() {
            super("sect283k1");
        }
    }
}
