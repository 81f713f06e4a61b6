/*
 * Runs JSch against the server one algorithm or setting at a time, mostly through roundTrip, which
 * connects, runs one exec request and compares the harness's fixed reply. Algorithms JSch lacks
 * are plugged in by setting the algorithm's name in the session config to an implementation class.
 * Some tests install JSch's static logger to count sent NEWKEYS messages or find extension output,
 * and reset it afterwards. Others drive the server thread through post, replace its command
 * handler, or call the signing routine directly on a bare server.
 */
package obnorix.SSH.Server;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.InputStream;
import java.net.Socket;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.CsvSource;
import org.junit.jupiter.params.provider.ValueSource;

import com.jcraft.jsch.JSch;
import com.jcraft.jsch.JSchException;
import com.jcraft.jsch.Logger;
import com.jcraft.jsch.Session;

import obnorix.SSH.TElSSHMemoryKeyStorage;
import org.freepascal.rtl.TObject;

// The transport against JSch: version exchange, key exchanges, host keys, ciphers, MACs,
// compression, strict key exchange, extensions, renegotiation and disconnects.
class TransportTest {
    /**
     * The harness's reply to exec of "echo hi": the output, a bar and exit status 7.
     */
    private static final String OK = "ran: echo hi|7";

    // Connects with the given JSch settings, runs one exec request and disconnects.
    private static String roundTrip(SSHTestServer t, String... config) throws Exception {
        Session s = t.connect(config);
        try {
            return SSHTestServer.exec(s, "echo hi");
        } finally {
            s.disconnect();
        }
    }

    @Test
    void identificationLineAnnouncesTheEvaluation() throws Exception {
        try (SSHTestServer t = new SSHTestServer("host_ed25519").start();
             Socket s = new Socket("127.0.0.1", t.port())) {
            InputStream in = s.getInputStream();
            StringBuilder line = new StringBuilder();
            // Reads byte by byte up to '\n' or end of stream; the '\r' stays in the line, which is
            // why the pattern ends with it.
            for (int c; (c = in.read()) != '\n' && c >= 0; )
                line.append((char) c);
            assertTrue(line.toString().matches("SSH-2\\.0-ObnoRix_EVAL_expires_in_\\d+_days\r"), line.toString());
        }
    }

    @ParameterizedTest
    @ValueSource(strings = {"diffie-hellman-group1-sha1", "diffie-hellman-group14-sha1", "diffie-hellman-group14-sha256",
            "diffie-hellman-group16-sha512", "diffie-hellman-group-exchange-sha1", "diffie-hellman-group-exchange-sha256",
            "ecdh-sha2-nistp256", "ecdh-sha2-nistp384", "ecdh-sha2-nistp521", "curve25519-sha256", "curve448-sha512"})
    void keyExchange(String kex) throws Exception {
        try (SSHTestServer t = new SSHTestServer("host_ed25519").start()) {
            assertEquals(OK, roundTrip(t, "kex", kex));
        }
    }

    // ecdh-sha2 over the other curves of the table (RFC 5656 names them by OID), one prime and
    // one binary; JSch speaks them through the test's com.jcraft.jsch.TestECDH.
    @ParameterizedTest
    @CsvSource({"1.2.840.10045.3.1.1, SHA256, Secp192r1", "1.3.132.0.16, SHA384, Sect283k1"})
    void ecdhOverOtherCurves(String oid, String hash, String curve) throws Exception {
        try (SSHTestServer t = new SSHTestServer("host_ed25519").start()) {
            String kex = "ecdh-sha2-" + oid;
            // The kex name is set to the hash class, and the key JSch uses for its nistp curve
            // class is set to the test curve, so JSch's ECDH code runs over that curve.
            assertEquals(OK, roundTrip(t, "kex", kex, kex, "com.jcraft.jsch.TestECDH$" + hash,
                    "ecdh-sha2-nistp", "com.jcraft.jsch.TestECDH$" + curve));
        }
    }

