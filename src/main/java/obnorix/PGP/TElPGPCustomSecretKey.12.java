package obnorix.PGP;

import org.freepascal.rtl.TObject;
import org.freepascal.rtl.system;
import obnorix.Base.SBBufferUtils;
import obnorix.Base.SBUtils;
import obnorix.Base.TElHashFunction;

/**
 * Secret-key side of OpenPGP signing. Each signing method serializes the packets to be signed into
 * FPacketData, feeds them to a hash, and then finishes with the sign(Hash, ...) overload.
 */
public class TElPGPCustomSecretKey extends TObject {
    /**
     * Collection buffer for the redirected saves. It is reset to empty before and after each use,
     * so no bytes carry over between calls.
     */
    byte[] FPacketData;
    /**
     * Every signing method checks this first and throws EElPGPKeyException while it is false.
     */
    boolean FReadOnly;

    /**
     * Certifies User on Key. The key packet and the user packet are hashed, then signed with the
     * class chosen by CertType and the version from calculateSignatureVersion.
     */
    public final void sign(TElPGPPublicKey Key, TElPGPCustomUser User, TElPGPSignature Signature, int CertType) {
        TSBPGPWriteEvent LocalWriteHandler = new TSBPGPWriteEvent();
        if (!FReadOnly)
            throw new EElPGPKeyException("Key data not set");

        byte SgnClass;
        TElHashFunction Hash = null;
        // CertType 0 to 3 maps to the OpenPGP certification classes 0x10 to 0x13. Any other value
        // is rejected before Signature is modified at all.
        switch (CertType) {
            case 0:
                SgnClass = 0x10;
                break;
            case 1:
                SgnClass = 0x11;
                break;
            case 2:
                SgnClass = 0x12;
                break;
            case 3:
                SgnClass = 0x13;
                break;
            default:
                throw new EElPGPInvalidArgException("Invalid parameter: CertType");
        }

        Signature.setVersion((byte)(calculateSignatureVersion(Signature) & 0xFF));
        Signature.FSignature.setSignatureClass((byte)(SgnClass & 0xFF));
        Signature.setHashAlgorithm(calculateSignatureHashAlgorithm(Signature));
        // The lock is held only while FPacketData serves as the buffer for the write callbacks.
        // The finally block releases it even when a save or a wrong User type throws.
        acquireLock();
        try {
            if (((Signature.getVersion() & 0xFF) == 4) || ((Signature.getVersion() & 0xFF) == 5) || ((Signature.getVersion() & 0xFF) == 6)) {
                TElHashFunction[] tmpHash = new TElHashFunction[1];
                SBPGPMD.mdInitialize(tmpHash, Signature.getHashAlgorithm());
                Hash = tmpHash[0];
                FPacketData = new byte[0];
                // For version 6 the salt is copied to the front of the buffer, so it is hashed
                // before the key. A null salt leaves the prefix empty.
                if (Signature.getVersion() == 6) {
                    FPacketData = (byte[]) system.fpc_setlength_dynarr_generic(FPacketData, new byte[((Signature.getSalt() != null) ? Signature.getSalt().length : 0)], false, true);
                    SBBufferUtils.sbMove(Signature.getSalt(), 0, FPacketData, 0, ((Signature.getSalt() != null) ? Signature.getSalt().length : 0));
                }

                // The entities are saved through writePacketData, which collects their bytes in FPacketData
                TElPGPEntity Entity = Key.FKey;
                // Stores the entity's current write handler in LocalWriteHandler so it can be
                // restored after the redirected save. The same holder is reused for every entity
                // saved below.
                Entity.getOnWrite().fpcDeepCopy(LocalWriteHandler);
                try {
                    TSBPGPWriteEvent t;
                    Entity.setOnWrite(t= new TSBPGPWriteEvent(this, "writePacketData", 
                        new Class[] { TObject.class, 
                            TObject.class, 
                            Class.forName("[B"), 
                            Integer.TYPE, 
                            Integer.TYPE }));

                } catch(ClassNotFoundException ee) {
                    throw rethrow$(ee);
                }
                // Write flags are 3 only for this save and return to 0 straight after. Later saves
                // of the entity elsewhere then use the default flags.
                Entity.setWriteFlags(3);
                Entity.save(null, null);
                Entity.setWriteFlags(0);
                Entity.setOnWrite(LocalWriteHandler);

                TElPGPEntity UEntity = null;
                if (User instanceof TElPGPUserID)
                    UEntity = ((TElPGPUserID)User).FPacket;
                else if (User instanceof TElPGPUserAttr)
                    UEntity = ((TElPGPUserAttr)User).FPacket;
                else
                    throw new EElPGPUserException("Invalid parameter: User");
                UEntity.getOnWrite().fpcDeepCopy(LocalWriteHandler);
                try {
                    TSBPGPWriteEvent t;
                    UEntity.setOnWrite(t= new TSBPGPWriteEvent(this, "writePacketData", 
                        new Class[] { TObject.class, 
                            TObject.class, 
                            Class.forName("[B"), 
                            Integer.TYPE, 
                            Integer.TYPE }));

                } catch(ClassNotFoundException ee) {
                    throw rethrow$(ee);
                }
                UEntity.setWriteFlags(3);
                UEntity.save(null, null);
                UEntity.setWriteFlags(0);
                UEntity.setOnWrite(LocalWriteHandler);
                // The key and user bytes go into the hash as one block after both saves. The order
                // of the saves therefore fixes the hash input: salt (version 6 only), key packet,
                // then user packet.
                Hash.update(FPacketData, 0, (FPacketData != null) ? FPacketData.length : 0);
                FPacketData = new byte[0];
            } else if ((Signature.getVersion() & 0xFF) == 3) {
                TElHashFunction[] tmpHash = new TElHashFunction[1];
                SBPGPMD.mdInitialize(tmpHash, Signature.getHashAlgorithm());
                Hash = tmpHash[0];
                FPacketData = new byte[0];
                TElPGPEntity Entity = Key.FKey;
                Entity.getOnWrite().fpcDeepCopy(LocalWriteHandler);
                try {
                    TSBPGPWriteEvent t;
                    Entity.setOnWrite(t= new TSBPGPWriteEvent(this, "writePacketData", 
                        new Class[] { TObject.class, 
                            TObject.class, 
                            Class.forName("[B"), 
                            Integer.TYPE, 
                            Integer.TYPE }));

                } catch(ClassNotFoundException ee) {
                    throw rethrow$(ee);
                }
                Entity.setWriteFlags(3);
                Entity.save(null, null);
                Entity.setWriteFlags(0);
                Entity.setOnWrite(LocalWriteHandler);

                TElPGPEntity UEntity = null;
                // In version 3 certification only a user ID is accepted. A user attribute raises
                // EElPGPUserException here, while the version 4 to 6 path accepts both.
                if (User instanceof TElPGPUserID)
                    UEntity = ((TElPGPUserID)User).FPacket;
                else
                    throw new EElPGPUserException("Invalid parameter: User");
                UEntity.getOnWrite().fpcDeepCopy(LocalWriteHandler);
                try {
                    TSBPGPWriteEvent t;
                    UEntity.setOnWrite(t= new TSBPGPWriteEvent(this, "writePacketData", 
                        new Class[] { TObject.class, 
                            TObject.class, 
                            Class.forName("[B"), 
                            Integer.TYPE, 
                            Integer.TYPE }));

                } catch(ClassNotFoundException ee) {
                    throw rethrow$(ee);
                }
                // Version 3 writes the user packet with flag 1 instead of 3, so the bytes hashed
                // here are not in the form used by the version 4 to 6 path.
                UEntity.setWriteFlags(1);
                UEntity.save(null, null);
                UEntity.setWriteFlags(0);
                UEntity.setOnWrite(LocalWriteHandler);
                Hash.update(FPacketData, 0, (FPacketData != null) ? FPacketData.length : 0);
                FPacketData = new byte[0];
            }
        } finally {
            releaseLock();
        }

        // The user is marked read-only only after its packet has been hashed and the lock
        // released.
        User.FReadOnly = true;
        // Final signing runs outside the lock in this method. If the version was not 3 to 6,
        // nothing was hashed and Hash is still null.
        sign(Hash, Signature, SBUtils.emptyArray(), 255);
    }

