/*
 * Wraps one TElSSHServer behind a loopback listener for JSch-based tests. The server thread
 * accepts one client, opens the server and loops over dataAvailable, which pulls bytes through
 * onReceive and pushes replies through onSend. After each pass it runs actions queued by post, so
 * tests reach the server only from that thread. The loop ends when onReceive sees end of stream,
 * the server reports a close, or close() sets the flag; close() then waits for the thread and
 * rethrows any error it caught. The connect and exec methods are the client side used by the
 * tests.
 */
package obnorix.SSH.Server;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.util.Properties;
import java.util.concurrent.ConcurrentLinkedQueue;

import com.jcraft.jsch.ChannelExec;
import com.jcraft.jsch.JSch;
import com.jcraft.jsch.Session;

import obnorix.Base.TSBBoolean;
import obnorix.Base.TSBInteger;
import obnorix.SSH.TElSSHKey;
import obnorix.SSH.TElSSHMemoryKeyStorage;
import obnorix.SSH.TNotifyEvent;
import obnorix.SSH.TSSHReceiveEvent;
import obnorix.SSH.TSSHSendEvent;
import org.freepascal.rtl.TObject;

/**
 * Test host: a TElSSHServer on 127.0.0.1 (free port) serving one connection in its own thread, the
 * way a host program feeds it (OnSend/OnReceive, dataAvailable). By default it accepts password
 * logins of alice/secret and answers an exec request with "ran: command" and exit status 7.
 * Tests change the server's events before start(); post() runs an action in the server thread.
 */
final class SSHTestServer implements AutoCloseable {
    static final String USER = "alice", PASSWORD = "secret";

    /**
     * Package-visible so tests can set events and options on it before start.
     */
    final TElSSHServer server = new TElSSHServer();
    private final ServerSocket listener;
    /**
     * Filled by test threads and drained by the server thread; the concurrent queue lets both
     * sides use it without locks.
     */
    private final ConcurrentLinkedQueue<Runnable> actions = new ConcurrentLinkedQueue<>();
    private final Thread thread = new Thread(this::serve, "ssh-test-server");
    private Socket socket;
    private InputStream in;
    private OutputStream out;
    /**
     * Volatile because the server thread and close() set it while test threads poll it.
     */
    volatile boolean connectionClosed;
    /**
     * Any error caught in the server thread; close() rethrows it so the test fails.
     */
    volatile Throwable failure;

    SSHTestServer(String... hostKeys) throws IOException {
        // Port 0 picks a free port; the backlog is 1 because only one connection is served, and
        // only loopback is bound.
        listener = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"));
        TElSSHMemoryKeyStorage keys = new TElSSHMemoryKeyStorage();
        for (String k : hostKeys)
            keys.add(key(k));
        server.setKeyStorage(keys);
        // Each event names a method of this class and its parameter types, so the methods below
        // must keep the signatures these Class arrays list.
        server.setOnSend(new TSSHSendEvent(this, "onSend", new Class[]{TObject.class, byte[].class}));
        server.setOnReceive(new TSSHReceiveEvent(this, "onReceive",
                new Class[]{TObject.class, byte[][].class, int.class, TSBInteger.class}));
        server.setOnCloseConnection(new TNotifyEvent(this, "onCloseConnection", new Class[]{TObject.class}));
        server.setOnAuthAttempt(new TSSHAuthAttemptEvent(this, "onAuthAttempt",
                new Class[]{TObject.class, String.class, int.class, TSBBoolean.class}));
        server.setOnAuthPassword(new TSSHAuthPasswordEvent(this, "onAuthPassword",
                new Class[]{TObject.class, String.class, String.class, TSSHAuthPasswordEventParams.class}));
        server.setOnOpenCommand(new TSSHOpenCommandEvent(this, "onOpenCommand",
                new Class[]{TObject.class, TElSSHServerTunnelConnection.class, String.class}));
    }

    // A host key made by ssh-keygen (ed448 in the same format), from the test resources.
    static TElSSHKey key(String name) throws IOException {
        byte[] data;
        // Resources are looked up next to this class. The key is loaded with an empty passphrase,
        // and any result other than 0 counts as failure.
        try (InputStream s = SSHTestServer.class.getResourceAsStream(name)) {
            data = s.readAllBytes();
        }
        TElSSHKey key = new TElSSHKey();
        if (key.loadPrivateKey(data, data.length, "") != 0)
            throw new IOException("cannot load " + name);
        return key;
    }

    int port() {
        return listener.getLocalPort();
    }

