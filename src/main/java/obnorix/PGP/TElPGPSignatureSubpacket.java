package obnorix.PGP;

import java.io.ByteArrayOutputStream;
import org.freepascal.rtl.TObject;

/** A signature subpacket; subclasses hold the kinds the secret key fills in. */
public class TElPGPSignatureSubpacket extends TObject implements Cloneable {
    protected boolean FHashed = true;
    protected boolean FCritical;

    public int getSubpacketType() {
        return 0;
    }

    protected byte[] getBody() {
        return new byte[0];
    }

    /** Length, type octet (0x80 set when critical) and body. */
    final byte[] getBytes() {
        byte[] body = getBody();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.writeBytes(SBPGPUtils.encodeLength(body.length + 1));
        out.write(getSubpacketType() | (FCritical ? 0x80 : 0));
        out.writeBytes(body);
        return out.toByteArray();
    }

    TElPGPSignatureSubpacket copy() {
        try {
            return (TElPGPSignatureSubpacket) clone();
        } catch (CloneNotSupportedException e) {
            throw new IllegalStateException(e);
        }
    }
}
