/*
 * Runs the client side of an RSA key exchange in two steps, both driven by next. The first server
 * message carries the host key and a transient RSA key. The client picks a random secret, encrypts
 * its mpint form under the transient key with OAEP and sends the result. The second message
 * carries the signature. The client then hashes the version strings, KEXINIT payloads, both keys,
 * the encrypted secret and K into H, and verifies the signature with the host key. hash names the
 * OAEP digest and hashBits selects the session-hash digest, so the two must agree.
 */
package com.jcraft.jsch;

import java.math.BigInteger;
import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.spec.MGF1ParameterSpec;
import java.security.spec.RSAPublicKeySpec;

import javax.crypto.spec.OAEPParameterSpec;
import javax.crypto.spec.PSource;

/**
 * Test-side client of the RSA key exchanges (RFC 4432) for JSch, which has none of its own:
 * RSAKeyExchange.SHA1 is rsa1024-sha1, RSAKeyExchange.SHA256 rsa2048-sha256. It lives in JSch's
 * package because sending a packet needs JSch's package-private Packet and Session.write.
 */
public abstract class RSAKeyExchange extends KeyExchange {
    /**
     * These message numbers also serve as the state, so state holds the one message type that next
     * accepts.
     */
    private static final int KEXRSA_PUBKEY = 30, KEXRSA_SECRET = 31, KEXRSA_DONE = 32;
    private final String hash;
    private final int hashBits;
    private int state;
    private byte[] V_S, V_C, I_S, I_C, K_T, encrypted;

    RSAKeyExchange(String hash, int hashBits) {
        this.hash = hash;
        this.hashBits = hashBits;
    }

    public static class SHA1 extends RSAKeyExchange {
        public SHA1() {
            super("SHA-1", 160);
        }
    }

    public static class SHA256 extends RSAKeyExchange {
        public SHA256() {
            super("SHA-256", 256);
        }
    }

    @Override
    public void init(Session session, byte[] V_S, byte[] V_C, byte[] I_S, byte[] I_C) throws Exception {
        this.session = session;
        this.V_S = V_S;
        this.V_C = V_C;
        this.I_S = I_S;
        this.I_C = I_C;
        // Any hashBits other than 160 selects SHA-256.
        sha = hashBits == 160 ? new com.jcraft.jsch.jce.SHA1() : new com.jcraft.jsch.jce.SHA256();
        sha.init();
        state = KEXRSA_PUBKEY;
    }

    @Override
    public boolean next(Buffer buf) throws Exception {
        buf.getInt();
        buf.getByte();
        int type = buf.getByte();
        if (type != state)
            return false;
        if (type == KEXRSA_PUBKEY) {
            K_S = buf.getString();
            K_T = buf.getString();
            Buffer t = new Buffer(K_T);
            // Skips the key type name of the transient key blob; in an ssh-rsa blob e comes before
            // n.
            t.getString();
            BigInteger e = new BigInteger(t.getMPInt()), n = new BigInteger(t.getMPInt());
            PublicKey key = KeyFactory.getInstance("RSA").generatePublic(new RSAPublicKeySpec(n, e));
            // K is random below 2^(KLEN - 2 * HLEN - 49), sent as an mpint encrypted with RSAES-OAEP.
            BigInteger k = new BigInteger(n.bitLength() - 2 * hashBits - 49, new SecureRandom());
            // For rsa2048-sha256 the bound is 2048 - 2 * 256 - 49 = 1487 bits, and for
            // rsa1024-sha1 it is 1024 - 320 - 49 = 655 bits; K holds the mpint bytes of k, which
            // are both encrypted and later hashed.
            K = encodeAsMPInt(normalize(k.toByteArray()), false);
            javax.crypto.Cipher oaep = javax.crypto.Cipher.getInstance("RSA/ECB/OAEPPadding");
            // Both the OAEP digest and the MGF1 digest are the exchange's hash, and the label is
            // empty (PSpecified.DEFAULT).
            oaep.init(javax.crypto.Cipher.ENCRYPT_MODE, key, new OAEPParameterSpec(hash, "MGF1",
                    new MGF1ParameterSpec(hash), PSource.PSpecified.DEFAULT));
            // The ciphertext is kept in a field because the exchange hash includes it.
            encrypted = oaep.doFinal(K);
            Buffer out = new Buffer();
            Packet packet = new Packet(out);
            packet.reset();
            out.putByte((byte) KEXRSA_SECRET);
            out.putString(encrypted);
            session.write(packet);
            state = KEXRSA_DONE;
            return true;
        }
        byte[] signature = buf.getString();
        for (byte[] s : new byte[][]{V_C, V_S, I_C, I_S, K_S, K_T, encrypted})
            sha.update(encodeAsString(s, false), 0, s.length + 4);
        sha.update(K, 0, K.length);
        H = sha.digest();
        int i = 0;
        // Reads the big-endian length of the host key type name; masking each shifted byte removes
        // sign extension, so a byte such as 0x80 adds only its own 8 bits.
        int j = ((K_S[i++] << 24) & 0xff000000) | ((K_S[i++] << 16) & 0x00ff0000) | ((K_S[i++] << 8) & 0x0000ff00)
                | (K_S[i++] & 0x000000ff);
        String alg = new String(K_S, i, j, java.nio.charset.StandardCharsets.US_ASCII);
        // The exchange is marked ended before verify, whatever its result.
        state = STATE_END;
        return verify(alg, K_S, i + j, signature);
    }

    @Override
    public int getState() {
        return state;
    }
}
