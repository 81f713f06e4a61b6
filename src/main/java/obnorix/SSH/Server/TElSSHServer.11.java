package obnorix.SSH.Server;
import org.freepascal.rtl.system;
import obnorix.Base.SBBufferUtils;
import obnorix.Base.SBDumper;
import obnorix.Base.SBMath;
import obnorix.Base.SBUtils;
import obnorix.Base.TElECKeyMaterial;
import obnorix.Base.TLInt;
import obnorix.Base.TSBDumperDetailLevel;
import obnorix.Base.TSBMathProgressFunc;
import obnorix.SSH.SBSSHConstants;
import obnorix.SSH.TElSSHClass;

public class TElSSHServer extends TElSSHClass {
    /**
     * Sets up the server side of finite-field Diffie-Hellman. It chooses P from KexAlgorithm,
     * fixes G at 2, derives Q, has generateDHX produce X, and then computes E = G^X mod P.
     */
    protected final void ssh2KexDHGroupGenerate() {
        if (SBDumper.dumper() != null && SBDumper.dumper().getLevel().fpcOrdinal() != 0) {
            doDebug("Executing SSH2KexDHGroupGenerate", 2);
            SBDumper.dumper().writeString(TSBDumperDetailLevel.ddlTrace,
                    getInternalObjectID(), "SSH", "SBSSHServer", "TElSSHServer",
                    "SSH2KexDHGroupGenerate", "");
        }

        // for any other algorithm the current prime is kept
        TLInt[] prime = {FDHParams.P};
        if (FSSH2Params.KexAlgorithm == 1) {
            // Oakley group 2
            SBMath.lInit(prime, "FFFFFFFFFFFFFFFFC90FDAA22168C234C4C6628B80DC1CD129024E088A67CC74020BBEA63B139B22514A08798E3404DDEF9519B3CD3A431B302B0A6DF25F14374FE1356D6D51C245E485B576625E7EC6F44C42E9A637ED6B0BFF5CB6F406B7EDEE386BFB5A899FA5AE9F24117C4B1FE649286651ECE65381FFFFFFFFFFFFFFFF");
        } else if ((FSSH2Params.KexAlgorithm == 2)
                || (FSSH2Params.KexAlgorithm == 24)) {
            // Oakley group 14
            SBMath.lInit(prime, "FFFFFFFFFFFFFFFFC90FDAA22168C234C4C6628B80DC1CD129024E088A67CC74020BBEA63B139B22514A08798E3404DDEF9519B3CD3A431B302B0A6DF25F14374FE1356D6D51C245E485B576625E7EC6F44C42E9A637ED6B0BFF5CB6F406B7EDEE386BFB5A899FA5AE9F24117C4B1FE649286651ECE45B3DC2007CB8A163BF0598DA48361C55D39A69163FA8FD24CF5F83655D23DCA3AD961C62F356208552BB9ED529077096966D670C354E4ABC9804F1746C08CA18217C32905E462E36CE3BE39E772C180E86039B2783A2EC07A28FB5C55DF06F4C52C9DE2BCBF6955817183995497CEA956AE515D2261898FA051015728E5A8AACAA68FFFFFFFFFFFFFFFF");
        } else if (FSSH2Params.KexAlgorithm == 25) {
            // Oakley group 15
            SBMath.lInit(prime, "FFFFFFFFFFFFFFFFC90FDAA22168C234C4C6628B80DC1CD129024E088A67CC74020BBEA63B139B22514A08798E3404DDEF9519B3CD3A431B302B0A6DF25F14374FE1356D6D51C245E485B576625E7EC6F44C42E9A637ED6B0BFF5CB6F406B7EDEE386BFB5A899FA5AE9F24117C4B1FE649286651ECE45B3DC2007CB8A163BF0598DA48361C55D39A69163FA8FD24CF5F83655D23DCA3AD961C62F356208552BB9ED529077096966D670C354E4ABC9804F1746C08CA18217C32905E462E36CE3BE39E772C180E86039B2783A2EC07A28FB5C55DF06F4C52C9DE2BCBF6955817183995497CEA956AE515D2261898FA051015728E5A8AAAC42DAD33170D04507A33A85521ABDF1CBA64ECFB850458DBEF0A8AEA71575D060C7DB3970F85A6E1E4C7ABF5AE8CDB0933D71E8C94E04A25619DCEE3D2261AD2EE6BF12FFA06D98A0864D87602733EC86A64521F2B18177B200CBBE117577A615D6C770988C0BAD946E208E24FA074E5AB3143DB5BFCE0FD108E4B82D120A93AD2CAFFFFFFFFFFFFFFFF");
        } else if (FSSH2Params.KexAlgorithm == 26) {
            // Oakley group 16
            SBMath.lInit(prime, "FFFFFFFFFFFFFFFFC90FDAA22168C234C4C6628B80DC1CD129024E088A67CC74020BBEA63B139B22514A08798E3404DDEF9519B3CD3A431B302B0A6DF25F14374FE1356D6D51C245E485B576625E7EC6F44C42E9A637ED6B0BFF5CB6F406B7EDEE386BFB5A899FA5AE9F24117C4B1FE649286651ECE45B3DC2007CB8A163BF0598DA48361C55D39A69163FA8FD24CF5F83655D23DCA3AD961C62F356208552BB9ED529077096966D670C354E4ABC9804F1746C08CA18217C32905E462E36CE3BE39E772C180E86039B2783A2EC07A28FB5C55DF06F4C52C9DE2BCBF6955817183995497CEA956AE515D2261898FA051015728E5A8AAAC42DAD33170D04507A33A85521ABDF1CBA64ECFB850458DBEF0A8AEA71575D060C7DB3970F85A6E1E4C7ABF5AE8CDB0933D71E8C94E04A25619DCEE3D2261AD2EE6BF12FFA06D98A0864D87602733EC86A64521F2B18177B200CBBE117577A615D6C770988C0BAD946E208E24FA074E5AB3143DB5BFCE0FD108E4B82D120A92108011A723C12A787E6D788719A10BDBA5B2699C327186AF4E23C1A946834B6150BDA2583E9CA2AD44CE8DBBBC2DB04DE8EF92E8EFC141FBECAA6287C59474E6BC05D99B2964FA090C3A2233BA186515BE7ED1F612970CEE2D7AFB81BDD762170481CD0069127D5B05AA993B4EA988D8FDDC186FFB7DC90A6C08F4DF435C934063199FFFFFFFFFFFFFFFF");
        } else if (FSSH2Params.KexAlgorithm == 27) {
            // Oakley group 17
            SBMath.lInit(prime, "FFFFFFFFFFFFFFFFC90FDAA22168C234C4C6628B80DC1CD129024E088A67CC74020BBEA63B139B22514A08798E3404DDEF9519B3CD3A431B302B0A6DF25F14374FE1356D6D51C245E485B576625E7EC6F44C42E9A637ED6B0BFF5CB6F406B7EDEE386BFB5A899FA5AE9F24117C4B1FE649286651ECE45B3DC2007CB8A163BF0598DA48361C55D39A69163FA8FD24CF5F83655D23DCA3AD961C62F356208552BB9ED529077096966D670C354E4ABC9804F1746C08CA18217C32905E462E36CE3BE39E772C180E86039B2783A2EC07A28FB5C55DF06F4C52C9DE2BCBF6955817183995497CEA956AE515D2261898FA051015728E5A8AAAC42DAD33170D04507A33A85521ABDF1CBA64ECFB850458DBEF0A8AEA71575D060C7DB3970F85A6E1E4C7ABF5AE8CDB0933D71E8C94E04A25619DCEE3D2261AD2EE6BF12FFA06D98A0864D87602733EC86A64521F2B18177B200CBBE117577A615D6C770988C0BAD946E208E24FA074E5AB3143DB5BFCE0FD108E4B82D120A92108011A723C12A787E6D788719A10BDBA5B2699C327186AF4E23C1A946834B6150BDA2583E9CA2AD44CE8DBBBC2DB04DE8EF92E8EFC141FBECAA6287C59474E6BC05D99B2964FA090C3A2233BA186515BE7ED1F612970CEE2D7AFB81BDD762170481CD0069127D5B05AA993B4EA988D8FDDC186FFB7DC90A6C08F4DF435C93402849236C3FAB4D27C7026C1D4DCB2602646DEC9751E763DBA37BDF8FF9406AD9E530EE5DB382F413001AEB06A53ED9027D831179727B0865A8918DA3EDBEBCF9B14ED44CE6CBACED4BB1BDB7F1447E6CC254B332051512BD7AF426FB8F401378CD2BF5983CA01C64B92ECF032EA15D1721D03F482D7CE6E74FEF6D55E702F46980C82B5A84031900B1C9E59E7C97FBEC7E8F323A97A7E36CC88BE0F1D45B7FF585AC54BD407B22B4154AACC8F6D7EBF48E1D814CC5ED20F8037E0A79715EEF29BE32806A1D58BB7C5DA76F550AA3D8A1FBFF0EB19CCB1A313D55CDA56C9EC2EF29632387FE8D76E3C0468043E8F663F4860EE12BF2D5B0B7474D6E694F91E6DCC4024FFFFFFFFFFFFFFFF");
        } else if (FSSH2Params.KexAlgorithm == 28) {
            // Oakley group 18
            SBMath.lInit(prime, "FFFFFFFFFFFFFFFFC90FDAA22168C234C4C6628B80DC1CD129024E088A67CC74020BBEA63B139B22514A08798E3404DDEF9519B3CD3A431B302B0A6DF25F14374FE1356D6D51C245E485B576625E7EC6F44C42E9A637ED6B0BFF5CB6F406B7EDEE386BFB5A899FA5AE9F24117C4B1FE649286651ECE45B3DC2007CB8A163BF0598DA48361C55D39A69163FA8FD24CF5F83655D23DCA3AD961C62F356208552BB9ED529077096966D670C354E4ABC9804F1746C08CA18217C32905E462E36CE3BE39E772C180E86039B2783A2EC07A28FB5C55DF06F4C52C9DE2BCBF6955817183995497CEA956AE515D2261898FA051015728E5A8AAAC42DAD33170D04507A33A85521ABDF1CBA64ECFB850458DBEF0A8AEA71575D060C7DB3970F85A6E1E4C7ABF5AE8CDB0933D71E8C94E04A25619DCEE3D2261AD2EE6BF12FFA06D98A0864D87602733EC86A64521F2B18177B200CBBE117577A615D6C770988C0BAD946E208E24FA074E5AB3143DB5BFCE0FD108E4B82D120A92108011A723C12A787E6D788719A10BDBA5B2699C327186AF4E23C1A946834B6150BDA2583E9CA2AD44CE8DBBBC2DB04DE8EF92E8EFC141FBECAA6287C59474E6BC05D99B2964FA090C3A2233BA186515BE7ED1F612970CEE2D7AFB81BDD762170481CD0069127D5B05AA993B4EA988D8FDDC186FFB7DC90A6C08F4DF435C93402849236C3FAB4D27C7026C1D4DCB2602646DEC9751E763DBA37BDF8FF9406AD9E530EE5DB382F413001AEB06A53ED9027D831179727B0865A8918DA3EDBEBCF9B14ED44CE6CBACED4BB1BDB7F1447E6CC254B332051512BD7AF426FB8F401378CD2BF5983CA01C64B92ECF032EA15D1721D03F482D7CE6E74FEF6D55E702F46980C82B5A84031900B1C9E59E7C97FBEC7E8F323A97A7E36CC88BE0F1D45B7FF585AC54BD407B22B4154AACC8F6D7EBF48E1D814CC5ED20F8037E0A79715EEF29BE32806A1D58BB7C5DA76F550AA3D8A1FBFF0EB19CCB1A313D55CDA56C9EC2EF29632387FE8D76E3C0468043E8F663F4860EE12BF2D5B0B7474D6E694F91E6DBE115974A3926F12FEE5E438777CB6A932DF8CD8BEC4D073B931BA3BC832B68D9DD300741FA7BF8AFC47ED2576F6936BA424663AAB639C5AE4F5683423B4742BF1C978238F16CBE39D652DE3FDB8BEFC848AD922222E04A4037C0713EB57A81A23F0C73473FC646CEA306B4BCBC8862F8385DDFA9D4B7FA2C087E879683303ED5BDD3A062B3CF5B3A278A66D2A13F83F44F82DDF310EE074AB6A364597E899A0255DC164F31CC50846851DF9AB48195DED7EA1B1D510BD7EE74D73FAF36BC31ECFA268359046F4EB879F924009438B481C6CD7889A002ED5EE382BC9190DA6FC026E479558E4475677E9AA9E3050E2765694DFC81F56E880B96E7160C980DD98EDD3DFFFFFFFFFFFFFFFFF");
        }
        // lInit writes through the one-element array, so the result must be copied back into
        // FDHParams.
        FDHParams.P = prime[0];

        TLInt[] generator = {FDHParams.G};
        // G is 2 for every algorithm, including the ones that keep the existing P.
        SBMath.lInit(generator, "02");
        FDHParams.G = generator[0];

        // Q = (P - 1) / 2
        TLInt[] one = new TLInt[1];
        SBMath.lCreate(one);
        TLInt[] order = {FDHParams.Q};
        SBMath.lSub(FDHParams.P, one[0], order);
        FDHParams.Q = order[0];
        // lSub left its result in order[0], so the array is rebuilt around the updated Q before
        // the in-place shift.
        order = new TLInt[]{FDHParams.Q};
        SBMath.lShr(order);
        FDHParams.Q = order[0];
        SBMath.lDestroy(one);

        // This must run before E is computed, because the exponentiation below reads FDHParams.X.
        generateDHX();

        TSBMathProgressFunc progressFunc = new TSBMathProgressFunc();
        TLInt[] exchangeValue = {FDHParams.E};
        // E is the value sent to the peer; P must already be final here.
        SBMath.lmModPower(FDHParams.G, FDHParams.X, FDHParams.P, exchangeValue,
                progressFunc, null, false);
        FDHParams.E = exchangeValue[0];
    }

