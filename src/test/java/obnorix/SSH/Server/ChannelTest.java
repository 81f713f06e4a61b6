/*
 * Tests session channels of the SSH server against a JSch client over a local connection: shell,
 * exec and subsystem channels, and the requests and refusals that go with them. Each test builds
 * an SSHTestServer, sets the handler methods of this class as reflective events, starts it and
 * connects a JSch Session. The handlers run apart from the test thread and append short strings to
 * the shared events list. The test polls that list with bounded sleeps and then compares it, order
 * included, to the expected sequence.
 */
package obnorix.SSH.Server;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.util.List;
import java.util.Random;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.ValueSource;

import com.jcraft.jsch.ChannelExec;
import com.jcraft.jsch.ChannelShell;
import com.jcraft.jsch.ChannelSubsystem;
import com.jcraft.jsch.JSch;
import com.jcraft.jsch.JSchException;
import com.jcraft.jsch.Session;
import com.jcraft.jsch.TestPackets;

import obnorix.Base.TSBBoolean;
import obnorix.Base.TSBString;
import obnorix.SSH.TElSSHTunnelConnection;
import obnorix.SSH.TElTerminalInfo;
import obnorix.SSH.TSSHChannelCloseEvent;
import obnorix.SSH.TSSHCloseType;
import obnorix.SSH.TSSHDataEvent;
import obnorix.SSH.TSSHEOFEvent;
import obnorix.SSH.TSSHWindowChangedEvent;
import org.freepascal.rtl.TObject;

// Session channels against JSch: shell, exec, subsystem and the requests on them.
class ChannelTest {
    /**
     * Handlers append here while the test thread polls size() and compares contents, so the list
     * must allow concurrent reads and writes; JUnit builds a new test instance per test, so each
     * test starts with it empty.
     */
    private final List<String> events = new CopyOnWriteArrayList<>();

    // The host side of one channel: echoes data and extended data, records EOF, close and
    // window changes; EOF from the client ends the channel with exit status 0.
    final class Echo {
        /**
         * Every handler below writes back through this channel, so an Echo lives only as long as
         * the channel keeps the registered events.
         */
        final TElSSHServerTunnelConnection channel;

        Echo(TElSSHServerTunnelConnection channel) {
            this.channel = channel;
            // Each event names a method of this Echo by string and parameter types; a mismatch
            // between the Class array and the method signature would leave that callback unbound.
            channel.setOnData(new TSSHDataEvent(this, "onData", new Class[]{TObject.class, byte[].class}));
            channel.setOnExtendedData(new TSSHDataEvent(this, "onExtendedData", new Class[]{TObject.class, byte[].class}));
            channel.setOnEOF(new TSSHEOFEvent(this, "onEOF", new Class[]{TObject.class, TSBBoolean.class}));
            channel.setOnClose(new TSSHChannelCloseEvent(this, "onClose", new Class[]{TObject.class, TSSHCloseType.class}));
            channel.setOnWindowChanged(new TSSHWindowChangedEvent(this, "onWindowChanged",
                    new Class[]{TObject.class, int.class, int.class, int.class, int.class}));
        }

        void onData(TObject sender, byte[] data) {
            channel.sendData(data);
        }

        void onExtendedData(TObject sender, byte[] data) {
            channel.sendExtendedData(data);
        }

        /**
         * Order matters: EOF goes out first, then the exit status is set before close(true), so
         * the client sees status 0 before the channel ends (dataBothWaysWithWindowAdjustAndEof
         * checks getExitStatus() == 0).
         */
        void onEOF(TObject sender, TSBBoolean closeChannel) {
            events.add("eof");
            channel.sendEOF();
            channel.setExitStatus(0);
            channel.close(true);
        }

        void onClose(TObject sender, TSSHCloseType closeType) {
            events.add("close " + closeType);
        }

        void onWindowChanged(TObject sender, int cols, int rows, int width, int height) {
            events.add("window " + cols + "x" + rows + " " + width + "x" + height);
        }
    }

    /**
     * Echo registers itself on the channel, so no reference to it needs to be kept here.
     */
    void onOpenShell(TObject sender, TElSSHServerTunnelConnection channel) {
        events.add("shell");
        new Echo(channel);
    }

    /**
     * Only records the request; accept is left as passed in, and the shell test still opens, so
     * the default value lets the pty through.
     */
    void onTerminalRequest(TObject sender, TElSSHTunnelConnection tunnel, TElTerminalInfo info, TSBBoolean accept) {
        events.add("pty " + info.getTerminalType() + " " + info.getCols() + "x" + info.getRows() + " " + info.getWidth()
                + "x" + info.getHeight() + " echo=" + info.getOpcode((byte) 53) + " ospeed=" + info.getOpcode((byte) 129));
    }