    // RFC 4432 with the server's transient RSA key from KexKeyStorage; JSch speaks it through the
    // test's com.jcraft.jsch.RSAKeyExchange.
    @ParameterizedTest
    @CsvSource({"rsa1024-sha1, com.jcraft.jsch.RSAKeyExchange$SHA1", "rsa2048-sha256, com.jcraft.jsch.RSAKeyExchange$SHA256"})
    void rsaKeyExchange(String kex, String implementation) throws Exception {
        try (SSHTestServer t = new SSHTestServer("host_ed25519")) {
            // A separate storage holds the transient RSA key; the host key stays ed25519.
            TElSSHMemoryKeyStorage kexKeys = new TElSSHMemoryKeyStorage();
            kexKeys.add(SSHTestServer.key("host_rsa"));
            t.server.setKexKeyStorage(kexKeys);
            t.start();
            assertEquals(OK, roundTrip(t, "kex", kex, kex, implementation));
        }
    }

    // The group exchange with bounds the server narrows to the groups it has, up to its largest size.
    @ParameterizedTest
    @CsvSource({"diffie-hellman-group-exchange-sha256, 2048, 4096, 8192", "diffie-hellman-group-exchange-sha1, 1024, 1024, 1024",
            "diffie-hellman-group-exchange-sha256, 3000, 3072, 3100", "diffie-hellman-group-exchange-sha256, 8192, 8192, 8192"})
    void groupExchangeSizes(String kex, String min, String preferred, String max) throws Exception {
        try (SSHTestServer t = new SSHTestServer("host_ed25519").start()) {
            // The rows try the usual bounds, all bounds at 1024, a narrow window around 3072 and
            // all bounds at 8192.
            assertEquals(OK, roundTrip(t, "kex", kex, "dhgex_min", min, "dhgex_preferred", preferred, "dhgex_max", max));
        }
    }

    // The old group exchange request (RFC 4419, SSH_MSG_KEX_DH_GEX_REQUEST_OLD) through the
    // test's com.jcraft.jsch.OldGroupExchange.
    @ParameterizedTest
    @CsvSource({"diffie-hellman-group-exchange-sha1, SHA1", "diffie-hellman-group-exchange-sha256, SHA256"})
    void groupExchangeOldRequest(String kex, String hash) throws Exception {
        try (SSHTestServer t = new SSHTestServer("host_ed25519").start()) {
            assertEquals(OK, roundTrip(t, "kex", kex, kex, "com.jcraft.jsch.OldGroupExchange$" + hash));
        }
    }

    @ParameterizedTest
    @CsvSource({"host_rsa, ssh-rsa", "host_rsa, rsa-sha2-256", "host_rsa, rsa-sha2-512", "host_dsa, ssh-dss",
            "host_ecdsa256, ecdsa-sha2-nistp256", "host_ecdsa384, ecdsa-sha2-nistp384", "host_ecdsa521, ecdsa-sha2-nistp521",
            "host_ed25519, ssh-ed25519", "host_ed448, ssh-ed448"})
    void hostKey(String key, String algorithm) throws Exception {
        try (SSHTestServer t = new SSHTestServer(key).start()) {
            assertEquals(OK, roundTrip(t, "server_host_key", algorithm));
        }
    }

    // Each EdDSA name is served only by the key of its own curve, whichever the storage holds first.
    @ParameterizedTest
    @CsvSource({"ssh-ed25519, host_ed448, host_ed25519", "ssh-ed448, host_ed25519, host_ed448"})
    void edDSAHostKeyOfItsOwnCurve(String algorithm, String first, String second) throws Exception {
        // Both keys are loaded in the order the row gives, so a match on position alone would pick
        // the wrong curve in one of the rows.
        try (SSHTestServer t = new SSHTestServer(first, second).start()) {
            Session s = t.connect("server_host_key", algorithm);
            // The host key JSch received must carry the requested algorithm name.
            assertEquals(algorithm, s.getHostKey().getType());
            s.disconnect();
        }
    }

    @ParameterizedTest
    @ValueSource(strings = {"aes128-ctr", "aes128-cbc", "aes128-gcm@openssh.com", "chacha20-poly1305@openssh.com", "3des-cbc",
            "3des-ctr", "blowfish-cbc", "blowfish-ctr", "cast128-cbc", "cast128-ctr", "twofish128-cbc", "twofish128-ctr", "arcfour",
            "arcfour128"})
    void cipher(String cipher) throws Exception {
        try (SSHTestServer t = new SSHTestServer("host_ed25519").start()) {
            assertEquals(OK, roundTrip(t, "cipher.c2s", cipher, "cipher.s2c", cipher));
        }
    }

