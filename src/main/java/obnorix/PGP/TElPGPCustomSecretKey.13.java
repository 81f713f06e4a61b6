package obnorix.PGP;

import java.util.Date;
import org.freepascal.rtl.TObject;
import org.freepascal.rtl.system;
import obnorix.Base.SBBufferUtils;
import obnorix.Base.SBStrUtils;
import obnorix.Base.SBUtils;
import obnorix.Base.TElHashFunction;

/**
 * Secret half of a PGP key pair. FPublicKey is the matching public key and FKey the secret packet.
 * FPacketData is a scratch buffer: the entity writers fill it and it is fed to a hash, so a lock
 * guards it in the methods that take one.
 */
public class TElPGPCustomSecretKey extends TObject {
    protected TElPGPCustomPublicKey FPublicKey;
    protected TElPGPSecretKeyEntity FKey;

    boolean FReadOnly;
    byte[] FPacketData;

    /**
     * Builds a revocation signature for key, which must be a primary public key or a public
     * subkey. A subkey revocation hashes the primary key's packet first and then the subkey's
     * packet. Versions 4 to 6 also get a reason-for-revocation subpacket if the caller gave none.
     */
    public final void revoke(TElPGPCustomPublicKey key, TElPGPSignature signature) {
        try {
            TSBPGPWriteEvent Event;

            Event = new TSBPGPWriteEvent();

            if (!FReadOnly)
                throw new EElPGPKeyException("Key data not set");

            // Held until the signature is produced, because FPacketData is shared between every
            // hashing step.
            acquireLock();
            try {
                signature.setVersion((byte) calculateSignatureVersion(signature));
                // 0x20: key revocation, 0x28: subkey revocation
                if (key instanceof TElPGPPublicKey) {
                    signature.FSignature.setSignatureClass((byte) 32);
                } else if (key instanceof TElPGPPublicSubkey) {
                    signature.FSignature.setSignatureClass((byte) 40);
                } else {
                    throw new EElPGPUserException("Invalid parameter: Key");
                }

                signature.setHashAlgorithm(calculateSignatureHashAlgorithm(signature));

                TElHashFunction hashFunction = null;
                if ((signature.getVersion() & 0xff) == 4 ||
                        (signature.getVersion() & 0xff) == 5 ||
                        (signature.getVersion() & 0xff) == 6) {
                    TElHashFunction[] functions = new TElHashFunction[1];
                    SBPGPMD.mdInitialize(functions, signature.getHashAlgorithm());
                    hashFunction = functions[0];

                    FPacketData = new byte[0];
                    if ((signature.getVersion() & 0xff) == 6) {
                        // For version 6 the salt is placed at the front of FPacketData, so it is
                        // hashed before any packet bytes. A null salt gives length 0 and nothing
                        // is added.
                        FPacketData = (byte[]) system.fpc_setlength_dynarr_generic(FPacketData,
                                new byte[signature.getSalt()==null?0:signature.getSalt().length], false, true);
                        SBBufferUtils.sbMove(signature.getSalt(), 0, FPacketData, 0,
                                signature.getSalt()==null?0:signature.getSalt().length);
                    }

                    if (key instanceof TElPGPPublicSubkey) {
                        TElPGPEntity entity = ((TElPGPPublicSubkey) key).getSupkey().FKey;
                        // Keeps a copy of the entity's current write handler so it can be put back
                        // after the capture.
                        entity.getOnWrite().fpcDeepCopy(Event);
                        // collect the written packet bytes into FPacketData
                        try {
                            entity.setOnWrite(
                                    new TSBPGPWriteEvent(TElPGPCustomSecretKey.this,
                                            "writePacketData",
                                            new Class[]{TObject.class, TObject.class,
                                                    Class.forName("[B"), int.class, int.class}));
                        } catch (Throwable e) {
                            throw rethrow$(e);
                        }
                        entity.setWriteFlags(3);
                        // save() is run only to produce bytes. While write flags 3 are set, the
                        // output goes to FPacketData, and the flags are then set back to 0.
                        entity.save(null, null);
                        entity.setWriteFlags(0);
                        entity.setOnWrite(Event);
                    }
                    TElPGPEntity entity = key.FKey;

                    entity.getOnWrite().fpcDeepCopy(Event);
                    try {
                        entity.setOnWrite(new TSBPGPWriteEvent(TElPGPCustomSecretKey.this,
                                "writePacketData",
                                new Class[]{TObject.class, TObject.class,
                                        Class.forName("[B"), int.class, int.class}));
                    } catch (Throwable e) {
                        throw rethrow$(e);
                    }
                    entity.setWriteFlags(3);
                    entity.save(null, null);
                    entity.setWriteFlags(0);
                    entity.setOnWrite(Event);

                    // Hashes the primary key bytes, or the salt followed by them. FPacketData is
                    // then cleared so the next capture starts empty.
                    hashFunction.update(FPacketData, 0, FPacketData == null ? 0 : FPacketData.length);
                    FPacketData = new byte[0];

                    // A caller-supplied reason is kept. Otherwise a default subpacket is added
                    // with reason 0 and an empty comment.
                    if (signature.getExtensionByType(TSBPGPSignatureExtension.seReasonForRevocation, 0) == null) {
                        TElPGPReasonForRevocationSignatureSubpacket ereason = (TElPGPReasonForRevocationSignatureSubpacket)
                                signature.getExtensions(
                                        signature.addExtension(TSBPGPSignatureExtension.seReasonForRevocation, true, false));
                        ereason.setComment("");
                        ereason.setReason(0);
                    }
                } else if ((signature.getVersion() & 0xff) == 3) {
                    TElHashFunction[] functions = new TElHashFunction[1];
                    SBPGPMD.mdInitialize(functions, signature.getHashAlgorithm());
                    hashFunction = functions[0];
                    FPacketData = new byte[0];
                    TElPGPEntity entity = key.FKey;

                    entity.getOnWrite().fpcDeepCopy(Event);
                    try {
                        entity.setOnWrite(new TSBPGPWriteEvent(
                                TElPGPCustomSecretKey.this, "writePacketData",
                                new Class[]{TObject.class, TObject.class,
                                        Class.forName("[B"), int.class, int.class}));
                    } catch (Throwable e) {
                        throw rethrow$(e);
                    }
                    entity.setWriteFlags(3);
                    entity.save(null, null);
                    entity.setWriteFlags(0);
                    entity.setOnWrite(Event);

                    hashFunction.update(FPacketData, 0, FPacketData == null ? 0 : FPacketData.length);
                    FPacketData = new byte[0];
                }
                // Each branch leaves the hash holding only the key material. The signature's own
                // fields are added by this overload.
                sign(hashFunction, signature, SBUtils.emptyArray(), 255);
            } finally {
                releaseLock();
            }
        } catch (Throwable e) {
            throw rethrow$(e);
        }
    }