    void onEnvironment(TObject sender, TElSSHTunnelConnection tunnel, String name, String value) {
        events.add("env " + name + "=" + value);
    }

    /**
     * Reads until n bytes arrive or read returns 0 or -1; on an early end it returns the shorter
     * text, so an assertion shows what did arrive rather than blocking.
     */
    private static String read(InputStream in, int n) throws Exception {
        byte[] b = new byte[n];
        int got = 0;
        for (int r; got < n && (r = in.read(b, got, n - got)) > 0; )
            got += r;
        return new String(b, 0, got);
    }

    // A shell with a pty (terminal modes), an environment variable and a signal; the signal asks
    // for a reply because the channel was connected with a timeout.
    @Test
    void shellWithPtyEnvWindowChangeAndSignal() throws Exception {
        // The pty, env and shell handlers are registered before start(), so they are in place when
        // the client's requests arrive.
        try (SSHTestServer t = new SSHTestServer("host_ed25519")) {
            t.server.setOnOpenShell(new TSSHOpenShellEvent(this, "onOpenShell",
                    new Class[]{TObject.class, TElSSHServerTunnelConnection.class}));
            t.server.setOnTerminalRequest(new TSSHTerminalRequestEvent(this, "onTerminalRequest",
                    new Class[]{TObject.class, TElSSHTunnelConnection.class, TElTerminalInfo.class, TSBBoolean.class}));
            t.server.setOnEnvironmentVariableReceived(new TSSHEnvironmentVariableReceivedEvent(this, "onEnvironment",
                    new Class[]{TObject.class, TElSSHTunnelConnection.class, String.class, String.class}));
            t.start();
            Session s = t.connect();
            ChannelShell shell = (ChannelShell) s.openChannel("shell");
            shell.setPtyType("xterm", 100, 40, 800, 600);
            // RFC 4254 terminal modes: opcode 53 with uint32 value 1, opcode 129 with uint32
            // 0x00009600 = 38400, then the 0 end byte; the handler reads them back as echo=1
            // ospeed=38400.
            shell.setTerminalMode(new byte[]{53, 0, 0, 0, 1, (byte) 129, 0, 0, (byte) 0x96, 0, 0});
            shell.setEnv("LANG", "C");
            InputStream in = shell.getInputStream();
            OutputStream out = shell.getOutputStream();
            shell.connect(5000);
            out.write("hello\n".getBytes());
            out.flush();
            assertEquals("hello\n", read(in, 6));
            // The second echo after the signal shows that the channel still carries data once the
            // signal request has been handled.
            shell.sendSignal("INT");
            out.write("again\n".getBytes());
            out.flush();
            assertEquals("again\n", read(in, 6));
            shell.disconnect();
            // Waits at most 200 × 10 ms = 2 s for the fourth event, the close that follows
            // shell.disconnect().
            for (int i = 0; i < 200 && events.size() < 4; i++)
                Thread.sleep(10);
            // No "eof" appears: disconnect closes the channel without the client sending EOF, so
            // Echo.onEOF never runs.
            assertEquals(List.of("pty xterm 100x40 800x600 echo=1 ospeed=38400", "env LANG=C", "shell", "close ctReturn"),
                    events);
            s.disconnect();
        }
    }

    // window-change reaches the channel's OnWindowChanged (JSch asks no reply when the channel
    // was connected without a timeout; the server sends none).
    @Test
    void windowChange() throws Exception {
        try (SSHTestServer t = new SSHTestServer("host_ed25519")) {
            t.server.setOnOpenShell(new TSSHOpenShellEvent(this, "onOpenShell",
                    new Class[]{TObject.class, TElSSHServerTunnelConnection.class}));
            t.start();
            Session s = t.connect();
            ChannelShell shell = (ChannelShell) s.openChannel("shell");
            // connect() without a timeout, so setPtySize sends window-change without asking for a
            // reply.
            shell.connect();
            shell.setPtySize(120, 50, 960, 750);
            for (int i = 0; i < 200 && events.size() < 2; i++)
                Thread.sleep(10);
            assertEquals(List.of("shell", "window 120x50 960x750"), events);
            s.disconnect();
        }
    }

    /**
     * The command string picks the behaviour: "echo" attaches an Echo, "data" sends a large block
     * and ends, and any other command ends with an exit signal.
     */
    void onOpenCommand(TObject sender, TElSSHServerTunnelConnection channel, String command) {
        events.add("exec " + command);
        if (command.equals("echo"))
            new Echo(channel);
        else if (command.equals("data")) {
            // 8,000,000 zero bytes exceed the client's window, so most of the data waits for
            // window adjusts while sendEOF and close are queued behind it.
            channel.sendData(new byte[8_000_000]);
            channel.sendEOF();
            channel.close(true);
        } else {
            // Exit signal and message are set before close(false) so they go out with the close;
            // exitSignal checks the "TERM" the client receives.
            channel.setExitSignal("TERM");
            channel.setExitMessage("terminated");
            channel.close(false);
        }
    }

