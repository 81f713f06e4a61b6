/*
 * Holds the public half of a PGP key as a key packet plus the signatures attached to it.
 * Fingerprint, key ID and key size are derived from the packet's version and algorithm.
 * importKeyMaterial fills the packet from library key material; when it also writes the header
 * fields it marks the key read-only, after which setExpires and setTimeStamp throw. assign copies
 * signatures deeply, while update only merges new signatures from the same key.
 */
package obnorix.PGP;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import obnorix.Base.SBBufferUtils;
import obnorix.Base.SBDateUtils;
import obnorix.Base.TElDSAKeyMaterial;
import obnorix.Base.TElECKeyMaterial;
import obnorix.Base.TElEdDSAKeyMaterial;
import obnorix.Base.TElElGamalKeyMaterial;
import obnorix.Base.TElPublicKeyMaterial;
import obnorix.Base.TElRSAKeyMaterial;
import obnorix.Base.TSBEdDSAAlgorithmVariant;
import org.freepascal.rtl.TObject;

/** Public half of a PGP key or subkey: its packet (FKey) and the signatures made on it. */
public class TElPGPCustomPublicKey extends TObject {
    public TElPGPPublicKeyEntity FKey;
    public boolean FReadOnly;
    public TElPGPTrust FTrust = new TElPGPTrust();
    /**
     * Signatures attached to this key, in the order they were added.
     */
    protected final ArrayList<TElPGPSignature> FSignatures = new ArrayList<>();

    protected TElPGPCustomPublicKey(boolean subkey) {
        FKey = new TElPGPPublicKeyEntity(subkey);
    }

    /**
     * Each signature is cloned, so the two keys share no signature objects afterwards.
     */
    public void assign(TElPGPCustomPublicKey source) {
        FKey.assign(source.FKey);
        FReadOnly = source.FReadOnly;
        FTrust.assign(source.FTrust);
        FSignatures.clear();
        for (TElPGPSignature s : source.FSignatures) {
            TElPGPSignature c = new TElPGPSignature();
            c.assign(s);
            FSignatures.add(c);
        }
    }

    /** Takes over the signatures of source (the same key) that this one does not have yet. */
    public void update(TElPGPCustomPublicKey source) {
        // The two keys are matched by fingerprint before any merging.
        if (!Arrays.equals(keyFP(), source.keyFP()))
            throw new EElPGPKeyException("Cannot update key from another key");
        // A signature is skipped when one with identical packet bytes is already held; each new
        // one is added as a copy.
        outer:
        for (TElPGPSignature s : source.FSignatures) {
            for (TElPGPSignature own : FSignatures)
                if (Arrays.equals(own.FSignature.getBytes(), s.FSignature.getBytes()))
                    continue outer;
            TElPGPSignature c = new TElPGPSignature();
            c.assign(s);
            FSignatures.add(c);
        }
    }

    public int getSignatureCount() {
        return FSignatures.size();
    }

    public TElPGPSignature getSignatures(int index) {
        return FSignatures.get(index);
    }

    public int addSignature(TElPGPSignature signature) {
        FSignatures.add(signature);
        return FSignatures.size() - 1;
    }

    public int getVersion() {
        return FKey.getVersion();
    }

    public int getPublicKeyAlgorithm() {
        // Masked so that ids stored as a byte read back as 0 to 255.
        return FKey.getPublicKeyAlgorithm() & 0xFF;
    }

    /** v4: SHA-1 of the hashing form; v5 and v6: SHA-256 of it; v2/v3: MD5 of n and e. */
    public byte[] keyFP() {
        if (FKey.getVersion() < 4)
            return SBPGPMD.mdHash(1, v3Material(), v3Material().length);
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        FKey.writePublicBody(body);
        // The hashing form is the entity's hash prefix for the body length, followed by the public
        // body.
        byte[] data = SBBufferUtils.sbConcatArrays(FKey.hashPrefix(body.size()), body.toByteArray());
        // Id 2 (SHA-1) is used for version 4, and id 8 (SHA-256) for later versions.
        return SBPGPMD.mdHash(FKey.getVersion() == 4 ? 2 : 8, data, data.length);
    }