    // Ciphers JSch lacks, through the test's JDK/Bouncy Castle plug-ins.
    @ParameterizedTest
    @CsvSource({"serpent128-cbc, Serpent128CBC", "serpent128-ctr, Serpent128CTR", "idea-cbc, IdeaCBC", "idea-ctr, IdeaCTR",
            "des-cbc, DesCBC"})
    void cipherFromTestAlgorithms(String cipher, String implementation) throws Exception {
        try (SSHTestServer t = new SSHTestServer("host_ed25519").start()) {
            // The first pair sets the cipher's name to the plug-in class so JSch can create it.
            assertEquals(OK, roundTrip(t, cipher, "obnorix.SSH.Server.TestAlgorithms$" + implementation,
                    "cipher.c2s", cipher, "cipher.s2c", cipher));
        }
    }

    // MACs JSch lacks; the key exchange's hash is long enough for the MAC key JSch derives.
    @ParameterizedTest
    @CsvSource({"hmac-sha2-256-96, HmacSha256x96, curve25519-sha256", "hmac-sha2-512-96, HmacSha512x96, curve448-sha512"})
    void macFromTestAlgorithms(String mac, String implementation, String kex) throws Exception {
        try (SSHTestServer t = new SSHTestServer("host_ed25519").start()) {
            assertEquals(OK, roundTrip(t, mac, "obnorix.SSH.Server.TestAlgorithms$" + implementation, "kex", kex,
                    "cipher.c2s", "aes128-ctr", "cipher.s2c", "aes128-ctr", "mac.c2s", mac, "mac.s2c", mac));
        }
    }

    @ParameterizedTest
    @ValueSource(strings = {"hmac-sha1", "hmac-sha1-96", "hmac-md5", "hmac-md5-96", "hmac-sha2-256", "hmac-sha2-512",
            "hmac-ripemd160", "hmac-sha2-256-etm@openssh.com", "hmac-sha2-512-etm@openssh.com"})
    void mac(String mac) throws Exception {
        try (SSHTestServer t = new SSHTestServer("host_ed25519").start()) {
            // CBC one way and CTR the other, so each MAC is tried with both cipher modes.
            assertEquals(OK, roundTrip(t, "cipher.c2s", "aes128-cbc", "cipher.s2c", "aes128-ctr", "mac.c2s", mac, "mac.s2c", mac));
        }
    }

    // zlib compresses from the first encrypted packet, zlib@openssh.com only after authentication.
    @ParameterizedTest
    @ValueSource(strings = {"zlib", "zlib@openssh.com"})
    void compression(String method) throws Exception {
        try (SSHTestServer t = new SSHTestServer("host_ed25519").start()) {
            // A 100000-byte command is echoed back, so both directions carry enough data for
            // compression to matter.
            String command = "x".repeat(100000);
            Session s = t.connect("compression.c2s", method, "compression.s2c", method);
            assertEquals("ran: " + command + "|7", SSHTestServer.exec(s, command));
            s.disconnect();
        }
    }

    @Test
    void differentAlgorithmsEachWay() throws Exception {
        try (SSHTestServer t = new SSHTestServer("host_ed25519").start()) {
            // Cipher, MAC and compression all differ between the two directions, so each direction
            // is negotiated and run on its own.
            assertEquals(OK, roundTrip(t, "cipher.c2s", "3des-cbc", "cipher.s2c", "aes256-ctr",
                    "mac.c2s", "hmac-sha2-256-etm@openssh.com", "mac.s2c", "hmac-sha1",
                    "compression.c2s", "zlib", "compression.s2c", "none"));
        }
    }

    // Collects JSch's log lines while a test runs.
    private static List<String> captureLog() {
        List<String> log = new ArrayList<>();
        // JSch's logger is static, so every test that sets it resets it to null in finally.
        JSch.setLogger(new Logger() {
            public boolean isEnabled(int level) {
                return true;
            }

            public void log(int level, String message) {
                // JSch logs from its session threads, so additions and copies are made under the
                // list's lock.
                synchronized (log) {
                    log.add(message);
                }
            }
        });
        return log;
    }

