/*
 * Serializes a public key or subkey packet body and the prefix used when hashing it.
 * writePublicBody writes the version, creation time, the expiry for versions below 4, the
 * algorithm and the output of publicMaterial. publicMaterial assembles the curve OID, the key
 * values from a Fields holder and the KDF parameters. A secret key entity can point at the same
 * Fields object, so setters here change what both entities write. Values are stored in packet form
 * and written unchanged.
 */
package obnorix.PGP;

import java.io.ByteArrayOutputStream;
import java.util.Date;
import obnorix.Base.SBBufferUtils;
import obnorix.Base.SBUtils;

/**
 * A public key or public subkey packet (tags 6 and 14), versions 2 to 6. The public values are
 * kept as written in the packet: MPIs with their bit counts, raw octets for algorithms 25 to 28.
 */
public class TElPGPPublicKeyEntity extends TElPGPEntity {
    /** The algorithm-specific public fields; a secret key entity shares the public key's holder. */
    static final class Fields {
        /**
         * Up to four algorithm values, each already in packet form; which index holds which value
         * depends on the algorithm, as the accessors below show.
         */
        byte[][] values = new byte[4][];
        byte[] curveOID = SBUtils.emptyArray();
        byte kdfHash;
        byte kekAlgorithm;

        /**
         * Deep copy: each array is cloned, so the two holders share no arrays afterwards.
         */
        void copyFrom(Fields f) {
            for (int i = 0; i < 4; i++)
                values[i] = f.values[i] == null ? null : f.values[i].clone();
            curveOID = f.curveOID == null ? null : f.curveOID.clone();
            kdfHash = f.kdfHash;
            kekAlgorithm = f.kekAlgorithm;
        }
    }

    protected Fields FFields = new Fields();
    protected int FVersion = 4;
    protected Date FTimestamp = SBPGPUtils.utcTime();
    protected int FExpires;
    protected byte FPublicKeyAlgorithm = 1;
    protected boolean FSubkey;

    public TElPGPPublicKeyEntity(boolean subkey) {
        FSubkey = subkey;
    }

    @Override
    public int getPacketType() {
        return FSubkey ? 14 : 6;
    }

    /**
     * Copies the public fields into this entity's own holder; FSubkey is not copied, so the packet
     * tag stays this entity's.
     */
    public void assign(TElPGPPublicKeyEntity source) {
        FFields.copyFrom(source.FFields);
        FVersion = source.FVersion;
        FTimestamp = source.FTimestamp;
        FExpires = source.FExpires;
        FPublicKeyAlgorithm = source.FPublicKeyAlgorithm;
        FOldPacket = source.FOldPacket;
    }

    /**
     * v5 and v6 use a one-octet prefix and a four-octet length; other versions use 0x99 and two
     * length octets, e.g. bodyLength 269 gives 99 01 0D.
     */
    @Override
    protected byte[] hashPrefix(int bodyLength) {
        if (FVersion == 5 || FVersion == 6)
            return SBBufferUtils.sbConcatArrays((byte) (FVersion == 5 ? 0x9A : 0x9B), SBBufferUtils.getByteArrayFromDWordBE(bodyLength));
        return new byte[]{(byte) 0x99, (byte) (bodyLength >> 8), (byte) bodyLength};
    }

    @Override
    protected void writeBody(ByteArrayOutputStream out) {
        writePublicBody(out);
    }

    protected final void writePublicBody(ByteArrayOutputStream out) {
        out.write(FVersion);
        // Creation time in whole seconds, as four big-endian octets.
        out.writeBytes(SBBufferUtils.getByteArrayFromDWordBE((int) (FTimestamp.getTime() / 1000)));
        // Only versions below 4 carry the two-octet expiry; each ByteArrayOutputStream.write keeps
        // only the low eight bits of its argument.
        if (FVersion < 4) {
            out.write(FExpires >> 8);
            out.write(FExpires);
        }
        out.write(FPublicKeyAlgorithm);
        byte[] material = publicMaterial();
        // v5 and v6 put the material's octet count ahead of it, e.g. 00 00 01 0E for 270 octets.
        if (FVersion == 5 || FVersion == 6)
            out.writeBytes(SBBufferUtils.getByteArrayFromDWordBE(material.length));
        out.writeBytes(material);
    }