    /**
     * Generates an ephemeral ECDH key pair on the curve selected by KexAlgorithm. It stores D,
     * fixed-width X and Y, and the uncompressed point Q.
     */
    protected final void ssh2KexECDHGroupGenerate() {
        int bitLen = 0;

        if (SBDumper.dumper() != null && SBDumper.dumper().getLevel().fpcOrdinal() != 0) {
            doDebug("Executing SSH2KexECDHGroupGenerate", 2);
            SBDumper.dumper().writeString(TSBDumperDetailLevel.ddlTrace,
                    getInternalObjectID(), "SSH", "SBSSHServer", "TElSSHServer",
                    "SSH2KexECDHGroupGenerate", "");
        }

        int i;
        i = -1;
        // Scans table entries 0 through 13, so the table must hold at least 14 entries. If no
        // entry matches KexAlgorithm, CurveID keeps whatever value it had before this call.
        do {
            i++;
            if (FSSH2Params.KexAlgorithm == SBSSHConstants.SSH2EllipticCurvesKexTable[i]) {
                FECDHParams.CurveID = i;
                break;
            }
        } while (i < 13);

        TElECKeyMaterial keyMaterial = new TElECKeyMaterial(FCryptoProviderManager, null);
        try {
            keyMaterial.setCurve(SBSSHConstants.SSH2EllipticCurvesConversionTable[FECDHParams.CurveID]);

            byte[] p = keyMaterial.getP();
            int pLength = p != null ? p.length : 0;
            // Converts the bit count of P to a byte length, rounding up. For field type 24577 it
            // is (bits + 7) >>> 3; for any other type one bit fewer is counted. A 256-bit P gives
            // 32 bytes either way, but a 521-bit P gives 66 bytes for 24577 and 65 bytes
            // otherwise.
            bitLen = keyMaterial.getFieldType() != 24577
                    ? SBBufferUtils.bufferBitCount(p, 0, pLength) + 7 - 1
                    : SBBufferUtils.bufferBitCount(p, 0, pLength) + 7;

            // The same byte length is used for both coordinates.
            bitLen = bitLen >>> 3;

            keyMaterial.generate();

            byte[] d = keyMaterial.getD();
            int dLength = d != null ? d.length : 0;
            // The private value D is copied at its own length, unlike QX and QY, which are padded.
            FECDHParams.D = (byte[]) system.fpc_setlength_dynarr_generic(FECDHParams.D, new byte[dLength], false, true);
            SBBufferUtils.sbMove(d, 0, FECDHParams.D, 0, dLength);

            byte[] qx = keyMaterial.getQX();
            int qxLength = qx != null ? qx.length : 0;
            // The coordinate is right-aligned in a buffer of exactly bitLen bytes, so X and Y
            // always have the same fixed width. For example, a 31-byte qx in a 32-byte field
            // starts at offset 1, and byte 0 is zeroed by the loop below.
            FECDHParams.QX = (byte[]) system.fpc_setlength_dynarr_generic(FECDHParams.QX, new byte[bitLen], false, true);
            SBBufferUtils.sbMove(qx, 0, FECDHParams.QX,
                    bitLen - qxLength, qxLength);
            for (i = bitLen - qxLength - 1; i >= 0; i--) {
                FECDHParams.QX[i] = 0;
            }

            byte[] qy = keyMaterial.getQY();
            int qyLength = qy != null ? qy.length : 0;
            FECDHParams.QY = (byte[]) system.fpc_setlength_dynarr_generic(FECDHParams.QY, new byte[bitLen], false, true);
            SBBufferUtils.sbMove(qy, 0, FECDHParams.QY,
                    bitLen - qyLength, qyLength);
            for (i = bitLen - qyLength - 1; i >= 0; i--) {
                FECDHParams.QY[i] = 0;
            }

            // uncompressed point: 0x04 || X || Y
            FECDHParams.Q = SBBufferUtils.sbConcatArrays((byte) 4, FECDHParams.QX, FECDHParams.QY);
        } catch (Exception E) {
            if (SBDumper.dumper() != null && SBDumper.dumper().getLevel().fpcOrdinal() != 0) {
                SBDumper.dumper().writeException(TSBDumperDetailLevel.ddlDebug, getInternalObjectID(),
                        "SSHServer", "SBSSHServer", "TElSSHServer", "SSH2KexECDHGroupGenerate", E);
            }
        } finally {
            // The key material is released on every path, including failure, and the local
            // reference is cleared.
            Object[] ref = {keyMaterial};
            SBUtils.freeAndNil(ref);
            keyMaterial = (TElECKeyMaterial) ref[0];
        }
    }

    /**
     * Loads buffer into dest[0], then, when a template is given, zero-fills the digits above the
     * loaded value. Length always ends equal to template.Length, whether the loaded value was
     * shorter or longer. Digits must already have room for template.Length entries.
     */
    public static final void $ssh2KexECDHPower$2180$bufferToFieldElement($SBSSHServer$$_fpc_nestedvars$596 nestedVars, byte[] buffer,
            TLInt[] dest, TLInt template) {
        TLInt[] a = {dest[0]};
        SBMath.pointerToLInt(a, buffer);
        dest[0] = a[0];

        if (template != null) {
            // pad the value with zero digits up to the template's length
            for (int i = dest[0].Length; i < template.Length; i++) {
                dest[0].Digits[i] = 0;
            }

            dest[0].Length = template.Length;
        }
    }

}