    @Test
    void strictKeyExchangeAndServerSigAlgs() throws Exception {
        List<String> log = captureLog();
        try (SSHTestServer t = new SSHTestServer("host_rsa").start()) {
            // An RSA host key, so the server-sig-algs check can look for rsa-sha2-512; chacha20 is
            // asked for one way only.
            assertEquals(OK, roundTrip(t, "require_strict_kex", "yes", "cipher.c2s", "chacha20-poly1305@openssh.com"));
            List<String> seen;
            synchronized (log) {
                seen = new ArrayList<>(log);
            }
            assertTrue(seen.contains("Doing strict KEX"));
            // ssh-ed25519 must be listed even though only an RSA host key is loaded.
            assertTrue(seen.stream().anyMatch(m -> m.startsWith("server-sig-algs=<") && m.contains("rsa-sha2-512")
                    && m.contains("ssh-ed25519")), seen::toString);
        } finally {
            JSch.setLogger(null);
        }
    }

    @Test
    void withoutStrictKeyExchange() throws Exception {
        try (SSHTestServer t = new SSHTestServer("host_ed25519").start()) {
            assertEquals(OK, roundTrip(t, "enable_strict_kex", "no"));
        }
    }

    private static long newKeys(List<String> log) {
        synchronized (log) {
            // Counts only the NEWKEYS the client sent, one per exchange it finished.
            return log.stream().filter("SSH_MSG_NEWKEYS sent"::equals).count();
        }
    }

    @Test
    void renegotiationStartedByEitherSide() throws Exception {
        List<String> log = captureLog();
        try (SSHTestServer t = new SSHTestServer("host_ed25519").start()) {
            Session s = t.connect();
            // The exec after rekey runs once the re-exchange is done, so two NEWKEYS have been
            // sent by then: the first exchange and this one.
            s.rekey();
            assertEquals(OK, SSHTestServer.exec(s, "echo hi"));
            assertEquals(2, newKeys(log));
            // The server starts the third exchange from its own thread; the loop waits up to 5 s
            // for the client to finish it.
            t.post(t.server::renegotiateCiphers);
            for (int i = 0; i < 500 && newKeys(log) < 3; i++)
                Thread.sleep(10);
            assertEquals(3, newKeys(log));
            assertEquals(OK, SSHTestServer.exec(s, "echo hi"));
            s.disconnect();
        } finally {
            JSch.setLogger(null);
        }
    }

    /**
     * Set by the test so the handler, called on this instance, can post to its server.
     */
    private SSHTestServer rekeyed;

    // Starts a re-exchange and drives the server until its NEWKEYS is out (the client's is not in,
    // as it answers the server's); there the command ends: exit status and close.
    void answerBetweenNewKeys(TObject sender, TElSSHServerTunnelConnection channel, String command) {
        rekeyed.post(() -> {
            rekeyed.server.renegotiateCiphers();
            try {
                // Each pass handles incoming bytes; the loop stops when FKexInitSent turns false
                // or after 1000 passes.
                for (int i = 0; i < 1000 && rekeyed.server.FKexInitSent; i++)
                    rekeyed.server.dataAvailable();
            } catch (ClassNotFoundException e) {
                throw new IllegalStateException(e);
            }
            // No data is sent, so the client sees empty output and the reply is "|7".
            channel.setExitStatus(7);
            channel.close(true);
        });
    }

    @Test
    void sendsUnderTheNewKeysRightAfterItsNewKeys() throws Exception {
        try (SSHTestServer t = new SSHTestServer("host_ed25519")) {
            rekeyed = t;
            t.server.setOnOpenCommand(new TSSHOpenCommandEvent(this, "answerBetweenNewKeys",
                    new Class[]{TObject.class, TElSSHServerTunnelConnection.class, String.class}));
            // The handler is replaced before start; a reply of "|7" shows the exit status and
            // close came through under the new keys.
            assertEquals("|7", roundTrip(t.start()));
        }
    }

