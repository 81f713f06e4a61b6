package obnorix.PGP;
import org.freepascal.rtl.TObject;
import org.freepascal.rtl.system;
import obnorix.Base.SBBufferUtils;
import obnorix.Base.SBUtils;
import obnorix.Base.TElDSAKeyMaterial;
import obnorix.Base.TElECKeyMaterial;
import obnorix.Base.TElEdDSAKeyMaterial;
import obnorix.Base.TElElGamalKeyMaterial;
import obnorix.Base.TElPublicKeyMaterial;
import obnorix.Base.TElRSAKeyMaterial;
import obnorix.Base.TSBEdDSAAlgorithmVariant;
import obnorix.Base.TSBInteger;

/**
 * Base for PGP secret keys that wraps a secret key entity and converts its public and secret
 * values into the library's generic key material objects.
 */
public class TElPGPCustomSecretKey extends TObject {
    /**
     * Entity that supplies the algorithm id, the public values and the secret data;
     * exportKeyMaterial reads it without changing it.
     */
    protected TElPGPSecretKeyEntity FKey;

    /**
     * <p>Exports the key material of the PGP secret key.</p>
     *
     * @param publicOnly if true, only the public part of the key is exported.
     * @return The prepared key material object. May be null.
     */
    public final TElPublicKeyMaterial exportKeyMaterial(boolean publicOnly) {
        // Any Throwable from the body, checked or not, is passed to rethrow$ after the inner
        // finally has released the buffers.
        try {
            TElPublicKeyMaterial result;
            byte[] eCPoint;
            TElDSAKeyMaterial dsaKey;
            TElECKeyMaterial ecKey;
            TElEdDSAKeyMaterial edKey;
            TElElGamalKeyMaterial egKey;
            TElRSAKeyMaterial rsaKey;
            TSBInteger rsaEncodedSize = new TSBInteger();
            byte[] secretData = new byte[0];
            // The buffers are shared between the algorithms: key_p also holds the RSA q,
            // key_q also holds the RSA u.
            byte[] key_rsa_n = new byte[0];
            byte[] key_rsa_e = new byte[0];
            byte[] key_rsa_p = new byte[0];
            byte[] key_p = new byte[0];
            byte[] key_q = new byte[0];
            byte[] key_g = new byte[0];
            byte[] key_x = new byte[0];
            byte[] key_y = new byte[0];
            byte[] encoded = new byte[0];
            int len = 0;
            int offset;
            result = null;
            try {
                // Starts empty so that a public-only export never reads secret bytes, and the
                // finally block always has a non-null array to release.
                secretData = SBUtils.emptyArray();
                if (!publicOnly) {
                    secretData = getSecretData();
                    // Two bytes is the smallest input that can hold a length prefix, so shorter
                    // secret data gives null for every algorithm, even those whose secret is taken
                    // raw. The finally block still runs on this return.
                    if (((secretData != null) ? secretData.length : 0) < 2) {
                        return null;
                    }
                }
                // The id is masked to 0..255. An id matched by no case leaves result null, so the
                // method returns null instead of throwing.
                switch (FKey.getPublicKeyAlgorithm() & 0xFF) {
                    case 1:
                    case 2:
                    case 3: {
                        byte[] modulus = FKey.getRSAPublicModulus();
                        // mpIntSize counts the two-byte prefix, so subtracting 2 gives the
                        // payload. For example, a size of 258 copies 256 bytes starting at offset
                        // 2.
                        len = SBPGPUtils.mpIntSize(modulus, 0, (modulus != null) ? modulus.length : 0) - 2;
                        key_rsa_n = (byte[]) system.fpc_setlength_dynarr_generic(key_rsa_n, new byte[len], false, true);
                        SBBufferUtils.sbMove(modulus, 2, key_rsa_n, 0, len);
                        byte[] exponent = FKey.getRSAPublicExponent();
                        len = SBPGPUtils.mpIntSize(exponent, 0, (exponent != null) ? exponent.length : 0) - 2;
                        key_rsa_e = (byte[]) system.fpc_setlength_dynarr_generic(key_rsa_e, new byte[len], false, true);
                        SBBufferUtils.sbMove(exponent, 2, key_rsa_e, 0, len);
                        if (!publicOnly) {
                            // p, q and u follow one another, each with a two-byte length prefix
                            len = SBPGPUtils.mpIntSize(secretData, 0, (secretData != null) ? secretData.length : 0) - 2;
                            key_rsa_p = (byte[]) system.fpc_setlength_dynarr_generic(key_rsa_p, new byte[len], false, true);
                            SBBufferUtils.sbMove(secretData, 2, key_rsa_p, 0, len);
                            offset = len + 2;
                            len = SBPGPUtils.mpIntSize(secretData, offset, ((secretData != null) ? secretData.length : 0) - offset) - 2;
                            key_p = (byte[]) system.fpc_setlength_dynarr_generic(key_p, new byte[len], false, true);
                            offset += 2;
                            SBBufferUtils.sbMove(secretData, offset, key_p, 0, len);
                            offset += len;
                            len = SBPGPUtils.mpIntSize(secretData, offset, ((secretData != null) ? secretData.length : 0) - offset) - 2;
                            key_q = (byte[]) system.fpc_setlength_dynarr_generic(key_q, new byte[len], false, true);
                            SBBufferUtils.sbMove(secretData, offset + 2, key_q, 0, len);
                            rsaKey = new TElRSAKeyMaterial();
                            // The size is reset to 0 and the output buffer is still empty, so the
                            // first call only reports the size it needs.
                            TSBInteger.assign(0).fpcDeepCopy(rsaEncodedSize);
                            TElRSAKeyMaterial tempVar = rsaKey;
                            rsaKey.encodePrivateKey(key_rsa_n, 0, (key_rsa_n != null) ? key_rsa_n.length : 0,
                                    key_rsa_e, 0, (key_rsa_e != null) ? key_rsa_e.length : 0,
                                    key_rsa_p, 0, (key_rsa_p != null) ? key_rsa_p.length : 0,
                                    key_p, 0, (key_p != null) ? key_p.length : 0,
                                    key_q, 0, (key_q != null) ? key_q.length : 0,
                                    encoded, 0, rsaEncodedSize);
                            // The buffer is sized to the reported length before the second call
                            // writes the encoding into it.
                            encoded = (byte[]) system.fpc_setlength_dynarr_generic(encoded,
                                    new byte[TSBInteger.assign(rsaEncodedSize)], false, true);
                            TElRSAKeyMaterial tempVar2 = rsaKey;
                            rsaKey.encodePrivateKey(key_rsa_n, 0, (key_rsa_n != null) ? key_rsa_n.length : 0,
                                    key_rsa_e, 0, (key_rsa_e != null) ? key_rsa_e.length : 0,
                                    key_rsa_p, 0, (key_rsa_p != null) ? key_rsa_p.length : 0,
                                    key_p, 0, (key_p != null) ? key_p.length : 0,
                                    key_q, 0, (key_q != null) ? key_q.length : 0,
                                    encoded, 0, rsaEncodedSize);
                            // This trims the buffer to the size the second call actually wrote, so
                            // loadSecret gets no trailing bytes.
                            encoded = (byte[]) system.fpc_setlength_dynarr_generic(encoded,
                                    new byte[TSBInteger.assign(rsaEncodedSize)], false, true);
                            result = rsaKey;
                            // Only the encoded form is loaded. The separate n, e and secret
                            // buffers are released in the finally block.
                            result.loadSecret(encoded, 0, (encoded != null) ? encoded.length : 0);
                        } else {
                            result = new TElRSAKeyMaterial();
                            TElRSAKeyMaterial tempVar3 = (TElRSAKeyMaterial) result;
                            tempVar3.loadPublic(key_rsa_n, 0, (key_rsa_n != null) ? key_rsa_n.length : 0, key_rsa_e, 0, (key_rsa_e != null) ? key_rsa_e.length : 0);
                        }
                        break;
                    }
                    case 17: {
                        byte[] prime = FKey.getDSAPublicPrime();
                        len = SBPGPUtils.mpIntSize(prime, 0, (prime != null) ? prime.length : 0) - 2;
                        key_p = (byte[]) system.fpc_setlength_dynarr_generic(key_p, new byte[len], false, true);
                        SBBufferUtils.sbMove(prime, 2, key_p, 0, len);
                        byte[] groupOrder = FKey.getDSAPublicGroupOrder();
                        len = SBPGPUtils.mpIntSize(groupOrder, 0, (groupOrder != null) ? groupOrder.length : 0) - 2;
                        key_q = (byte[]) system.fpc_setlength_dynarr_generic(key_q, new byte[len], false, true);
                        SBBufferUtils.sbMove(groupOrder, 2, key_q, 0, len);
                        byte[] generator = FKey.getDSAPublicGroupGenerator();
                        len = SBPGPUtils.mpIntSize(generator, 0, (generator != null) ? generator.length : 0) - 2;
                        key_g = (byte[]) system.fpc_setlength_dynarr_generic(key_g, new byte[len], false, true);
                        SBBufferUtils.sbMove(generator, 2, key_g, 0, len);
                        byte[] publicValue = FKey.getDSAPublicKeyValue();
                        len = SBPGPUtils.mpIntSize(publicValue, 0, (publicValue != null) ? publicValue.length : 0) - 2;
                        key_y = (byte[]) system.fpc_setlength_dynarr_generic(key_y, new byte[len], false, true);
                        SBBufferUtils.sbMove(publicValue, 2, key_y, 0, len);
                        if (!publicOnly) {
                            // The DSA secret data holds a single value, x, with its own two-byte
                            // prefix.
                            len = SBPGPUtils.mpIntSize(secretData, 0, (secretData != null) ? secretData.length : 0) - 2;
                            key_x = (byte[]) system.fpc_setlength_dynarr_generic(key_x, new byte[len], false, true);
                            SBBufferUtils.sbMove(secretData, 2, key_x, 0, len);
                            dsaKey = new TElDSAKeyMaterial();
                            TElDSAKeyMaterial tempVar4 = dsaKey;
                            // The buffer and the size are wrapped in one-element arrays so that
                            // encodePrivateKey can hand back a replaced buffer and the required
                            // size.
                            byte[][] encodedHolder = {encoded};
                            int[] encodedSize = {0};
                            // This is the same two-pass pattern as for RSA: first ask for the
                            // size, then encode into a buffer of that size.
                            dsaKey.encodePrivateKey(key_p, 0, (key_p != null) ? key_p.length : 0,
                                    key_q, 0, (key_q != null) ? key_q.length : 0,
                                    key_g, 0, (key_g != null) ? key_g.length : 0,
                                    key_y, 0, (key_y != null) ? key_y.length : 0,
                                    key_x, 0, (key_x != null) ? key_x.length : 0,
                                    encodedHolder, 0, encodedSize);
                            encoded = (byte[]) system.fpc_setlength_dynarr_generic(encodedHolder[0],
                                    new byte[encodedSize[0]], false, true);
                            TElDSAKeyMaterial tempVar5 = dsaKey;
                            // The resized buffer must be wrapped again; otherwise the second call
                            // would see the old, empty array.
                            encodedHolder = new byte[][]{encoded};
                            dsaKey.encodePrivateKey(key_p, 0, (key_p != null) ? key_p.length : 0,
                                    key_q, 0, (key_q != null) ? key_q.length : 0,
                                    key_g, 0, (key_g != null) ? key_g.length : 0,
                                    key_y, 0, (key_y != null) ? key_y.length : 0,
                                    key_x, 0, (key_x != null) ? key_x.length : 0,
                                    encodedHolder, 0, encodedSize);
                            // This trims the buffer to the length the second call wrote.
                            encoded = (byte[]) system.fpc_setlength_dynarr_generic(encodedHolder[0],
                                    new byte[encodedSize[0]], false, true);
                            dsaKey.loadSecret(encoded, 0, (encoded != null) ? encoded.length : 0);
                            result = dsaKey;
                        } else {
                            dsaKey = new TElDSAKeyMaterial();
                            result = dsaKey;
                            TElDSAKeyMaterial tempVar6 = dsaKey;
                            dsaKey.importPublicKey(key_p, 0, (key_p != null) ? key_p.length : 0,
                                    key_q, 0, (key_q != null) ? key_q.length : 0,
                                    key_g, 0, (key_g != null) ? key_g.length : 0,
                                    key_y, 0, (key_y != null) ? key_y.length : 0);
                        }
                        break;
                    }
                    // Ids 16 and 20 share one path. ElGamal material takes its values directly, so
                    // no encoding pass is needed.
                    case 16:
                    case 20: {
                        byte[] prime = FKey.getElGamalPrime();
                        len = SBPGPUtils.mpIntSize(prime, 0, (prime != null) ? prime.length : 0) - 2;
                        key_p = (byte[]) system.fpc_setlength_dynarr_generic(key_p, new byte[len], false, true);
                        SBBufferUtils.sbMove(prime, 2, key_p, 0, len);
                        byte[] generator = FKey.getElGamalGroupGenerator();
                        len = SBPGPUtils.mpIntSize(generator, 0, (generator != null) ? generator.length : 0) - 2;
                        key_g = (byte[]) system.fpc_setlength_dynarr_generic(key_g, new byte[len], false, true);
                        SBBufferUtils.sbMove(generator, 2, key_g, 0, len);
                        byte[] publicValue = FKey.getElGamalPublicKeyValue();
                        len = SBPGPUtils.mpIntSize(publicValue, 0, (publicValue != null) ? publicValue.length : 0) - 2;
                        key_y = (byte[]) system.fpc_setlength_dynarr_generic(key_y, new byte[len], false, true);
                        SBBufferUtils.sbMove(publicValue, 2, key_y, 0, len);
                        if (!publicOnly) {
                            len = SBPGPUtils.mpIntSize(secretData, 0, (secretData != null) ? secretData.length : 0) - 2;
                            key_x = (byte[]) system.fpc_setlength_dynarr_generic(key_x, new byte[len], false, true);
                            SBBufferUtils.sbMove(secretData, 2, key_x, 0, len);
                            egKey = new TElElGamalKeyMaterial();
                            TElElGamalKeyMaterial tempVar9 = (TElElGamalKeyMaterial) egKey;
                            egKey.loadSecret(key_p, 0, (key_p != null) ? key_p.length : 0,
                                    key_g, 0, (key_g != null) ? key_g.length : 0,
                                    key_y, 0, (key_y != null) ? key_y.length : 0,
                                    key_x, 0, (key_x != null) ? key_x.length : 0);
                        } else {
                            egKey = new TElElGamalKeyMaterial();
                            TElElGamalKeyMaterial tempVar7 = (TElElGamalKeyMaterial) egKey;
                            egKey.loadPublic(key_p, 0, (key_p != null) ? key_p.length : 0,
                                    key_g, 0, (key_g != null) ? key_g.length : 0,
                                    key_y, 0, (key_y != null) ? key_y.length : 0);
                        }
                        result = egKey;
                        break;
                    }
                    case 18:
                    case 19: {
                        ecKey = new TElECKeyMaterial();
                        result = ecKey;
                        TElECKeyMaterial tempVar10 = (TElECKeyMaterial) result;
                        // The curve OID is set before the point.
                        ecKey.setCurveOID(FKey.getCurveOID());
                        eCPoint = FKey.getKeyMaterial(0);
                        // For the curves that getCurve() returns as 5, 9 or 10, raw points are
                        // switched on before Q and D are assigned.
                        if ((getCurve() == 5) || (getCurve() == 10) || (getCurve() == 9)) {
                            TElECKeyMaterial tempVar11 = (TElECKeyMaterial) result;
                            ecKey.setRawPoints(true);
                        }
                        TElECKeyMaterial tempVar12 = (TElECKeyMaterial) result;
                        // The public point goes through extractPoint, unlike ids 25, 26, 27 and
                        // 28, where the key material is passed as stored.
                        ecKey.setQ(SBPGPUtils.extractPoint(eCPoint, false));
                        if (!publicOnly) {
                            TElECKeyMaterial tempVar13 = (TElECKeyMaterial) result;
                            // The secret passes through extractPoint in the same way as Q.
                            ecKey.setD(SBPGPUtils.extractPoint(secretData, false));
                        }
                        break;
                    }
                    case 25: {
                        ecKey = new TElECKeyMaterial();
                        result = ecKey;
                        TElECKeyMaterial tempVar14 = (TElECKeyMaterial) result;
                        ecKey.setRawPoints(true);
                        TElECKeyMaterial tempVar15 = (TElECKeyMaterial) result;
                        // Ids 25 and 26 set the curve by number instead of by OID. Q and D are
                        // taken without extractPoint.
                        ecKey.setCurve(25167);
                        TElECKeyMaterial tempVar16 = (TElECKeyMaterial) result;
                        ecKey.setQ(FKey.getKeyMaterial(0));
                        if (!publicOnly) {
                            TElECKeyMaterial tempVar17 = (TElECKeyMaterial) result;
                            // The secret data is passed without parsing, because for this id it is
                            // not read as a length-prefixed value.
                            ecKey.setD(secretData);
                        }
                        break;
                    }
                    case 26: {
                        ecKey = new TElECKeyMaterial();
                        result = ecKey;
                        TElECKeyMaterial tempVar18 = (TElECKeyMaterial) result;
                        ecKey.setRawPoints(true);
                        TElECKeyMaterial tempVar19 = (TElECKeyMaterial) result;
                        ecKey.setCurve(25168);
                        TElECKeyMaterial tempVar20 = (TElECKeyMaterial) result;
                        ecKey.setQ(FKey.getKeyMaterial(0));
                        if (!publicOnly) {
                            TElECKeyMaterial tempVar21 = (TElECKeyMaterial) result;
                            ecKey.setD(secretData);
                        }
                        break;
                    }
                    // Id 22 sets no variant. Its public and secret shares both go through
                    // extractPoint.
                    case 22: {
                        edKey = new TElEdDSAKeyMaterial();
                        result = edKey;
                        eCPoint = FKey.getKeyMaterial(0);
                        TElEdDSAKeyMaterial tempVar22 = (TElEdDSAKeyMaterial) result;
                        edKey.setPublicShare(SBPGPUtils.extractPoint(eCPoint, false));
                        if (!publicOnly) {
                            TElEdDSAKeyMaterial tempVar23 = (TElEdDSAKeyMaterial) result;
                            edKey.setSecretShare(SBPGPUtils.extractPoint(secretData, false));
                        }
                        break;
                    }
                    case 27: {
                        edKey = new TElEdDSAKeyMaterial();
                        result = edKey;
                        TElEdDSAKeyMaterial tempVar24 = (TElEdDSAKeyMaterial) result;
                        // Ids 27 and 28 differ only in the variant. Their key material and secret
                        // are passed without extractPoint.
                        edKey.setVariant(TSBEdDSAAlgorithmVariant.edvEd25519);
                        TElEdDSAKeyMaterial tempVar25 = (TElEdDSAKeyMaterial) result;
                        edKey.setPublicShare(FKey.getKeyMaterial(0));
                        if (!publicOnly) {
                            TElEdDSAKeyMaterial tempVar26 = (TElEdDSAKeyMaterial) result;
                            edKey.setSecretShare(secretData);
                        }
                        break;
                    }
                    case 28: {
                        edKey = new TElEdDSAKeyMaterial();
                        result = edKey;
                        TElEdDSAKeyMaterial tempVar27 = (TElEdDSAKeyMaterial) result;
                        edKey.setVariant(TSBEdDSAAlgorithmVariant.edvEd448);
                        TElEdDSAKeyMaterial tempVar28 = (TElEdDSAKeyMaterial) result;
                        edKey.setPublicShare(FKey.getKeyMaterial(0));
                        if (!publicOnly) {
                            TElEdDSAKeyMaterial tempVar29 = (TElEdDSAKeyMaterial) result;
                            edKey.setSecretShare(secretData);
                        }
                        break;
                    }
                }
            } finally {
                // The buffers are wrapped in one-element arrays because releaseArrays takes
                // holders. This runs on every exit, including the early null return and
                // exceptions.
                byte[][] secretDataRef = {secretData};
                byte[][] encodedRef = {encoded};
                SBUtils.releaseArrays(secretDataRef, encodedRef);
                byte[][] key_rsa_nRef = {key_rsa_n};
                byte[][] key_rsa_eRef = {key_rsa_e};
                byte[][] key_rsa_pRef = {key_rsa_p};
                byte[][] key_pRef = {key_p};
                byte[][] key_qRef = {key_q};
                byte[][] key_gRef = {key_g};
                byte[][] key_xRef = {key_x};
                byte[][] key_yRef = {key_y};
                // All component buffers are released, including those an algorithm never filled;
                // the unfilled ones are still the empty arrays from their declarations.
                SBUtils.releaseArrays(key_rsa_nRef, key_rsa_eRef, key_rsa_pRef, key_pRef, key_qRef, key_gRef,
                        key_xRef, key_yRef);
            }
            return result;
        } catch (Throwable e) {
            throw rethrow$(e);
        }
    }
}