    SSHTestServer start() {
        // Daemon so a server thread that is never closed cannot keep the JVM alive after the
        // tests.
        thread.setDaemon(true);
        thread.start();
        return this;
    }

    // Runs the action in the server thread, between two reads.
    void post(Runnable action) {
        actions.add(action);
    }

    private void serve() {
        try {
            // Only the first client is accepted; later ones wait in the backlog and are never
            // served.
            socket = listener.accept();
            // A 5 ms read timeout keeps onReceive from blocking, so each loop pass returns to run
            // posted actions and check connectionClosed.
            socket.setSoTimeout(5);
            in = socket.getInputStream();
            out = socket.getOutputStream();
            // open is called only after in and out are set, as onSend and onReceive use them.
            server.open();
            while (!connectionClosed) {
                server.dataAvailable();
                // Actions run between dataAvailable calls, each in the order it was posted, until
                // the queue is empty.
                for (Runnable r; (r = actions.poll()) != null; )
                    r.run();
            }
        } catch (Throwable t) {
            failure = t;
        } finally {
            // Closing the socket here on every exit lets the client see end of stream.
            try {
                if (socket != null)
                    socket.close();
            } catch (IOException ignored) {
            }
        }
    }

    void onSend(TObject sender, byte[] buffer) throws IOException {
        out.write(buffer);
        out.flush();
    }

    /**
     * The server hands over its buffer as the first element of an array and reads the byte count
     * back from written; at most maxSize bytes are read.
     */
    void onReceive(TObject sender, byte[][] buffer, int maxSize, TSBInteger written) throws IOException {
        int n;
        try {
            n = in.read(buffer[0], 0, maxSize);
        } catch (SocketTimeoutException e) {
            n = 0;
        }
        // -1 is end of stream from the client: the loop is told to stop and 0 bytes are reported.
        if (n < 0) {
            connectionClosed = true;
            n = 0;
        }
        written.value = n;
    }

    void onCloseConnection(TObject sender) {
        connectionClosed = true;
    }

    void onAuthAttempt(TObject sender, String user, int authType, TSBBoolean accept) {
        // Every user and method may try; for passwords, onAuthPassword then decides.
        accept.value = true;
    }

    void onAuthPassword(TObject sender, String user, String password, TSSHAuthPasswordEventParams params) {
        // Only alice/secret is accepted, so a wrong password is refused.
        params.Accept = USER.equals(user) && PASSWORD.equals(password);
    }

    void onOpenCommand(TObject sender, TElSSHServerTunnelConnection channel, String command) {
        // Output first, then the exit status, then the close, so the status goes out before the
        // channel ends; for "echo hi" exec returns "ran: echo hi|7".
        channel.sendData(("ran: " + command).getBytes());
        channel.setExitStatus(7);
        channel.close(true);
    }

    @Override
    public void close() throws Exception {
        // Stops the loop within one pass; the join waits at most 5 s for the thread.
        connectionClosed = true;
        thread.join(5000);
        listener.close();
        // Checked after the join, so an error in the server thread fails a test whose asserts
        // passed.
        if (failure != null)
            throw new AssertionError("the server thread failed", failure);
    }

    // A JSch session to this server as alice/secret, with the given JSch settings.
    Session connect(String... config) throws Exception {
        Session s = new JSch().getSession(USER, "127.0.0.1", port());
        s.setPassword(PASSWORD);
        Properties p = new Properties();
        p.put("StrictHostKeyChecking", "no");
        p.put("PreferredAuthentications", "password");
        // Arguments are key/value pairs put after the defaults, so a pair can override a default;
        // an odd last element is ignored.
        for (int i = 0; i + 1 < config.length; i += 2)
            p.put(config[i], config[i + 1]);
        s.setConfig(p);
        s.connect(10000);
        return s;
    }

    // Runs an exec request; returns the output and the exit status as "output|status".
    static String exec(Session s, String command) throws Exception {
        ChannelExec ch = (ChannelExec) s.openChannel("exec");
        ch.setCommand(command);
        // The stream is taken before connect so output that arrives at once is not missed.
        InputStream output = ch.getInputStream();
        ch.connect(10000);
        // readAllBytes returns when the channel reaches end of file.
        String text = new String(output.readAllBytes());
        // Waits up to 5 s for the close, so the exit status sent before it has been taken in; JSch
        // reports -1 until then.
        for (int i = 0; i < 500 && !ch.isClosed(); i++)
            Thread.sleep(10);
        ch.disconnect();
        return text + "|" + ch.getExitStatus();
    }
}
