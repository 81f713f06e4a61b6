package obnorix.SSH.Server;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.FilterInputStream;
import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

import org.junit.jupiter.api.Test;

import com.jcraft.jsch.JSch;
import com.jcraft.jsch.Session;
import com.jcraft.jsch.SocketFactory;

/**
 * The obfuscated handshake: the client starts with a 16-byte seed and an RC4-encrypted block
 * (magic 0x0BF5CA7E, padding length, padding), and both sides run their bytes through RC4 keyed
 * from seed, keyword and direction up to and including their NEWKEYS. JSch speaks it through a
 * socket factory that does the client's part.
 */
class ObfuscationTest {
    private static final String KEYWORD = "open sesame";

    // SHA-1 over seed, keyword and direction name, rehashed 6000 times; the first 16 bytes.
    private static Cipher rc4(byte[] seed, String direction, int mode) throws Exception {
        // Each digest call resets the MessageDigest, so the loop below hashes only the previous
        // 20-byte result each round.
        MessageDigest sha1 = MessageDigest.getInstance("SHA-1");
        sha1.update(seed);
        sha1.update(KEYWORD.getBytes(StandardCharsets.UTF_8));
        byte[] md = sha1.digest(direction.getBytes(StandardCharsets.US_ASCII));
        for (int i = 0; i < 6000; i++)
            md = sha1.digest(md);
        // ARCFOUR is the JDK's name for RC4; the key is the first 16 of SHA-1's 20 bytes. The
        // cipher keeps its keystream position across update calls, so each direction must use a
        // single instance for its whole stream.
        Cipher c = Cipher.getInstance("ARCFOUR");
        c.init(mode, new SecretKeySpec(Arrays.copyOf(md, 16), "ARCFOUR"));
        return c;
    }

    // Follows the plain side of one direction: the identification line, then binary packets
    // (before NEWKEYS none is encrypted) until NEWKEYS has passed.
    private static final class Tracker {
        /**
         * lineDone turns true at the first '\n'; finished stays true from the end of NEWKEYS on.
         */
        private boolean lineDone, finished;
        /**
         * Holds the first six bytes of a packet: the four-byte packet length, the padding length
         * byte and the message type byte.
         */
        private final byte[] header = new byte[6];
        private int headerFill;
        /**
         * Bytes of the current packet still to come after its six-byte header.
         */
        private long remaining;

        boolean finished() {
            return finished;
        }

        void accept(int b) {
            if (!lineDone) {
                // The identification line is passed whole, up to and including its '\n'; binary
                // packets start at the next byte.
                lineDone = b == '\n';
                return;
            }
            if (remaining > 0) {
                remaining--;
                if (remaining == 0)
                    finished = header[5] == 21;
                return;
            }
            header[headerFill++] = (byte) b;
            if (headerFill == 6) {
                headerFill = 0;
                long length = ((header[0] & 0xffL) << 24) | ((header[1] & 0xff) << 16) | ((header[2] & 0xff) << 8) | (header[3] & 0xff);
                // The packet length counts the padding length byte, payload and padding, and two
                // of those are already in header. For a NEWKEYS packet of length 12 (1 + 1 + 10
                // padding), 10 bytes remain. No MAC follows, as none is in use before the first
                // NEWKEYS.
                remaining = length - 2;
                if (remaining == 0)
                    finished = header[5] == 21;
            }
        }
    }

    private static final class Obfuscator implements SocketFactory {
        @Override
        public Socket createSocket(String host, int port) throws IOException {
            return new Socket(host, port);
        }

        @Override
        public InputStream getInputStream(Socket socket) throws IOException {
            try {
                // Same seed as the output stream, found through seed(socket), but the
                // server_to_client name gives a different key.
                Cipher dec = rc4(seed(socket), "server_to_client", Cipher.DECRYPT_MODE);
                Tracker t = new Tracker();
                return new FilterInputStream(socket.getInputStream()) {
                    @Override
                    public int read() throws IOException {
                        byte[] b = new byte[1];
                        return read(b, 0, 1) < 0 ? -1 : b[0] & 0xff;
                    }

                    @Override
                    public int read(byte[] b, int off, int len) throws IOException {
                        // Until NEWKEYS has passed, only one byte is read per call. This keeps
                        // bytes after the boundary, already under JSch's own keys, from being run
                        // through RC4 or fed to the Tracker.
                        int n = super.read(b, off, t.finished() ? len : 1);
                        if (n > 0 && !t.finished()) {
                            b[off] = dec.update(b, off, 1)[0];
                            t.accept(b[off] & 0xff);
                        }
                        return n;
                    }
                };
            } catch (Exception e) {
                throw new IOException(e);
            }
        }

