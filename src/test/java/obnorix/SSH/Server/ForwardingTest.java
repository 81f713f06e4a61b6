/*
 * Tests port forwarding and X11 forwarding of the SSH server against a JSch client. Handlers on
 * this class are registered as reflective events: "before" events decide whether to accept, "open"
 * events attach a Peer to the new channel, and forwarding request, cancel and failure events
 * report what the client asked for. Every handler appends to the shared events list, and each test
 * polls it with bounded sleeps before comparing. Host-initiated opens go through t.post, and the
 * X11 test carries the x11-req cookie from the request handler into the channel handler through
 * the cookie field.
 */
package obnorix.SSH.Server;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.HexFormat;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.ValueSource;

import com.jcraft.jsch.Channel;
import com.jcraft.jsch.ChannelExec;
import com.jcraft.jsch.Session;
import com.jcraft.jsch.TestPackets;

import obnorix.Base.TSBBoolean;
import obnorix.Base.TSBInteger;
import obnorix.Base.TSBString;
import obnorix.SSH.TSSHDataEvent;
import org.freepascal.rtl.TObject;

// Port forwarding both ways and X11 forwarding against JSch.
class ForwardingTest {
    /**
     * Written by server-side handlers while the test thread polls it, hence a list that allows
     * concurrent reads and writes.
     */
    private final List<String> events = new CopyOnWriteArrayList<>();
    /**
     * Set by onX11Request and read later by onX11 in the X11 test, so it must be set before the
     * host opens an X11 channel; empty until then.
     */
    private volatile String cookie = "";

    // Host side of a forwarded channel: answers data with "echo:" + data, or records it.
    final class Peer {
        /**
         * An echo Peer answers with "echo:" plus the text, as in direct-tcpip; a recording Peer
         * logs "data " plus the text, as for host-opened channels whose reply comes from the
         * client's side.
         */
        final TElSSHServerTunnelConnection channel;
        final boolean echo;

        Peer(TElSSHServerTunnelConnection channel, boolean echo) {
            this.channel = channel;
            this.echo = echo;
            channel.setOnData(new TSSHDataEvent(this, "onData", new Class[]{TObject.class, byte[].class}));
        }

        void onData(TObject sender, byte[] data) {
            if (echo)
                channel.sendData(("echo:" + new String(data)).getBytes());
            else
                events.add("data " + new String(data));
        }
    }

    void onBeforeClientForwarding(TObject sender, TSBString host, TSBInteger port, String originatorHost, int originatorPort,
            TSBBoolean accept) {
        events.add("before " + host.value + ":" + port.value);
        // Only port 7 is accepted: in directTcpip the port-9 forward is refused here, so its open
        // event never fires and the local socket is closed.
        accept.value = port.value == 7;
    }

    void onClientForwarding(TObject sender, TElSSHServerTunnelConnection channel, String host, int port, String originatorHost,
            int originatorPort) {
        events.add("open " + host + ":" + port);
        new Peer(channel, true);
    }

    /**
     * Makes one connection to a local forwarded port, writes the text and returns the first read
     * of up to 64 bytes, or "closed" when the far side closes without data; the 5 s read timeout
     * bounds the wait.
     */
    private static String exchange(int port, String text) throws Exception {
        try (Socket s = new Socket("127.0.0.1", port)) {
            s.setSoTimeout(5000);
            s.getOutputStream().write(text.getBytes());
            byte[] b = new byte[64];
            int n = s.getInputStream().read(b);
            return n < 0 ? "closed" : new String(b, 0, n);
        }
    }

    // ssh -L: JSch opens direct-tcpip channels; the host accepts port 7 only.
    @Test
    void directTcpip() throws Exception {
        try (SSHTestServer t = new SSHTestServer("host_ed25519")) {
            t.server.setOnBeforeOpenClientForwarding(new TSSHBeforeOpenClientForwardingEvent(this, "onBeforeClientForwarding",
                    new Class[]{TObject.class, TSBString.class, TSBInteger.class, String.class, int.class, TSBBoolean.class}));
            t.server.setOnOpenClientForwarding(new TSSHOpenClientForwardingEvent(this, "onClientForwarding",
                    new Class[]{TObject.class, TElSSHServerTunnelConnection.class, String.class, int.class, String.class, int.class}));
            t.start();
            Session s = t.connect();
            // Local port 0 lets JSch pick a free port, which it returns; both forwards point at
            // echo.example and differ only in the target port.
            int echoPort = s.setPortForwardingL(0, "echo.example", 7);
            int closedPort = s.setPortForwardingL(0, "echo.example", 9);
            assertEquals("echo:hello", exchange(echoPort, "hello"));
            assertEquals("closed", exchange(closedPort, "hello"));
            assertEquals(List.of("before echo.example:7", "open echo.example:7", "before echo.example:9"), events);
            s.disconnect();
        }
    }