    @Test
    void serverClosesTheConnection() throws Exception {
        try (SSHTestServer t = new SSHTestServer("host_ed25519").start()) {
            Session s = t.connect();
            // Posted so close runs in the server thread; 11 is SSH_DISCONNECT_BY_APPLICATION in
            // RFC 4253.
            t.post(() -> t.server.close(11, "bye"));
            // Waits up to 5 s until both ends have seen the connection end.
            for (int i = 0; i < 500 && (s.isConnected() || !t.connectionClosed); i++)
                Thread.sleep(10);
            assertFalse(s.isConnected());
            assertTrue(t.connectionClosed);
        }
    }

    // JSch gives up after a refused password and sends SSH_MSG_DISCONNECT with the reason.
    @Test
    void clientDisconnects() throws Exception {
        try (SSHTestServer t = new SSHTestServer("host_ed25519").start()) {
            Session s = new JSch().getSession("alice", "127.0.0.1", t.port());
            s.setPassword("wrong");
            s.setConfig("StrictHostKeyChecking", "no");
            s.setConfig("PreferredAuthentications", "password");
            // connect fails after the refused password; the server learns of it only from JSch's
            // disconnect message, hence the wait below.
            assertThrows(JSchException.class, () -> s.connect(10000));
            for (int i = 0; i < 500 && !t.connectionClosed; i++)
                Thread.sleep(10);
            assertTrue(t.connectionClosed);
            // The reason text the client sent is kept by the server and must name the auth
            // failure.
            assertTrue(t.server.getClientCloseReason().contains("Auth fail"), t.server.getClientCloseReason());
        }
    }

    // A client point that is not on the negotiated curve (one of secp192r1 for nistp256) ends the
    // exchange with a disconnect, not with a reply made without a shared secret.
    @Test
    void ecdhPointOffTheCurveFailsTheExchange() throws Exception {
        try (SSHTestServer t = new SSHTestServer("host_ed25519").start()) {
            // JSch negotiates nistp256 but builds its point with the secp192r1 class, so the point
            // cannot lie on the server's curve.
            JSchException e = assertThrows(JSchException.class, () -> t.connect("kex", "ecdh-sha2-nistp256",
                    "ecdh-sha2-nistp", "com.jcraft.jsch.TestECDH$Secp192r1"));
            assertTrue(e.getMessage().contains("Key exchange failed"), e.getMessage());
        }
    }

    // Signs with the host_rsa key under the given host key algorithm; returns "name|signature".
    private static String rsaSignature(short algorithm) throws Exception {
        TElSSHMemoryKeyStorage keys = new TElSSHMemoryKeyStorage();
        keys.add(SSHTestServer.key("host_rsa"));
        // An anonymous subclass sets the protected FPublicKeyAlgorithm in its initializer, so
        // signing can run without a key exchange.
        TElSSHServer server = new TElSSHServer() {
            {
                FPublicKeyAlgorithm = algorithm;
            }
        };
        server.setKeyStorage(keys);
        // Signs four fixed bytes; the result is an SSH signature blob of uint32 name length, name,
        // uint32 signature length and signature.
        byte[] sig = server.ssh2CalculateSignature("data".getBytes(), 0);
        int n = java.nio.ByteBuffer.wrap(sig).getInt();
        // For "rsa-sha2-256" n is 12, the name fills bytes 4 to 15, and the signature starts at 20
        // after its own length field; Base64 makes those bytes comparable as text.
        return new String(sig, 4, n) + "|" + java.util.Base64.getEncoder().encodeToString(java.util.Arrays.copyOfRange(sig, 8 + n, sig.length));
    }

    // A plain RSA key under x509v3-rsa2048-sha256 (an auth handler can give it that blob) signs
    // with SHA-256, as for rsa-sha2-256, and names the signature rsa2048-sha256 (RFC 6187, 3.3).
    @Test
    void plainRsaKeyUnderRsa2048Sha256() throws Exception {
        // The first code must produce a signature named rsa-sha2-256.
        String sha256 = rsaSignature((short) 39);
        assertTrue(sha256.startsWith("rsa-sha2-256|"), sha256);
        // With the name swapped, the whole string must match, so the second code must give the
        // very same signature bytes. RSA PKCS#1 v1.5 signatures are deterministic, so equal bytes
        // mean the same hash was used.
        assertEquals(sha256.replace("rsa-sha2-256|", "rsa2048-sha256|"), rsaSignature((short) 23));
    }
}