    // A started server whose exec requests go to onOpenCommand.
    private SSHTestServer commandServer() throws IOException {
        SSHTestServer t = new SSHTestServer("host_ed25519");
        t.server.setOnOpenCommand(new TSSHOpenCommandEvent(this, "onOpenCommand",
                new Class[]{TObject.class, TElSSHServerTunnelConnection.class, String.class}));
        // start() returns the server itself, so the caller can put it straight into
        // try-with-resources.
        return t.start();
    }

    // Data and extended data both ways, several windows' worth, then EOF from the client; the
    // server answers with EOF, exit status and close.
    @Test
    void dataBothWaysWithWindowAdjustAndEof() throws Exception {
        try (SSHTestServer t = commandServer()) {
            Session s = t.connect();
            ChannelExec exec = (ChannelExec) s.openChannel("exec");
            exec.setCommand("echo");
            ByteArrayOutputStream stdout = new ByteArrayOutputStream(), stderr = new ByteArrayOutputStream();
            exec.setOutputStream(stdout);
            exec.setExtOutputStream(stderr);
            OutputStream out = exec.getOutputStream();
            exec.connect(5000);
            // 300,000 random bytes from a fixed seed span several windows, so the server must
            // handle window adjusts in both directions for the echo to come back whole.
            byte[] data = new byte[300000], extended = "to stderr".getBytes();
            new Random(1).nextBytes(data);
            out.write(data);
            out.flush();
            // Extended data from client to server goes out through TestPackets;
            // Echo.onExtendedData sends it back as extended data, and it lands in stderr.
            TestPackets.sendExtendedData(exec, extended);
            // Closing the output stream sends EOF, which makes Echo.onEOF answer with EOF, exit
            // status 0 and close.
            out.close();
            // Polls up to 1000 × 10 ms = 10 s for the channel to close before the streams are
            // compared.
            for (int i = 0; i < 1000 && !exec.isClosed(); i++)
                Thread.sleep(10);
            assertArrayEquals(data, stdout.toByteArray());
            assertArrayEquals(extended, stderr.toByteArray());
            assertEquals(0, exec.getExitStatus());
            assertEquals(List.of("exec echo", "eof", "close ctReturn"), events);
            s.disconnect();
        }
    }

    // EOF right after more data than the client's window takes goes out after that data.
    @Test
    void eofFollowsDataWaitingForWindow() throws Exception {
        try (SSHTestServer t = commandServer()) {
            Session s = t.connect();
            // The expected length is the 8,000,000 data bytes plus "|-1"; if EOF overtook queued
            // data, the output would be shorter and the length would differ.
            assertEquals(8_000_000 + "|-1".length(), SSHTestServer.exec(s, "data").length()); // output|status
            s.disconnect();
        }
    }

    // The example host drops input and EOF its command no longer takes (here the command closes its
    // input at once; 200 kB in packets of 1000 bytes overrun the pipe, so writes and the closing
    // flush must fail) and still returns the command's exit status.
    @Test
    void exampleHostDropsInputTheCommandDoesNotTake() throws Exception {
        // Backlog 1 on an ephemeral loopback port: the example host serves only the one connection
        // accepted by the thread below.
        try (ServerSocket listener = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"))) {
            Thread host = new Thread(() -> {
                try {
                    new SSHServerExample(listener.accept(), SSHTestServer.key("host_ed25519"), "alice", "secret").run();
                } catch (IOException ignored) {
                }
            });
            // Daemon, so a host thread still blocked in accept or run does not keep the JVM alive
            // after the test.
            host.setDaemon(true);
            host.start();
            Session s = new JSch().getSession("alice", "127.0.0.1", listener.getLocalPort());
            s.setPassword("secret");
            s.setConfig("StrictHostKeyChecking", "no");
            s.connect(10000);
            ChannelExec exec = (ChannelExec) s.openChannel("exec");
            exec.setCommand("exec 0<&-; sleep 1; exit 4");
            exec.setInputStream(new ByteArrayInputStream(new byte[200_000]) {
                @Override
                public synchronized int read(byte[] b, int off, int len) {
                    return super.read(b, off, Math.min(len, 1000));
                }
            });
            exec.connect(5000);
            // Up to 500 × 10 ms = 5 s; the command sleeps 1 s before exiting with 4.
            for (int i = 0; i < 500 && !exec.isClosed(); i++)
                Thread.sleep(10);
            assertEquals(4, exec.getExitStatus());
            s.disconnect();
        }
    }

