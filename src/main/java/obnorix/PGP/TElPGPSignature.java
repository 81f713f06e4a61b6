/*
 * Wraps a signature packet entity and gives index-based and kind-based access to its subpacket
 * list. addExtension makes a new subpacket of one of six kinds and appends it; the other accessors
 * pass through to the entity.
 */
package obnorix.PGP;

import java.util.Date;
import org.freepascal.rtl.TObject;

/** A signature: its packet (FSignature) and the subpacket access callers use. */
public class TElPGPSignature extends TObject {
    public TElPGPSignatureEntity FSignature = new TElPGPSignatureEntity();
    public boolean FReadOnly;

    public void assign(TElPGPSignature source) {
        FSignature.assign(source.FSignature);
        FReadOnly = source.FReadOnly;
    }

    /**
     * Unlike the other assign, this leaves FReadOnly as it is.
     */
    public void assign(TElPGPSignatureEntity source) {
        FSignature.assign(source);
    }

    public int getExtensionCount(TSBPGPSignatureExtension type) {
        int n = 0;
        // seUndefined counts every subpacket; any other kind counts only those with its type
        // octet.
        for (TElPGPSignatureSubpacket p : FSignature.FSubpackets)
            if (type == TSBPGPSignatureExtension.seUndefined || p.getSubpacketType() == type.subpacketType)
                n++;
        return n;
    }

    /**
     * The index runs over all subpackets, hashed or not, in list order.
     */
    public TElPGPSignatureSubpacket getExtensions(int index) {
        return FSignature.FSubpackets.get(index);
    }

    /** The index-th subpacket of the given kind, or null. */
    public TElPGPSignatureSubpacket getExtensionByType(TSBPGPSignatureExtension type, int index) {
        // index counts down only on matches, e.g. for [key flags, target, key flags] and index 1
        // the third subpacket is returned.
        for (TElPGPSignatureSubpacket p : FSignature.FSubpackets)
            if (p.getSubpacketType() == type.subpacketType && index-- == 0)
                return p;
        return null;
    }

    /** Adds a new subpacket of the given kind and returns its index among all. */
    public int addExtension(TSBPGPSignatureExtension type, boolean hashed, boolean critical) {
        TElPGPSignatureSubpacket p;
        // Any other kind, seUndefined included, throws.
        switch (type) {
            case seIssuerKeyID: p = new TElPGPIssuerKeyIDSignatureSubpacket(); break;
            case seIssuerFingerprint: p = new TElPGPIssuerFPRSignatureSubpacket(); break;
            case seKeyFlags: p = new TElPGPKeyFlagsSignatureSubpacket(); break;
            case seReasonForRevocation: p = new TElPGPReasonForRevocationSignatureSubpacket(); break;
            case seTarget: p = new TElPGPTargetSignatureSubpacket(); break;
            case seEmbeddedSig: p = new TElPGPEmbeddedSignatureSignatureSubpacket(); break;
            default: throw new EElPGPInvalidArgException("Invalid parameter: extension type");
        }
        p.FHashed = hashed;
        p.FCritical = critical;
        // A new object is never already in the list, so the add always succeeds and size - 1 is
        // its index.
        FSignature.FSubpackets.add(p);
        return FSignature.FSubpackets.size() - 1;
    }

    /**
     * Removes hashed and unhashed subpackets alike; creation and key expiration times are entity
     * fields and stay.
     */
    public void clearExtensions() {
        FSignature.FSubpackets.clear();
    }

    public Date getCreationTime() { return FSignature.getCreationTime(); }
    public void setCreationTime(Date value) { FSignature.setCreationTime(value); }
    /** Seconds after the key's creation at which it expires; 0 means never. */
    public int getKeyExpirationTime() { return FSignature.FKeyExpirationTime; }
    public int getHashAlgorithm() { return FSignature.getHashAlgorithm(); }
    public void setHashAlgorithm(int value) { FSignature.setHashAlgorithm(value); }
    /**
     * May create the v6 salt; see TElPGPSignatureEntity.getSalt.
     */
    public byte[] getSalt() { return FSignature.getSalt(); }
    public int getSignatureClass() { return FSignature.FSignatureClass; }
    public byte getVersion() { return FSignature.getVersion(); }
    public void setVersion(byte value) { FSignature.setVersion(value); }
}