    /**
     * Third-party confirmation (class 0x50) over embSignature. For versions 4 to 6, embSignature
     * is also copied into select as an embedded-signature subpacket.
     */
    public final void sign(TElPGPSignature embSignature, TElPGPSignature select) throws ClassNotFoundException {
        TSBPGPWriteEvent Event;

        Event = new TSBPGPWriteEvent();

        if (!FReadOnly)
            throw new EElPGPKeyException("Key data not set");

        acquireLock();
        try {
            select.setVersion((byte) calculateSignatureVersion(select));
            // 0x50: third-party confirmation signature
            select.FSignature.setSignatureClass((byte) 80);
            select.setHashAlgorithm(calculateSignatureHashAlgorithm(select));

            TElHashFunction hashFunction = null;
            if ((select.getVersion() & 0xff) == 4 ||
                    (select.getVersion() & 0xff) == 5 ||
                    (select.getVersion() & 0xff) == 6) {
                TElHashFunction[] functions = new TElHashFunction[1];
                SBPGPMD.mdInitialize(functions, select.getHashAlgorithm());
                hashFunction = functions[0];

                FPacketData = new byte[0];
                if ((select.getVersion() & 0xff) == 6) {
                    FPacketData = (byte[]) system.fpc_setlength_dynarr_generic(FPacketData,
                            new byte[select.getSalt()==null?0:select.getSalt().length], false, true);
                    SBBufferUtils.sbMove(select.getSalt(), 0, FPacketData, 0, select.getSalt()==null?0:select.getSalt().length);
                }

                TElPGPEntity entity = embSignature.FSignature;

                entity.getOnWrite().fpcDeepCopy(Event);
                try {
                    entity.setOnWrite(new TSBPGPWriteEvent(
                            TElPGPCustomSecretKey.this, "writePacketData",
                            new Class[]{TObject.class, TObject.class,
                                    Class.forName("[B"), int.class, int.class}));
                } catch (Throwable e) {
                    throw rethrow$(e);
                }
                // This capture uses write flags 7, while the version 3 branch below uses 3. Both
                // reset to 0 after save().
                embSignature.FSignature.setWriteFlags(7);
                embSignature.FSignature.save(null, null);
                embSignature.FSignature.setWriteFlags(0);
                embSignature.FSignature.setOnWrite(Event);

                hashFunction.update(FPacketData, 0, FPacketData == null ? 0 : FPacketData.length);
                FPacketData = new byte[0];
                TElPGPEmbeddedSignatureSignatureSubpacket subpacket = (TElPGPEmbeddedSignatureSignatureSubpacket)
                        select.getExtensions(
                                select.addExtension(TSBPGPSignatureExtension.seEmbeddedSig, true, false));
                // The embedded copy is added only after the hash is taken, so the hashed bytes
                // come from embSignature alone.
                subpacket.getSignature().assign(embSignature);
            } else if ((select.getVersion() & 0xff) == 3) {
                TElHashFunction[] functions = new TElHashFunction[1];
                SBPGPMD.mdInitialize(functions, select.getHashAlgorithm());
                hashFunction = functions[0];
                FPacketData = new byte[0];
                TElPGPEntity entity = embSignature.FSignature;

                entity.getOnWrite().fpcDeepCopy(Event);
                try {
                    entity.setOnWrite(new TSBPGPWriteEvent(
                            TElPGPCustomSecretKey.this, "writePacketData",
                            new Class[]{TObject.class, TObject.class,
                                    Class.forName("[B"), int.class, int.class}));
                } catch (Throwable e) {
                    throw rethrow$(e);
                }

                embSignature.FSignature.setWriteFlags(3);
                embSignature.FSignature.save(null, null);
                embSignature.FSignature.setWriteFlags(0);
                embSignature.FSignature.setOnWrite(Event);

                hashFunction.update(FPacketData, 0, FPacketData == null ? 0 : FPacketData.length);
                FPacketData = new byte[0];
            }
            sign(hashFunction, select, SBUtils.emptyArray(), 255);
        } finally {
            releaseLock();
        }
    }

