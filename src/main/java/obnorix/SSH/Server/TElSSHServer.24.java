package obnorix.SSH.Server;
import org.freepascal.rtl.system;
import obnorix.Base.SBBaseClasses;
import obnorix.Base.SBBufferUtils;
import obnorix.Base.SBDSA;
import obnorix.Base.SBDumper;
import obnorix.Base.SBStrUtils;
import obnorix.Base.SBUtils;
import obnorix.Base.TByteArrayConst;
import obnorix.Base.TElDSAKeyMaterial;
import obnorix.Base.TElDSAPublicKeyCrypto;
import obnorix.Base.TElECDSAPublicKeyCrypto;
import obnorix.Base.TElECKeyMaterial;
import obnorix.Base.TElEdDSAKeyMaterial;
import obnorix.Base.TElEdDSAPublicKeyCrypto;
import obnorix.Base.TElPublicKeyCrypto;
import obnorix.Base.TElRSAKeyMaterial;
import obnorix.Base.TElRSAPublicKeyCrypto;
import obnorix.Base.TElX509Certificate;
import obnorix.Base.TSBBoolean;
import obnorix.Base.TSBDumperDetailLevel;
import obnorix.Base.TSBEdDSAAlgorithmVariant;
import obnorix.SSH.EElSSHError;
import obnorix.SSH.SBSSHConstants;
import obnorix.SSH.SBSSHUtils;
import obnorix.SSH.TElSSHAuthHandler;
import obnorix.SSH.TElSSHClass;

public class TElSSHServer extends TElSSHClass {