        /**
         * Keyed by socket so getInputStream and getOutputStream, called separately, find the same
         * seed in either order; seed() is synchronized because HashMap has no locking of its own.
         */
        private final java.util.Map<Socket, byte[]> seeds = new java.util.HashMap<>();

        private synchronized byte[] seed(Socket socket) {
            return seeds.computeIfAbsent(socket, s -> {
                byte[] seed = new byte[16];
                new SecureRandom().nextBytes(seed);
                return seed;
            });
        }

        @Override
        public OutputStream getOutputStream(Socket socket) throws IOException {
            try {
                byte[] seed = seed(socket);
                Cipher enc = rc4(seed, "client_to_server", Cipher.ENCRYPT_MODE);
                OutputStream raw = socket.getOutputStream();
                // The magic word, a padding length of 5 and five padding bytes. It is encrypted
                // with the same RC4 instance that then carries the identification line, so the
                // keystream runs on from here.
                byte[] block = {0x0B, (byte) 0xF5, (byte) 0xCA, 0x7E, 0, 0, 0, 5, 1, 2, 3, 4, 5};
                raw.write(seed);
                raw.write(enc.update(block));
                Tracker t = new Tracker();
                return new FilterOutputStream(raw) {
                    @Override
                    public void write(int b) throws IOException {
                        // The check comes before accept, so the last byte of NEWKEYS is still
                        // encrypted; accept then sets finished and later bytes go out raw.
                        if (t.finished())
                            raw.write(b);
                        else {
                            t.accept(b & 0xff);
                            raw.write(enc.update(new byte[]{(byte) b})[0]);
                        }
                    }

                    @Override
                    public void write(byte[] b, int off, int len) throws IOException {
                        // One byte at a time, so the switch to raw writes falls on the exact byte
                        // after NEWKEYS even inside one array write.
                        for (int i = 0; i < len; i++)
                            write(b[off + i]);
                    }
                };
            } catch (Exception e) {
                throw new IOException(e);
            }
        }
    }

    /**
     * Both options are set before start, because the server thread begins serving as soon as a
     * client connects.
     */
    private static SSHTestServer obfuscatingServer() throws IOException {
        SSHTestServer t = new SSHTestServer("host_ed25519");
        t.server.setObfuscateHandshake(true);
        t.server.setObfuscationKeyword(KEYWORD);
        return t.start();
    }

    @Test
    void obfuscatedHandshake() throws Exception {
        try (SSHTestServer t = obfuscatingServer()) {
            // Built by hand instead of through t.connect, because the socket factory has to be set
            // on the session before it connects.
            Session s = new JSch().getSession(SSHTestServer.USER, "127.0.0.1", t.port());
            s.setPassword(SSHTestServer.PASSWORD);
            s.setConfig("StrictHostKeyChecking", "no");
            s.setSocketFactory(new Obfuscator());
            s.connect(10000);
            assertEquals("ran: echo hi|7", SSHTestServer.exec(s, "echo hi"));
            s.disconnect();
        }
    }

    // A block that fails the check (here a wrong magic word and a negative padding length) fails
    // the attempt: the server says nothing, throws nothing to the host and reads on until the end.
    @Test
    void failedCheck() throws Exception {
        try (SSHTestServer t = obfuscatingServer(); Socket s = new Socket("127.0.0.1", t.port())) {
            byte[] seed = new byte[16];
            s.getOutputStream().write(seed);
            s.getOutputStream().write(rc4(seed, "client_to_server", Cipher.ENCRYPT_MODE)
                    .update(new byte[]{0, 0, 0, 0, -1, -1, -1, -1}));
            // shutdownOutput gives the server end of stream after the bad block. A read of -1 on
            // the first byte shows the server closed without sending anything, not even its
            // identification line.
            s.shutdownOutput();
            assertEquals(-1, s.getInputStream().read());
        }
    }
}
