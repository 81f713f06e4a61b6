package obnorix.PGP;
import org.freepascal.rtl.TObject;
import org.freepascal.rtl.system;

import obnorix.Base.EElLicenseError;
import obnorix.Base.SBStrUtils;
import obnorix.Base.SBUtils;
import obnorix.Base.TElDSAKeyMaterial;
import obnorix.Base.TElECKeyMaterial;
import obnorix.Base.TElEdDSAKeyMaterial;
import obnorix.Base.TElElGamalKeyMaterial;
import obnorix.Base.TElPublicKeyMaterial;
import obnorix.Base.TElRSAKeyMaterial;
import obnorix.Base.TSBEdDSAAlgorithmVariant;

/**
 * Secret key that holds its key material while generation is in progress.
 */
public class TElPGPCustomSecretKey extends TObject {

    protected int FGenerationAlgorithm;
    protected int FGenerationBits;
    protected TElPGPCustomPublicKey FPublicKey;
    protected TElPublicKeyMaterial FGenerationKM = null;
    boolean FReadOnly;
    protected int FQBits;
    protected int FCurve;

    public final void beginGenerate(int bits, int generationAlgorithm) {
        SBUtils.checkLicenseKey();
        if (SBUtils.swSLicenseKeySet()) {
            if (!SBUtils.swSPackageIncluded(2))
                throw new EElLicenseError("Your ObnoRix license key doesn't enable the requested functionality. Please check if you have a license for the components that you are trying to use.");

        }
        // Both this key and its public key must be writable, since generation changes both.
        if (FReadOnly || FPublicKey.FReadOnly) {
            throw new EElPGPKeyException("Cannot modify key");
        }

        // A non-null FGenerationKM marks a generation already in progress, so a second
        // beginGenerate is refused; cancelGeneration is the shown way to release it.
        if (FGenerationKM != null) {
            throw new EElPGPUserException("Key is already prepared for the cryptographic operation");
        }

        // Bits and algorithm are stored before the switch, so an unknown algorithm still
        // overwrites them even though no key material is created.
        FGenerationBits = bits;
        FGenerationAlgorithm = generationAlgorithm;
        // Creates the key material matching the OpenPGP public key algorithm id
        switch (generationAlgorithm) {
            case 1:
            case 2:
                {
                    FGenerationKM = new TElRSAKeyMaterial();
                    TElRSAKeyMaterial _FGenerationKM = ((TElRSAKeyMaterial)(FGenerationKM));
                    _FGenerationKM.beginGenerate(bits);
                }
                break;
            case 3:
                {
                    FGenerationKM = new TElRSAKeyMaterial();
                    TElRSAKeyMaterial _FGenerationKM1 = ((TElRSAKeyMaterial)(FGenerationKM));
                    _FGenerationKM1.beginGenerate(bits);
                }
                break;
            case 17:
                {

                    FGenerationKM = new TElDSAKeyMaterial();
                    TElDSAKeyMaterial _FGenerationKM2 = ((TElDSAKeyMaterial)(FGenerationKM));
                    // DSA also takes the q size from FQBits, which must be set before this call.
                    _FGenerationKM2.beginGenerate(bits, FQBits);
                }
                break;
            case 16:
            case 20:
                {
                    FGenerationKM = new TElElGamalKeyMaterial();
                    TElElGamalKeyMaterial _FGenerationKM3 = ((TElElGamalKeyMaterial)(FGenerationKM));
                    _FGenerationKM3.beginGenerate(bits);
                }
                break;

            case 18:
            case 19:
                {
                    int curve = FCurve;
                    // A curve of 0 means none was chosen, so the curve is picked from the
                    // requested bit size instead.
                    if (curve == 0) {
                        curve = SBPGPUtils.pgpCurveByBits(bits);
                    }

                    FGenerationKM = new TElECKeyMaterial();
                    TElECKeyMaterial _FGenerationKM4 = ((TElECKeyMaterial)(FGenerationKM));
                    _FGenerationKM4.setCurveOID(SBPGPUtils.oidByPGPCurve(curve));
                    // The size argument is 0 because the curve OID set above already fixes the key
                    // size.
                    _FGenerationKM4.beginGenerate(0);
                }
                break;
            case 22:
                {
                    int curve = FCurve;
                    FGenerationKM = new TElEdDSAKeyMaterial();
                    TElEdDSAKeyMaterial _FGenerationKM5 = ((TElEdDSAKeyMaterial)(FGenerationKM));
                    _FGenerationKM5.beginGenerate(0);
                }
                break;
            case 27:
                {
                    FGenerationKM = new TElEdDSAKeyMaterial();
                    TElEdDSAKeyMaterial _FGenerationKM7 = ((TElEdDSAKeyMaterial)(FGenerationKM));
                    {
                        _FGenerationKM7.setVariant(TSBEdDSAAlgorithmVariant.edvEd25519);
                    }
                    _FGenerationKM7.beginGenerate(0);
                }
                break;
            case 28:
                {
                    FGenerationKM = new TElEdDSAKeyMaterial();
                    TElEdDSAKeyMaterial _FGenerationKM6 = ((TElEdDSAKeyMaterial)(FGenerationKM));
                    {
                        _FGenerationKM6.setVariant(TSBEdDSAAlgorithmVariant.edvEd448);
                    }
                    _FGenerationKM6.beginGenerate(0);
                }
                break;
            case 25:
            case 26: {
                // Key material is only created here, generation is not started
                FGenerationKM = new TElECKeyMaterial();
                break;
            }
            default:
                // For example, algorithm 99 gives "Unknown Public Key algorithm: 99".
                String[] temp = new String[1];
                system.fpc_initialize_array_unicodestring(temp, 0);
                temp[0] = "";
                system.fpc_unicodestr_concat(temp, "Unknown Public Key algorithm: ", SBStrUtils.intToStr(generationAlgorithm));
                String exceptAddress = temp[0];
                throw new EElPGPUnsupportedAlgorithmException(exceptAddress);

        }
    }

    public final void endGenerate(String passphrase, byte cipher, int s2kHash) {
        // Masking turns the signed byte into 0..255, so a cipher byte of -1 becomes 255.
        int generationCipher = cipher & 0xFF & 0xFF;
        // endGenerate is only valid between beginGenerate and completion or cancellation.
        if (FGenerationKM == null) {
            throw new EElPGPKeyException("Key is not being generated, use BeginGenerate() method");
        }

        generate(passphrase, 0, 0, (byte) generationCipher, s2kHash);

    }

    public final void cancelGeneration() throws InterruptedException {
        if (FGenerationKM != null) {
            try {
                // A pending generated subkey is cancelled and released before this key's own
                // material, and the field is cleared so it is not used again.
                if (this instanceof TElPGPSecretKey) {
                    if (((TElPGPSecretKey) this).FGeneratedSubkey != null) {
                        ((TElPGPSecretKey) this).FGeneratedSubkey.cancelGeneration();
                        Object[] temp = new Object[1];
                        temp[0] = ((TElPGPSecretKey) this).FGeneratedSubkey;
                        SBUtils.freeAndNil(temp);
                        TElPGPSecretSubkey exceptAddress = ((TElPGPSecretSubkey) temp[0]);
                        ((TElPGPSecretKey) this).FGeneratedSubkey = null;

                    }
                }

                FGenerationKM.cancelAsyncOperation();
            } finally {
                Object[] temp1 = new Object[1];
                temp1[0] = FGenerationKM;
                SBUtils.freeAndNil(temp1);
                FGenerationKM = ((TElPublicKeyMaterial) temp1[0]);

            }

        }

    }
}
