package obnorix.PGP;

import java.io.ByteArrayOutputStream;
import obnorix.Base.SBBufferUtils;
import obnorix.Base.SBUtils;

/**
 * A secret key or secret subkey packet (tags 5 and 7): the public fields followed by the secret
 * part's protection settings (S2K usage, cipher, AEAD algorithm, S2K specifier, IV) and the secret
 * key data as stored, encrypted or not, with its checksum, SHA-1 hash or AEAD tag.
 */
public class TElPGPSecretKeyEntity extends TElPGPPublicKeyEntity {
    protected byte FS2KUsage;
    protected byte FSymmetricAlgorithm;
    protected byte FAEADAlgorithm;
    protected TElPGPS2K FS2K = new TElPGPS2K();
    protected byte[] FIV = SBUtils.emptyArray();
    protected byte[] FEncryptedKey = SBUtils.emptyArray();

    public TElPGPSecretKeyEntity() {
        this(false);
    }

    public TElPGPSecretKeyEntity(boolean subkey) {
        super(subkey);
    }

    /** Makes this entity read and write its public fields in pub's, so the two never disagree. */
    public void sharePublicFields(TElPGPPublicKeyEntity pub) {
        FFields = pub.FFields;
    }

    @Override
    public int getPacketType() {
        return FSubkey ? 7 : 5;
    }

    public void assign(TElPGPSecretKeyEntity source) {
        super.assign(source);
        FS2KUsage = source.FS2KUsage;
        FSymmetricAlgorithm = source.FSymmetricAlgorithm;
        FAEADAlgorithm = source.FAEADAlgorithm;
        FS2K.assign(source.FS2K);
        FIV = source.FIV.clone();
        FEncryptedKey = source.FEncryptedKey.clone();
    }

    @Override
    protected void writeBody(ByteArrayOutputStream out) {
        writePublicBody(out);
        int usage = FS2KUsage & 0xFF;
        int sym = FSymmetricAlgorithm & 0xFF;
        if (usage == 0 && sym != 0)
            usage = sym;  // legacy form: the cipher id stands in the usage octet
        out.write(usage);
        ByteArrayOutputStream params = new ByteArrayOutputStream();
        if (usage >= 253) {
            params.write(sym);
            if (usage == 253)
                params.write(FAEADAlgorithm);
            byte[] s2k = FS2K.getBytes();
            if (FVersion == 6 && usage != 255)
                params.write(s2k.length);
            params.writeBytes(s2k);
        }
        if (usage != 0)
            params.writeBytes(FIV);
        if ((FVersion == 5 || FVersion == 6) && usage != 0)
            out.write(params.size());
        out.writeBytes(params.toByteArray());
        if (FVersion == 5)
            out.writeBytes(SBBufferUtils.getByteArrayFromDWordBE(FEncryptedKey.length));
        out.writeBytes(FEncryptedKey);
    }

    public TElPGPS2K getS2K() { return FS2K; }
    public byte getS2KUsage() { return FS2KUsage; }
    public void setS2KUsage(byte v) { FS2KUsage = v; }
    public byte getSymmetricAlgorithm() { return FSymmetricAlgorithm; }
    public void setSymmetricAlgorithm(byte v) { FSymmetricAlgorithm = v; }
    public byte getAEADAlgorithm() { return FAEADAlgorithm; }
    public void setAEADAlgorithm(byte v) { FAEADAlgorithm = v; }
    public byte[] getIV() { return FIV; }
    public void setIV(byte[] v) { FIV = v == null ? SBUtils.emptyArray() : v.clone(); }
    public byte[] getEncryptedKey() { return FEncryptedKey; }
    public void setEncryptedKey(byte[] v) { FEncryptedKey = v == null ? SBUtils.emptyArray() : v.clone(); }
}
