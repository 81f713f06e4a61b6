package obnorix.SSH.Server;
import org.freepascal.rtl.system;
import obnorix.Base.SBBaseClasses;
import obnorix.Base.SBBufferUtils;
import obnorix.Base.SBDumper;
import obnorix.Base.SBUtils;
import obnorix.Base.TElCPParameters;
import obnorix.Base.TElCustomCryptoProvider;
import obnorix.Base.TElHashFunction;
import obnorix.Base.TMessageDigest256;
import obnorix.Base.TMessageDigest384;
import obnorix.Base.TMessageDigest512;
import obnorix.Base.TSBDumperDetailLevel;
import obnorix.SSH.EElSSHError;
import obnorix.SSH.SBSSHUtils;
import obnorix.SSH.TElSSHClass;
import obnorix.SSH.TElSSHKey;

public class TElSSHServer extends TElSSHClass {
    protected int FUsedServerKeyIndex;

    protected final void ssh2ParseKexECDHInit(byte[] data, int length) {
        try {
            TMessageDigest256 sha256 = new TMessageDigest256();
            TMessageDigest384 sha384 = new TMessageDigest384();
            TMessageDigest512 sha512 = new TMessageDigest512();
            byte[] keyblob = new byte[0];
            byte[] other = new byte[0];
            byte[] q_s = new byte[0];
            byte[] q_c = new byte[0];
            byte[] bbuf = new byte[0];
            byte[] bytes = new byte[0];
            byte[] buf = new byte[0];
            byte[] exchhash = new byte[0];
            byte[] sign = new byte[0];
            // Packet bytes are dumped only when a dumper exists and its level is nonzero.
            if (((SBDumper.dumper() != null) && (SBDumper.dumper().getLevel().fpcOrdinal() != 0))) {
                doDebug("Executing SSH2ParseKexECDHInit", 2);
                SBDumper.dumper().writeBinary(TSBDumperDetailLevel.ddlDebug, (getInternalObjectID()), "SSH", "SBSSHServer", "TElSSHServer", "SSH2ParseKexECDHInit", data, 0, length);
            }
            // Without key storage there is no host key to sign with, so the exchange fails before
            // the packet is read.
            if (!((getKeyStorage() != null))) {
                doError(103);
                closeByError(3, "Key exchange failed");
                return;
            }
            int idx;
            TElSSHKey key;
            try {
                idx = findKeyByAlgorithm(tElSSHClass$PublicKeyAlgorithm$public$getter$1052());
                key = getKeyStorage().getKey(idx);
                // The index is recorded only after getKey succeeds, so a failed lookup leaves the
                // previous value in place.
                FUsedServerKeyIndex = idx;
            } catch (java.lang.Exception e_2) {
                // When the default handler returns true, the exception is rethrown. Otherwise the
                // error is reported, the connection is closed, and the method returns without
                // sending a reply. Each stage below follows the same pattern.
                if (SBBaseClasses.defaultExceptionHandler(e_2, (getInternalObjectID()))) {
                    throw e_2;
                }

                doError(103);
                closeByError(3, "Key exchange failed");
                return;
            }
            try {
                try {
                    // Reading starts at offset 1 of the packet. An empty result fails the index
                    // check below and is reported as an invalid packet.
                    other = SBSSHUtils.readBuffer(data, 1, length);
                    // 0x04 marks an uncompressed point; split it into its two coordinates
                    if (((other[0] & 0xFF) == 4)) {
                        // Each coordinate gets half of what follows the prefix byte. A 65-byte
                        // point leaves 64 bytes, so q_s and q_c get 32 bytes each.
                        q_s = (byte[]) system.fpc_setlength_dynarr_generic(q_s, new byte[((((other != null) ? other.length : 0) - 1) >>> 1)], false, true);
                        q_c = (byte[]) system.fpc_setlength_dynarr_generic(q_c, new byte[((((other != null) ? other.length : 0) - 1) >>> 1)], false, true);
                        SBBufferUtils.sbMove(other, 1, q_s, 0, (((other != null) ? other.length : 0) - 1) >>> 1);
                        SBBufferUtils.sbMove(other, ((((other != null) ? other.length : 0) - 1) >>> 1) + 1, q_c, 0, (((other != null) ? other.length : 0) - 1) >>> 1);
                    } else {
                        throw new EElSSHError("Unsupported key type");
                    }

                } catch (java.lang.Exception e_1) {
                    if (SBBaseClasses.defaultExceptionHandler(e_1, (getInternalObjectID()))) {
                        throw e_1;
                    }

                    doError(6);
                    closeByError(2, "Invalid packet");
                    return;
                }
                keyblob = getKeyBlob(key);
                try {
                    // A key blob that readBuffer rejects is reported as an invalid packet before
                    // any hashing starts.
                    bbuf = SBSSHUtils.readBuffer(keyblob, 0, (((keyblob != null) ? keyblob.length : 0)));
                } catch (java.lang.Exception e_3) {
                    if (SBBaseClasses.defaultExceptionHandler(e_3, (getInternalObjectID()))) {
                        throw e_3;
                    }

                    doError(6);
                    closeByError(2, "Invalid packet");
                    return;
                }
                int hashalg;
                int hsize;
                try {
                    // Both calls run before hashing starts, because hashing reads FECDHParams.Q
                    // and FECDHParams.K.
                    ssh2KexECDHGroupGenerate();
                    ssh2KexECDHPower(q_s, q_c);

                    // choose the exchange hash by key exchange algorithm
                    int alg = FSSH2Params.KexAlgorithm;
                    TElHashFunction hash;
                    // hsize must match the digest that hashalg produces. 28933 goes with 48 bytes
                    // and 28934 with 64 bytes; every other algorithm value falls back to 28932
                    // with 32 bytes.
                    if ((((alg) == 7) || ((alg) == 14))) {
                        hsize = 48;
                        hashalg = 28933;
                    } else if ((((alg) == 8) || ((alg >= 15) && (alg <= 17)))) {
                        hsize = 64;
                        hashalg = 28934;
                    } else {
                        hsize = 32;
                        hashalg = 28932;
                    }
                    hash = new TElHashFunction((hashalg), ((TElCPParameters) (null)), FCryptoProviderManager, ((TElCustomCryptoProvider) (null)));
                    try {
                        // Each exchange-hash field goes in as a 4-byte big-endian length followed
                        // by its bytes. The client hashes the same fields in this same order, so
                        // reordering a field or dropping a prefix makes the signature fail on the
                        // other side.
                        bytes = SBBufferUtils.getByteArrayFromDWordBE(((FHandshakeParams.ClientVersionString != null) ? FHandshakeParams.ClientVersionString.length : 0));
                        hash.update(bytes, 0, 4);
                        hash.update(FHandshakeParams.ClientVersionString, 0, ((FHandshakeParams.ClientVersionString != null) ? FHandshakeParams.ClientVersionString.length : 0));
                        {
                            // The length prefix is released before the variable is reused for the
                            // next field.
                            byte[][] acopy = new byte[1][];
                            system.fpc_initialize_array_dynarr(acopy, 0);
                            acopy[0] = bytes;
                            SBUtils.releaseArray(acopy);
                            bytes = acopy[0];
                        }

                        bytes = SBBufferUtils.getByteArrayFromDWordBE(((FHandshakeParams.ServerVersionString != null) ? FHandshakeParams.ServerVersionString.length : 0));
                        hash.update(bytes, 0, 4);
                        hash.update(FHandshakeParams.ServerVersionString, 0, ((FHandshakeParams.ServerVersionString != null) ? FHandshakeParams.ServerVersionString.length : 0));
                        {
                            byte[][] acopy = new byte[1][];
                            system.fpc_initialize_array_dynarr(acopy, 0);
                            acopy[0] = bytes;
                            SBUtils.releaseArray(acopy);
                            bytes = acopy[0];
                        }

                        bytes = SBBufferUtils.getByteArrayFromDWordBE(((FHandshakeParams.ClientKexInit != null) ? FHandshakeParams.ClientKexInit.length : 0));
                        hash.update(bytes, 0, 4);
                        hash.update(FHandshakeParams.ClientKexInit, 0, ((FHandshakeParams.ClientKexInit != null) ? FHandshakeParams.ClientKexInit.length : 0));
                        {
                            byte[][] acopy = new byte[1][];
                            system.fpc_initialize_array_dynarr(acopy, 0);
                            acopy[0] = bytes;
                            SBUtils.releaseArray(acopy);
                            bytes = acopy[0];
                        }

                        bytes = SBBufferUtils.getByteArrayFromDWordBE(((FHandshakeParams.ServerKexInit != null) ? FHandshakeParams.ServerKexInit.length : 0));
                        hash.update(bytes, 0, 4);
                        hash.update(FHandshakeParams.ServerKexInit, 0, ((FHandshakeParams.ServerKexInit != null) ? FHandshakeParams.ServerKexInit.length : 0));
                        {
                            byte[][] acopy = new byte[1][];
                            system.fpc_initialize_array_dynarr(acopy, 0);
                            acopy[0] = bytes;
                            SBUtils.releaseArray(acopy);
                            bytes = acopy[0];
                        }

                        bytes = SBBufferUtils.getByteArrayFromDWordBE((((keyblob != null) ? keyblob.length : 0)));
                        hash.update(bytes, 0, 4);
                        hash.update(keyblob, 0, (((keyblob != null) ? keyblob.length : 0)));
                        {
                            byte[][] acopy = new byte[1][];
                            system.fpc_initialize_array_dynarr(acopy, 0);
                            acopy[0] = bytes;
                            SBUtils.releaseArray(acopy);
                            bytes = acopy[0];
                        }

                        // The client's point is hashed exactly as received, with its leading 0x04,
                        // not as the split coordinates.
                        bytes = SBBufferUtils.getByteArrayFromDWordBE(((other != null) ? other.length : 0));
                        hash.update(bytes, 0, 4);
                        hash.update(other, 0, ((other != null) ? other.length : 0));
                        {
                            byte[][] acopy = new byte[1][];
                            system.fpc_initialize_array_dynarr(acopy, 0);
                            acopy[0] = bytes;
                            SBUtils.releaseArray(acopy);
                            bytes = acopy[0];
                        }

                        bytes = SBBufferUtils.getByteArrayFromDWordBE(((FECDHParams.Q != null) ? FECDHParams.Q.length : 0));
                        hash.update(bytes, 0, 4);
                        hash.update(FECDHParams.Q, 0, ((FECDHParams.Q != null) ? FECDHParams.Q.length : 0));
                        {
                            byte[][] acopy = new byte[1][];
                            system.fpc_initialize_array_dynarr(acopy, 0);
                            acopy[0] = bytes;
                            SBUtils.releaseArray(acopy);
                            bytes = acopy[0];
                        }

                        // K is hashed as an SSH mpint, not with a plain length prefix, and that
                        // encoded form is also what is passed to key derivation below.
                        bytes = SBSSHUtils.writeSSH2MPInt(FECDHParams.K, ((FECDHParams.K != null) ? FECDHParams.K.length : 0));
                        hash.update(bytes, 0, (((bytes != null) ? bytes.length : 0)));
                        buf = hash.finish();
                        // This switch uses the same hashalg values as the hsize choice above.
                        // Offset 0 fills the 48-byte digest, offset 1 the 64-byte one, and
                        // anything else the 32-byte one.
                        if ((hashalg >= 28933)) {
                            switch ((hashalg - 28933)) {
                                case 0:
                                    SBBufferUtils.byteArrayToDigest384(buf, 0, sha384);
                                    break;
                                case 1:
                                    SBBufferUtils.byteArrayToDigest512(buf, 0, sha512);
                                    break;
                                default:
                                    SBBufferUtils.byteArrayToDigest256(buf, 0, sha256);
                                    break;
                            }
                        } else {
                            SBBufferUtils.byteArrayToDigest256(buf, 0, sha256);
                        }
                    } finally {
                        {
                            // The hash object is freed here on both the normal and the exception
                            // path.
                            Object[] vars = new Object[1];
                            try {
                                {
                                    vars[0] = hash;
                                    SBUtils.freeAndNil(vars);
                                    hash = ((TElHashFunction) (vars[0]));
                                }

                            } finally {
                            }

                        }

                    }
                } catch (java.lang.Exception e_4) {
                    if (SBBaseClasses.defaultExceptionHandler(e_4, (getInternalObjectID()))) {
                        throw e_4;
                    }

                    doError(103);
                    closeByError(3, "Key exchange failed");
                    return;
                }

                // SessionID is left untouched only when the state ordinal is 1. In every other
                // state it is resized to hsize and overwritten with this exchange hash.
                switch (FSSH2State.fpcOrdinal()) {
                    case 1:
                        break;
                    default:
                        FSSH2Params.SessionID = (byte[]) system.fpc_setlength_dynarr_generic(FSSH2Params.SessionID, new byte[hsize], false, true);
                        break;
                }
                exchhash = (byte[]) system.fpc_setlength_dynarr_generic(exchhash, new byte[hsize], false, true);
                switch ((hashalg)) {
                    case 28933:
                        if ((FSSH2State.fpcOrdinal() != 1)) {
                            SBBufferUtils.sbMove(SBBufferUtils.digestToByteArray384(sha384), 0, FSSH2Params.SessionID, 0, hsize);
                        }

                        SBBufferUtils.sbMove(SBBufferUtils.digestToByteArray384(sha384), 0, exchhash, 0, hsize);
                        ssh2GenerateKeys(bytes, SBBufferUtils.digestToByteArray384(sha384), hsize);
                        break;
                    case 28934:
                        if ((FSSH2State.fpcOrdinal() != 1)) {
                            SBBufferUtils.sbMove(SBBufferUtils.digestToByteArray512(sha512), 0, FSSH2Params.SessionID, 0, hsize);
                        }

                        SBBufferUtils.sbMove(SBBufferUtils.digestToByteArray512(sha512), 0, exchhash, 0, hsize);
                        ssh2GenerateKeys(bytes, SBBufferUtils.digestToByteArray512(sha512), hsize);
                        break;
                    default:
                        if ((FSSH2State.fpcOrdinal() != 1)) {
                            SBBufferUtils.sbMove(SBBufferUtils.digestToByteArray256(sha256), 0, FSSH2Params.SessionID, 0, hsize);
                        }

                        SBBufferUtils.sbMove(SBBufferUtils.digestToByteArray256(sha256), 0, exchhash, 0, hsize);
                        ssh2GenerateKeys(bytes, SBBufferUtils.digestToByteArray256(sha256), hsize);
                        break;
                }
                // The signature uses the key index chosen at the start, so it matches the key blob
                // sent in the reply.
                sign = ssh2CalculateSignature(exchhash, idx);
                ssh2SendKexECDHReply(getKeyBlob(key), sign, 31);
            } finally {
                // release the temporary buffers
                {
                    // This block runs on every exit, including the early returns after an error,
                    // so each temporary buffer is released however the method ends.
                    byte[][] acopy = new byte[1][];
                    system.fpc_initialize_array_dynarr(acopy, 0);
                    acopy[0] = keyblob;
                    SBUtils.releaseArray(acopy);
                    keyblob = acopy[0];
                }

                {
                    byte[][] acopy = new byte[1][];
                    system.fpc_initialize_array_dynarr(acopy, 0);
                    acopy[0] = other;
                    SBUtils.releaseArray(acopy);
                    other = acopy[0];
                }

                {
                    byte[][] acopy = new byte[1][];
                    system.fpc_initialize_array_dynarr(acopy, 0);
                    acopy[0] = q_s;
                    SBUtils.releaseArray(acopy);
                    q_s = acopy[0];
                }

                {
                    byte[][] acopy = new byte[1][];
                    system.fpc_initialize_array_dynarr(acopy, 0);
                    acopy[0] = q_c;
                    SBUtils.releaseArray(acopy);
                    q_c = acopy[0];
                }

                {
                    byte[][] acopy = new byte[1][];
                    system.fpc_initialize_array_dynarr(acopy, 0);
                    acopy[0] = bytes;
                    SBUtils.releaseArray(acopy);
                    bytes = acopy[0];
                }

                {
                    byte[][] acopy = new byte[1][];
                    system.fpc_initialize_array_dynarr(acopy, 0);
                    acopy[0] = bbuf;
                    SBUtils.releaseArray(acopy);
                    bbuf = acopy[0];
                }

                {
                    byte[][] acopy = new byte[1][];
                    system.fpc_initialize_array_dynarr(acopy, 0);
                    acopy[0] = buf;
                    SBUtils.releaseArray(acopy);
                    buf = acopy[0];
                }

                {
                    byte[][] acopy = new byte[1][];
                    system.fpc_initialize_array_dynarr(acopy, 0);
                    acopy[0] = exchhash;
                    SBUtils.releaseArray(acopy);
                    exchhash = acopy[0];
                }

                {
                    byte[][] acopy = new byte[1][];
                    system.fpc_initialize_array_dynarr(acopy, 0);
                    acopy[0] = sign;
                    SBUtils.releaseArray(acopy);
                    sign = acopy[0];
                }

            }
        } catch (Throwable undeclared$) {
            throw rethrow$(undeclared$);
        }

    }

}
