/*
 * Checks that keys export their material as Base key-material objects, that
 * exportSecretKeyMaterial adds the secret part to a public-only export, and that importKeyMaterial
 * builds or replaces a key from such objects. secretOf reduces each material type to a byte array
 * so the two export paths compare directly. Imported keys are checked by algorithm, fingerprint,
 * timestamp and expiry, and by a signature made with PGPSignTest.signData that must verify.
 */
package obnorix.PGP;

import static obnorix.PGP.PGPTestSupport.*;
import static org.junit.jupiter.api.Assertions.*;

import java.util.Date;
import obnorix.Base.*;
import org.junit.jupiter.api.Test;

class PGPKeyMaterialTest {
    /**
     * The remaining types go through saveSecret twice: the null buffer only reports the size, and
     * the second call fills a buffer of that size.
     */
    static byte[] secretOf(TElPublicKeyMaterial m) {
        if (m instanceof TElElGamalKeyMaterial e) return e.getX();
        if (m instanceof TElECKeyMaterial e) return e.getD();
        if (m instanceof TElEdDSAKeyMaterial e) return e.getSecretShare();
        TSBInteger size = new TSBInteger(); // RSA, DSA: their secret format
        m.saveSecret(null, 0, size);
        byte[] b = new byte[size.value];
        m.saveSecret(b, 0, size);
        return b;
    }

    @Test
    void exportsPublicAndSecretMaterial() throws Exception {
        // Columns are algorithm, bits, packet version and curve.
        int[][] cases = {{1, 1024, 4, 0}, {17, 1024, 4, 0}, {16, 1024, 4, 0}, {19, 256, 4, 0}, {18, 0, 4, 5},
                {22, 0, 4, 0}, {25, 0, 6, 0}, {26, 0, 6, 0}, {27, 0, 6, 0}, {28, 0, 6, 0}};
        for (int[] c : cases) {
            TElPGPSecretKey k = new TElPGPSecretKey();
            k.setCurve(c[3]);
            k.generate("pw", c[1], c[0], (byte) c[2], 0);
            k.setPassphrase("pw");
            TElPublicKeyMaterial pub = k.exportKeyMaterial(true);
            TElPublicKeyMaterial full = k.exportKeyMaterial(false);
            String what = "algorithm " + c[0];
            assertTrue(pub.getPublicKey(), what);
            assertFalse(pub.getSecretKey(), what);
            assertTrue(full.getSecretKey(), what);
            k.exportSecretKeyMaterial(pub);
            assertTrue(pub.getSecretKey(), what);
            assertArrayEquals(secretOf(full), secretOf(pub), what);
            // the exported material is the key's: a key imported from it has the same identity
            TElPGPSecretKey copy = new TElPGPSecretKey();
            // Importing with the original timestamp and version, and no expiry, reproduces the
            // same packet body where the algorithm number is kept.
            copy.importKeyMaterial(full, k.getTimeStamp(), k.getVersion(), 0);
            // the import gives ElGamal (16) as 20 and ECDH (18) as 19, so their fingerprints differ
            assertEquals(c[0] == 16 ? 20 : c[0] == 18 ? 19 : c[0], copy.getPublicKeyAlgorithm(), what);
            if (c[0] != 16 && c[0] != 18)
                assertArrayEquals(k.keyFP(), copy.keyFP(), what);
        }

        // a legacy EdDSA seed is an MPI without its leading zero octets: export pads it back
        TElPGPSecretKey k = new TElPGPSecretKey();
        k.beginGenerate(0, 22);
        PGPGenerateTest.waitFor(k);
        // The seed 0, 1, …, 31 starts with a zero octet, so its MPI form is 31 octets and the
        // export has to restore the first.
        byte[] seed = new byte[32];
        for (int i = 0; i < seed.length; i++)
            seed[i] = (byte) i;
        ((TElEdDSAKeyMaterial) k.FGenerationKM).setSecretShare(seed);
        k.endGenerate("", (byte) 0, 8);
        k.setPassphrase("");
        assertArrayEquals(seed, secretOf(k.exportKeyMaterial(false)));
    }