    /** The algorithm-specific public fields as the packet carries them. */
    protected final byte[] publicMaterial() {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        int alg = FPublicKeyAlgorithm & 0xFF;
        // For these three algorithms a one-octet OID length and the OID come first; an empty OID
        // writes just the octet 0.
        if (alg == 18 || alg == 19 || alg == 22) {
            out.write(FFields.curveOID.length);
            out.writeBytes(FFields.curveOID);
        }
        // Writes as many values as the algorithm defines, skipping any that are null, so an unset
        // value makes the output shorter instead of failing.
        for (int i = 0; i < SBPGPUtils.algorithmMPIntsPublic(alg); i++)
            if (FFields.values[i] != null)
                out.writeBytes(FFields.values[i]);
        // The fixed octets 3 and 1, then the KDF hash and KEK cipher ids.
        if (alg == 18)
            out.writeBytes(new byte[]{3, 1, FFields.kdfHash, FFields.kekAlgorithm});
        return out.toByteArray();
    }

    /**
     * Returns the held array itself; an index outside 0 to 3 throws
     * ArrayIndexOutOfBoundsException.
     */
    public byte[] getKeyMaterial(int index) {
        return FFields.values[index];
    }

    /**
     * Setters keep a private copy of the caller's array and getters hand out the held array; the
     * aliases share slots, e.g. RSA modulus, DSA prime and ElGamal prime are all values[0].
     */
    public byte[] getRSAPublicModulus() { return FFields.values[0]; }
    public void setRSAPublicModulus(byte[] v) { FFields.values[0] = copy(v); }
    public byte[] getRSAPublicExponent() { return FFields.values[1]; }
    public void setRSAPublicExponent(byte[] v) { FFields.values[1] = copy(v); }
    public byte[] getDSAPublicPrime() { return FFields.values[0]; }
    public void setDSAPublicPrime(byte[] v) { FFields.values[0] = copy(v); }
    public byte[] getDSAPublicGroupOrder() { return FFields.values[1]; }
    public void setDSAPublicGroupOrder(byte[] v) { FFields.values[1] = copy(v); }
    public byte[] getDSAPublicGroupGenerator() { return FFields.values[2]; }
    public void setDSAPublicGroupGenerator(byte[] v) { FFields.values[2] = copy(v); }
    public byte[] getDSAPublicKeyValue() { return FFields.values[3]; }
    public void setDSAPublicKeyValue(byte[] v) { FFields.values[3] = copy(v); }
    public byte[] getElGamalPrime() { return FFields.values[0]; }
    public void setElGamalPrime(byte[] v) { FFields.values[0] = copy(v); }
    public byte[] getElGamalGroupGenerator() { return FFields.values[1]; }
    public void setElGamalGroupGenerator(byte[] v) { FFields.values[1] = copy(v); }
    public byte[] getElGamalPublicKeyValue() { return FFields.values[2]; }
    public void setElGamalPublicKeyValue(byte[] v) { FFields.values[2] = copy(v); }
    public void setECPublicKey(byte[] v) { FFields.values[0] = copy(v); }
    public void setEDDSAPublicKey(byte[] v) { FFields.values[0] = copy(v); }
    public byte[] getCurveOID() { return FFields.curveOID; }
    public void setCurveOID(byte[] v) { FFields.curveOID = v == null ? SBUtils.emptyArray() : v.clone(); }
    public byte getKDFHashAlgorithm() { return FFields.kdfHash; }
    public void setKDFHashAlgorithm(byte v) { FFields.kdfHash = v; }
    public byte getKEKSymmetricAlgorithm() { return FFields.kekAlgorithm; }
    public void setKEKSymmetricAlgorithm(byte v) { FFields.kekAlgorithm = v; }

    static byte[] copy(byte[] v) {
        return v == null ? null : v.clone();
    }

    public int getVersion() { return FVersion; }
    public void setVersion(int v) { FVersion = v; }
    public Date getTimestamp() { return FTimestamp; }
    public void setTimestamp(Date v) { FTimestamp = v; }
    public int getExpires() { return FExpires; }
    public void setExpires(int v) { FExpires = v; }
    public byte getPublicKeyAlgorithm() { return FPublicKeyAlgorithm; }
    public void setPublicKeyAlgorithm(byte v) { FPublicKeyAlgorithm = v; }
}
