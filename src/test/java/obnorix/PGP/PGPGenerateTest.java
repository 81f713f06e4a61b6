/*
 * Checks key generation three ways: synchronous generate over a table of algorithm and version
 * cases, asynchronous beginGenerate followed by endGenerate, and cancellation. Each case checks
 * that the secret and public sides agree on algorithm, version, size, curve, expiry and timestamp.
 * It also checks that the generated key opens with its passphrase and that a second generate on
 * the same object throws. waitFor polls for an asynchronous result and is shared with other test
 * classes.
 */
package obnorix.PGP;

import static org.junit.jupiter.api.Assertions.*;

import org.junit.jupiter.api.Test;

class PGPGenerateTest {
    @Test
    void generatesEveryAlgorithmBehindTheLicenceCheck() {
        // algorithm, bits, version asked, version given, bits in key, curve
        int[][] cases = {{1, 1024, 4, 4, 1024, 0}, {1, 1024, 3, 3, 1024, 0}, {1, 1024, 5, 5, 1024, 0}, {17, 1024, 4, 4, 1024, 0},
                {16, 1024, 4, 4, 1024, 0}, {19, 256, 4, 4, 256, 1}, {19, 521, 5, 5, 521, 3}, {18, 384, 4, 4, 384, 2},
                {18, 0, 4, 4, 255, 5}, {22, 0, 4, 4, 255, 4}, {25, 0, 4, 6, 255, 4}, {26, 0, 4, 6, 448, 8},
                {27, 0, 6, 6, 255, 4}, {28, 0, 3, 6, 448, 8}};
        for (int[] c : cases) {
            TElPGPSecretKey k = new TElPGPSecretKey();
            // Only the curve-5 row sets a curve beforehand; every other row expects generate to
            // report the curve in the last column by itself.
            if (c[5] == 5)
                k.setCurve(5);
            k.generate("pw", c[1], c[0], (byte) c[2], 30);
            String what = "algorithm " + c[0] + " v" + c[2];
            assertEquals(c[0], k.getPublicKeyAlgorithm(), what);
            assertEquals(c[0], k.getPublicKey().getPublicKeyAlgorithm(), what);
            assertEquals(c[3], k.getVersion(), what);
            assertEquals(c[3], k.getPublicKey().getVersion(), what);
            assertEquals(c[4], k.getBitsInKey(), what);
            assertEquals(c[5], k.getCurve(), what);
            assertEquals(30, k.getExpires(), what);
            assertEquals(30, k.getPublicKey().FKey.getExpires(), what);
            assertEquals(k.getTimeStamp(), k.getPublicKey().FKey.getTimestamp(), what);
            // Fingerprints are 16 octets below v4, 20 at v4 and 32 above it.
            assertEquals(c[3] < 4 ? 16 : c[3] == 4 ? 20 : 32, k.keyFP().length, what);
            assertNotEquals(TSBPGPProtectionType.ptNone, k.getProtection(), what);
            k.setPassphrase("pw");
            assertTrue(k.passphraseValid(), what);
            assertTrue(k.exportKeyMaterial(false).getSecretKey(), what);
            // A key that already holds material refuses a second generate.
            assertThrows(EElPGPKeyException.class, () -> k.generate("pw", c[1], c[0], (byte) c[2], 0), what);
        }
        // Out-of-range sizes (256-bit RSA, 1000 bits for algorithm 17) are user errors, while an
        // unknown algorithm is unsupported.
        assertThrows(EElPGPUserException.class, () -> new TElPGPSecretKey().generate("", 256, 1, (byte) 4, 0));
        assertThrows(EElPGPUserException.class, () -> new TElPGPSecretKey().generate("", 1000, 17, (byte) 4, 0));
        assertThrows(EElPGPUnsupportedAlgorithmException.class, () -> new TElPGPSecretKey().generate("", 0, 99, (byte) 4, 0));
    }

    static void waitFor(TElPGPCustomSecretKey k) throws InterruptedException {
        // Polls every 50 ms up to 600 times, about 30 seconds, before failing.
        for (int i = 0; i < 600 && !k.asyncOperationFinished(); i++)
            Thread.sleep(50);
        assertTrue(k.asyncOperationFinished());
    }

    @Test
    void generatesAsynchronously() throws Exception {
        TElPGPSecretKey k = new TElPGPSecretKey();
        assertFalse(k.asyncOperationFinished());
        k.setExpires(7);
        k.beginGenerate(1024, 1);
        // A second beginGenerate while one is running must throw.
        assertThrows(EElPGPUserException.class, () -> k.beginGenerate(1024, 1));
        waitFor(k);
        k.endGenerate("pw", (byte) 9, 10);
        assertEquals(1, k.getPublicKeyAlgorithm());
        assertEquals(1024, k.getBitsInKey());
        // The expiry set before beginGenerate survives into the finished key, and endGenerate's 9
        // and 10 become its protection algorithms.
        assertEquals(7, k.getExpires());
        assertEquals(9, k.getEncryptionAlgorithm());
        assertEquals(10, k.getHashAlgorithm());
        k.setPassphrase("pw");
        assertTrue(k.passphraseValid());
        // Once endGenerate collects the result, the finished flag reads false again.
        assertFalse(k.asyncOperationFinished());

        TElPGPSecretKey e = new TElPGPSecretKey();
        e.beginGenerate(0, 27);
        waitFor(e);
        // An empty passphrase leaves the key unprotected.
        e.endGenerate("", (byte) 0, 8);
        assertEquals(27, e.getPublicKeyAlgorithm());
        assertEquals(TSBPGPProtectionType.ptNone, e.getProtection());
    }

    @Test
    void cancelsGeneration() throws Exception {
        TElPGPSecretKey k = new TElPGPSecretKey();
        // endGenerate throws both before any beginGenerate and after a cancellation, yet the same
        // object can start a new generation afterwards.
        assertThrows(EElPGPKeyException.class, () -> k.endGenerate("pw", (byte) 7, 8));
        k.beginGenerate(2048, 17);
        k.cancelGeneration();
        assertFalse(k.asyncOperationFinished());
        assertThrows(EElPGPKeyException.class, () -> k.endGenerate("pw", (byte) 7, 8));
        k.beginGenerate(256, 19);
        waitFor(k);
        k.endGenerate("pw", (byte) 7, 8);
        assertEquals(19, k.getPublicKeyAlgorithm());
        assertThrows(EElPGPUnsupportedAlgorithmException.class, () -> new TElPGPSecretKey().beginGenerate(0, 99));
    }
}