    /**
     * A command other than "echo" or "data" ends the channel with exit signal TERM and no exit
     * status.
     */
    @Test
    void exitSignal() throws Exception {
        try (SSHTestServer t = commandServer()) {
            Session s = t.connect();
            ChannelExec exec = (ChannelExec) s.openChannel("exec");
            exec.setCommand("kill");
            exec.connect(5000);
            for (int i = 0; i < 500 && !exec.isClosed(); i++)
                Thread.sleep(10);
            assertEquals("TERM", exec.getExitSignal());
            s.disconnect();
        }
    }

    void onOpenSubsystem(TObject sender, TElSSHServerTunnelConnection channel, String name) {
        events.add("subsystem " + name);
        new Echo(channel);
    }

    // Only subsystems in AllowedSubsystems start.
    @Test
    void subsystem() throws Exception {
        try (SSHTestServer t = new SSHTestServer("host_ed25519")) {
            // Only "echo" is added, so the "sftp" request below is refused and its connect throws.
            t.server.getAllowedSubsystems().add("echo");
            t.server.setOnOpenSubsystem(new TSSHOpenSubsystemEvent(this, "onOpenSubsystem",
                    new Class[]{TObject.class, TElSSHServerTunnelConnection.class, String.class}));
            t.start();
            Session s = t.connect();
            ChannelSubsystem other = (ChannelSubsystem) s.openChannel("subsystem");
            other.setSubsystem("sftp");
            assertThrows(JSchException.class, () -> other.connect(5000));
            ChannelSubsystem echo = (ChannelSubsystem) s.openChannel("subsystem");
            echo.setSubsystem("echo");
            InputStream in = echo.getInputStream();
            OutputStream out = echo.getOutputStream();
            echo.connect(5000);
            out.write("ping".getBytes());
            out.flush();
            assertEquals("ping", read(in, 4));
            // The refused sftp request never reaches onOpenSubsystem, so the only event is the
            // echo subsystem.
            assertEquals(List.of("subsystem echo"), events);
            s.disconnect();
        }
    }

    /**
     * Refuses the channel open itself; the status code 4 and text set on AdditionalSettings become
     * the reason in the open failure the client receives.
     */
    void refuseSession(TObject sender, TSBBoolean accept) {
        ((TElSSHServer) sender).getAdditionalSettings().setOperationStatusCode(4);
        ((TElSSHServer) sender).getAdditionalSettings().setOperationStatusString("no sessions here");
        accept.value = false;
    }

    /**
     * Refuses only the exec request on a session that was opened; the client receives
     * CHANNEL_FAILURE and its connect throws.
     */
    void refuseCommand(TObject sender, TElSSHTunnelConnection tunnel, TSBString command, TSBBoolean accept) {
        events.add("refused " + command.value);
        accept.value = false;
    }

    // A refused session open carries the host's status; a refused command gets CHANNEL_FAILURE.
    @ParameterizedTest
    @ValueSource(booleans = {true, false})
    void beforeEventsRefuse(boolean session) throws Exception {
        try (SSHTestServer t = new SSHTestServer("host_ed25519")) {
            if (session)
                t.server.setOnBeforeOpenSession(new TSSHBeforeOpenSessionEvent(this, "refuseSession",
                        new Class[]{TObject.class, TSBBoolean.class}));
            else
                t.server.setOnBeforeOpenCommand(new TSSHBeforeOpenCommandEvent(this, "refuseCommand",
                        new Class[]{TObject.class, TElSSHTunnelConnection.class, TSBString.class, TSBBoolean.class}));
            t.start();
            Session s = t.connect();
            ChannelExec exec = (ChannelExec) s.openChannel("exec");
            exec.setCommand("ls");
            assertThrows(JSchException.class, () -> exec.connect(5000));
            // Both cases throw from connect; they differ only in where the refusal can be seen, as
            // the open failure's reason code or as the handler's recorded event.
            if (session)
                assertEquals(4, exec.getExitStatus()); // JSch keeps the open failure's reason code here
            else
                assertEquals(List.of("refused ls"), events);
            s.disconnect();
        }
    }

    // A channel type the server does not know is refused with SSH_OPEN_UNKNOWN_CHANNEL_TYPE (3).
    @Test
    void unknownChannelTypeIsRefused() throws Exception {
        try (SSHTestServer t = new SSHTestServer("host_ed25519").start()) {
            Session s = t.connect();
            com.jcraft.jsch.Channel channel = TestPackets.openChannel(s, "unknown@example.com");
            assertThrows(JSchException.class, () -> channel.connect(5000));
            // The exec afterwards shows that the refused open leaves the session usable for
            // another channel.
            assertEquals(3, channel.getExitStatus());
            assertEquals("ran: x|7", SSHTestServer.exec(s, "x"));
            s.disconnect();
        }
    }
}