    /**
     * Timestamp signature (class 0x40). No packet bytes are hashed, so this path takes no lock and
     * leaves FPacketData untouched. Only the creation time is set from timeStamp.
     */
    public final void sign(Date timeStamp, TElPGPSignature select) {
        if (!FReadOnly)
            throw new EElPGPKeyException("Key data not set");

        TElHashFunction hashFunction = null;
        select.setVersion((byte) calculateSignatureVersion(select));
        // 0x40: timestamp signature
        select.FSignature.setSignatureClass((byte) 64);
        select.setHashAlgorithm(calculateSignatureHashAlgorithm(select));
        if ((select.getVersion() & 0xff) == 4 ||
                (select.getVersion() & 0xff) == 5 ||
                (select.getVersion() & 0xff) == 6) {
            select.setCreationTime(timeStamp);
            TElHashFunction[] functions = new TElHashFunction[1];
            SBPGPMD.mdInitialize(functions, select.getHashAlgorithm());
            hashFunction = functions[0];
        } else if ((select.getVersion() & 0xff) == 3) {
            select.setCreationTime(timeStamp);
            TElHashFunction[] functions = new TElHashFunction[1];
            SBPGPMD.mdInitialize(functions, select.getHashAlgorithm());
            hashFunction = functions[0];
        }

        sign(hashFunction, select, SBUtils.emptyArray(), 255);
    }

