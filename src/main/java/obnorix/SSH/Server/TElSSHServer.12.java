package obnorix.SSH.Server;
import obnorix.Base.SBBufferUtils;
import obnorix.Base.SBDumper;
import obnorix.Base.SBECMath;
import obnorix.Base.SBEdMath;
import obnorix.Base.SBMath;
import obnorix.Base.SBRandom;
import obnorix.Base.SBUtils;
import obnorix.Base.TElECKeyMaterial;
import obnorix.Base.TLInt;
import obnorix.Base.TSBDumperDetailLevel;
import obnorix.SSH.SBSSHConstants;
import obnorix.SSH.TElSSHClass;

/**
 *  The class implementing the server-side SSH protocol.
 */
public class TElSSHServer extends TElSSHClass 
{
    protected final void ssh2KexECDHPower(byte[] serverPublicKeyX, byte[] serverPublicKeyY)
    {
        try
        {
            $SBSSHServer$$_fpc_nestedvars$596 nestedVars = new $SBSSHServer$$_fpc_nestedvars$596();
            int i;
            int len;

            byte[] k = new byte[0];

            if (SBDumper.dumper() != null)
            {
                if (SBDumper.dumper().getLevel().fpcOrdinal() != 0)
                {
                    //Dumping internal object id if Logger is set
                    doDebug("Executing SSH2KexECDHGroupGenerate", 2);
                    SBDumper.dumper().writeString(TSBDumperDetailLevel.ddlTrace, getInternalObjectID(), "SSH", "SBSSHServer", "TElSSHServer",
                        "SSH2KexECDHPower", "");
                }
            }

            // Looks up the negotiated kex algorithm's index among the 14 table entries. That index
            // picks the curve below. If nothing matches, CurveID keeps whatever value it already
            // had.
            for (i = 0; i <= 13; i++)
            {
                if (FSSH2Params.KexAlgorithm == SBSSHConstants.SSH2EllipticCurvesKexTable[i])
                {
                    FECDHParams.CurveID = i;
                    break;
                }
            }

            TLInt[] lX = new TLInt[1];
            SBMath.lCreate(lX);
            TLInt[] lY = new TLInt[1];
            SBMath.lCreate(lY);
            TLInt[] lA = new TLInt[1];
            SBMath.lCreate(lA);
            TLInt[] lB = new TLInt[1];
            SBMath.lCreate(lB);
            TLInt[] lP = new TLInt[1];
            SBMath.lCreate(lP);
            TLInt[] lS = new TLInt[1];
            SBMath.lCreate(lS);
            TLInt[] lH = new TLInt[1];
            SBMath.lCreate(lH);
            TLInt[] lR0 = new TLInt[1];
            SBMath.lCreate(lR0);
            TLInt[] lR1 = new TLInt[1];
            SBMath.lCreate(lR1);

            TElECKeyMaterial ecpMaterial = new TElECKeyMaterial(FCryptoProviderManager, null);
            try
            {
                try
                {
                    ecpMaterial.setCurve(SBSSHConstants.SSH2EllipticCurvesConversionTable[FECDHParams.CurveID]);
                    // 24577: prime field
                    if (ecpMaterial.getFieldType() == 24577)
                    {
                        // Prime field: byte length of P rounded up. A 521-bit P gives (521 + 7)
                        // >>> 3 = 66 bytes.
                        len = (SBBufferUtils.bufferBitCount(ecpMaterial.getP(), 0, ecpMaterial.getP() == null ? 0 : ecpMaterial.getP().length) + 7) >>> 3;
                    }
                    else
                    {
                        len = (SBBufferUtils.bufferBitCount(ecpMaterial.getP(), 0, ecpMaterial.getP() == null ? 0 : ecpMaterial.getP().length) + 7 - 1) >>> 3;
                    }

                    SBMath.pointerToLInt(lP, ecpMaterial.getP(), ecpMaterial.getP() == null ? 0 : ecpMaterial.getP().length);

                    // The own private scalar, the peer point and the curve coefficients are all
                    // loaded as integers bound to P before any multiplication.
                    $ssh2KexECDHPower$2180$bufferToFieldElement(nestedVars, FECDHParams.D, lS, lP[0]);
                    $ssh2KexECDHPower$2180$bufferToFieldElement(nestedVars, serverPublicKeyX, lX, lP[0]);
                    $ssh2KexECDHPower$2180$bufferToFieldElement(nestedVars, serverPublicKeyY, lY, lP[0]);
                    $ssh2KexECDHPower$2180$bufferToFieldElement(nestedVars, ecpMaterial.getA(), lA, lP[0]);
                    $ssh2KexECDHPower$2180$bufferToFieldElement(nestedVars, ecpMaterial.getB(), lB, lP[0]);

                    // multiply the private scalar by the cofactor through repeated addition
                    if (ecpMaterial.getH() > 1)
                    {
                        // lH holds the original scalar. Adding it h - 1 more times gives S·h, so h
                        // = 4 means three additions.
                        SBMath.lCopy(lH, lS[0]);
                        int h = ecpMaterial.getH();
                        if (h >= 2)
                        {
                            for (i = 1; i <= h - 1; i++)
                            {
                                SBMath.lAdd(lS[0], lH[0], lS);
                            }
                        }
                    }

                    // Only field types 24577 and 24578 run a point multiplication. Any other type
                    // leaves lR0 as it was created.
                    if (ecpMaterial.getFieldType() != 24577)
                    {
                        // 24578: binary field
                        if (ecpMaterial.getFieldType() == 24578)
                        {
                            SBECMath.ecpf2mPExpLDA(lX[0], lY[0], lA[0], lB[0], lP[0], lS[0], lR0, lR1, ecpMaterial.getField());
                        }
                    }
                    else
                    {
                        SBECMath.ecpFpExpJA(lX[0], lY[0], lP[0], lA[0], lS[0], lR0, lR1, ecpMaterial.getField());
                    }

                    // The output buffer is twice the field length. kLen is passed by reference and
                    // may be changed by the call.
                    int[] kLen = { len << 1 };
                    k = new byte[kLen[0]];
                    byte[][] kRef = { k };
                    SBMath.lIntToPointer(lR0[0], kRef, kLen);
                    k = kRef[0];
                    // K takes the last len bytes of what was written, so its length always equals
                    // the field byte length from above.
                    FECDHParams.K = new byte[len];
                    SBBufferUtils.sbMove(k, kLen[0] - len, FECDHParams.K, 0, len);
                }
                catch (Exception e)
                {
                    if (SBDumper.dumper() != null)
                    {
                        if (SBDumper.dumper().getLevel().fpcOrdinal() != 0)
                        {
                            //Dumping exception message if Dumper is set
                            SBDumper.dumper().writeException(TSBDumperDetailLevel.ddlDebug, getInternalObjectID(), "SSHServer", "SBSSHServer", "TElSSHServer", "SSH2KexECDHPower", e);
                        }
                    }
                }
            }
            finally
            {
                // Runs on every path. It frees the key material and the big integers, and releases
                // k whether or not it was filled.
                Object[] materialRef = { ecpMaterial };
                SBUtils.freeAndNil(materialRef);

                SBMath.lDestroy(lX);
                SBMath.lDestroy(lY);
                SBMath.lDestroy(lA);
                SBMath.lDestroy(lB);
                SBMath.lDestroy(lP);
                SBMath.lDestroy(lS);
                SBMath.lDestroy(lH);
                SBMath.lDestroy(lR0);
                SBMath.lDestroy(lR1);

                byte[][] kRef = { k };
                SBUtils.releaseArray(kRef);
            }
        }
        catch (Throwable undeclared)
        {
            // Checked exceptions leave as unchecked ones, so the method declares no throws clause.
            throw rethrow$(undeclared);
        }
    }

