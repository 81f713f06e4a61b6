/*
 * Serves SSH over TCP on the loopback address: main loads the host key once, then hands every
 * accepted socket to a new thread with its own SSHServerExample and TElSSHServer. run registers
 * the socket and command handlers, opens the server and then alternates dataAvailable with
 * pumpCommands until closed is set, either by end of stream in onReceive or by onCloseConnection.
 * onOpenCommand starts a shell process for each exec channel and adds it to commands. pumpCommands
 * forwards that process's output and, once it exits, its status, then drops it from the list.
 */
package obnorix.SSH.Server;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;

import obnorix.Base.TSBBoolean;
import obnorix.Base.TSBInteger;
import obnorix.SSH.TElSSHKey;
import obnorix.SSH.TElSSHMemoryKeyStorage;
import obnorix.SSH.TNotifyEvent;
import obnorix.SSH.TSSHDataEvent;
import obnorix.SSH.TSSHEOFEvent;
import obnorix.SSH.TSSHReceiveEvent;
import obnorix.SSH.TSSHSendEvent;
import org.freepascal.rtl.TObject;

/**
 * A small SSH server host: listens on 127.0.0.1:port, accepts a password login for one user and
 * runs exec requests through /bin/sh -c, returning their output and exit status.
 * Usage: SSHServerExample port hostKeyFile user password (the host key as ssh-keygen writes it).
 */
public class SSHServerExample {
    private final Socket socket;
    private final TElSSHKey hostKey;
    private final String user, password;
    private final TElSSHServer server = new TElSSHServer();
    /**
     * Running commands, added by onOpenCommand and removed by pumpCommands once finished; any left
     * when run ends are killed in its finally block.
     */
    private final List<Command> commands = new ArrayList<>();
    /**
     * Socket streams, set at the start of run; onSend writes to out and onReceive reads from in.
     */
    private InputStream in;
    private OutputStream out;
    /**
     * Ends the loop in run; set when the client's stream ends or the server reports the connection
     * closed.
     */
    private boolean closed;

    // A running exec request: the channel and the process behind it; what the client sends on
    // the channel goes to the process's standard input.
    private static final class Command {
        TElSSHServerTunnelConnection channel;
        Process process;

        // Input for a command that has ended (or closed its input) is dropped, and so is its EOF.
        void onData(TObject sender, byte[] data) {
            // Flushing each chunk hands it to the process at once instead of waiting for more
            // input.
            try {
                process.getOutputStream().write(data);
                process.getOutputStream().flush();
            } catch (IOException ended) {
            }
        }

        void onEOF(TObject sender, TSBBoolean closeChannel) {
            try {
                // Closing the process's standard input is how the client's EOF reaches it, so
                // programs that read until end of input can finish.
                process.getOutputStream().close();
            } catch (IOException ended) {
            }
        }
    }

    public static void main(String[] args) throws IOException {
        // Exit status 2 marks wrong usage, and 1 marks an unloadable host key.
        if (args.length != 4) {
            System.err.println("usage: SSHServerExample port hostKeyFile user password");
            System.exit(2);
        }
        byte[] keyFile = Files.readAllBytes(Paths.get(args[1]));
        TElSSHKey key = new TElSSHKey();
        // The key file is loaded with an empty passphrase, so an encrypted key fails here with a
        // nonzero error code.
        int error = key.loadPrivateKey(keyFile, keyFile.length, "");
        if (error != 0) {
            System.err.println("cannot load the host key (error " + error + ")");
            System.exit(1);
        }
        try (ServerSocket listener = new ServerSocket(Integer.parseInt(args[0]), 50, InetAddress.getByName("127.0.0.1"))) {
            System.out.println("listening on 127.0.0.1:" + listener.getLocalPort());
            while (true) {
                Socket s = listener.accept();
                // Each connection gets its own instance, server and thread, but all of them share
                // the one loaded key object and the user and password from the command line.
                new Thread(() -> new SSHServerExample(s, key, args[2], args[3]).run()).start();
            }
        }
    }

    SSHServerExample(Socket socket, TElSSHKey hostKey, String user, String password) {
        this.socket = socket;
        this.hostKey = hostKey;
        this.user = user;
        this.password = password;
    }