    /**
     * Binding signature between a primary key and a subkey. The signing key's own public packet is
     * hashed first, then the packet of key.
     */
    public final void sign(TElPGPCustomPublicKey key, TElPGPSignature select, TElPGPSignature embSignature) {
        try {
            TSBPGPWriteEvent Event;

            Event = new TSBPGPWriteEvent();

            if (!FReadOnly)
                throw new EElPGPKeyException("Key data not set");

            // The signature version is taken from this key's version, so only key versions 4, 5
            // and 6 are accepted.
            if ((FKey.getVersion() < 4) ||
                    (FKey.getVersion() > 6))
                throw new EElPGPInvalidKeyException("Invalid key version: " + SBStrUtils.intToStr(FKey.getVersion()));

            select.setVersion((byte) (FKey.getVersion() & 0xff));
            // 0x18: subkey binding, 0x19: primary key binding
            if (this instanceof TElPGPSecretKey && key instanceof TElPGPPublicSubkey) {
                select.FSignature.setSignatureClass((byte) 24);
            } else if (this instanceof TElPGPSecretSubkey && key instanceof TElPGPPublicKey) {
                select.FSignature.setSignatureClass((byte) 25);
            } else {
                throw new EElPGPUserException("Invalid parameter: subkey expected as either the signing or the target key");
            }

            acquireLock();
            try {
                select.setHashAlgorithm(calculateSignatureHashAlgorithm(select));

                TElHashFunction[] functions = new TElHashFunction[1];
                SBPGPMD.mdInitialize(functions, select.getHashAlgorithm());
                TElHashFunction hashFunction = functions[0];
                FPacketData = new byte[0];
                if ((select.getVersion() & 0xff) == 6) {
                    FPacketData = (byte[]) system.fpc_setlength_dynarr_generic(FPacketData,
                            new byte[select.getSalt()==null?0:select.getSalt().length], false, true);
                    SBBufferUtils.sbMove(select.getSalt(), 0, FPacketData, 0,
                            select.getSalt()==null?0:select.getSalt().length);
                }

                TElPGPEntity entity = FPublicKey.FKey;

                entity.getOnWrite().fpcDeepCopy(Event);
                try {
                    entity.setOnWrite(new TSBPGPWriteEvent(
                            TElPGPCustomSecretKey.this, "writePacketData",
                            new Class[]{TObject.class, TObject.class,
                                    Class.forName("[B"), int.class, int.class}));
                } catch (Throwable e) {
                    throw rethrow$(e);
                }
                entity.setWriteFlags(3);
                entity.save(null, null);
                entity.setWriteFlags(0);
                entity.setOnWrite(Event);

                hashFunction.update(FPacketData, 0, FPacketData == null ? 0 : FPacketData.length);
                FPacketData = new byte[0];


                TElPGPEntity entity1 = key.FKey;

                entity1.getOnWrite().fpcDeepCopy(Event);
                try {
                    entity1.setOnWrite(new TSBPGPWriteEvent(
                            TElPGPCustomSecretKey.this, "writePacketData",
                            new Class[]{TObject.class, TObject.class,
                                    Class.forName("[B"), int.class, int.class}));
                } catch (Throwable e) {
                    throw rethrow$(e);
                }

                entity1.setWriteFlags(3);
                entity1.save(null, null);
                entity1.setWriteFlags(0);
                entity1.setOnWrite(Event);

                hashFunction.update(FPacketData, 0, FPacketData == null ? 0 : FPacketData.length);
                FPacketData = new byte[0];
                // Only a subkey binding whose target algorithm can sign gets embSignature as an
                // embedded-signature subpacket, and only when one is given.
                if ((select.FSignature.getSignatureClass() & 0xff) == 24 &&
                        SBPGPUtils.algorithmCanSign(key.getPublicKeyAlgorithm()) && embSignature != null) {
                    TElPGPSignatureSubpacket extension = select.getExtensions(
                            select.addExtension(TSBPGPSignatureExtension.seEmbeddedSig, true, false));
                    TElPGPEmbeddedSignatureSignatureSubpacket subpacket =
                            (TElPGPEmbeddedSignatureSignatureSubpacket) extension;
                    subpacket.getSignature().assign(embSignature.FSignature);
                }
                sign(hashFunction, select, SBUtils.emptyArray(), 255);
            } finally {
                releaseLock();
            }
        } catch(Throwable e) {
            throw rethrow$(e);
        }
    }

