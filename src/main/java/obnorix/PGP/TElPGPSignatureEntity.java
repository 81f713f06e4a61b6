/*
 * Serializes a signature packet body, or with FWriteFlags bit 8 only its hashed portion. writeBody
 * writes the fixed header, then for v4 and later the hashed and unhashed subpacket areas built by
 * subpackets and counted, then the left 16 bits, the v6 salt and the signature material. getSalt
 * creates the v6 salt the first time it is needed, so the salt stays the same between writes.
 */
package obnorix.PGP;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.Date;
import obnorix.Base.SBBufferUtils;
import obnorix.Base.SBDateUtils;
import obnorix.Base.SBRandom;
import obnorix.Base.SBUtils;

/**
 * A signature packet (tag 2), versions 3 to 6. Creation time and key expiration time are written
 * as the first hashed subpackets of v4+ signatures; the other subpackets follow in list order.
 */
public class TElPGPSignatureEntity extends TElPGPEntity {
    /** The subpackets a signature owns; it holds each one once. */
    public static final class Subpackets extends ArrayList<TElPGPSignatureSubpacket> {
        /**
         * Refuses an element the list already contains, as contains reports it, and then returns
         * false.
         */
        @Override
        public boolean add(TElPGPSignatureSubpacket s) {
            return !contains(s) && super.add(s);
        }
    }

    protected int FVersion = 4;
    protected int FSignatureClass;
    protected int FPublicKeyAlgorithm;
    protected int FHashAlgorithm = 8;
    /**
     * Empty by default, which leaves out the v4+ creation time subpacket.
     */
    protected Date FCreationTime = SBDateUtils.emptyDateTime();
    /**
     * Zero leaves out the key expiration subpacket.
     */
    protected int FKeyExpirationTime;
    protected byte[] FKeyID = new byte[8];
    protected short FLeftBits;
    protected TSBPGPSignatureMaterial FMaterial = new TSBPGPSignatureMaterial();
    protected byte[] FSalt = SBUtils.emptyArray();
    protected final Subpackets FSubpackets = new Subpackets();

    @Override
    public int getPacketType() {
        return 2;
    }

    /**
     * Copies every field; arrays and signature material are cloned and each subpacket goes through
     * copy, so the two lists hold different objects.
     */
    public void assign(TElPGPSignatureEntity s) {
        FVersion = s.FVersion;
        FSignatureClass = s.FSignatureClass;
        FPublicKeyAlgorithm = s.FPublicKeyAlgorithm;
        FHashAlgorithm = s.FHashAlgorithm;
        FCreationTime = s.FCreationTime;
        FKeyExpirationTime = s.FKeyExpirationTime;
        FKeyID = s.FKeyID.clone();
        FLeftBits = s.FLeftBits;
        FMaterial = new TSBPGPSignatureMaterial();
        FMaterial.Value0 = s.FMaterial.Value0 == null ? null : s.FMaterial.Value0.clone();
        FMaterial.Value1 = s.FMaterial.Value1 == null ? null : s.FMaterial.Value1.clone();
        FSalt = s.FSalt.clone();
        FSubpackets.clear();
        for (TElPGPSignatureSubpacket p : s.FSubpackets)
            FSubpackets.add(p.copy());
        FOldPacket = s.FOldPacket;
    }

