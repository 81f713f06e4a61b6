package obnorix.SSH.Server;
import org.freepascal.rtl.system;
import obnorix.Base.SBBaseClasses;
import obnorix.Base.SBBufferUtils;
import obnorix.Base.SBDumper;
import obnorix.Base.SBUtils;
import obnorix.Base.TByteArrayConst;
import obnorix.Base.TElCustomCryptoProvider;
import obnorix.Base.TElDSAKeyMaterial;
import obnorix.Base.TElDSAPublicKeyCrypto;
import obnorix.Base.TElECDSAPublicKeyCrypto;
import obnorix.Base.TElECKeyMaterial;
import obnorix.Base.TElEdDSAKeyMaterial;
import obnorix.Base.TElEdDSAPublicKeyCrypto;
import obnorix.Base.TElHashFunction;
import obnorix.Base.TElPublicKeyCrypto;
import obnorix.Base.TElPublicKeyMaterial;
import obnorix.Base.TElRSAKeyMaterial;
import obnorix.Base.TElRSAPublicKeyCrypto;
import obnorix.Base.TSBDumperDetailLevel;
import obnorix.Base.TSBEdDSAAlgorithmVariant;
import obnorix.Base.TSBInteger;
import obnorix.SSH.SBSSHConstants;
import obnorix.SSH.SBSSHUtils;
import obnorix.SSH.TElSSHAuthHandler;
import obnorix.SSH.TElSSHClass;
import obnorix.SSH.TElSSHKey;
import obnorix.SSH.TSBSSHKeyFormat;

/**
 * SSH server built on TElSSHClass. Host-key signing here draws on FKeyStorage, the authentication
 * handlers and the negotiated FSSH2Params and FPublicKeyAlgorithm.
 */
public class TElSSHServer extends TElSSHClass 
{
    /**
     * Read during signing: UseKexHashAlgorithmForInnerHash changes how the hash is chosen for
     * algorithm 0 keys.
     */
    protected TElSSHServerAdditionalSettings FAdditionalSettings;

