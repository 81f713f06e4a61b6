/*
 * Adapts javax.crypto ciphers and MACs to JSch's Cipher and MAC interfaces so the tests can
 * negotiate algorithms JSch lacks. JceCipher and TruncatedHmac keep the parameters each small
 * subclass passes in, and create the JCE object only in init, when JSch passes in the derived key
 * material. After that, update and doFinal pass packet bytes straight through to that object.
 */
package obnorix.SSH.Server;

import javax.crypto.Mac;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.bouncycastle.jce.provider.BouncyCastleProvider;

/**
 * Client-side ciphers and MACs of the server's tables that JSch does not have, built on the JDK
 * and Bouncy Castle for JSch's Cipher and MAC plug-in points (set "<name>" in the session
 * config to the nested class).
 */
final class TestAlgorithms {
    /**
     * One provider instance is passed to getInstance directly, so Bouncy Castle is never
     * registered globally.
     */
    private static final BouncyCastleProvider BC = new BouncyCastleProvider();

    private TestAlgorithms() {
    }

    abstract static class JceCipher implements com.jcraft.jsch.Cipher {
        private final String algorithm, mode;
        private final int keySize, blockSize;
        /**
         * Created in init; null until then.
         */
        private javax.crypto.Cipher cipher;

        JceCipher(String algorithm, String mode, int keySize, int blockSize) {
            this.algorithm = algorithm;
            this.mode = mode;
            this.keySize = keySize;
            this.blockSize = blockSize;
        }

        // JSch takes getBlockSize as the key length and getIVSize as the IV length.
        @Override
        public int getIVSize() {
            return blockSize;
        }

        @Override
        public int getBlockSize() {
            return keySize;
        }

        @Override
        public void init(int mode, byte[] key, byte[] iv) throws Exception {
            // NoPadding because SSH packets are already whole blocks; in CTR mode the IV is the
            // starting counter.
            cipher = javax.crypto.Cipher.getInstance(algorithm + "/" + this.mode + "/NoPadding", BC);
            cipher.init(mode == ENCRYPT_MODE ? javax.crypto.Cipher.ENCRYPT_MODE : javax.crypto.Cipher.DECRYPT_MODE,
                    new SecretKeySpec(key, 0, keySize, algorithm), new IvParameterSpec(iv, 0, blockSize));
        }

        @Override
        public void update(byte[] in, int inOffset, int length, byte[] out, int outOffset) throws Exception {
            // The cipher keeps its chaining or counter state between calls, so each packet
            // continues where the last one ended.
            cipher.update(in, inOffset, length, out, outOffset);
        }

        @Override
        public boolean isCBC() {
            // True only for the CBC subclasses; the CTR ones report false.
            return mode.equals("CBC");
        }
    }

    public static class Serpent128CBC extends JceCipher {
        public Serpent128CBC() {
            super("Serpent", "CBC", 16, 16);
        }
    }

    public static class Serpent128CTR extends JceCipher {
        public Serpent128CTR() {
            super("Serpent", "CTR", 16, 16);
        }
    }

    public static class IdeaCBC extends JceCipher {
        public IdeaCBC() {
            // IDEA takes a 16-byte key and works on 8-byte blocks, hence the smaller IV.
            super("IDEA", "CBC", 16, 8);
        }
    }

    public static class IdeaCTR extends JceCipher {
        public IdeaCTR() {
            super("IDEA", "CTR", 16, 8);
        }
    }

    public static class DesCBC extends JceCipher {
        public DesCBC() {
            // DES has an 8-byte key and an 8-byte block.
            super("DES", "CBC", 8, 8);
        }
    }

    // HMAC cut to its first 12 bytes.
    abstract static class TruncatedHmac implements com.jcraft.jsch.MAC {
        private final String name, algorithm;
        private final int keySize;
        private Mac mac;

        TruncatedHmac(String name, String algorithm, int keySize) {
            this.name = name;
            this.algorithm = algorithm;
            this.keySize = keySize;
        }

        @Override
        public String getName() {
            return name;
        }

        @Override
        public int getBlockSize() {
            // The MAC length JSch appends to and checks on each packet: 12 bytes.
            return 12;
        }

        @Override
        public void init(byte[] key) throws Exception {
            // Uses the default JCE providers, not Bouncy Castle.
            mac = Mac.getInstance(algorithm);
            // Only the first keySize bytes of the derived key are used: 32 for SHA-256, 64 for
            // SHA-512.
            mac.init(new SecretKeySpec(key, 0, keySize, algorithm));
        }

        @Override
        public void update(byte[] data, int offset, int length) {
            mac.update(data, offset, length);
        }

        @Override
        public void update(int sequenceNumber) {
            // The sequence number goes into the MAC first as a big-endian uint32 (RFC 4253); 258
            // becomes 00 00 01 02.
            mac.update(new byte[]{(byte) (sequenceNumber >>> 24), (byte) (sequenceNumber >>> 16),
                    (byte) (sequenceNumber >>> 8), (byte) sequenceNumber});
        }

        @Override
        public void doFinal(byte[] out, int offset) {
            // doFinal also resets the Mac, so the next packet starts fresh under the same key;
            // only 12 of its 32 or 64 bytes are kept.
            System.arraycopy(mac.doFinal(), 0, out, offset, 12);
        }
    }

    public static class HmacSha256x96 extends TruncatedHmac {
        public HmacSha256x96() {
            super("hmac-sha2-256-96", "HmacSHA256", 32);
        }
    }

    public static class HmacSha512x96 extends TruncatedHmac {
        public HmacSha512x96() {
            super("hmac-sha2-512-96", "HmacSHA512", 64);
        }
    }
}
