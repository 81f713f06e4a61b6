/*
 * Runs the client side of a Diffie-Hellman group exchange that asks the server only for a
 * preferred group size. init stores the version strings and KEXINIT payloads, picks SHA-1 or
 * SHA-256 and sends the size request. next is then called once per incoming packet. On the group
 * message it picks x, sends e = g^x mod p and waits for the reply. On the reply it computes K from
 * f, hashes the exchange into H and verifies the host key's signature. state holds the message
 * number expected next, and a packet of any other type returns false with state unchanged.
 */
package com.jcraft.jsch;

import java.math.BigInteger;
import java.security.SecureRandom;

/**
 * Test-side group exchange with the old request (RFC 4419, SSH_MSG_KEX_DH_GEX_REQUEST_OLD: only
 * the preferred size, and only n in the exchange hash), which JSch no longer sends.
 * OldGroupExchange.SHA1 and .SHA256 are diffie-hellman-group-exchange-sha1/-sha256. In JSch's
 * package for its packet classes.
 */
public abstract class OldGroupExchange extends KeyExchange {
    /**
     * The message numbers double as state values, so the state names the next message to accept;
     * PREFERRED is both sent in the request and hashed later, and the two must be the same value.
     */
    private static final int REQUEST_OLD = 30, GROUP = 31, INIT = 32, REPLY = 33, PREFERRED = 2048;
    private final boolean sha256;
    private int state;
    private byte[] V_S, V_C, I_S, I_C, p, g, e;
    private BigInteger x;

    OldGroupExchange(boolean sha256) {
        this.sha256 = sha256;
    }

    public static class SHA1 extends OldGroupExchange {
        public SHA1() {
            super(false);
        }
    }

    public static class SHA256 extends OldGroupExchange {
        public SHA256() {
            super(true);
        }
    }

    /**
     * Builds one packet holding the message number and either an mpint (when mpint is non-null) or
     * a 32-bit value, then writes it through the session; reset comes first so the payload lands
     * after the room reserved for the packet header.
     */
    private void send(int type, byte[] mpint, int value) throws Exception {
        Buffer out = new Buffer();
        Packet packet = new Packet(out);
        packet.reset();
        out.putByte((byte) type);
        if (mpint != null)
            out.putMPInt(mpint);
        else
            out.putInt(value);
        session.write(packet);
    }

    @Override
    public void init(Session session, byte[] V_S, byte[] V_C, byte[] I_S, byte[] I_C) throws Exception {
        this.session = session;
        this.V_S = V_S;
        this.V_C = V_C;
        this.I_S = I_S;
        this.I_C = I_C;
        sha = sha256 ? new com.jcraft.jsch.jce.SHA256() : new com.jcraft.jsch.jce.SHA1();
        sha.init();
        send(REQUEST_OLD, null, PREFERRED);
        state = GROUP;
    }

    @Override
    public boolean next(Buffer buf) throws Exception {
        // Skips the packet length and the padding length, so the next byte read is the message
        // number.
        buf.getInt();
        buf.getByte();
        if (buf.getByte() != state)
            return false;
        if (state == GROUP) {
            p = buf.getMPInt();
            g = buf.getMPInt();
            BigInteger pi = new BigInteger(1, p);
            // x has one bit fewer than p, so x < p; for a 2048-bit p it is at most 2047 bits long.
            x = new BigInteger(pi.bitLength() - 1, new SecureRandom());
            // toByteArray gives the two's-complement bytes, with a leading zero byte when the top
            // bit is set, which is the form putMPInt writes.
            e = new BigInteger(1, g).modPow(x, pi).toByteArray();
            send(INIT, e, 0);
            state = REPLY;
            return true;
        }
        K_S = buf.getString();
        byte[] f = buf.getMPInt();
        byte[] signature = buf.getString();
        // K is f^x mod p, passed through normalize and encodeAsMPInt to get the bytes hashed after
        // the rest of the exchange.
        K = encodeAsMPInt(normalize(new BigInteger(1, f).modPow(x, new BigInteger(1, p)).toByteArray()), false);
        Buffer h = new Buffer();
        for (byte[] s : new byte[][]{V_C, V_S, I_C, I_S, K_S})
            h.putString(s);
        // The order must match the server's: strings V_C, V_S, I_C, I_S, K_S, then the size as a
        // uint32, then mpints p, g, e, f, and K last.
        h.putInt(PREFERRED);
        for (byte[] m : new byte[][]{p, g, e, f})
            h.putMPInt(m);
        byte[] hashed = new byte[h.getLength()];
        h.getByte(hashed);
        sha.update(hashed, 0, hashed.length);
        sha.update(K, 0, K.length);
        H = sha.digest();
        // The first four bytes of K_S are the big-endian length of the key type name; bytes 00 00
        // 00 07 give j = 7, so the name is bytes 4 to 10 and the key data starts at offset 11.
        int j = ((K_S[0] & 0xff) << 24) | ((K_S[1] & 0xff) << 16) | ((K_S[2] & 0xff) << 8) | (K_S[3] & 0xff);
        // The state ends before verify runs, so the exchange counts as finished whatever verify
        // returns.
        state = STATE_END;
        return verify(new String(K_S, 4, j, java.nio.charset.StandardCharsets.US_ASCII), K_S, 4 + j, signature);
    }

    @Override
    public int getState() {
        return state;
    }
}