    void onForwardingRequest(TObject sender, String host, int port, TSBBoolean accept, TSBInteger boundPort) {
        events.add("request " + host + ":" + port);
        // For a requested port 0 the host reports 40000 as the bound port, which the tcpip-forward
        // reply carries back; for 2222 it reports 2222 unchanged.
        boundPort.value = port == 0 ? 40000 : port;
        accept.value = true;
    }

    void onForwardingCancel(TObject sender, String host, int port) {
        events.add("cancel " + host + ":" + port);
    }

    void onServerForwarding(TObject sender, TElSSHServerTunnelConnection channel) {
        events.add("forwarded");
        new Peer(channel, false);
        // The host speaks first: "ping" goes through the client to the target, which answers
        // "pong:ping", and the recording Peer logs that as "data pong:ping".
        channel.sendData("ping".getBytes());
    }

    /**
     * data is the object passed to openServerForwarding, so the test's marker shows up here
     * through its toString.
     */
    void onServerForwardingFailed(TObject sender, TObject data) {
        events.add("failed " + data);
    }

    // A target the client forwards to: answers what it reads with "pong:" and the data.
    private static ServerSocket target() throws Exception {
        ServerSocket target = new ServerSocket(0, 5, InetAddress.getByName("127.0.0.1"));
        Thread th = new Thread(() -> {
            // Takes one connection, answers its first read with "pong:" plus that text, then
            // blocks on read() so the socket stays open until the other side closes it.
            try (Socket c = target.accept()) {
                byte[] b = new byte[64];
                int n = c.getInputStream().read(b);
                c.getOutputStream().write(("pong:" + new String(b, 0, n)).getBytes());
                c.getOutputStream().flush();
                c.getInputStream().read();
            } catch (Exception ignored) {
            }
        });
        // Daemon, so a target still waiting in accept does not keep the JVM alive.
        th.setDaemon(true);
        th.start();
        return target;
    }

    // ssh -R: tcpip-forward (with port 0 the host picks one and the reply carries it), then the
    // host opens a forwarded-tcpip channel; a channel for an address the client did not ask for
    // is refused; cancel-tcpip-forward ends it.
    @ParameterizedTest
    @ValueSource(ints = {0, 2222})
    void remoteForwarding(int requested) throws Exception {
        try (SSHTestServer t = new SSHTestServer("host_ed25519"); ServerSocket target = target()) {
            t.server.setOnServerForwardingRequest(new TSSHServerForwardingRequestEvent(this, "onForwardingRequest",
                    new Class[]{TObject.class, String.class, int.class, TSBBoolean.class, TSBInteger.class}));
            t.server.setOnServerForwardingCancel(new TSSHServerForwardingCancelEvent(this, "onForwardingCancel",
                    new Class[]{TObject.class, String.class, int.class}));
            t.server.setOnOpenServerForwarding(new TSSHOpenServerForwardingEvent(this, "onServerForwarding",
                    new Class[]{TObject.class, TElSSHServerTunnelConnection.class}));
            t.server.setOnServerForwardingFailed(new TSSHServerForwardingFailedEvent(this, "onServerForwardingFailed",
                    new Class[]{TObject.class, TObject.class}));
            t.start();
            Session s = t.connect();
            int bound = s.setPortForwardingR("127.0.0.1:" + requested + ":127.0.0.1:" + target.getLocalPort());
            Thread.interrupted(); // JSch wakes the waiting thread with an interrupt that may still be pending
            assertEquals(requested == 0 ? 40000 : requested, bound);
            TObject marker = new TObject() {
                @Override
                public String toString() {
                    return "marker";
                }
            };
            t.post(() -> t.server.openServerForwarding("127.0.0.1", bound, "192.0.2.1", 5555, null));
            // Port 1 was never requested by the client, so this open fails and
            // onServerForwardingFailed receives the marker.
            t.post(() -> t.server.openServerForwarding("127.0.0.1", 1, "192.0.2.1", 5555, marker));
            // Waits for the four events of the opens (request, forwarded, data, failed) before
            // cancelling, so the cancel is the fifth event.
            for (int i = 0; i < 500 && events.size() < 4; i++)
                Thread.sleep(10);
            s.delPortForwardingR("127.0.0.1", bound);
            for (int i = 0; i < 500 && events.size() < 5; i++)
                Thread.sleep(10);
            // The first four events are compared as a set because the two opens and the relayed
            // data may arrive in either order; only the cancel's position is fixed.
            assertEquals(java.util.Set.of("request 127.0.0.1:" + requested, "forwarded", "data pong:ping", "failed marker",
                    "cancel 127.0.0.1:" + bound), java.util.Set.copyOf(events));
            assertEquals("cancel 127.0.0.1:" + bound, events.get(4));
            s.disconnect();
        }
    }

