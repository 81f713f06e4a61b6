package obnorix.PGP;

import java.io.ByteArrayOutputStream;
import obnorix.Base.SBBufferUtils;
import org.freepascal.rtl.TObject;

/**
 * One OpenPGP packet. save hands the packet to OnWrite in the form the write flags ask for:
 * 0 the whole packet with its header, 1 the body only, 2 (with 1) the hashing form (the prefix a
 * signature hashes, then the body), 4 a signature with its unhashed subpackets left out, 8 a
 * signature's hashed part only.
 */
public class TElPGPEntity extends TObject {
    protected TSBPGPWriteEvent FOnWrite = new TSBPGPWriteEvent();
    protected int FWriteFlags;
    protected boolean FOldPacket;

    public int getPacketType() {
        return 0;
    }

    /** The packet body in the form the write flags ask for. */
    protected void writeBody(ByteArrayOutputStream out) {
    }

    /** The prefix a signature hashes before this packet's body (flag 2). */
    protected byte[] hashPrefix(int bodyLength) {
        return SBBufferUtils.sbConcatArrays((byte) 0x88, SBBufferUtils.getByteArrayFromDWordBE(bodyLength));
    }

    public final byte[] getBytes() {
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        writeBody(body);
        byte[] b = body.toByteArray();
        if ((FWriteFlags & 8) != 0)
            return b;
        if ((FWriteFlags & 2) != 0)
            return SBBufferUtils.sbConcatArrays(hashPrefix(b.length), b);
        if ((FWriteFlags & 1) != 0)
            return b;
        return SBBufferUtils.sbConcatArrays(packetHeader(getPacketType(), b.length, FOldPacket), b);
    }

    public void save(TObject init, TObject destination) {
        byte[] data = getBytes();
        if (FOnWrite.method.code != null)
            FOnWrite.invoke(this, destination, data, 0, data.length);
    }

    static byte[] packetHeader(int tag, int len, boolean old) {
        if (old) {
            if (len < 256)
                return new byte[]{(byte) (0x80 | (tag << 2)), (byte) len};
            if (len < 65536)
                return new byte[]{(byte) (0x81 | (tag << 2)), (byte) (len >> 8), (byte) len};
            return SBBufferUtils.sbConcatArrays((byte) (0x82 | (tag << 2)), SBBufferUtils.getByteArrayFromDWordBE(len));
        }
        return SBBufferUtils.sbConcatArrays((byte) (0xC0 | tag), SBPGPUtils.encodeLength(len));
    }

    public TSBPGPWriteEvent getOnWrite() {
        return FOnWrite;
    }

    public void setOnWrite(TSBPGPWriteEvent value) {
        value.fpcDeepCopy(FOnWrite);
    }

    public void setWriteFlags(int value) {
        FWriteFlags = value;
    }

    public void setOldPacket(boolean value) {
        FOldPacket = value;
    }
}