    private byte[] subpackets(boolean hashed) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // Creation time goes first: length 5, type 2, then four octets of seconds.
        if (hashed && !SBDateUtils.isEmptyDateTime(FCreationTime)) {
            out.writeBytes(new byte[]{5, 2});
            out.writeBytes(SBBufferUtils.getByteArrayFromDWordBE((int) (FCreationTime.getTime() / 1000)));
        }
        // Key expiration follows as length 5, type 9 and four octets of seconds.
        if (hashed && FKeyExpirationTime != 0) {
            out.writeBytes(new byte[]{5, 9});
            out.writeBytes(SBBufferUtils.getByteArrayFromDWordBE(FKeyExpirationTime));
        }
        // List subpackets go into the area matching their FHashed flag, in list order.
        for (TElPGPSignatureSubpacket p : FSubpackets)
            if (p.FHashed == hashed)
                out.writeBytes(p.getBytes());
        return out.toByteArray();
    }

    /**
     * Length prefix of four octets for v6 and two otherwise, e.g. 10 octets give 00 0A or 00 00 00
     * 0A.
     */
    private static byte[] counted(byte[] data, boolean fourOctets) {
        byte[] len = fourOctets ? SBBufferUtils.getByteArrayFromDWordBE(data.length) : new byte[]{(byte) (data.length >> 8), (byte) data.length};
        return SBBufferUtils.sbConcatArrays(len, data);
    }

    @Override
    protected void writeBody(ByteArrayOutputStream out) {
        boolean hashedOnly = (FWriteFlags & 8) != 0;
        // v3: the hashed portion is the class and the four-octet time, five octets, which the
        // length octet 5 counts.
        if (FVersion < 4) {
            if (!hashedOnly)
                out.writeBytes(new byte[]{(byte) FVersion, 5});
            out.write(FSignatureClass);
            out.writeBytes(SBBufferUtils.getByteArrayFromDWordBE((int) (FCreationTime.getTime() / 1000)));
            // Hashed-only output ends after the time, without the version or length octet.
            if (hashedOnly)
                return;
            out.writeBytes(FKeyID);
            out.writeBytes(new byte[]{(byte) FPublicKeyAlgorithm, (byte) FHashAlgorithm});
        } else {
            out.writeBytes(new byte[]{(byte) FVersion, (byte) FSignatureClass, (byte) FPublicKeyAlgorithm, (byte) FHashAlgorithm});
            out.writeBytes(counted(subpackets(true), FVersion == 6));
            // Hashed-only output ends after the hashed area; bit 4 writes an empty unhashed area.
            if (hashedOnly)
                return;
            out.writeBytes(counted((FWriteFlags & 4) != 0 ? new byte[0] : subpackets(false), FVersion == 6));
        }
        // Two octets of FLeftBits, high octet first.
        out.writeBytes(new byte[]{(byte) (FLeftBits >> 8), (byte) FLeftBits});
        // getSalt runs twice here; the first call may create the salt and the second returns the
        // same array.
        if (FVersion == 6) {
            out.write(getSalt().length);
            out.writeBytes(getSalt());
        }
        if (FMaterial.Value0 != null)
            out.writeBytes(FMaterial.Value0);
        if (FMaterial.Value1 != null)
            out.writeBytes(FMaterial.Value1);
    }

    /** A v6 signature's salt, made on first use with the length its hash algorithm asks for. */
    public byte[] getSalt() {
        // The salt length comes from the hash algorithm in force at the first call; a later change
        // of hash algorithm keeps the salt already made.
        if (FVersion == 6 && FSalt.length == 0) {
            FSalt = new byte[SBPGPUtils.getSaltLength(FHashAlgorithm)];
            SBRandom.sbRndGenerate(FSalt, 0, FSalt.length);
        }
        return FSalt;
    }

    public Subpackets getSubpackets() { return FSubpackets; }
    public byte getVersion() { return (byte) FVersion; }
    public void setVersion(byte v) { FVersion = v & 0xFF; }
    public byte getSignatureClass() { return (byte) FSignatureClass; }
    public void setSignatureClass(byte v) { FSignatureClass = v & 0xFF; }
    public int getPublicKeyAlgorithm() { return FPublicKeyAlgorithm; }
    public void setPublicKeyAlgorithm(int v) { FPublicKeyAlgorithm = v & 0xFF; }
    public int getHashAlgorithm() { return FHashAlgorithm; }
    public void setHashAlgorithm(int v) { FHashAlgorithm = v; }
    public Date getCreationTime() { return FCreationTime; }
    public void setCreationTime(Date v) { FCreationTime = v; }
    public void setKeyID(byte[] v) { FKeyID = v.clone(); }
    public void setLeftBits(short v) { FLeftBits = v; }
    /**
     * Stores the given object itself, not a copy.
     */
    public void setSignatureMaterial(TSBPGPSignatureMaterial v) { FMaterial = v; }
}