    /**
     * Checks a client's SSH2 userauth signature against the key blob it sent. It picks the check
     * by the key type at the start of the blob and returns true only when a verify call reports
     * success. Any exception turns the result into false and is rethrown only when the default
     * exception handler asks for it.
     */
    protected final boolean ssh2ValidateUserauthSignature(byte[] username, byte[] serviceName, byte[] algName, byte[] keyBlob, byte[] signature, byte[] clientUsername, byte[] clientHostname, boolean publicKeyAuth) {
        boolean result = false;
        TSBBoolean tsbb = new TSBBoolean();
        // The nested state object carries the parameters into the calculateHash helpers, which
        // build the data each branch verifies. Every field must be assigned before the first
        // helper call in the handler loop.
        $SBSSHServer$$_fpc_nestedvars$579 state = new $SBSSHServer$$_fpc_nestedvars$579();
        state.$hiddenSrc = new byte[0];

        byte[] p = new byte[0];
        byte[] q = new byte[0];
        byte[] g = new byte[0];
        byte[] y = new byte[0];
        byte[] r = new byte[0];
        byte[] s = new byte[0];
        byte[] e = new byte[0];
        byte[] n = new byte[0];
        byte[] hash = new byte[0];
        // Holds the key type read from the key blob first, later the parts of the signature
        byte[] buffer = new byte[0];

        state.ClientUsername = clientUsername;
        state.ClientHostname = clientHostname;
        state.KeyBlob = keyBlob;
        state.AlgName = algName;
        state.PublicKeyAuth = publicKeyAuth;
        state.ServiceName = serviceName;
        state.Username = username;
        state.$self = this;

        if ((SBDumper.dumper() != null) && (SBDumper.dumper().getLevel().fpcOrdinal() != 0)) {
            SBDumper.dumper().writeString(TSBDumperDetailLevel.ddlTrace, getInternalObjectID(), "SSH", "SBSSHServer", "TElSSHServer", "SSH2ValidateUserauthSignature", "");
        }
        // A null key blob is treated as zero length, so the reads below see an empty source
        // instead of dereferencing null.
        int keyBlobLen = (state.KeyBlob != null) ? state.KeyBlob.length : 0;

        try {
            try {
                buffer = SBSSHUtils.readBuffer(state.KeyBlob, 0, keyBlobLen);

                // rsa-sha2-* algorithms are used with ssh-rsa keys
                byte[] altAlgName;
                // The key type in the blob must equal the algorithm name the client sent. The one
                // exception is that an rsa-sha2-* algorithm name may also pair with an ssh-rsa
                // key.
                if (SBBufferUtils.compareContent(state.AlgName, SBSSHConstants.SSH_RSA_SHA256_ID)
                        || SBBufferUtils.compareContent(state.AlgName, SBSSHConstants.SSH_RSA_SHA512_ID)) {
                    altAlgName = SBSSHConstants.SSH_RSA_ID;
                } else {
                    altAlgName = SBUtils.emptyArray();
                }

                if (!SBBufferUtils.compareContent(buffer, state.AlgName) && !SBBufferUtils.compareContent(buffer, altAlgName)) {
                    $ssh2ValidateUserauthSignature$2129$raiseInvalidKeyException(state);
                }

                // This is the offset just past the length-prefixed key type in the blob, where the
                // key fields start. For example, a 7-byte type name gives 4 + 7 = 11.
                int pos = ((buffer != null) ? buffer.length : 0) + 4;

                // The registered authentication handlers get the first chance to validate the signature
                boolean handled = false;
                // getAuthHandler is asked for increasing indexes until it returns null or one
                // handler reports the signature as handled. Handlers are tried in index order, and
                // the first one that handles the signature decides the result.
                int handlerIndex = 0;
                TElSSHAuthHandler authHandler;
                do {
                    authHandler = getAuthHandler(handlerIndex);
                    handlerIndex++;
                    if (authHandler != null) {
                        // The hash is recomputed for every handler that is asked, before that
                        // handler sees it.
                        handled = authHandler.serverValidateClientSignature(buffer, state.KeyBlob, signature,
                                $ssh2ValidateUserauthSignature$2129$calculateHash(state, false), tsbb);
                        result = TSBBoolean.assign(tsbb);
                    }
                } while (authHandler != null && !handled);

                // A handler that took the signature but rejected it ends validation here; the
                // built-in checks below are skipped.
                if (handled) {
                    if (!result) {
                        $ssh2ValidateUserauthSignature$2129$raiseInvalidSignatureException(state);
                    }
                } else if (SBBufferUtils.compareContent(buffer, SBSSHConstants.SSH_DSS_ID)) {
                    int[] extra = {0};
                    int offset = pos;
                    // The four mpints lie back to back, so each offset moves past the previous
                    // value plus the extra prefix bytes reported by readSSH2MPInt.
                    p = SBSSHUtils.readSSH2MPInt(state.KeyBlob, offset, keyBlobLen, extra);
                    offset += ((p != null) ? p.length : 0) + extra[0];
                    q = SBSSHUtils.readSSH2MPInt(state.KeyBlob, offset, keyBlobLen, extra);
                    offset += ((q != null) ? q.length : 0) + extra[0];
                    g = SBSSHUtils.readSSH2MPInt(state.KeyBlob, offset, keyBlobLen, extra);
                    offset += ((g != null) ? g.length : 0) + extra[0];
                    y = SBSSHUtils.readSSH2MPInt(state.KeyBlob, offset, keyBlobLen, extra);

                    buffer = SBSSHUtils.readBuffer(signature, 0, (signature != null) ? signature.length : 0);
                    if (!SBBufferUtils.compareContent(buffer, SBSSHConstants.SSH_DSS_ID)) {
                        $ssh2ValidateUserauthSignature$2129$raiseInvalidSignatureException(state);
                    }
                    // The fixed offset 11 is the 4-byte length plus a 7-byte type name. It only
                    // lines up when the name matched just above has that length.
                    buffer = SBSSHUtils.readBuffer(signature, 11, (signature != null) ? signature.length : 0);
                    // The DSS signature body must be exactly 40 bytes: r in the first 20 and s in
                    // the last 20.
                    if (((buffer != null) ? buffer.length : 0) != 40) {
                        $ssh2ValidateUserauthSignature$2129$raiseInvalidSignatureException(state);
                    }

                    // r and s are sized to 20 bytes each before the copy, because sbMove writes
                    // into the existing arrays.
                    r = (byte[]) system.fpc_setlength_dynarr_generic(r, new byte[20], false, true);
                    s = (byte[]) system.fpc_setlength_dynarr_generic(s, new byte[20], false, true);
                    SBBufferUtils.sbMove(buffer, 0, r, 0, 20);
                    SBBufferUtils.sbMove(buffer, 20, s, 0, 20);

                    hash = $ssh2ValidateUserauthSignature$2129$calculateHash(state, false);

                    TElPublicKeyCrypto crypto = new TElDSAPublicKeyCrypto(5, FCryptoProviderManager, null);
                    TElDSAKeyMaterial material = new TElDSAKeyMaterial(FCryptoProviderManager, null);
                    try {
                        material.setP(p);
                        material.setQ(q);
                        material.setG(g);
                        material.setY(y);

                        // The first call returns the required size, the second one encodes r and s
                        byte[][] signatureRef = {buffer};
                        int[] signatureSize = {0};
                        SBDSA.encodeDSASignature(r, s, signatureRef, signatureSize);
                        buffer = signatureRef[0];
                        // Sized to the length from the first call so the second call has room to
                        // write the encoding.
                        buffer = (byte[]) system.fpc_setlength_dynarr_generic(buffer, new byte[signatureSize[0]], false, true);
                        signatureRef = new byte[][]{buffer};
                        SBDSA.encodeDSASignature(r, s, signatureRef, signatureSize);
                        buffer = signatureRef[0];
                        // Trims the buffer to the length the second call actually wrote, so
                        // verifyDetached sees no trailing bytes.
                        buffer = (byte[]) system.fpc_setlength_dynarr_generic(buffer, new byte[signatureSize[0]], false, true);

                        crypto.setInputIsHash(true);
                        crypto.setKeyMaterial(material);
                        result = crypto.verifyDetached(hash, 0, (hash != null) ? hash.length : 0, buffer, 0,
                                (buffer != null) ? buffer.length : 0).fpcOrdinal() == 0;
                    } finally {
                        SBUtils.freeAndNil(new Object[]{crypto});
                        SBUtils.freeAndNil(new Object[]{material});
                    }
                } else if (SBBufferUtils.compareContent(buffer, SBSSHConstants.SSH_RSA_ID)
                        || SBBufferUtils.compareContent(buffer, SBSSHConstants.SSH_RSA_SHA256_ID)
                        || SBBufferUtils.compareContent(buffer, SBSSHConstants.SSH_RSA_SHA512_ID)) {
                    // SHA-256 unless the signature names another algorithm
                    int hashAlg = 28932;
                    int[] extra = {0};
                    // e comes before n in the blob, so n's offset is pos plus e's length and e's
                    // length prefix.
                    e = SBSSHUtils.readSSH2MPInt(state.KeyBlob, pos, keyBlobLen, extra);
                    int offset = ((e != null) ? e.length : 0) + extra[0] + pos;
                    n = SBSSHUtils.readSSH2MPInt(state.KeyBlob, offset, keyBlobLen, extra);

                    // The hash algorithm follows the name inside the signature, not the name in
                    // the key blob. This lets an ssh-rsa key carry any of the three signature
                    // names.
                    buffer = SBSSHUtils.readBuffer(signature, 0, (signature != null) ? signature.length : 0);
                    if (SBBufferUtils.compareContent(buffer, SBSSHConstants.SSH_RSA_ID)) {
                        // SHA-1
                        hashAlg = 28929;
                    } else if (SBBufferUtils.compareContent(buffer, SBSSHConstants.SSH_RSA_SHA256_ID)) {
                        // keeps SHA-256
                    } else if (SBBufferUtils.compareContent(buffer, SBSSHConstants.SSH_RSA_SHA512_ID)) {
                        // SHA-512
                        hashAlg = 28934;
                    } else {
                        $ssh2ValidateUserauthSignature$2129$raiseInvalidSignatureException(state);
                        hashAlg = 0;
                    }
                    // The signature bytes start after the signature's own length-prefixed name, at
                    // name length + 4.
                    buffer = SBSSHUtils.readBuffer(signature, ((buffer != null) ? buffer.length : 0) + 4,
                            (signature != null) ? signature.length : 0);
                    // A signature longer than the modulus plus one byte is rejected before any
                    // hashing or key loading.
                    if (((buffer != null) ? buffer.length : 0) > ((n != null) ? n.length : 0) + 1) {
                        $ssh2ValidateUserauthSignature$2129$raiseInvalidSignatureException(state);
                    }

                    hash = $ssh2ValidateUserauthSignature$2129$calculateHash(state, hashAlg, true);

                    TElRSAPublicKeyCrypto crypto = new TElRSAPublicKeyCrypto(0, FCryptoProviderManager, null);
                    TElRSAKeyMaterial material = new TElRSAKeyMaterial(FCryptoProviderManager, null);
                    try {
                        material.loadPublic(n, 0, (n != null) ? n.length : 0, e, 0, (e != null) ? e.length : 0);
                        crypto.setInputIsHash(true);
                        crypto.setKeyMaterial(material);
                        crypto.setHashAlgorithm(hashAlg);
                        crypto.setUseAlgorithmPrefix(false);
                        result = crypto.verifyDetached(hash, 0, (hash != null) ? hash.length : 0, buffer, 0,
                                (buffer != null) ? buffer.length : 0).fpcOrdinal() == 0;
                    } finally {
                        SBUtils.freeAndNil(new Object[]{crypto});
                        SBUtils.freeAndNil(new Object[]{material});
                    }
                } else if (SBBufferUtils.compareContent(buffer, SBSSHConstants.SSH_CONST_BUF_X509V3_SIGN_RSA)) {
                    TElX509Certificate peerCert = new TElX509Certificate(null);
                    try {
                        // Everything in the blob after the key type is parsed as the certificate,
                        // so the length is keyBlobLen - pos.
                        peerCert.loadFromBuffer(state.KeyBlob, pos, keyBlobLen - pos);
                        if (peerCert.getPublicKeyAlgorithm() != 0) {
                            $ssh2ValidateUserauthSignature$2129$raiseInvalidSignatureException(state);
                        }

                        buffer = SBSSHUtils.readBuffer(signature, 0, (signature != null) ? signature.length : 0);
                        if (!SBBufferUtils.compareContent(buffer, SBSSHConstants.SSH_CONST_BUF_X509V3_SIGN_RSA)) {
                            $ssh2ValidateUserauthSignature$2129$raiseInvalidSignatureException(state);
                        }
                        // The fixed offset 19 is the 4-byte length plus a 15-byte name. It only
                        // lines up when the name matched above has that length.
                        buffer = SBSSHUtils.readBuffer(signature, 19, (signature != null) ? signature.length : 0);
                        // The cast to TElRSAKeyMaterial relies on the public key algorithm check
                        // above.
                        byte[] publicModulus = ((TElRSAKeyMaterial) peerCert.getKeyMaterial()).getPublicModulus();
                        // Here the signature may be no longer than the modulus, without the extra
                        // byte allowed for a plain ssh-rsa key.
                        if (((buffer != null) ? buffer.length : 0) > ((publicModulus != null) ? publicModulus.length : 0)) {
                            $ssh2ValidateUserauthSignature$2129$raiseInvalidSignatureException(state);
                        }

                        hash = $ssh2ValidateUserauthSignature$2129$calculateHash(state, true);

                        TElRSAPublicKeyCrypto crypto = new TElRSAPublicKeyCrypto(0, FCryptoProviderManager, null);
                        try {
                            crypto.setInputIsHash(true);
                            crypto.setUseAlgorithmPrefix(false);
                            crypto.setKeyMaterial(peerCert.getKeyMaterial());
                            result = crypto.verifyDetached(hash, 0, (hash != null) ? hash.length : 0, buffer, 0,
                                    (buffer != null) ? buffer.length : 0).fpcOrdinal() == 0;
                        } finally {
                            SBUtils.freeAndNil(new Object[]{crypto});
                        }
                    } finally {
                        SBUtils.freeAndNil(new Object[]{peerCert});
                    }
                } else if (SBBufferUtils.compareContent(buffer, SBSSHConstants.SSH_CONST_BUF_X509V3_SIGN_DSS)) {
                    TElX509Certificate peerCert1 = new TElX509Certificate(null);
                    try {
                        peerCert1.loadFromBuffer(state.KeyBlob, pos, keyBlobLen - pos);
                        if (peerCert1.getPublicKeyAlgorithm() != 4) {
                            $ssh2ValidateUserauthSignature$2129$raiseInvalidSignatureException(state);
                        }

                        buffer = SBSSHUtils.readBuffer(signature, 0, (signature != null) ? signature.length : 0);
                        if (!SBBufferUtils.compareContent(buffer, SBSSHConstants.SSH_CONST_BUF_X509V3_SIGN_DSS)) {
                            $ssh2ValidateUserauthSignature$2129$raiseInvalidSignatureException(state);
                        }
                        // The same fixed 19-byte offset applies, and the body again must be the
                        // 40-byte r and s pair.
                        buffer = SBSSHUtils.readBuffer(signature, 19, (signature != null) ? signature.length : 0);
                        if (((buffer != null) ? buffer.length : 0) != 40) {
                            $ssh2ValidateUserauthSignature$2129$raiseInvalidSignatureException(state);
                        }

                        r = (byte[]) system.fpc_setlength_dynarr_generic(r, new byte[20], false, true);
                        s = (byte[]) system.fpc_setlength_dynarr_generic(s, new byte[20], false, true);
                        SBBufferUtils.sbMove(buffer, 0, r, 0, 20);
                        SBBufferUtils.sbMove(buffer, 20, s, 0, 20);

                        hash = $ssh2ValidateUserauthSignature$2129$calculateHash(state, false);

                        TElPublicKeyCrypto crypto = new TElDSAPublicKeyCrypto(5, FCryptoProviderManager, null);
                        try {
                            // The first call returns the required size, the second one encodes r and s
                            byte[][] signatureRef = {buffer};
                            int[] signatureSize = {0};
                            SBDSA.encodeDSASignature(r, s, signatureRef, signatureSize);
                            buffer = signatureRef[0];
                            buffer = (byte[]) system.fpc_setlength_dynarr_generic(buffer, new byte[signatureSize[0]], false, true);
                            signatureRef = new byte[][]{buffer};
                            SBDSA.encodeDSASignature(r, s, signatureRef, signatureSize);
                            buffer = signatureRef[0];
                            buffer = (byte[]) system.fpc_setlength_dynarr_generic(buffer, new byte[signatureSize[0]], false, true);

                            crypto.setInputIsHash(true);
                            crypto.setKeyMaterial(peerCert1.getKeyMaterial());
                            result = crypto.verifyDetached(hash, 0, (hash != null) ? hash.length : 0, buffer, 0,
                                    (buffer != null) ? buffer.length : 0).fpcOrdinal() == 0;
                        } finally {
                            SBUtils.freeAndNil(new Object[]{crypto});
                        }
                    } finally {
                        SBUtils.freeAndNil(new Object[]{peerCert1});
                    }
                } else if (SBBufferUtils.compareMem(buffer, 0, SBSSHConstants.SSH_ECDSA_ID, 0,
                        (SBSSHConstants.SSH_ECDSA_ID != null) ? SBSSHConstants.SSH_ECDSA_ID.length : 0)) {
                    // p holds the curve name and q the public point here
                    int[] extra = {0};
                    // The first mpint after the key type is the curve name. It must match one of
                    // the 14 identifier strings.
                    p = SBSSHUtils.readSSH2MPInt(state.KeyBlob, pos, keyBlobLen, extra);

                    int CI = -1;
                    // Indexes 0..13 are also used for SSH2EllipticCurvesConversionTable and the
                    // switch below. Both tables must keep the same order and hold at least 14
                    // entries.
                    for (int i = 0; i <= 13; i++) {
                        if (SBBufferUtils.compareContent(p, SBUtils.bytesOfString(SBSSHConstants.SSH2CurveIdentifierStrings[i]))) {
                            CI = i;
                            break;
                        }
                    }
                    if (CI == -1) {
                        $ssh2ValidateUserauthSignature$2129$raiseInvalidKeyException(state);
                    }

                    int offset = ((p != null) ? p.length : 0) + extra[0] + pos;
                    q = SBSSHUtils.readSSH2MPInt(state.KeyBlob, offset, keyBlobLen, extra);

                    buffer = SBSSHUtils.readBuffer(signature, 0, (signature != null) ? signature.length : 0);
                    if (!SBBufferUtils.compareMem(buffer, 0, SBSSHConstants.SSH_ECDSA_ID, 0,
                            (SBSSHConstants.SSH_ECDSA_ID != null) ? SBSSHConstants.SSH_ECDSA_ID.length : 0)) {
                        $ssh2ValidateUserauthSignature$2129$raiseInvalidSignatureException(state);
                    }
                    // The fixed offsets 23 and 25 are a 4-byte length plus a 19- or 21-byte type
                    // name. Which one applies depends on whether the signature starts with
                    // SSHKEY_PREFIX_ECDSA_CURVE25519.
                    buffer = SBSSHUtils.readBuffer(signature,
                            SBBufferUtils.arrayStartsWith(TByteArrayConst.assign(SBSSHConstants.SSHKEY_PREFIX_ECDSA_CURVE25519), signature) ? 25 : 23,
                            (signature != null) ? signature.length : 0);
                    r = SBSSHUtils.readBuffer(buffer, 0, (buffer != null) ? buffer.length : 0);
                    // r and s are length-prefixed strings inside the signature body, so s starts
                    // at r's length + 4.
                    s = SBSSHUtils.readBuffer(buffer, ((r != null) ? r.length : 0) + 4, (buffer != null) ? buffer.length : 0);

                    TElPublicKeyCrypto crypto;
                    // The curve index picks both the crypto object and the hash passed to
                    // calculateHash2. A curve index not listed here falls to the default pair.
                    switch (CI) {
                        case 1:
                        case 8:
                            crypto = new TElECDSAPublicKeyCrypto(19, FCryptoProviderManager, null);
                            hash = $ssh2ValidateUserauthSignature$2129$calculateHash2(state, 28933);
                            break;
                        case 2:
                        case 9:
                        case 10:
                        case 11:
                            crypto = new TElECDSAPublicKeyCrypto(20, FCryptoProviderManager, null);
                            hash = $ssh2ValidateUserauthSignature$2129$calculateHash2(state, 28934);
                            break;
                        default:
                            crypto = new TElECDSAPublicKeyCrypto(18, FCryptoProviderManager, null);
                            hash = $ssh2ValidateUserauthSignature$2129$calculateHash2(state, 28932);
                            break;
                    }

                    TElECKeyMaterial material = new TElECKeyMaterial(FCryptoProviderManager, null);
                    try {
                        try {
                            material.setCurve(SBSSHConstants.SSH2EllipticCurvesConversionTable[CI]);
                        } catch (Exception curveException) {
                            if ((SBDumper.dumper() != null) && (SBDumper.dumper().getLevel().fpcOrdinal() != 0)) {
                                SBDumper.dumper().writeException(TSBDumperDetailLevel.ddlDebug, getInternalObjectID(), "SSHServer", "SBSSHServer", "TElSSHServer", "SSH2ValidateUserauthSignature", curveException);
                            }
                            $ssh2ValidateUserauthSignature$2129$raiseInvalidSignatureException(state);
                        }
                        // The public point is set only after the curve, because it is read in the
                        // context of that curve.
                        material.setQ(q);

                        // The first call returns the required size, the second one encodes r and s
                        byte[][] signatureRef = {buffer};
                        int[] signatureSize = {0};
                        SBDSA.encodeDSASignature(r, s, signatureRef, signatureSize);
                        buffer = signatureRef[0];
                        buffer = (byte[]) system.fpc_setlength_dynarr_generic(buffer, new byte[signatureSize[0]], false, true);
                        signatureRef = new byte[][]{buffer};
                        SBDSA.encodeDSASignature(r, s, signatureRef, signatureSize);
                        buffer = signatureRef[0];
                        buffer = (byte[]) system.fpc_setlength_dynarr_generic(buffer, new byte[signatureSize[0]], false, true);

                        crypto.setInputIsHash(true);
                        crypto.setKeyMaterial(material);
                        result = crypto.verifyDetached(hash, 0, (hash != null) ? hash.length : 0, buffer, 0,
                                (buffer != null) ? buffer.length : 0).fpcOrdinal() == 0;
                    } finally {
                        SBUtils.freeAndNil(new Object[]{crypto});
                        SBUtils.freeAndNil(new Object[]{material});
                    }
                } else if (SBBufferUtils.compareMem(buffer, 0, SBSSHConstants.SSH_ED25519_ID, 0, SBUtils.constLength(SBSSHConstants.SSH_ED25519_ID))
                        || SBBufferUtils.compareMem(buffer, 0, SBSSHConstants.SSH_ED448_ID, 0, SBUtils.constLength(SBSSHConstants.SSH_ED448_ID))) {
                    boolean isEd25519 = SBBufferUtils.compareMem(buffer, 0, SBSSHConstants.SSH_ED25519_ID, 0, SBUtils.constLength(SBSSHConstants.SSH_ED25519_ID));

                    // p holds the public key and q the key type named in the signature here
                    int[] extra = {0};
                    // The public key is read with the mpint reader from the field after the key
                    // type.
                    p = SBSSHUtils.readSSH2MPInt(state.KeyBlob, pos, keyBlobLen, extra);
                    q = SBSSHUtils.readBuffer(signature, 0, (signature != null) ? signature.length : 0);
                    long keyTypeLen = (buffer != null) ? buffer.length : 0;
                    long signatureTypeLen = (q != null) ? q.length : 0;
                    if (!SBBufferUtils.compareMem(buffer, 0, q, 0, (int) SBUtils.min(keyTypeLen, signatureTypeLen))) {
                        $ssh2ValidateUserauthSignature$2129$raiseInvalidSignatureException(state);
                    }
                    // Skip the length-prefixed "ssh-ed25519" or "ssh-ed448" name
                    buffer = SBSSHUtils.readBuffer(signature, isEd25519 ? 15 : 13, (signature != null) ? signature.length : 0);

                    hash = $ssh2ValidateUserauthSignature$2129$calculateHash2(state, 29182);

                    // The EdDSA path verifies the hash from calculateHash2 directly, with no
                    // setInputIsHash call and no r/s re-encoding.
                    TElPublicKeyCrypto crypto = new TElEdDSAPublicKeyCrypto(FCryptoProviderManager, null);
                    try {
                        TElEdDSAKeyMaterial material = new TElEdDSAKeyMaterial(FCryptoProviderManager, null);
                        try {
                            if (!isEd25519) {
                                material.setVariant(TSBEdDSAAlgorithmVariant.edvEd448);
                            } else {
                                material.setVariant(TSBEdDSAAlgorithmVariant.edvEd25519);
                            }
                            // The variant is set before the public share so the key length is read
                            // for the right curve.
                            material.setPublicShare(p);
                            crypto.setKeyMaterial(material);
                            result = crypto.verifyDetached(hash, 0, (hash != null) ? hash.length : 0, buffer, 0,
                                    (buffer != null) ? buffer.length : 0).fpcOrdinal() == 0;
                        } finally {
                            SBUtils.freeAndNil(new Object[]{material});
                        }
                    } finally {
                        SBUtils.freeAndNil(new Object[]{crypto});
                    }
                } else if (SBBufferUtils.compareMem(buffer, 0, SBSSHConstants.SSH_X509V3_ECDSA_SHA2_ID, 0,
                        (SBSSHConstants.SSH_X509V3_ECDSA_SHA2_ID != null) ? SBSSHConstants.SSH_X509V3_ECDSA_SHA2_ID.length : 0)) {
                    // The curve name follows the algorithm prefix
                    int prefixLen = (SBSSHConstants.SSH_X509V3_ECDSA_SHA2_ID != null) ? SBSSHConstants.SSH_X509V3_ECDSA_SHA2_ID.length : 0;
                    // Dropping the prefix leaves only the curve name, which must match an
                    // identifier exactly.
                    buffer = SBStrUtils.sbCopy(buffer, prefixLen, ((buffer != null) ? buffer.length : 0) - prefixLen);

                    int CI = -1;
                    for (int i = 0; i <= 13; i++) {
                        if (SBBufferUtils.compareContent(buffer, SBUtils.bytesOfString(SBSSHConstants.SSH2CurveIdentifierStrings[i]))) {
                            CI = i;
                            break;
                        }
                    }
                    if (CI == -1) {
                        $ssh2ValidateUserauthSignature$2129$raiseInvalidKeyException(state);
                    }

                    // The X.509 ECDSA branch verifies against FPeerCert, not against anything
                    // parsed from the key blob. A null FPeerCert is reported as an invalid
                    // signature.
                    if (FPeerCert == null) {
                        $ssh2ValidateUserauthSignature$2129$raiseInvalidSignatureException(state);
                    }
                    // The certificate's key algorithm must pass ecdsaCheckAlgorithm before its key
                    // material is handed to the ECDSA crypto object.
                    if (!ecdsaCheckAlgorithm(FPeerCert.getPublicKeyAlgorithm())) {
                        $ssh2ValidateUserauthSignature$2129$raiseInvalidSignatureException(state);
                    }

                    buffer = SBSSHUtils.readBuffer(signature, 0, (signature != null) ? signature.length : 0);
                    if (!SBBufferUtils.compareMem(buffer, 0, SBSSHConstants.SSH_ECDSA_ID, 0,
                            (SBSSHConstants.SSH_ECDSA_ID != null) ? SBSSHConstants.SSH_ECDSA_ID.length : 0)) {
                        $ssh2ValidateUserauthSignature$2129$raiseInvalidSignatureException(state);
                    }
                    buffer = SBSSHUtils.readBuffer(signature,
                            SBBufferUtils.arrayStartsWith(TByteArrayConst.assign(SBSSHConstants.SSHKEY_PREFIX_ECDSA_CURVE25519), signature) ? 25 : 23,
                            (signature != null) ? signature.length : 0);
                    r = SBSSHUtils.readBuffer(buffer, 0, (buffer != null) ? buffer.length : 0);
                    s = SBSSHUtils.readBuffer(buffer, ((r != null) ? r.length : 0) + 4, (buffer != null) ? buffer.length : 0);

                    TElPublicKeyCrypto crypto;
                    // The curve named in the key type picks the crypto object and hash, just as in
                    // the plain ECDSA branch.
                    switch (CI) {
                        case 1:
                        case 8:
                            crypto = new TElECDSAPublicKeyCrypto(19, FCryptoProviderManager, null);
                            hash = $ssh2ValidateUserauthSignature$2129$calculateHash2(state, 28933);
                            break;
                        case 2:
                        case 9:
                        case 10:
                        case 11:
                            crypto = new TElECDSAPublicKeyCrypto(20, FCryptoProviderManager, null);
                            hash = $ssh2ValidateUserauthSignature$2129$calculateHash2(state, 28934);
                            break;
                        default:
                            crypto = new TElECDSAPublicKeyCrypto(18, FCryptoProviderManager, null);
                            hash = $ssh2ValidateUserauthSignature$2129$calculateHash2(state, 28932);
                            break;
                    }

                    try {
                        // The first call returns the required size, the second one encodes r and s
                        byte[][] signatureRef = {buffer};
                        int[] signatureSize = {0};
                        SBDSA.encodeDSASignature(r, s, signatureRef, signatureSize);
                        buffer = signatureRef[0];
                        buffer = (byte[]) system.fpc_setlength_dynarr_generic(buffer, new byte[signatureSize[0]], false, true);
                        signatureRef = new byte[][]{buffer};
                        SBDSA.encodeDSASignature(r, s, signatureRef, signatureSize);
                        buffer = signatureRef[0];
                        buffer = (byte[]) system.fpc_setlength_dynarr_generic(buffer, new byte[signatureSize[0]], false, true);

                        crypto.setInputIsHash(true);
                        // The key material comes from the peer certificate, so no TElECKeyMaterial
                        // is created or freed in this branch.
                        crypto.setKeyMaterial(FPeerCert.getKeyMaterial());
                        result = crypto.verifyDetached(hash, 0, (hash != null) ? hash.length : 0, buffer, 0,
                                (buffer != null) ? buffer.length : 0).fpcOrdinal() == 0;
                    } finally {
                        SBUtils.freeAndNil(new Object[]{crypto});
                    }
                } else if (SBBufferUtils.compareMem(buffer, 0, SBSSHConstants.SSH_X509V3_SSH_RSA_ID, 0,
                        (SBSSHConstants.SSH_X509V3_SSH_RSA_ID != null) ? SBSSHConstants.SSH_X509V3_SSH_RSA_ID.length : 0)) {
                    if (FPeerCert == null) {
                        $ssh2ValidateUserauthSignature$2129$raiseInvalidSignatureException(state);
                    }
                    // The cast to TElRSAKeyMaterial below depends on this algorithm check.
                    if (FPeerCert.getPublicKeyAlgorithm() != 0) {
                        $ssh2ValidateUserauthSignature$2129$raiseInvalidSignatureException(state);
                    }

                    buffer = SBSSHUtils.readBuffer(signature, 0, (signature != null) ? signature.length : 0);
                    // The inner signature name must be ssh-rsa, even though the key type is the
                    // X.509 RSA identifier.
                    if (!SBBufferUtils.compareContent(buffer, SBSSHConstants.SSH_RSA_ID)) {
                        $ssh2ValidateUserauthSignature$2129$raiseInvalidSignatureException(state);
                    }
                    buffer = SBSSHUtils.readBuffer(signature, ((buffer != null) ? buffer.length : 0) + 4,
                            (signature != null) ? signature.length : 0);
                    byte[] publicModulus = ((TElRSAKeyMaterial) FPeerCert.getKeyMaterial()).getPublicModulus();
                    if (((buffer != null) ? buffer.length : 0) > ((publicModulus != null) ? publicModulus.length : 0)) {
                        $ssh2ValidateUserauthSignature$2129$raiseInvalidSignatureException(state);
                    }

                    hash = $ssh2ValidateUserauthSignature$2129$calculateHash(state, true);

                    TElRSAPublicKeyCrypto crypto = new TElRSAPublicKeyCrypto(0, FCryptoProviderManager, null);
                    try {
                        crypto.setInputIsHash(true);
                        crypto.setUseAlgorithmPrefix(false);
                        crypto.setKeyMaterial(FPeerCert.getKeyMaterial());
                        result = crypto.verifyDetached(hash, 0, (hash != null) ? hash.length : 0, buffer, 0,
                                (buffer != null) ? buffer.length : 0).fpcOrdinal() == 0;
                    } finally {
                        SBUtils.freeAndNil(new Object[]{crypto});
                    }
                } else if (SBBufferUtils.compareMem(buffer, 0, SBSSHConstants.SSH_X509V3_SSH_DSS_ID, 0,
                        (SBSSHConstants.SSH_X509V3_SSH_DSS_ID != null) ? SBSSHConstants.SSH_X509V3_SSH_DSS_ID.length : 0)) {
                    if (FPeerCert == null) {
                        $ssh2ValidateUserauthSignature$2129$raiseInvalidSignatureException(state);
                    }
                    if (FPeerCert.getPublicKeyAlgorithm() != 4) {
                        $ssh2ValidateUserauthSignature$2129$raiseInvalidSignatureException(state);
                    }

                    buffer = SBSSHUtils.readBuffer(signature, 0, (signature != null) ? signature.length : 0);
                    if (!SBBufferUtils.compareContent(buffer, SBSSHConstants.SSH_DSS_ID)) {
                        $ssh2ValidateUserauthSignature$2129$raiseInvalidSignatureException(state);
                    }
                    buffer = SBSSHUtils.readBuffer(signature, ((buffer != null) ? buffer.length : 0) + 4,
                            (signature != null) ? signature.length : 0);
                    // This certificate is never assigned, so the call fails with a NullPointerException
                    TElX509Certificate dssCertificate = null;
                    dssCertificate.getKeyMaterial();
                } else if (SBBufferUtils.compareMem(buffer, 0, SBSSHConstants.SSH_X509V3_RSA2048_SHA2_ID, 0,
                        (SBSSHConstants.SSH_X509V3_RSA2048_SHA2_ID != null) ? SBSSHConstants.SSH_X509V3_RSA2048_SHA2_ID.length : 0)) {
                    if (FPeerCert == null) {
                        $ssh2ValidateUserauthSignature$2129$raiseInvalidSignatureException(state);
                    }
                    if (FPeerCert.getPublicKeyAlgorithm() != 0) {
                        $ssh2ValidateUserauthSignature$2129$raiseInvalidSignatureException(state);
                    }
                    byte[] publicModulus = ((TElRSAKeyMaterial) FPeerCert.getKeyMaterial()).getPublicModulus();
                    // The modulus must be at least 256 bytes, which is 2048 bits (256 * 8).
                    if (((publicModulus != null) ? publicModulus.length : 0) < 256) {
                        $ssh2ValidateUserauthSignature$2129$raiseInvalidSignatureException(state);
                    }

                    buffer = SBSSHUtils.readBuffer(signature, 0, (signature != null) ? signature.length : 0);
                    if (!SBBufferUtils.compareContent(buffer, SBSSHConstants.SSH_RSA2048_ID)) {
                        $ssh2ValidateUserauthSignature$2129$raiseInvalidSignatureException(state);
                    }
                    buffer = SBSSHUtils.readBuffer(signature, ((buffer != null) ? buffer.length : 0) + 4,
                            (signature != null) ? signature.length : 0);
                    byte[] publicModulus1 = ((TElRSAKeyMaterial) FPeerCert.getKeyMaterial()).getPublicModulus();
                    // In this branch the signature must be at least as long as the modulus, the
                    // reverse of the upper bound used in the other RSA branches.
                    if (((buffer != null) ? buffer.length : 0) < ((publicModulus1 != null) ? publicModulus1.length : 0)) {
                        $ssh2ValidateUserauthSignature$2129$raiseInvalidSignatureException(state);
                    }

                    // The hash algorithm is fixed here and does not depend on the signature name.
                    hash = $ssh2ValidateUserauthSignature$2129$calculateHash(state, 28932, false);

                    TElRSAPublicKeyCrypto crypto = new TElRSAPublicKeyCrypto(8, FCryptoProviderManager, null);
                    try {
                        crypto.setInputIsHash(true);
                        crypto.setUseAlgorithmPrefix(false);
                        crypto.setKeyMaterial(FPeerCert.getKeyMaterial());
                        result = crypto.verifyDetached(hash, 0, (hash != null) ? hash.length : 0, buffer, 0,
                                (buffer != null) ? buffer.length : 0).fpcOrdinal() == 0;
                    } finally {
                        SBUtils.freeAndNil(new Object[]{crypto});
                    }
                } else {
                    // Key types not matched by any handler or branch raise this error. The outer
                    // catch turns it into a false result unless the default handler asks for a
                    // rethrow.
                    throw new EElSSHError("Unsupported public key algorithm");
                }
            } finally {
                // The working arrays are released whether verification passed, failed or threw.
                SBUtils.releaseArray(new byte[][]{buffer});
                // state.Src is passed through a holder array so the released reference is written
                // back into the state object.
                byte[][] srcRef = {state.Src};
                SBUtils.releaseArray(srcRef);
                state.Src = srcRef[0];
                SBUtils.releaseArray(new byte[][]{p});
                SBUtils.releaseArray(new byte[][]{q});
                SBUtils.releaseArray(new byte[][]{g});
                SBUtils.releaseArray(new byte[][]{y});
                SBUtils.releaseArray(new byte[][]{r});
                SBUtils.releaseArray(new byte[][]{s});
                SBUtils.releaseArray(new byte[][]{e});
                SBUtils.releaseArray(new byte[][]{n});
                SBUtils.releaseArray(new byte[][]{hash});
            }
        } catch (Exception __exception__) {
            // The result is cleared before deciding whether to rethrow, so a swallowed exception
            // always yields false.
            result = false;
            if (SBBaseClasses.defaultExceptionHandler(__exception__, getInternalObjectID())) {
                throw rethrow$(__exception__);
            }
        }
        return result;
    }
}