    protected final void ssh2KexC25519Generate()
    {
        byte[] basePoint = new byte[0];

        if (SBDumper.dumper() != null)
        {
            if (SBDumper.dumper().getLevel().fpcOrdinal() != 0)
            {
                //Dumping internal object id if Logger is set
                doDebug("Executing SSH2KexC25519Generate", 2);
                SBDumper.dumper().writeString(TSBDumperDetailLevel.ddlTrace, getInternalObjectID(), "SSH", "SBSSHServer", "TElSSHServer",
                    "SSH2KexC25519Generate", "");
            }
        }

        // The 32-byte X25519 private key is filled one random byte at a time.
        FC25519Params.PrivateKey = new byte[32];
        for (int i = 0; i <= 31; i++)
        {
            FC25519Params.PrivateKey[i] = (byte)(0xFF & SBRandom.sbRndGenerate(255));
        }
        try
        {
            basePoint = new byte[32];
            // 9 is the standard X25519 base point u-coordinate, written as 32 little-endian bytes.
            basePoint[0] = 9;
            for (int i = 1; i <= 31; i++)
            {
                basePoint[i] = 0;
            }
            FC25519Params.PublicKey = new byte[32];
            // Only the public key is kept. The base point buffer is released in finally.
            SBEdMath.cryptoScalarMult25519(FC25519Params.PrivateKey, basePoint, FC25519Params.PublicKey);
        }
        finally
        {
            byte[][] basePointRef = { basePoint };
            SBUtils.releaseArray(basePointRef);
        }
    }

