package obnorix.SSH.Server;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.HexFormat;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.ValueSource;

import com.jcraft.jsch.Session;
import com.jcraft.jsch.TestPackets;

import obnorix.SSH.TSSHDataEvent;
import org.freepascal.rtl.TObject;

// Keepalives, the transport's special messages, closing when no channel is left and on a short message.
class MessagesTest {
    private final List<String> events = new CopyOnWriteArrayList<>();

    // JSch's keepalive is a global request it wants answered; a client that gets no answer
    // gives up after ServerAliveCountMax intervals.
    @Test
    void keepaliveIsAnswered() throws Exception {
        try (SSHTestServer t = new SSHTestServer("host_ed25519").start()) {
            Session s = t.connect();
            s.setServerAliveInterval(100);
            s.setServerAliveCountMax(2);
            Thread.sleep(1000);
            assertTrue(s.isConnected());
            assertEquals("ran: x|7", SSHTestServer.exec(s, "x"));
            s.disconnect();
        }
    }

    void onSpecial(TObject sender, int type, byte[] data, int size) {
        events.add(type + ":" + size);
    }

    void onDebug(TObject sender, byte[] data) {
        events.add("debug " + new String(data));
    }

    // IGNORE and UNIMPLEMENTED reach OnSpecialMessageReceived with the packet; DEBUG gives its
    // text to OnDebugData.
    @Test
    void specialMessages() throws Exception {
        try (SSHTestServer t = new SSHTestServer("host_ed25519")) {
            t.server.setOnSpecialMessageReceived(new TSSHSpecialMessageEvent(this, "onSpecial",
                    new Class[]{TObject.class, int.class, byte[].class, int.class}));
            t.server.setOnDebugData(new TSSHDataEvent(this, "onDebug", new Class[]{TObject.class, byte[].class}));
            t.start();
            Session s = t.connect();
            TestPackets.sendIgnore(s, new byte[10]);
            TestPackets.sendUnimplemented(s, 3);
            TestPackets.sendDebug(s, "hello");
            assertEquals("ran: x|7", SSHTestServer.exec(s, "x"));
            assertEquals(List.of("2:15", "3:5", "debug hello"), events);
            s.disconnect();
        }
    }

    // With CloseIfNoActiveTunnels the connection ends when its last channel closes.
    @Test
    void closeIfNoActiveTunnels() throws Exception {
        try (SSHTestServer t = new SSHTestServer("host_ed25519")) {
            t.server.setCloseIfNoActiveTunnels(true);
            t.start();
            Session s = t.connect();
            assertEquals("ran: x|7", SSHTestServer.exec(s, "x"));
            for (int i = 0; i < 500 && (s.isConnected() || !t.connectionClosed); i++)
                Thread.sleep(10);
            assertFalse(s.isConnected());
            assertTrue(t.connectionClosed);
        }
    }

    // A message shorter than its fields say ends the connection as invalid: DEBUG text two bytes
    // longer than the message, CHANNEL_DATA without its length.
    @ParameterizedTest
    @ValueSource(strings = {"04 01 00 00 00 07 68 65 6c 6c 6f", "5e 00 00 00 00"})
    void shortMessageClosesTheConnection(String message) throws Exception {
        try (SSHTestServer t = new SSHTestServer("host_ed25519")) {
            t.server.setOnDebugData(new TSSHDataEvent(this, "onDebug", new Class[]{TObject.class, byte[].class}));
            t.start();
            Session s = t.connect();
            TestPackets.sendRaw(s, HexFormat.ofDelimiter(" ").parseHex(message));
            for (int i = 0; i < 500 && (s.isConnected() || !t.connectionClosed); i++)
                Thread.sleep(10);
            assertFalse(s.isConnected());
            assertTrue(t.connectionClosed);
            assertEquals(List.of(), events);
        }
    }
}