    public final byte[] keyID() {
        // The result buffer is 8 bytes, the key ID size. The ID itself comes from the public key.
        byte[] Result = new byte[8];
        system.fpc_copy_shallow_array(FPublicKey.keyID(), Result, -1, -1);
        return Result;
    }

    public final int getExpires() {
        return FKey.getExpires();
    }

    public final int getPublicKeyAlgorithm() {
        return FKey.getPublicKeyAlgorithm() & 0xff;
    }

    public final Date getTimeStamp() {
        return FKey.getTimestamp();
    }

    /**
     * Writes to both the secret and the public packet so the two keep the same expiry.
     */
    protected final void doSetExpires(int value) {
        FKey.setExpires(value);
        FPublicKey.FKey.setExpires(value);
    }

    public final void setExpires(int value) {
        // Either half being read-only blocks the change, so the two halves are never updated
        // separately.
        if (FReadOnly || FPublicKey.FReadOnly)
            throw new EElPGPKeyException("Cannot modify key");

        doSetExpires(value);
    }

    public final void setTimeStamp(Date value) {
        if (FReadOnly || FPublicKey.FReadOnly)
            throw new EElPGPKeyException("Cannot modify key");

        FKey.setTimestamp(value);
        FPublicKey.FKey.setTimestamp(value);
    }

    public final TElPGPTrust getTrust() {
        return FPublicKey.FTrust;
    }

    public final byte[] keyFP() {
        return FPublicKey.keyFP();
    }

    public final int getBitsInKey() {
        return FPublicKey.getBitsInKey();
    }

    public final TSBPGPProtectionType getProtection() {
        TSBPGPProtectionType Result;

        Result = TSBPGPProtectionType.ptNone;
        // Versions 2 and 3 only record whether any symmetric algorithm is set. A nonzero algorithm
        // gives ptLow.
        if (FKey.getVersion() == 3 ||
                FKey.getVersion() == 2) {
            if ((FKey.getSymmetricAlgorithm() & 0xff) != 0)
                Result = TSBPGPProtectionType.ptLow;
            else
                Result = TSBPGPProtectionType.ptNone;
        } else if (FKey.getVersion() == 4 ||
                FKey.getVersion() == 5 ||
                FKey.getVersion() == 6) {
            if ((FKey.getSymmetricAlgorithm() & 0xff) == 0) {
                Result = TSBPGPProtectionType.ptNone;
            } else if ((FKey.getS2KUsage() & 0xff) == 0) {
                Result = TSBPGPProtectionType.ptLow;
            } else {
                // only S2K usage values 253..255 are accepted here
                if (((FKey.getS2KUsage() & 0xff) - 253 ^ 0x80000000) >= -2147483645)
                    throw new EElPGPInvalidS2KException("Invalid S2K: Not enough data to calculate key material.: " + SBStrUtils.intToStr(FKey.getS2KUsage() & 0xff));

                // S2K type 0 maps to ptLow, 3 to ptNormal, and 4 to ptHigh. Type 3 is raised to
                // ptHigh only when the version is 4 and the usage is 0xfe. Other types map to
                // ptNone.
                switch ((FKey.getS2K().getS2KType() & 0xff)) {
                    case 0:
                        Result = TSBPGPProtectionType.ptLow;
                        break;
                    case 3:
                        if (getVersion() == 4 &&
                                (FKey.getS2KUsage() & 0xff) == 0xfe)
                            Result = TSBPGPProtectionType.ptHigh;
                        else
                            Result = TSBPGPProtectionType.ptNormal;

                        break;
                    case 4:
                        Result = TSBPGPProtectionType.ptHigh;
                        break;
                    default:
                        Result = TSBPGPProtectionType.ptNone;
                        break;
                }
            }
        } else {
            throw new EElPGPInvalidKeyException("Unknown PGP key version: " + SBStrUtils.intToStr(FKey.getVersion()));
        }
        return Result;
    }