    /**
     * Revokes the key itself with class 0x30. The key packet is hashed, a reason subpacket is
     * ensured, and when Target is given, a target subpacket carrying a digest of Target is filled
     * in. ClassNotFoundException is declared here instead of being rethrown.
     */
    public final void directRevoke(TElPGPCustomPublicKey Key, TElPGPSignature Signature, TElPGPSignature Target) throws ClassNotFoundException {
        TSBPGPWriteEvent LocalWriteHandler = new TSBPGPWriteEvent();
        if (!FReadOnly)
            throw new EElPGPKeyException("Key data not set");

        // The version is taken from the key, not from calculateSignatureVersion.
        Signature.setVersion((byte)(Key.getVersion() & 0xFF));
        Signature.FSignature.setSignatureClass((byte)0x30);
        Signature.setHashAlgorithm(calculateSignatureHashAlgorithm(Signature));
        TElHashFunction[] tmpHash = new TElHashFunction[1];
        SBPGPMD.mdInitialize(tmpHash, Signature.getHashAlgorithm());
        TElHashFunction Hash = tmpHash[0];
        acquireLock();
        try {
            FPacketData = new byte[0];
            if (Signature.getVersion() == 6) {
                FPacketData = (byte[]) system.fpc_setlength_dynarr_generic(FPacketData, new byte[((Signature.getSalt() != null) ? Signature.getSalt().length : 0)], false, true);
                SBBufferUtils.sbMove(Signature.getSalt(), 0, FPacketData, 0, ((Signature.getSalt() != null) ? Signature.getSalt().length : 0));
            }

            TElPGPEntity Entity = Key.FKey;
            Entity.getOnWrite().fpcDeepCopy(LocalWriteHandler);
            TSBPGPWriteEvent t;
            Entity.setOnWrite(t= new TSBPGPWriteEvent(this, "writePacketData", 
                new Class[] { TObject.class, 
                    TObject.class, 
                    Class.forName("[B"), 
                    Integer.TYPE, 
                    Integer.TYPE }));

            Entity.setWriteFlags(3);
            Entity.save(null, null);
            Entity.setWriteFlags(0);
            Entity.setOnWrite(LocalWriteHandler);
            Hash.update(FPacketData, 0, (FPacketData != null) ? FPacketData.length : 0);
            FPacketData = new byte[0];
            // The reason subpacket is handled after the key bytes have been hashed. When none
            // exists, a default with reason 0 and an empty comment is created.
            TElPGPSignatureSubpacket Subpacket = Signature.getExtensionByType(TSBPGPSignatureExtension.seReasonForRevocation, 0);
            if (Subpacket == null) {
                Signature.addExtension(TSBPGPSignatureExtension.seReasonForRevocation, true, false);
                Subpacket = Signature.getExtensionByType(TSBPGPSignatureExtension.seReasonForRevocation, 0);
                ((TElPGPReasonForRevocationSignatureSubpacket)Subpacket).setComment("");
                ((TElPGPReasonForRevocationSignatureSubpacket)Subpacket).setReason(0);
                Signature.FSignature.getSubpackets().add(Subpacket);
            }

            // The target signature's bytes are collected in the emptied buffer and digested
            // separately with mdHash. They never reach Hash.
            if (Target != null) {
                if (Signature.getExtensionCount(TSBPGPSignatureExtension.seTarget) == 0)
                    Signature.addExtension(TSBPGPSignatureExtension.seTarget, true, false);
                // Only the first target subpacket is filled, and an existing one is overwritten.
                // The algorithm ID 8 set as its hash algorithm must match the ID passed to mdHash
                // below.
                Subpacket = Signature.getExtensionByType(TSBPGPSignatureExtension.seTarget, 0);
                ((TElPGPTargetSignatureSubpacket)Subpacket).setPublicKeyAlgorithm((byte)(Target.FSignature.getPublicKeyAlgorithm() & 0xFF));
                ((TElPGPTargetSignatureSubpacket)Subpacket).setHashAlgorithm((byte)8);
                Entity = Target.FSignature;
                TSBPGPWriteEvent t1;
                Entity.setOnWrite(t1= new TSBPGPWriteEvent(this, "writePacketData", 
                    new Class[] { TObject.class, 
                        TObject.class, 
                        Class.forName("[B"), 
                        Integer.TYPE, 
                        Integer.TYPE }));

                Target.FSignature.setWriteFlags(3);
                Target.FSignature.save(null, null);
                Target.FSignature.setWriteFlags(0);
                Target.FSignature.setOnWrite(LocalWriteHandler);
                ((TElPGPTargetSignatureSubpacket)Subpacket).setHash(SBPGPMD.mdHash(8, FPacketData, ((FPacketData != null) ? FPacketData.length : 0)));
                FPacketData = new byte[0];
            }
        } finally {
            releaseLock();
        }

        // Final signing runs after the lock is released.
        sign(Hash, Signature, SBUtils.emptyArray(), 255);
    }