    void onX11Request(TObject sender, boolean singleConnection, String protocol, String cookie, int screen, TSBBoolean accept) {
        events.add("x11-req " + protocol + " " + screen);
        // Keeps the cookie from x11-req as a hex string for onX11 to put into the connection
        // setup.
        this.cookie = cookie;
        accept.value = true;
    }

    void onX11(TObject sender, TElSSHServerTunnelConnection channel, String host, int port) {
        events.add("x11 " + host + ":" + port);
        new Peer(channel, false);
        if (host.equals("192.0.2.2")) {
            // X11 connection setup (little-endian, protocol 11.0) with the cookie from x11-req;
            // the client puts its real cookie in and passes it to its X server.
            byte[] name = "MIT-MAGIC-COOKIE-1".getBytes(), data = HexFormat.of().parseHex(cookie);
            // 12-byte X11 setup header, the 18-byte auth name padded to 20, and 16 bytes for the
            // cookie parsed from its hex string.
            byte[] setup = new byte[12 + 20 + 16];
            setup[0] = 'l';
            // Protocol major version 11 at offset 2; offsets 6 and 8 hold the name and data
            // lengths, low byte first to match the 'l' byte order.
            setup[2] = 11;
            setup[6] = (byte) name.length;
            setup[8] = (byte) data.length;
            System.arraycopy(name, 0, setup, 12, name.length);
            System.arraycopy(data, 0, setup, 32, data.length);
            channel.sendData(setup);
        }
    }

    void onBeforeX11(TObject sender, String originatorHost, int originatorPort, TSBBoolean accept) {
        events.add("before x11 " + originatorHost + ":" + originatorPort);
        accept.value = true;
    }

    // x11-req on a session, an x11 channel the host opens (JSch passes it to its X server), and
    // an x11 channel the client opens.
    @Test
    void x11() throws Exception {
        try (SSHTestServer t = new SSHTestServer("host_ed25519"); ServerSocket xServer = new ServerSocket(0, 5,
                InetAddress.getByName("127.0.0.1"))) {
            t.server.setOnX11ForwardingRequest(new TSSHX11ForwardingRequestEvent(this, "onX11Request",
                    new Class[]{TObject.class, boolean.class, String.class, String.class, int.class, TSBBoolean.class}));
            t.server.setOnOpenX11Forwarding(new TSSHOpenX11ForwardingEvent(this, "onX11",
                    new Class[]{TObject.class, TElSSHServerTunnelConnection.class, String.class, int.class}));
            t.server.setOnBeforeOpenX11Forwarding(new TSSHBeforeOpenX11ForwardingEvent(this, "onBeforeX11",
                    new Class[]{TObject.class, String.class, int.class, TSBBoolean.class}));
            t.start();
            Session s = t.connect();
            s.setX11Host("127.0.0.1");
            s.setX11Port(xServer.getLocalPort());
            ChannelExec exec = (ChannelExec) s.openChannel("exec");
            exec.setCommand("xterm");
            exec.setXForwarding(true);
            exec.connect(5000);
            t.post(() -> t.server.openX11Forwarding("192.0.2.2", 6010, null));
            try (Socket x = xServer.accept()) {
                // 48 bytes is exactly the setup onX11 sent, and the first byte must still be 'l'
                // after passing through the client.
                byte[] setup = x.getInputStream().readNBytes(48);
                assertEquals('l', setup[0]);
                x.getOutputStream().write("X11 reply".getBytes());
                x.getOutputStream().flush();
                // The reply goes back over the X11 channel to the recording Peer; waiting for it
                // keeps "data X11 reply" ahead of the client-opened channel's events.
                for (int i = 0; i < 500 && !events.contains("data X11 reply"); i++)
                    Thread.sleep(10);
            }
            // A client-opened x11 channel goes through onBeforeX11 and, once accepted, through
            // onX11, adding the last two events.
            Channel fromClient = TestPackets.openX11(s, "192.0.2.3", 6001);
            fromClient.connect(5000);
            assertTrue(fromClient.isConnected());
            // Waits up to 5 s for all five events, then checks their exact order.
            for (int i = 0; i < 500 && events.size() < 5; i++)
                Thread.sleep(10);
            assertEquals(List.of("x11-req MIT-MAGIC-COOKIE-1 0", "x11 192.0.2.2:6010", "data X11 reply",
                    "before x11 192.0.2.3:6001", "x11 192.0.2.3:6001"), events);
            s.disconnect();
        }
    }
}