    private byte[] v3Material() {
        return SBBufferUtils.sbConcatArrays(SBPGPUtils.extractPoint(FKey.getRSAPublicModulus(), true),
                SBPGPUtils.extractPoint(FKey.getRSAPublicExponent(), true));
    }

    /** v4: the low 64 bits of the fingerprint; v5 and v6: the high 64 bits; v2/v3: low 64 bits of n. */
    public byte[] keyID() {
        if (FKey.getVersion() < 4) {
            byte[] n = SBPGPUtils.extractPoint(FKey.getRSAPublicModulus(), true);
            // Takes the last 8 octets of the modulus payload, or all of it if shorter.
            return Arrays.copyOfRange(n, Math.max(0, n.length - 8), n.length);
        }
        byte[] fp = keyFP();
        // Version 4 takes the trailing 8 octets of the 20-octet SHA-1 fingerprint; later versions
        // take the leading 8 octets of the SHA-256 one.
        return FKey.getVersion() == 4 ? Arrays.copyOfRange(fp, fp.length - 8, fp.length) : Arrays.copyOf(fp, 8);
    }

    public int getBitsInKey() {
        int alg = getPublicKeyAlgorithm();
        // These ids report the bit count stored in their first key material MPI.
        if (alg == 1 || alg == 2 || alg == 3 || alg == 16 || alg == 17 || alg == 20)
            return SBPGPUtils.mpIntBitCount(FKey.getKeyMaterial(0));
        if (alg == 25 || alg == 27)
            return 255;
        if (alg == 26 || alg == 28)
            return 448;
        int curve = SBPGPUtils.pgpCurveByOID(FKey.getCurveOID());
        // Other algorithms go by the curve OID. An EdDSA key (22) whose OID is unrecognised is
        // taken as curve 4, giving 255 bits.
        return SBPGPUtils.curveBits(curve == 0 && alg == 22 ? 4 : curve);
    }

    public void setExpires(int value) {
        // The read-only flag is set by importKeyMaterial when it writes the header fields.
        if (FReadOnly)
            throw new EElPGPKeyException("Cannot modify key");
        FKey.setExpires(value);
    }

    public void setTimeStamp(Date value) {
        if (FReadOnly)
            throw new EElPGPKeyException("Cannot modify key");
        FKey.setTimestamp(value);
    }

    protected boolean isRevoked() {
        // Subkeys (packet type 14) look for class 0x28 signatures and primary keys for class 0x20.
        // Any match counts, without checking the signature itself.
        int cls = FKey.getPacketType() == 14 ? 0x28 : 0x20;
        for (TElPGPSignature s : FSignatures)
            if (s.getSignatureClass() == cls)
                return true;
        return false;
    }

    public boolean isSigningKey(boolean checkRevocations) {
        // Revocation is considered only when checkRevocations is true.
        return SBPGPUtils.algorithmCanSign(getPublicKeyAlgorithm()) && !(checkRevocations && isRevoked());
    }

    public boolean isEncryptingKey(boolean checkRevocations) {
        return SBPGPUtils.algorithmCanEncrypt(getPublicKeyAlgorithm()) && !(checkRevocations && isRevoked());
    }

    public void importKeyMaterial(TElPublicKeyMaterial material) {
        importKeyMaterial(material, null, -2, 0);
    }