    /**
     * Two keys are equal only if they are of exactly the same class, with the same algorithm, key
     * ID and fingerprint, and the same public MPIs. Secret material is not compared.
     */
    public final boolean compare(TElPGPCustomSecretKey to_key) {
        boolean result;
        result = true;

        final int fsize = 8;
        byte[] bytes1 = new byte[fsize];
        byte[] bytes2 = new byte[fsize];
        int i;

        // Comparing class names means a secret key never equals a secret subkey, even when the key
        // material is the same.
        if (to_key == null ||
                system.fpc_unicodestr_compare_equal(
                        SBUtils.getObjectClassName(this),
                        SBUtils.getObjectClassName(to_key)) != 0 ||
                to_key.getPublicKeyAlgorithm() != getPublicKeyAlgorithm()) {
            result = false;
            return result;
        }

        system.fpc_copy_shallow_array(keyID(), bytes1, -1, -1);
        system.fpc_copy_shallow_array(to_key.keyID(), bytes2, -1, -1);

        // Algorithms 18 (ECDH) and 19 (ECDSA) also require the same curve OID, since the curve is
        // not part of the MPIs.
        if (!SBPGPUtils.compareKeyID(bytes1, bytes2) || !SBPGPUtils.compareKeyFP(keyFP(), to_key.keyFP()) ||
                ((getPublicKeyAlgorithm() == 18 ||
                        getPublicKeyAlgorithm() == 19) &&
                        !SBBufferUtils.compareMem(FKey.getCurveOID(), to_key.FKey.getCurveOID()))) {
            result = false;
            return result;
        }

        // Only the public MPI count is walked. A null entry counts as length 0, so two empty
        // entries compare equal.
        int count = SBPGPUtils.algorithmMPIntsPublic(getPublicKeyAlgorithm());
        for (i = 0; i < count; i++) {
            byte[] material = FKey.getKeyMaterial(i);
            int length = material == null ? 0 : material.length;
            byte[] toMaterial = to_key.FKey.getKeyMaterial(i);
            if ((toMaterial == null ? 0 : toMaterial.length) != length || length > 0 &&
                    !SBBufferUtils.compareMem(FKey.getKeyMaterial(i), 0, to_key.FKey.getKeyMaterial(i), 0, length))
            {
                result = false;
                break;
            }
        }

        return result;
    }

    protected void update(TElPGPCustomSecretKey source) {
        // Only the public part is copied from source. syncImplicitProps then refreshes the values
        // derived from it.
        FPublicKey.update(source.FPublicKey);
        syncImplicitProps();
    }

    public final boolean isSigningKey(boolean revOnly) {
        // With no public key attached, the key is reported as neither signing nor encrypting.
        return FPublicKey == null ? false : FPublicKey.isSigningKey(revOnly);
    }

    public final boolean isEncryptingKey(boolean revOnly) {
        return FPublicKey == null ? false : FPublicKey.isEncryptingKey(revOnly);
    }

}
