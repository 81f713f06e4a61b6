/*
 * Sends hand-built user authentication requests and reads the server's answer. Each subclass reads
 * the public static fields when start runs, builds its fields and passes them to request. request
 * writes one SSH_MSG_USERAUTH_REQUEST and loops on replies. Success returns true, and a failure
 * without partial success returns false. A partial success throws JSchPartialAuthException with
 * the methods that may continue, banners are skipped, and any other message throws. Hostbased and
 * X509Dss sign the session id followed by the request fields up to the signature.
 */
package com.jcraft.jsch;

import java.nio.charset.StandardCharsets;

/**
 * Test-side user authentication methods JSch lacks (RFC 4252): a password request that changes
 * the password (section 8, sent unasked), hostbased authentication (section 9) and publickey with
 * an X.509 DSA key (RFC 6187). Set "userauth.password", "userauth.hostbased" or
 * "userauth.publickey" of a session to these classes; they live in JSch's package for its packet
 * classes.
 */
public abstract class TestUserAuth extends UserAuth {
    /**
     * Shared by every instance and volatile, so values written by one thread are visible to the
     * thread that later calls start; they must be set before start runs.
     */
    public static volatile String oldPassword, newPassword;
    public static volatile byte[] hostKey;
    public static volatile String clientHost, clientUser;
    public static volatile byte[] x509Blob;
    public static volatile java.security.PrivateKey x509Key;

    /**
     * Strings go out as their UTF-8 bytes.
     */
    private static byte[] b(String s) {
        return s.getBytes(StandardCharsets.UTF_8);
    }

    // Sends the request (minus its message number) and waits for success or failure.
    boolean request(Session session, byte[]... fields) throws Exception {
        // packet and buf come from UserAuth; each start below calls super.start before it calls
        // request.
        packet.reset();
        buf.putByte((byte) SSH_MSG_USERAUTH_REQUEST);
        // Any one-byte array is written as a bare byte (the boolean fields), every other as a
        // length-prefixed string, so a one-letter name or password would also go out as a byte.
        for (byte[] f : fields)
            if (f.length == 1)
                buf.putByte(f[0]);
            else
                buf.putString(f);
        session.write(packet);
        while (true) {
            // buf is replaced by the next packet read from the session.
            buf = session.read(buf);
            int command = buf.getCommand() & 0xff;
            if (command == SSH_MSG_USERAUTH_SUCCESS)
                return true;
            if (command == SSH_MSG_USERAUTH_FAILURE) {
                // Skips the packet length, padding length and message number to reach the
                // name-list of methods that can continue.
                buf.getInt();
                buf.getByte();
                buf.getByte();
                String methods = new String(buf.getString(), StandardCharsets.US_ASCII);
                // A nonzero partial-success flag means this method was accepted but more are
                // needed.
                if (buf.getByte() != 0)
                    throw new JSchPartialAuthException(methods);
                return false;
            }
            // Banners may arrive before the answer; they are skipped and the loop reads on.
            if (command != SSH_MSG_USERAUTH_BANNER)
                throw new JSchException("unexpected message " + command);
        }
    }

    public static class PasswordChange extends TestUserAuth {
        @Override
        public boolean start(Session session) throws Exception {
            super.start(session);
            // The byte 1 says a new password follows; the old password comes first, then the new
            // one.
            return request(session, b(username), b("ssh-connection"), b("password"), new byte[]{1}, b(oldPassword),
                    b(newPassword));
        }
    }

    public static class Hostbased extends TestUserAuth {
        @Override
        public boolean start(Session session) throws Exception {
            super.start(session);
            // hostKey holds private key bytes, loaded with no public key file; its type name and
            // public blob appear both in the signed data and in the request.
            KeyPair key = KeyPair.load(new JSch(), hostKey, null);
            byte[] alg = b(key.getKeyTypeString()), blob = key.getPublicKeyBlob();
            Buffer signed = new Buffer();
            // The signed data is the session id as a string, the request's message number, then
            // the same fields the request sends, without the signature.
            signed.putString(session.getSessionId());
            signed.putByte((byte) SSH_MSG_USERAUTH_REQUEST);
            for (byte[] f : new byte[][]{b(username), b("ssh-connection"), b("hostbased"), alg, blob, b(clientHost), b(clientUser)})
                signed.putString(f);
            byte[] data = new byte[signed.getLength()];
            signed.getByte(data);
            // The signature goes last, after exactly the fields that were signed.
            return request(session, b(username), b("ssh-connection"), b("hostbased"), alg, blob, b(clientHost),
                    b(clientUser), key.getSignature(data));
        }
    }

    // x509v3-ssh-dss with x509Blob as the key, signed by x509Key: "ssh-dss" and r and s.
    public static class X509Dss extends TestUserAuth {
        @Override
        public boolean start(Session session) throws Exception {
            super.start(session);
            byte[] alg = b("x509v3-ssh-dss");
            Buffer signed = new Buffer();
            signed.putString(session.getSessionId());
            signed.putByte((byte) SSH_MSG_USERAUTH_REQUEST);
            for (byte[] f : new byte[][]{b(username), b("ssh-connection"), b("publickey")})
                signed.putString(f);
            // The byte 1 marks a publickey request that carries a signature, and it is part of the
            // signed data too.
            signed.putByte((byte) 1);
            signed.putString(alg);
            signed.putString(x509Blob);
            byte[] data = new byte[signed.getLength()];
            signed.getByte(data);
            // P1363 format returns r and s as fixed-width values placed side by side rather than a
            // DER sequence.
            java.security.Signature dsa = java.security.Signature.getInstance("SHA1withDSAinP1363Format");
            dsa.initSign(x509Key);
            dsa.update(data);
            Buffer sig = new Buffer();
            // The signature blob is the name "ssh-dss" followed by the r and s bytes as one
            // string.
            sig.putString(b("ssh-dss"));
            sig.putString(dsa.sign());
            byte[] signature = new byte[sig.getLength()];
            sig.getByte(signature);
            return request(session, b(username), b("ssh-connection"), b("publickey"), new byte[]{1}, alg, x509Blob,
                    signature);
        }
    }
}