    /**
     * Takes the public values of material. version -1 means 6; -2 keeps version, algorithm,
     * creation time and expiry as they are.
     */
    public void importKeyMaterial(TElPublicKeyMaterial material, Date created, int version, int expires) {
        // -1 selects version 6, and -2 keeps the packet's current version so the curve branches
        // below still see it.
        int v = version == -1 ? 6 : version == -2 ? FKey.getVersion() : version;
        int alg;
        if (material instanceof TElRSAKeyMaterial) {
            TElRSAKeyMaterial m = (TElRSAKeyMaterial) material;
            alg = 1;
            FKey.setRSAPublicModulus(SBPGPUtils.writeMPInt2(m.getPublicModulus()));
            FKey.setRSAPublicExponent(SBPGPUtils.writeMPInt2(m.getPublicExponent()));
        } else if (material instanceof TElDSAKeyMaterial) {
            TElDSAKeyMaterial m = (TElDSAKeyMaterial) material;
            alg = 17;
            FKey.setDSAPublicPrime(SBPGPUtils.writeMPInt2(m.getP()));
            FKey.setDSAPublicGroupOrder(SBPGPUtils.writeMPInt2(m.getQ()));
            FKey.setDSAPublicGroupGenerator(SBPGPUtils.writeMPInt2(m.getG()));
            FKey.setDSAPublicKeyValue(SBPGPUtils.writeMPInt2(m.getY()));
        } else if (material instanceof TElElGamalKeyMaterial) {
            TElElGamalKeyMaterial m = (TElElGamalKeyMaterial) material;
            alg = 20;
            FKey.setElGamalPrime(SBPGPUtils.writeMPInt2(m.getP()));
            FKey.setElGamalGroupGenerator(SBPGPUtils.writeMPInt2(m.getG()));
            FKey.setElGamalPublicKeyValue(SBPGPUtils.writeMPInt2(m.getY()));
        } else if (material instanceof TElECKeyMaterial) {
            TElECKeyMaterial m = (TElECKeyMaterial) material;
            // Version 6 stores X25519 and X448 keys as raw points under ids 25 and 26, with the
            // curve 4 or 8 OID.
            if (v == 6 && (m.getCurve() == TElECKeyMaterial.SB_EC_X25519 || m.getCurve() == TElECKeyMaterial.SB_EC_X448)) {
                alg = m.getCurve() == TElECKeyMaterial.SB_EC_X25519 ? 25 : 26;
                FKey.setECPublicKey(m.getQ());
                FKey.setCurveOID(SBPGPUtils.oidByPGPCurve(alg == 25 ? 4 : 8));
            } else {
                alg = 19;
                FKey.setCurveOID(m.getCurveOID());
                int curve = SBPGPUtils.pgpCurveByOID(m.getCurveOID());
                byte[] q = m.getQ();
                // Other cases use id 19 with an MPI point; curve 5 and 10 points get the 0x40
                // native prefix first.
                FKey.setECPublicKey(SBPGPUtils.writeMPInt2(curve == 5 || curve == 10 ? SBPGPUtils.createPoint(q) : q));
            }
        } else if (material instanceof TElEdDSAKeyMaterial) {
            TElEdDSAKeyMaterial m = (TElEdDSAKeyMaterial) material;
            boolean ed448 = m.getVariant() == TSBEdDSAAlgorithmVariant.edvEd448;
            FKey.setCurveOID(SBPGPUtils.oidByPGPCurve(ed448 ? 8 : 4));
            // Version 6 keeps the raw public share under id 27 or 28; older versions wrap it as a
            // prefixed MPI under id 22.
            if (v == 6) {
                alg = ed448 ? 28 : 27;
                FKey.setEDDSAPublicKey(m.getPublicShare());
            } else {
                alg = 22;
                FKey.setEDDSAPublicKey(SBPGPUtils.writeMPInt2(SBPGPUtils.createPoint(m.getPublicShare())));
            }
        } else
            throw new EElPGPKeyException("Unsupported key material");
        // The computed algorithm is stored only here. With -2, version, algorithm, time, expiry
        // and the read-only flag all stay as they were.
        if (version != -2) {
            FKey.setVersion(v);
            FKey.setPublicKeyAlgorithm((byte) alg);
            // A missing or non-positive creation time becomes the current time in whole seconds.
            FKey.setTimestamp(SBDateUtils.isEmptyDateTime(created) || created.getTime() <= 0 ? SBPGPUtils.utcTime() : created);
            FKey.setExpires(expires);
            FReadOnly = true;
        }
    }
}