    /**
     * Direct-key signature (class 0x1F) over the key packet alone. The version comes from Key.
     */
    public final void directSign(TElPGPCustomPublicKey Key, TElPGPSignature Signature) {
        TSBPGPWriteEvent LocalWriteHandler = new TSBPGPWriteEvent();
        if (!FReadOnly)
            throw new EElPGPKeyException("Key data not set");

        Signature.setVersion((byte)(Key.getVersion() & 0xFF));
        Signature.FSignature.setSignatureClass((byte)0x1F);
        Signature.setHashAlgorithm(calculateSignatureHashAlgorithm(Signature));
        TElHashFunction[] tmpHash = new TElHashFunction[1];
        SBPGPMD.mdInitialize(tmpHash, Signature.getHashAlgorithm());
        TElHashFunction Hash = tmpHash[0];
        acquireLock();
        try {
            FPacketData = new byte[0];
            if (Signature.getVersion() == 6) {
                FPacketData = (byte[]) system.fpc_setlength_dynarr_generic(FPacketData, new byte[((Signature.getSalt() != null) ? Signature.getSalt().length : 0)], false, true);
                SBBufferUtils.sbMove(Signature.getSalt(), 0, FPacketData, 0, ((Signature.getSalt() != null) ? Signature.getSalt().length : 0));
            }

            TElPGPEntity Entity = Key.FKey;
            Entity.getOnWrite().fpcDeepCopy(LocalWriteHandler);
            try {
                TSBPGPWriteEvent t;
                Entity.setOnWrite(t= new TSBPGPWriteEvent(this, "writePacketData", 
                new Class[] { TObject.class, 
                    TObject.class, 
                    Class.forName("[B"), 
                    Integer.TYPE, 
                    Integer.TYPE }));
                
            } catch(ClassNotFoundException ee) {
                throw rethrow$(ee);
            }
            Entity.setWriteFlags(3);
            Entity.save(null, null);
            Entity.setWriteFlags(0);
            Entity.setOnWrite(LocalWriteHandler);
            Hash.update(FPacketData, 0, (FPacketData != null) ? FPacketData.length : 0);
            FPacketData = new byte[0];
        } finally {
            releaseLock();
        }

        // Final signing runs after the lock is released.
        sign(Hash, Signature, SBUtils.emptyArray(), 255);
    }