    /**
     * key is the peer's 32-byte public value. It must be called after ssh2KexC25519Generate,
     * because it uses the PrivateKey set there.
     */
    protected final void ssh2KexC25519Power(byte[] key)
    {
        if (SBDumper.dumper() != null)
        {
            if (SBDumper.dumper().getLevel().fpcOrdinal() != 0)
            {
                //Dumping internal object id if Logger is set
                doDebug("Executing SSH2KexC25519Power", 2);
                SBDumper.dumper().writeString(TSBDumperDetailLevel.ddlTrace, getInternalObjectID(), "SSH", "SBSSHServer", "TElSSHServer",
                    "SSH2KexC25519Power", "");
            }
        }

        // The X25519 shared secret is always 32 bytes.
        FC25519Params.K = new byte[32];

        SBEdMath.cryptoScalarMult25519(FC25519Params.PrivateKey, key, FC25519Params.K);
    }

    protected final void ssh2KexC448Generate()
    {
        byte[] basePoint = new byte[0];

        if (SBDumper.dumper() != null)
        {
            if (SBDumper.dumper().getLevel().fpcOrdinal() != 0)
            {
                //Dumping internal object id if Logger is set
                doDebug("Executing SSH2KexC448Generate", 2);
                SBDumper.dumper().writeString(TSBDumperDetailLevel.ddlTrace, getInternalObjectID(), "SSH", "SBSSHServer", "TElSSHServer",
                    "SSH2KexC448Generate", "");
            }
        }

        // The 56-byte X448 private key is filled one random byte at a time.
        FC448Params.PrivateKey = new byte[56];
        for (int i = 0; i <= 55; i++)
        {
            FC448Params.PrivateKey[i] = (byte)(0xFF & SBRandom.sbRndGenerate(255));
        }
        try
        {
            basePoint = new byte[56];
            // 5 is the standard X448 base point u-coordinate, written as 56 little-endian bytes.
            basePoint[0] = 5;
            for (int i = 1; i <= 55; i++)
            {
                basePoint[i] = 0;
            }
            FC448Params.PublicKey = new byte[56];
            SBEdMath.cryptoScalarMult448(FC448Params.PrivateKey, basePoint, FC448Params.PublicKey);
        }
        finally
        {
            byte[][] basePointRef = { basePoint };
            SBUtils.releaseArray(basePointRef);
        }
    }

}