    // One connection, one thread: read what the client sent, then move the commands' output.
    void run() {
        try {
            // A read in onReceive then waits at most 20 ms, so a silent client does not stall the
            // loop and pumpCommands still gets to forward command output.
            socket.setSoTimeout(20);
            in = socket.getInputStream();
            out = socket.getOutputStream();
            TElSSHMemoryKeyStorage keys = new TElSSHMemoryKeyStorage();
            keys.add(hostKey);
            server.setKeyStorage(keys);
            // An RSA host key also serves as the transient key of the RSA key exchanges (RFC 4432).
            if (hostKey.getAlgorithm() == 0)
                server.setKexKeyStorage(keys);
            // Each event names its handler by method name and parameter types, and these must
            // match the handler methods of this class below.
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
            server.open();
            // Each pass first lets the server handle what the client sent, then moves pending
            // command output; the pass that sets closed still finishes before the loop ends.
            while (!closed) {
                server.dataAvailable();
                pumpCommands();
            }
        } catch (Exception e) {
            // Any failure, such as a write to a client that has gone, ends this connection only;
            // other connection threads keep running.
            System.err.println("connection ended: " + e);
        } finally {
            // Processes still running when the connection ends are killed rather than left behind.
            for (Command c : commands)
                c.process.destroyForcibly();
            try {
                socket.close();
            } catch (IOException ignored) {
            }
        }
    }

    void onSend(TObject sender, byte[] buffer) throws IOException {
        // Flushing each buffer sends the bytes right away instead of leaving them in the stream's
        // buffer.
        out.write(buffer);
        out.flush();
    }

    void onReceive(TObject sender, byte[][] buffer, int maxSize, TSBInteger written) throws IOException {
        int n;
        try {
            // Data goes into buffer[0], up to maxSize bytes, and the count read comes back through
            // written.
            n = in.read(buffer[0], 0, maxSize);
        } catch (SocketTimeoutException e) {
            // A timeout means nothing arrived within 20 ms, and it is reported as zero bytes, not
            // as an error.
            n = 0;
        }
        // A read of -1 means the client closed its side, so closed is set and zero is reported;
        // run then leaves its loop after the current pass.
        if (n < 0) {
            closed = true;
            n = 0;
        }
        written.value = n;
    }

    void onCloseConnection(TObject sender) {
        closed = true;
    }

    void onAuthAttempt(TObject sender, String user, int authType, TSBBoolean accept) {
        // The user name is not looked at here; it is checked together with the password in
        // onAuthPassword.
        accept.value = authType == 4; // password only
    }

    void onAuthPassword(TObject sender, String user, String password, TSSHAuthPasswordEventParams params) {
        // Both the user name and the password must equal the command-line values exactly, case
        // included.
        params.Accept = this.user.equals(user) && this.password.equals(password);
    }

    void onOpenCommand(TObject sender, TElSSHServerTunnelConnection channel, String command) throws IOException {
        Command c = new Command();
        c.channel = channel;
        // The whole command string is given to /bin/sh -c, so it is parsed as shell syntax; if the
        // process cannot start, this handler throws an IOException.
        c.process = new ProcessBuilder("/bin/sh", "-c", command).start();
        // The Command is the handler target, so data and EOF on this channel reach only this
        // command's process.
        channel.setOnData(new TSSHDataEvent(c, "onData", new Class[]{TObject.class, byte[].class}));
        channel.setOnEOF(new TSSHEOFEvent(c, "onEOF", new Class[]{TObject.class, TSBBoolean.class}));
        commands.add(c);
    }

    // Sends what the commands wrote; a finished command's exit status closes its channel.
    void pumpCommands() throws IOException {
        // Walking backwards lets remove(i) take out a finished command without shifting entries
        // still to be visited; with three commands and index 1 done, index 0 comes next and is
        // unaffected.
        for (int i = commands.size() - 1; i >= 0; i--) {
            Command c = commands.get(i);
            // done is read before the streams, so after exit readAllBytes drains all remaining
            // output; while the process runs, only the bytes already available are read, which
            // does not block.
            boolean done = !c.process.isAlive();
            InputStream stdout = c.process.getInputStream(), stderr = c.process.getErrorStream();
            if (stdout.available() > 0 || done)
                c.channel.sendData(done ? stdout.readAllBytes() : stdout.readNBytes(stdout.available()));
            if (stderr.available() > 0 || done)
                c.channel.sendExtendedData(done ? stderr.readAllBytes() : stderr.readNBytes(stderr.available()));
            if (done) {
                // The exit status is set on the channel before it is closed, and then the command
                // leaves the list.
                c.channel.setExitStatus(c.process.exitValue());
                c.channel.close(true);
                commands.remove(i);
            }
        }
    }
}