    /**
     * Revokes a certification of User on Key with class 0x30. The hash input matches sign; for
     * versions 4 to 6 the reason and target subpackets are also prepared.
     */
    public final void revoke(TElPGPPublicKey Key, TElPGPCustomUser User, TElPGPSignature Signature, TElPGPSignature Target) {
        TSBPGPWriteEvent LocalWriteHandler = new TSBPGPWriteEvent();
        TElHashFunction Hash = null;
        if (!FReadOnly)
            throw new EElPGPKeyException("Key data not set");
        acquireLock();
        try {
            // Unlike sign, the version and hash setup and the final signing all run while the lock
            // is held.
            Signature.setVersion((byte)(calculateSignatureVersion(Signature) & 0xFF));
            Signature.FSignature.setSignatureClass((byte)0x30);
            Signature.setHashAlgorithm(calculateSignatureHashAlgorithm(Signature));
            if ((Signature.getVersion() & 0xFF) == 4 || (Signature.getVersion() & 0xFF) == 5 || (Signature.getVersion() & 0xFF) == 6) {
                TElHashFunction[] tmpHash = new TElHashFunction[1];
                SBPGPMD.mdInitialize(tmpHash, Signature.getHashAlgorithm());
                Hash = tmpHash[0];
                FPacketData = new byte[0];
                if (Signature.getVersion() == 6) {
                    FPacketData = (byte[]) system.fpc_setlength_dynarr_generic(FPacketData, new byte[((Signature.getSalt() != null) ? Signature.getSalt().length : 0)], false, true);
                    SBBufferUtils.sbMove(Signature.getSalt(), 0, FPacketData, 0, ((Signature.getSalt() != null) ? Signature.getSalt().length : 0));
                }

                TElPGPEntity Entity = Key.FKey;
                Entity.getOnWrite().fpcDeepCopy(LocalWriteHandler);
                try {
                    TSBPGPWriteEvent t;
                    Entity.setOnWrite(t= new TSBPGPWriteEvent(this, "writePacketData", 
                        new Class[] { TObject.class,
                            TObject.class,
                            Class.forName("[B"),
                            Integer.TYPE,
                            Integer.TYPE }));

                } catch(ClassNotFoundException ee) {
                    throw rethrow$(ee);
                }
                Entity.setWriteFlags(3);
                Entity.save(null, null);
                Entity.setWriteFlags(0);
                Entity.setOnWrite(LocalWriteHandler);

                TElPGPEntity UEntity = null;
                if (User instanceof TElPGPUserID)
                    UEntity = ((TElPGPUserID)User).FPacket;
                else if (User instanceof TElPGPUserAttr)
                    UEntity = ((TElPGPUserAttr)User).FPacket;
                else
                    throw new EElPGPUserException("Invalid parameter: User");
                UEntity.getOnWrite().fpcDeepCopy(LocalWriteHandler);
                try {
                    TSBPGPWriteEvent t;
                    UEntity.setOnWrite(t= new TSBPGPWriteEvent(this, "writePacketData", 
                        new Class[] { TObject.class,
                            TObject.class,
                            Class.forName("[B"),
                            Integer.TYPE,
                            Integer.TYPE }));

                } catch(ClassNotFoundException ee) {
                    throw rethrow$(ee);
                }
                UEntity.setWriteFlags(3);
                UEntity.save(null, null);
                UEntity.setWriteFlags(0);
                UEntity.setOnWrite(LocalWriteHandler);
                Hash.update(FPacketData, 0, (FPacketData != null) ? FPacketData.length : 0);
                FPacketData = new byte[0];

                TElPGPSignatureSubpacket Subpacket = Signature.getExtensionByType(TSBPGPSignatureExtension.seReasonForRevocation, 0);
                if (Subpacket == null) {
                    // The new reason subpacket is fetched through the index returned by
                    // addExtension, not looked up by type.
                    Subpacket = Signature.getExtensions(Signature.addExtension(TSBPGPSignatureExtension.seReasonForRevocation, true, false));
                    ((TElPGPReasonForRevocationSignatureSubpacket)Subpacket).setComment("");
                    ((TElPGPReasonForRevocationSignatureSubpacket)Subpacket).setReason(0);
                }

                // The target digest is computed from a separate buffer after the main hash input
                // is complete, so it does not change Hash.
                if (Target != null) {
                    if (Signature.getExtensionCount(TSBPGPSignatureExtension.seTarget) == 0)
                        Signature.addExtension(TSBPGPSignatureExtension.seTarget, true, false);
                    Subpacket = Signature.getExtensionByType(TSBPGPSignatureExtension.seTarget, 0);
                    ((TElPGPTargetSignatureSubpacket)Subpacket).setPublicKeyAlgorithm((byte)(Target.FSignature.getPublicKeyAlgorithm() & 0xFF));
                    ((TElPGPTargetSignatureSubpacket)Subpacket).setHashAlgorithm((byte)8);
                    TElPGPEntity TEntity = Target.FSignature;
                    try {
                        TSBPGPWriteEvent t;
                        TEntity.setOnWrite(t= new TSBPGPWriteEvent(this, "writePacketData", 
                            new Class[] { TObject.class,
                                TObject.class,
                                Class.forName("[B"),
                                Integer.TYPE,
                                Integer.TYPE }));

                    } catch(ClassNotFoundException ee) {
                        throw rethrow$(ee);
                    }
                    Target.FSignature.setWriteFlags(3);
                    Target.FSignature.save(null, null);
                    Target.FSignature.setWriteFlags(0);
                    Target.FSignature.setOnWrite(LocalWriteHandler);
                    ((TElPGPTargetSignatureSubpacket)Subpacket).setHash(SBPGPMD.mdHash(8, FPacketData, ((FPacketData != null) ? FPacketData.length : 0)));
                    FPacketData = new byte[0];
                }
            } else if ((Signature.getVersion() & 0xFF) == 3) {
                TElHashFunction[] tmpHash = new TElHashFunction[1];
                SBPGPMD.mdInitialize(tmpHash, Signature.getHashAlgorithm());
                Hash = tmpHash[0];
                FPacketData = new byte[0];
                TElPGPEntity Entity = Key.FKey;
                Entity.getOnWrite().fpcDeepCopy(LocalWriteHandler);
                try {
                    TSBPGPWriteEvent t;
                    Entity.setOnWrite(t= new TSBPGPWriteEvent(this, "writePacketData", 
                        new Class[] { TObject.class,
                            TObject.class,
                            Class.forName("[B"),
                            Integer.TYPE,
                            Integer.TYPE }));

                } catch(ClassNotFoundException ee) {
                    throw rethrow$(ee);
                }
                Entity.setWriteFlags(3);
                Entity.save(null, null);
                Entity.setWriteFlags(0);
                Entity.setOnWrite(LocalWriteHandler);

                // Here version 3 accepts a user attribute as well as a user ID.
                TElPGPEntity UEntity = null;
                if (User instanceof TElPGPUserID) {
                    UEntity = ((TElPGPUserID)User).FPacket;
                } else if (User instanceof TElPGPUserAttr) {
                    UEntity = ((TElPGPUserAttr)User).FPacket;
                } else {
                    throw new EElPGPUserException("Invalid parameter: User");
                }

                UEntity.getOnWrite().fpcDeepCopy(LocalWriteHandler);
                try {
                    TSBPGPWriteEvent t;
                    UEntity.setOnWrite(t= new TSBPGPWriteEvent(this, "writePacketData", 
                        new Class[] { TObject.class,
                            TObject.class,
                            Class.forName("[B"),
                            Integer.TYPE,
                            Integer.TYPE }));

                } catch(ClassNotFoundException ee) {
                    throw rethrow$(ee);
                }
                // Flag 1 for the user packet, as in version 3 certification.
                UEntity.setWriteFlags(1);
                UEntity.save(null, null);
                UEntity.setWriteFlags(0);
                UEntity.setOnWrite(LocalWriteHandler);
                Hash.update(FPacketData, 0, (FPacketData != null) ? FPacketData.length : 0);
                FPacketData = new byte[0];
            }

            // The lock stays held until the signature is finished. If the version was not 3 to 6,
            // Hash is null at this point.
            sign(Hash, Signature, SBUtils.emptyArray(), 255);
        } finally {
            releaseLock();
        }
    }
}
