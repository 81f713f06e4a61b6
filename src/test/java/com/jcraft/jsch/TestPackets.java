package com.jcraft.jsch;

/**
 * Test-side messages JSch does not send on its own: extended data from the client, IGNORE,
 * DEBUG and UNIMPLEMENTED, any message given as bytes, and a client-opened x11 channel (RFC
 * 4254, section 6.3.2). In JSch's package for its packet classes.
 */
public final class TestPackets {
    private TestPackets() {
    }

    private static void send(Session session, Buffer buf) throws Exception {
        Packet packet = new Packet(buf);
        byte[] payload = new byte[buf.getLength()];
        buf.getByte(payload);
        packet.reset();
        buf.putByte(payload);
        session.write(packet);
    }

    // SSH_MSG_CHANNEL_EXTENDED_DATA with data type 1 (stderr) on the channel.
    public static void sendExtendedData(Channel channel, byte[] data) throws Exception {
        Buffer buf = new Buffer(data.length + 64);
        buf.putByte((byte) Session.SSH_MSG_CHANNEL_EXTENDED_DATA);
        buf.putInt(channel.getRecipient());
        buf.putInt(1);
        buf.putString(data);
        send(channel.getSession(), buf);
    }

    public static void sendIgnore(Session session, byte[] data) throws Exception {
        Buffer buf = new Buffer();
        buf.putByte((byte) Session.SSH_MSG_IGNORE);
        buf.putString(data);
        send(session, buf);
    }

    public static void sendDebug(Session session, String message) throws Exception {
        Buffer buf = new Buffer();
        buf.putByte((byte) Session.SSH_MSG_DEBUG);
        buf.putByte((byte) 1);
        buf.putString(message.getBytes());
        buf.putString(new byte[0]);
        send(session, buf);
    }

    public static void sendUnimplemented(Session session, int sequenceNumber) throws Exception {
        Buffer buf = new Buffer();
        buf.putByte((byte) Session.SSH_MSG_UNIMPLEMENTED);
        buf.putInt(sequenceNumber);
        send(session, buf);
    }

    // A message of the given bytes as they stand, message number first.
    public static void sendRaw(Session session, byte[] payload) throws Exception {
        Buffer buf = new Buffer(payload.length + 64);
        buf.putByte(payload);
        send(session, buf);
    }

    // Opens an "x11" channel to the server with the originator address and port.
    public static Channel openX11(Session session, String originatorHost, int originatorPort) throws Exception {
        ChannelDirectTCPIP channel = new ChannelDirectTCPIP() {
            @Override
            protected Packet genChannelOpenPacket() {
                Buffer buf = new Buffer(100 + originatorHost.length());
                Packet packet = new Packet(buf);
                packet.reset();
                buf.putByte((byte) Session.SSH_MSG_CHANNEL_OPEN);
                buf.putString("x11".getBytes());
                buf.putInt(id);
                buf.putInt(lwsize);
                buf.putInt(lmpsize);
                buf.putString(originatorHost.getBytes());
                buf.putInt(originatorPort);
                return packet;
            }
        };
        return add(session, channel);
    }

    // Opens a channel of the given type that carries no data of its own.
    public static Channel openChannel(Session session, String channelType) throws Exception {
        ChannelShell channel = new ChannelShell() {
            {
                this.type = Util.str2byte(channelType);
            }
        };
        return add(session, channel);
    }

    // Registers a channel the test built with the session, as JSch's own openChannel does.
    private static Channel add(Session session, Channel channel) throws Exception {
        channel.setSession(session);
        channel.init();
        java.lang.reflect.Method add = Session.class.getDeclaredMethod("addChannel", Channel.class);
        add.setAccessible(true);
        add.invoke(session, channel);
        return channel;
    }
}