    // Computes the server's signature over the supplied data with the host key at keyIndex,
    // selecting the hash and signature scheme from the key type and the authentication handlers.
    protected final byte[] ssh2CalculateSignature(byte[] data, int keyIndex) 
    {
        try
        {
            TSBInteger sz = new TSBInteger();
            byte[] bKey = new byte[0];
            byte[] edId = new byte[0];
            byte[] dec = new byte[0];
            byte[] rtemp = new byte[0];
            byte[] stemp = new byte[0];
            TSBSSHKeyFormat kf = TSBSSHKeyFormat.kfOpenSSH;

            if (SBDumper.dumper() != null && SBDumper.dumper().getLevel().fpcOrdinal() != 0)
            {
                doDebug("Executing SSH2CalculateSignature", 2);
                if (SBDumper.dumper() != null && SBDumper.dumper().getLevel().fpcOrdinal() != 0)
                    SBDumper.dumper().writeString(TSBDumperDetailLevel.ddlTrace, getInternalObjectID(), "SSH", "SBSSHServer", "TElSSHServer", "SSH2CalculateSignature", "");
            }

            byte[] signature = SBUtils.emptyArray();
            // An index outside the key storage raises error 200 and closes the connection with an
            // internal error, and an empty signature is returned.
            if (getKeyStorage() == null || FKeyStorage.getCount() <= keyIndex || keyIndex < 0)
            {
                doError(200);
                closeByError(1, "Internal error");
                return signature;
            }

            try
            {
                try
                {
                    int hashAlg = -1;
                    int i = 0;
                    TElSSHAuthHandler handler;
                    // Let the authentication handlers choose the hash algorithm first.
                    do
                    {
                        handler = getAuthHandler(i);
                        i++;
                        if (handler != null)
                            hashAlg = handler.hashAlgFromKey(FKeyStorage.getKey(keyIndex));
                    } while (handler != null && hashAlg == -1);

                    // No handler chose a hash algorithm: derive it from the key type.
                    if (hashAlg == -1)
                    {
                        // A certificate-backed key (format ordinal 4) is classified by its
                        // certificate's public key algorithm, not by getAlgorithm.
                        if (FKeyStorage.getKey(keyIndex).getAlgorithm() == 1 || (FKeyStorage.getKey(keyIndex).getKeyFormat().fpcOrdinal() == 4 && FKeyStorage.getKey(keyIndex).getCertificate().getPublicKeyAlgorithm() == 4))
                            hashAlg = 28929;
                        else if (FKeyStorage.getKey(keyIndex).getAlgorithm() == 2)
                        {
                            int curveID = FKeyStorage.getKey(keyIndex).getCurveID();
                            // Curves 9 to 11 share the hash chosen for curve 2. Any curve ID not
                            // listed falls to the last case.
                            if (curveID == 1 || curveID == 8)
                                hashAlg = 28933;
                            else if (curveID == 2)
                                hashAlg = 28934;
                            else if (curveID >= 9 && curveID <= 11)
                                hashAlg = 28934;
                            else
                                hashAlg = 28932;
                        }
                        else if (FKeyStorage.getKey(keyIndex).getAlgorithm() == 0 && !FAdditionalSettings.getUseKexHashAlgorithmForInnerHash())
                        {
                            if (FPublicKeyAlgorithm == 23 || FPublicKeyAlgorithm == 39)
                                hashAlg = 28932;
                            else if (FPublicKeyAlgorithm == 40)
                                hashAlg = 28934;
                            else
                                hashAlg = 28929;
                        }
                        else if (FKeyStorage.getKey(keyIndex).getAlgorithm() == 3)
                            hashAlg = 28934;
                        else
                            hashAlg = FSSH2Params.HashAlgorithm;
                    }

                    TElHashFunction hash = new TElHashFunction(hashAlg, (TElCustomCryptoProvider) null);
                    try
                    {
                        // Null data is hashed as zero-length input.
                        hash.update(data, 0, data != null ? data.length : 0);
                        bKey = hash.finish();
                    }
                    finally
                    {
                        Object[] hashRef = {hash};
                        SBUtils.freeAndNil(hashRef);
                    }

                    // Authentication handlers get the first chance to produce the whole encoded
                    // signature. The first non-empty result wins, and the built-in signing below
                    // runs only when every handler returns null or an empty array.
                    signature = SBUtils.emptyArray();
                    i = 0;
                    do
                    {
                        handler = getAuthHandler(i);
                        i++;
                        if (handler != null)
                        {
                            TElSSHKey key = FKeyStorage.getKey(keyIndex);
                            signature = handler.calculateServerSignature(key, data);
                        }
                    } while (handler != null && (signature != null ? signature.length : 0) <= 0);

                    if ((signature != null ? signature.length : 0) == 0)
                    {
                        int algorithm = FKeyStorage.getKey(keyIndex).getAlgorithm();
                        // The RSA test comes first, so a certificate key whose certificate reports
                        // public key algorithm 0 is signed here whatever getAlgorithm returns.
                        if (algorithm == 0 || (FKeyStorage.getKey(keyIndex).getKeyFormat().fpcOrdinal() == 4 && FKeyStorage.getKey(keyIndex).getCertificate().getPublicKeyAlgorithm() == 0))
                        {
                            // RSA.
                            TElPublicKeyMaterial localMaterial;
                            boolean ownMaterial;
                            if (FKeyStorage.getKey(keyIndex).getKeyFormat().fpcOrdinal() == 4)
                            {
                                localMaterial = FKeyStorage.getKey(keyIndex).getCertificate().getKeyMaterial();
                                // Certificate material belongs to the certificate, so it is marked
                                // as not owned and left unfreed.
                                ownMaterial = false;
                            }
                            else
                            {
                                // Obtain the secret key itself.
                                localMaterial = new TElRSAKeyMaterial(FCryptoProviderManager, null);
                                try
                                {
                                    // The key's format is switched to binary only to export the
                                    // private key, and it is restored in the finally even if
                                    // export fails. The shared key object is therefore altered
                                    // while this runs.
                                    TSBSSHKeyFormat kf1 = FKeyStorage.getKey(keyIndex).getKeyFormat();
                                    try
                                    {
                                        FKeyStorage.getKey(keyIndex).setKeyFormat(TSBSSHKeyFormat.kfBinary);
                                        // The export uses two passes. The first call, with an
                                        // empty buffer and size 0, reports the needed size in sz;
                                        // dec is then resized and the second call fills it.
                                        TSBInteger.assign(0).fpcDeepCopy(sz);
                                        FKeyStorage.getKey(keyIndex).savePrivateKey(dec, sz, "");
                                        dec = (byte[]) system.fpc_setlength_dynarr_generic(dec, new byte[TSBInteger.assign(sz)], false, true);
                                        FKeyStorage.getKey(keyIndex).savePrivateKey(dec, sz, "");
                                        localMaterial.loadSecret(dec, 0, TSBInteger.assign(sz));
                                    }
                                    finally
                                    {
                                        FKeyStorage.getKey(keyIndex).setKeyFormat(kf1);
                                    }
                                }
                                catch (Throwable t)
                                {
                                    Object[] materialRef = {localMaterial};
                                    SBUtils.freeAndNil(materialRef);
                                    throw t;
                                }
                                ownMaterial = true;
                            }

                            byte[] tempSig;
                            try
                            {
                                TElPublicKeyCrypto RSA = new TElRSAPublicKeyCrypto(FCryptoProviderManager, null);
                                try
                                {
                                    RSA.setKeyMaterial(localMaterial);
                                    RSA.setInputIsHash(true);
                                    RSA.setHashAlgorithm(hashAlg);
                                    // Calling with an output size of 0 returns the required size.
                                    // The second call returns the actual length, and tempSig is
                                    // cut to that.
                                    int size = RSA.signDetached(bKey, 0, bKey != null ? bKey.length : 0, signature, 0, 0);
                                    byte[] buf = (byte[]) system.fpc_setlength_dynarr_generic(signature, new byte[size], false, true);
                                    tempSig = (byte[]) system.fpc_setlength_dynarr_generic(buf,
                                            new byte[RSA.signDetached(bKey, 0, bKey != null ? bKey.length : 0, buf, 0, size)], false, true);
                                }
                                finally
                                {
                                    Object[] cryptoRef = {RSA};
                                    SBUtils.freeAndNil(cryptoRef);
                                }
                            }
                            finally
                            {
                                if (ownMaterial)
                                {
                                    Object[] materialRef = {localMaterial};
                                    SBUtils.freeAndNil(materialRef);
                                }
                            }

                            // Encode signature into the Ssh2-format.
                            byte[] algName;
                            // For certificate keys the signature name follows the negotiated
                            // ServerHostKeyAlgorithm. For plain RSA keys it follows
                            // FPublicKeyAlgorithm, which must agree with the hash picked above.
                            if (FKeyStorage.getKey(keyIndex).getKeyFormat().fpcOrdinal() == 4)
                            {
                                if (FSSH2Params.ServerHostKeyAlgorithm == 23)
                                    algName = SBSSHConstants.SSH_RSA2048_ID;
                                else if (FSSH2Params.ServerHostKeyAlgorithm == 2)
                                    algName = TByteArrayConst.assign(SBSSHConstants.SSH_X509_SIGN_RSA_ID);
                                else
                                    algName = SBSSHConstants.SSH_RSA_ID;
                            }
                            else if (FPublicKeyAlgorithm == 39)
                                algName = SBSSHConstants.SSH_RSA_SHA256_ID;
                            else if (FPublicKeyAlgorithm == 40)
                                algName = SBSSHConstants.SSH_RSA_SHA512_ID;
                            else
                                algName = SBSSHConstants.SSH_RSA_ID;

                            // The result is two SSH strings: the algorithm name, then the raw
                            // signature.
                            byte[] head = SBSSHUtils.writeString(algName, false);
                            byte[] body = SBSSHUtils.writeString(tempSig, false);
                            signature = SBBufferUtils.sbConcatArrays(head, body);
                            byte[][] headRef = {head};
                            SBUtils.releaseArray(headRef);
                            byte[][] bodyRef = {body};
                            SBUtils.releaseArray(bodyRef);
                        }
                        else if (FKeyStorage.getKey(keyIndex).getAlgorithm() == 1 || (FKeyStorage.getKey(keyIndex).getKeyFormat().fpcOrdinal() == 4 && FKeyStorage.getKey(keyIndex).getCertificate().getPublicKeyAlgorithm() == 4))
                        {
                            TElPublicKeyMaterial localMaterial;
                            boolean ownMaterial;
                            if (FKeyStorage.getKey(keyIndex).getKeyFormat().fpcOrdinal() == 4)
                            {
                                localMaterial = FKeyStorage.getKey(keyIndex).getCertificate().getKeyMaterial();
                                ownMaterial = false;
                            }
                            else
                            {
                                // Obtain the secret key itself.
                                localMaterial = new TElDSAKeyMaterial(FCryptoProviderManager, null);
                                try
                                {
                                    TSBSSHKeyFormat kf1 = FKeyStorage.getKey(keyIndex).getKeyFormat();
                                    try
                                    {
                                        FKeyStorage.getKey(keyIndex).setKeyFormat(TSBSSHKeyFormat.kfBinary);
                                        TSBInteger.assign(0).fpcDeepCopy(sz);
                                        FKeyStorage.getKey(keyIndex).savePrivateKey(dec, sz, "");
                                        dec = (byte[]) system.fpc_setlength_dynarr_generic(dec, new byte[TSBInteger.assign(sz)], false, true);
                                        FKeyStorage.getKey(keyIndex).savePrivateKey(dec, sz, "");
                                        localMaterial.loadSecret(dec, 0, TSBInteger.assign(sz));
                                    }
                                    finally
                                    {
                                        FKeyStorage.getKey(keyIndex).setKeyFormat(kf1);
                                    }
                                }
                                catch (Throwable t)
                                {
                                    Object[] materialRef = {localMaterial};
                                    SBUtils.freeAndNil(materialRef);
                                    throw t;
                                }
                                ownMaterial = true;
                            }

                            byte[] tempSig;
                            try
                            {
                                TElDSAPublicKeyCrypto Dsa = new TElDSAPublicKeyCrypto(FCryptoProviderManager, null);
                                try
                                {
                                    Dsa.setKeyMaterial(localMaterial);
                                    Dsa.setInputIsHash(true);
                                    Dsa.setHashAlgorithm(hashAlg);
                                    int size = Dsa.signDetached(bKey, 0, bKey != null ? bKey.length : 0, signature, 0, 0);
                                    byte[] buf = (byte[]) system.fpc_setlength_dynarr_generic(signature, new byte[size], false, true);
                                    int sigLen = Dsa.signDetached(bKey, 0, bKey != null ? bKey.length : 0, buf, 0, size);

                                    // Query the sizes of r and s, then decode them.
                                    byte[][] rRef = {rtemp};
                                    int[] rSize = {0};
                                    byte[][] sRef = {stemp};
                                    int[] sSize = {0};
                                    Dsa.decodeSignature(buf, 0, sigLen, rRef, 0, rSize, sRef, 0, sSize);
                                    byte[] r = (byte[]) system.fpc_setlength_dynarr_generic(rRef[0], new byte[rSize[0]], false, true);
                                    byte[] s = (byte[]) system.fpc_setlength_dynarr_generic(sRef[0], new byte[sSize[0]], false, true);
                                    rRef[0] = r;
                                    sRef[0] = s;
                                    Dsa.decodeSignature(buf, 0, sigLen, rRef, 0, rSize, sRef, 0, sSize);
                                    r = (byte[]) system.fpc_setlength_dynarr_generic(rRef[0], new byte[rSize[0]], false, true);
                                    s = (byte[]) system.fpc_setlength_dynarr_generic(sRef[0], new byte[sSize[0]], false, true);

                                    byte[] rTrim = SBBufferUtils.trimLeadingZeros(r);
                                    byte[][] rRelease = {r};
                                    SBUtils.releaseArray(rRelease);
                                    byte[] sTrim = SBBufferUtils.trimLeadingZeros(s);
                                    byte[][] sRelease = {s};
                                    SBUtils.releaseArray(sRelease);

                                    // r and s are each padded to 20 bytes.
                                    byte[] rPad = SBBufferUtils.prefixByteArray(rTrim, 20 - (rTrim != null ? rTrim.length : 0), (byte) 0);
                                    byte[][] rTrimRelease = {rTrim};
                                    SBUtils.releaseArray(rTrimRelease);
                                    byte[] sPad = SBBufferUtils.prefixByteArray(sTrim, 20 - (sTrim != null ? sTrim.length : 0), (byte) 0);
                                    byte[][] sTrimRelease = {sTrim};
                                    SBUtils.releaseArray(sTrimRelease);

                                    byte[] rs = SBBufferUtils.sbConcatArrays(rPad, sPad);
                                    // For DSA the r||s blob is wrapped as a string here already,
                                    // so the name is joined to tempSig directly at the end,
                                    // without a second wrap.
                                    tempSig = SBSSHUtils.writeString(rs, false);
                                    byte[][] rsRelease = {rs};
                                    SBUtils.releaseArray(rsRelease);
                                    byte[][] rPadRelease = {rPad};
                                    SBUtils.releaseArray(rPadRelease);
                                    byte[][] sPadRelease = {sPad};
                                    SBUtils.releaseArray(sPadRelease);
                                }
                                finally
                                {
                                    Object[] cryptoRef = {Dsa};
                                    SBUtils.freeAndNil(cryptoRef);
                                }
                            }
                            finally
                            {
                                if (ownMaterial)
                                {
                                    Object[] materialRef = {localMaterial};
                                    SBUtils.freeAndNil(materialRef);
                                }
                            }

                            // The X.509 DSS name is used only for a certificate key when
                            // ServerHostKeyAlgorithm is 3. Every other DSA case uses the plain DSS
                            // name.
                            byte[] head = SBSSHUtils.writeString(FKeyStorage.getKey(keyIndex).getKeyFormat().fpcOrdinal() == 4
                                    && FSSH2Params.ServerHostKeyAlgorithm == 3
                                    ? TByteArrayConst.assign(SBSSHConstants.SSH_X509_SIGN_DSS_ID)
                                    : SBSSHConstants.SSH_DSS_ID, false);
                            signature = SBBufferUtils.sbConcatArrays(head, tempSig);
                            byte[][] headRef = {head};
                            SBUtils.releaseArray(headRef);
                            byte[][] tempSigRef = {tempSig};
                            SBUtils.releaseArray(tempSigRef);
                        }
                        else if (FKeyStorage.getKey(keyIndex).getAlgorithm() == 2)
                        {
                            TElPublicKeyMaterial localMaterial;
                            if (FKeyStorage.getKey(keyIndex).getKeyFormat().fpcOrdinal() == 4)
                            { // cert
                                localMaterial = FKeyStorage.getKey(keyIndex).getCertificate().getKeyMaterial();
                            }
                            else
                            {
                                // Obtain the secret key itself.
                                TElECKeyMaterial ecMaterial = new TElECKeyMaterial(FCryptoProviderManager, null);
                                try
                                {
                                    TSBSSHKeyFormat kf1 = FKeyStorage.getKey(keyIndex).getKeyFormat();
                                    // The curve must be set before loadSecret. The key's curve ID
                                    // indexes the conversion table directly, so it must lie within
                                    // that table.
                                    ecMaterial.setCurve(SBSSHConstants.SSH2EllipticCurvesConversionTable[FKeyStorage.getKey(keyIndex).getCurveID()]);
                                    try
                                    {
                                        FKeyStorage.getKey(keyIndex).setKeyFormat(TSBSSHKeyFormat.kfBinary);
                                        TSBInteger.assign(0).fpcDeepCopy(sz);
                                        FKeyStorage.getKey(keyIndex).savePrivateKey(dec, sz, "");
                                        dec = (byte[]) system.fpc_setlength_dynarr_generic(dec, new byte[TSBInteger.assign(sz)], false, true);
                                        FKeyStorage.getKey(keyIndex).savePrivateKey(dec, sz, "");
                                        ecMaterial.loadSecret(dec, 0, TSBInteger.assign(sz));
                                    }
                                    finally
                                    {
                                        FKeyStorage.getKey(keyIndex).setKeyFormat(kf1);
                                    }
                                }
                                catch (Throwable t)
                                {
                                    Object[] materialRef = {ecMaterial};
                                    SBUtils.freeAndNil(materialRef);
                                    throw t;
                                }
                                localMaterial = ecMaterial;
                            }

                            byte[] tempSig;
                            try
                            {
                                TElECDSAPublicKeyCrypto ECDsa = new TElECDSAPublicKeyCrypto(FCryptoProviderManager, null);
                                try
                                {
                                    ECDsa.setKeyMaterial(localMaterial);
                                    ECDsa.setInputIsHash(true);
                                    ECDsa.setHashAlgorithm(hashAlg);
                                    int size = ECDsa.signDetached(bKey, 0, bKey != null ? bKey.length : 0, signature, 0, 0);
                                    byte[] buf = (byte[]) system.fpc_setlength_dynarr_generic(signature, new byte[size], false, true);
                                    int sigLen = ECDsa.signDetached(bKey, 0, bKey != null ? bKey.length : 0, buf, 0, size);

                                    // Query the sizes of r and s, then decode them.
                                    byte[][] rRef = {rtemp};
                                    int[] rSize = {0};
                                    byte[][] sRef = {stemp};
                                    int[] sSize = {0};
                                    ECDsa.decodeSignature(buf, 0, sigLen, rRef, 0, rSize, sRef, 0, sSize);
                                    byte[] r = (byte[]) system.fpc_setlength_dynarr_generic(rRef[0], new byte[rSize[0]], false, true);
                                    byte[] s = (byte[]) system.fpc_setlength_dynarr_generic(sRef[0], new byte[sSize[0]], false, true);
                                    rRef[0] = r;
                                    sRef[0] = s;
                                    ECDsa.decodeSignature(buf, 0, sigLen, rRef, 0, rSize, sRef, 0, sSize);
                                    r = (byte[]) system.fpc_setlength_dynarr_generic(rRef[0], new byte[rSize[0]], false, true);
                                    s = (byte[]) system.fpc_setlength_dynarr_generic(sRef[0], new byte[sSize[0]], false, true);

                                    byte[] rTrim = SBBufferUtils.trimLeadingZeros(r);
                                    byte[][] rRelease = {r};
                                    SBUtils.releaseArray(rRelease);
                                    byte[] sTrim = SBBufferUtils.trimLeadingZeros(s);
                                    byte[][] sRelease = {s};
                                    SBUtils.releaseArray(sRelease);

                                    // Unlike DSA, ECDSA r and s are written without fixed-width
                                    // padding. Each trimmed value is written by writeInt, and the
                                    // pair is wrapped as one string below.
                                    tempSig = SBBufferUtils.sbConcatArrays(SBSSHServer.writeInt(rTrim), SBSSHServer.writeInt(sTrim));
                                    byte[][] rTrimRelease = {rTrim};
                                    SBUtils.releaseArray(rTrimRelease);
                                    byte[][] sTrimRelease = {sTrim};
                                    SBUtils.releaseArray(sTrimRelease);
                                }
                                finally
                                {
                                    Object[] cryptoRef = {ECDsa};
                                    SBUtils.freeAndNil(cryptoRef);
                                }
                            }
                            finally
                            {
                                Object[] materialRef = {localMaterial};
                                SBUtils.freeAndNil(materialRef);
                            }

                            // The signature name is the ECDSA prefix joined with the curve's
                            // identifier string, indexed by the same curve ID.
                            byte[] head = SBSSHUtils.writeString(SBBufferUtils.sbConcatArrays(SBSSHConstants.SSH_ECDSA_ID,
                                    SBUtils.bytesOfString(SBSSHConstants.SSH2CurveIdentifierStrings[FKeyStorage.getKey(keyIndex).getCurveID()])), false);
                            byte[] body = SBSSHUtils.writeString(tempSig, false);
                            signature = SBBufferUtils.sbConcatArrays(head, body);
                            byte[][] headRef = {head};
                            SBUtils.releaseArray(headRef);
                            byte[][] bodyRef = {body};
                            SBUtils.releaseArray(bodyRef);
                        }
                        else if (FKeyStorage.getKey(keyIndex).getAlgorithm() == 3)
                        {
                            TElEdDSAKeyMaterial localEdDSAMaterial = new TElEdDSAKeyMaterial(FCryptoProviderManager, null);
                            byte[] tempSig;
                            try
                            {
                                // Only curve IDs 12 and 13 set a variant and a name. The secret
                                // and public shares are both taken from the stored key.
                                if (FKeyStorage.getKey(keyIndex).getCurveID() == 12)
                                {
                                    localEdDSAMaterial.setVariant(TSBEdDSAAlgorithmVariant.edvEd25519);
                                    edId = TByteArrayConst.assign(SBSSHConstants.SSH_ED25519_ID);
                                }
                                else if (FKeyStorage.getKey(keyIndex).getCurveID() == 13)
                                {
                                    localEdDSAMaterial.setVariant(TSBEdDSAAlgorithmVariant.edvEd448);
                                    edId = TByteArrayConst.assign(SBSSHConstants.SSH_ED448_ID);
                                }
                                localEdDSAMaterial.setSecretShare(FKeyStorage.getKey(keyIndex).getEdPrivate());
                                localEdDSAMaterial.setPublicShare(FKeyStorage.getKey(keyIndex).getEdPublic());

                                TElPublicKeyCrypto EdDsa = new TElEdDSAPublicKeyCrypto(FCryptoProviderManager, null);
                                try
                                {
                                    EdDsa.setKeyMaterial(localEdDSAMaterial);
                                    EdDsa.setHashAlgorithm(hashAlg);
                                    // The EdDSA signer is given the original data, not the digest
                                    // in bKey, and input-is-hash is not set. The hash computed
                                    // above goes unused on this path except as the configured hash
                                    // algorithm.
                                    int size = EdDsa.signDetached(data, 0, data != null ? data.length : 0, signature, 0, 0);
                                    byte[] buf = (byte[]) system.fpc_setlength_dynarr_generic(signature, new byte[size], false, true);
                                    tempSig = (byte[]) system.fpc_setlength_dynarr_generic(buf,
                                            new byte[EdDsa.signDetached(data, 0, data != null ? data.length : 0, buf, 0, size)], false, true);
                                }
                                finally
                                {
                                    Object[] cryptoRef = {EdDsa};
                                    SBUtils.freeAndNil(cryptoRef);
                                }
                            }
                            finally
                            {
                                Object[] materialRef = {localEdDSAMaterial};
                                SBUtils.freeAndNil(materialRef);
                            }

                            byte[] head = SBSSHUtils.writeString(edId, false);
                            byte[] body = SBSSHUtils.writeString(tempSig, false);
                            signature = SBBufferUtils.sbConcatArrays(head, body);
                            byte[][] headRef = {head};
                            SBUtils.releaseArray(headRef);
                            byte[][] bodyRef = {body};
                            SBUtils.releaseArray(bodyRef);
                        }

                        // dec holds the exported private key bytes and is released once built-in
                        // signing finishes. This step is reached only when no handler supplied a
                        // signature.
                        byte[][] decRef = {dec};
                        SBUtils.releaseArray(decRef);
                    }
                }
                catch (Exception e)
                {
                    // If the default handler returns true, the exception propagates. Otherwise it
                    // is swallowed and an empty signature is returned, so callers must treat an
                    // empty result as failure.
                    if (SBBaseClasses.defaultExceptionHandler(e, getInternalObjectID()))
                        throw e;
                    signature = SBUtils.emptyArray();
                }
            }
            finally
            {
                // The digest is released on every exit path, including exceptions.
                byte[][] bKeyRef = {bKey};
                SBUtils.releaseArray(bKeyRef);
            }

            return signature;
        }
        catch (Throwable t)
        {
            throw rethrow$(t);
        }
    }
}
