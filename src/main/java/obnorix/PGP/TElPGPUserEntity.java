/*
 * Writes a user ID or user attribute packet body as the stored octets, and gives the prefix used
 * when hashing it.
 */
package obnorix.PGP;

import java.io.ByteArrayOutputStream;
import obnorix.Base.SBBufferUtils;
import obnorix.Base.SBUtils;

/** A user ID packet (tag 13) or a user attribute packet (tag 17). */
public class TElPGPUserEntity extends TElPGPEntity {
    final int FTag;
    byte[] FData = SBUtils.emptyArray();

    public TElPGPUserEntity(int tag) {
        FTag = tag;
    }

    @Override
    public int getPacketType() {
        return FTag;
    }

    /**
     * Tag 13 takes 0xB4 and any other tag 0xD1, followed by the body length as four big-endian
     * octets.
     */
    @Override
    protected byte[] hashPrefix(int bodyLength) {
        return SBBufferUtils.sbConcatArrays((byte) (FTag == 13 ? 0xB4 : 0xD1), SBBufferUtils.getByteArrayFromDWordBE(bodyLength));
    }

    @Override
    protected void writeBody(ByteArrayOutputStream out) {
        out.writeBytes(FData);
    }

    public byte[] getData() {
        return FData;
    }

    /**
     * Stores a copy; null becomes an empty array.
     */
    public void setData(byte[] value) {
        FData = value == null ? SBUtils.emptyArray() : value.clone();
    }
}