    @Test
    void importsKeyMaterial() throws Exception {
        TElRSAKeyMaterial rsa = new TElRSAKeyMaterial();
        rsa.generate(1024);
        // A fixed creation date lets the timestamp be compared exactly.
        Date created = new Date(1600000000000L);
        TElPGPSecretKey k = new TElPGPSecretKey();
        k.importKeyMaterial(rsa, created, 4, 15);
        assertEquals(4, k.getVersion());
        assertEquals(1, k.getPublicKeyAlgorithm());
        assertEquals(created, k.getTimeStamp());
        assertEquals(created, k.getPublicKey().FKey.getTimestamp());
        assertEquals(15, k.getExpires());
        assertEquals(1024, k.getBitsInKey());
        assertArrayEquals(rsa.getPublicModulus(), ((TElRSAKeyMaterial) k.exportKeyMaterial(true)).getPublicModulus());
        // An imported key rejects later changes to its expiry.
        assertThrows(EElPGPKeyException.class, () -> k.setExpires(1));
        byte[] data = "imported".getBytes();
        assertTrue(verify(k.getPublicKey(), sig(PGPSignTest.signData(k, data, 4, 8)), data));

        // version -1 stands for 6
        TElEdDSAKeyMaterial ed = new TElEdDSAKeyMaterial();
        ed.setVariant(TSBEdDSAAlgorithmVariant.edvEd448);
        ed.generate(0);
        TElPGPSecretKey e = new TElPGPSecretKey();
        // A zero OLE date stands for now, which the test checks as within a minute of the clock.
        e.importKeyMaterial(ed, SBDateUtils.dateTimeFromOADate(0), -1, 0);
        assertEquals(6, e.getVersion());
        assertEquals(28, e.getPublicKeyAlgorithm());
        assertTrue(Math.abs(e.getTimeStamp().getTime() - System.currentTimeMillis()) < 60000);
        assertTrue(verify(e.getPublicKey(), sig(PGPSignTest.signData(e, data, 6, 14)), data));
        // an equal zero date that is another object stands for now as well
        TElPGPSecretKey z = new TElPGPSecretKey();
        // The clone equals the empty date but is another object, so the key must recognise the
        // value, not the instance.
        z.importKeyMaterial(rsa, (Date) SBDateUtils.emptyDateTime().clone(), 4, 0);
        assertTrue(Math.abs(z.getTimeStamp().getTime() - System.currentTimeMillis()) < 60000);

        // separate secret and public materials
        TElRSAKeyMaterial pubOnly = new TElRSAKeyMaterial();
        pubOnly.loadPublic(rsa.getPublicModulus(), 0, rsa.getPublicModulus().length, rsa.getPublicExponent(), 0, rsa.getPublicExponent().length);
        TElPGPSecretKey s = new TElPGPSecretKey();
        // Secret from rsa, public from pubOnly; with the same date and version the fingerprint
        // equals k's.
        s.importKeyMaterial(rsa, pubOnly, created, 4, 0);
        assertArrayEquals(k.keyFP(), s.keyFP());
        // An RSA secret paired with an EdDSA public part, and a material holding no key, are both
        // rejected.
        assertThrows(EElPGPKeyException.class, () -> new TElPGPSecretKey().importKeyMaterial(rsa, ed));
        assertThrows(EElPGPKeyException.class, () -> new TElPGPSecretKey().importKeyMaterial(new TElRSAKeyMaterial()));

        // the one-argument forms replace the material of a key and keep its packet fields
        TElPGPSecretKey g = new TElPGPSecretKey();
        g.generate("", 1024, 1, (byte) 4, 0);
        byte[] oldID = g.keyID();
        // The key ID changes with the new modulus while the version set by generate stays.
        g.importKeyMaterial(rsa);
        assertFalse(java.util.Arrays.equals(oldID, g.keyID()));
        assertEquals(4, g.getVersion());
        assertTrue(verify(g.getPublicKey(), sig(PGPSignTest.signData(g, data, 4, 8)), data));
        g.importKeyMaterial(rsa, pubOnly);
        assertArrayEquals(rsa.getPublicModulus(), ((TElRSAKeyMaterial) g.exportKeyMaterial(true)).getPublicModulus());
    }
}
