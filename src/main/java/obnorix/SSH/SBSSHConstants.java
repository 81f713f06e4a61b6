/*
 * Holds the fixed SSH vocabulary as static data. Algorithm-name tables use array position as the
 * algorithm id, and parallel int tables give key, block and MAC sizes for those same ids. Curve
 * tables map a curve id to its key exchange id, its host key id and its key material constant.
 * Protocol names are stored as byte arrays built by bytes(), and key blob headers by prefix(), so
 * they can be compared directly with received packet bytes. Everything is filled when the class
 * initializes: the field initializers run in text order, then the static block fills SSH_MODULI,
 * which SBSSHServer's static block reads. A new id added to a family table needs an entry at the
 * same position in every size table of that family.
 */
package obnorix.SSH;

import java.nio.charset.StandardCharsets;

import obnorix.Base.TElECKeyMaterial;

/**
 * SSH protocol names and numbers (RFC 4250-4254, 4344, 4345, 4419, 4432, 5647, 5656, 6187,
 * 6668, 8268, 8308, 8709, 8731 and the OpenSSH extensions). Each algorithm family is one table
 * indexed by the id the transport uses for it; the size tables share those ids.
 */
public final class SBSSHConstants {
    /**
     * The class has only static members, so the private constructor keeps it from being
     * instantiated.
     */
    private SBSSHConstants() {
    }

    /**
     * ISO-8859-1 maps each char to exactly one byte, so the result is as long as the string. Every
     * literal passed here is ASCII, so the bytes are the plain character codes that appear on the
     * wire.
     */
    private static byte[] bytes(String s) {
        return s.getBytes(StandardCharsets.ISO_8859_1);
    }

    // An SSH string header (4-byte length of the whole name) followed by the start of the name.
    private static byte[] prefix(int nameLength, String start) {
        // Layout of the result: 4 header bytes, then the start text. prefix(7, "ssh-rsa") gives 00
        // 00 00 07 followed by the 7 name bytes, 11 bytes in all.
        byte[] s = bytes(start);
        byte[] r = new byte[4 + s.length];
        // Bytes 0 to 2 keep the zero that Java gives a new array, and only the low byte of the
        // length is stored. nameLength must therefore stay below 256; the largest value passed
        // here is 21.
        r[3] = (byte) nameLength;
        System.arraycopy(s, 0, r, 4, s.length);
        return r;
    }

    // Key exchange methods by id.
    public static final String[] SSH2KexStrings = {
            "diffie-hellman-group-exchange-sha1",
            "diffie-hellman-group1-sha1",
            "diffie-hellman-group14-sha1",
            "diffie-hellman-group-exchange-sha256",
            "rsa1024-sha1",
            "rsa2048-sha256",
            "ecdh-sha2-nistp256",
            "ecdh-sha2-nistp384",
            "ecdh-sha2-nistp521",
            "ecdh-sha2-1.3.132.0.1",
            "ecdh-sha2-1.2.840.10045.3.1.1",
            "ecdh-sha2-1.3.132.0.33",
            "ecdh-sha2-1.3.132.0.26",
            "ecdh-sha2-1.3.132.0.27",
            "ecdh-sha2-1.3.132.0.16",
            "ecdh-sha2-1.3.132.0.36",
            "ecdh-sha2-1.3.132.0.37",
            "ecdh-sha2-1.3.132.0.38",
            "ecdh-sha2-1.3.132.0.10",
            "curve25519-sha256",
            "curve448-sha512",
            "gss-gex-sha1-",
            "gss-group1-sha1-",
            "gss-group14-sha1-",
            "diffie-hellman-group14-sha256",
            "diffie-hellman-group15-sha512",
            "diffie-hellman-group16-sha512",
            "diffie-hellman-group17-sha512",
            "diffie-hellman-group18-sha512"};
    // Host key and signature algorithms by id.
    public static final String[] SSH2PublicStrings = {
            "ssh-dss",
            "ssh-rsa",
            "x509v3-sign-rsa",
            "x509v3-sign-dss",
            "spki-sign-rsa",
            "spki-sign-dss",
            "pgp-sign-rsa",
            "pgp-sign-dss",
            "ecdsa-sha2-nistp256",
            "ecdsa-sha2-nistp384",
            "ecdsa-sha2-nistp521",
            "ecdsa-sha2-1.3.132.0.1",
            "ecdsa-sha2-1.2.840.10045.3.1.1",
            "ecdsa-sha2-1.3.132.0.33",
            "ecdsa-sha2-1.3.132.0.26",
            "ecdsa-sha2-1.3.132.0.27",
            "ecdsa-sha2-1.3.132.0.16",
            "ecdsa-sha2-1.3.132.0.36",
            "ecdsa-sha2-1.3.132.0.37",
            "ecdsa-sha2-1.3.132.0.38",
            "ecdsa-sha2-curve25519",
            "x509v3-ssh-rsa",
            "x509v3-ssh-dss",
            "x509v3-rsa2048-sha256",
            "x509v3-ecdsa-sha2-nistp256",
            "x509v3-ecdsa-sha2-nistp384",
            "x509v3-ecdsa-sha2-nistp521",
            "x509v3-ecdsa-sha2-1.3.132.0.1",
            "x509v3-ecdsa-sha2-1.2.840.10045.3.1.1",
            "x509v3-ecdsa-sha2-1.3.132.0.33",
            "x509v3-ecdsa-sha2-1.3.132.0.26",
            "x509v3-ecdsa-sha2-1.3.132.0.27",
            "x509v3-ecdsa-sha2-1.3.132.0.16",
            "x509v3-ecdsa-sha2-1.3.132.0.36",
            "x509v3-ecdsa-sha2-1.3.132.0.37",
            "x509v3-ecdsa-sha2-1.3.132.0.38",
            "x509v3-ecdsa-sha2-curve25519",
            "ssh-ed25519",
            "ssh-ed448",
            "rsa-sha2-256",
            "rsa-sha2-512"};
    // Encryption algorithms by id.
    public static final String[] SSH2CipherStrings = {
            "3des-cbc",
            "blowfish-cbc",
            "twofish256-cbc",
            "twofish192-cbc",
            "twofish128-cbc",
            "aes256-cbc",
            "aes192-cbc",
            "aes128-cbc",
            "serpent256-cbc",
            "serpent192-cbc",
            "serpent128-cbc",
            "arcfour",
            "idea-cbc",
            "cast128-cbc",
            "none",
            "des-cbc",
            "aes128-ctr",
            "aes192-ctr",
            "aes256-ctr",
            "3des-ctr",
            "blowfish-ctr",
            "twofish128-ctr",
            "twofish192-ctr",
            "twofish256-ctr",
            "serpent128-ctr",
            "serpent192-ctr",
            "serpent256-ctr",
            "idea-ctr",
            "cast128-ctr",
            "arcfour128",
            "arcfour256",
            "AEAD_AES_128_GCM",
            "AEAD_AES_256_GCM",
            "aes128-gcm@openssh.com",
            "aes256-gcm@openssh.com",
            "chacha20-poly1305",
            "chacha20-poly1305@openssh.com"};
    // Key length in bytes by cipher id.
    public static final int[] SSH2CipherKeyLengths = {24, 16, 32, 24, 16, 32, 24, 16, 32, 24, 16, 16, 16, 16, 0, 8, 16, 24, 32, 24, 32, 16, 24, 32, 16, 24, 32, 16, 16, 16, 32, 16, 32, 16, 32, 64, 64};
    // Block size (and IV length) in bytes by cipher id.
    public static final int[] SSH2CipherBlockSizes = {8, 8, 16, 16, 16, 16, 16, 16, 16, 16, 16, 8, 8, 8, 8, 8, 16, 16, 16, 8, 8, 16, 16, 16, 16, 16, 16, 8, 8, 8, 8, 16, 16, 16, 16, 8, 8};
    // MAC algorithms by id; 16-18 only pair with the AEAD ciphers.
    public static final String[] SSH2MacStrings = {
            "hmac-sha1",
            "hmac-sha1-96",
            "hmac-md5",
            "hmac-md5-96",
            "none",
            "hmac-ripemd160",
            "hmac-ripemd160@openssh.com",
            "hmac-sha2-256",
            "hmac-sha2-512",
            "hmac-sha2-256-96",
            "umac-32@openssh.com",
            "umac-64@openssh.com",
            "umac-96@openssh.com",
            "umac-128@openssh.com",
            "hmac-sha2-512-96",
            "hmac-sha512@ssh.com",
            "AEAD_AES_128_GCM",
            "AEAD_AES_256_GCM",
            "AEAD_CHACHA20_POLY1305",
            "hmac-sha2-256-etm@openssh.com",
            "hmac-sha2-512-etm@openssh.com"};
    // MAC (or AEAD tag) length in bytes by MAC id.
    public static final int[] SSH2MacDigestSizes = {20, 12, 16, 12, 0, 20, 20, 32, 64, 12, 4, 8, 12, 16, 12, 64, 16, 16, 16, 32, 64};
    // MAC key length in bytes by MAC id.
    public static final int[] SSH2MacKeySizes = {20, 20, 16, 16, 0, 20, 20, 32, 64, 32, 16, 16, 16, 16, 64, 64, 0, 0, 0, 32, 64};
    // Compression methods by id.
    public static final String[] SSH2CompStrings = {
            "none",
            "zlib",
            "zlib@openssh.com"};
    // Curve names by curve id (RFC 5656, section 10); 12 and 13 are the EdDSA curves.
    public static final String[] SSH2CurveIdentifierStrings = {
            "nistp256",
            "nistp384",
            "nistp521",
            "1.3.132.0.1",
            "1.2.840.10045.3.1.1",
            "1.3.132.0.33",
            "1.3.132.0.26",
            "1.3.132.0.27",
            "1.3.132.0.16",
            "1.3.132.0.36",
            "1.3.132.0.37",
            "1.3.132.0.38",
            "curve25519",
            "curve448"};
    // Key exchange id of each curve id.
    public static final int[] SSH2EllipticCurvesKexTable = {6, 7, 8, 9, 10, 11, 12, 13, 14, 15, 16, 17, 19, 20};
    // ecdsa-sha2 host key id of each curve id; -1: none.
    public static final int[] SSH2EllipticCurvesPublickKeyTable = {8, 9, 10, 11, 12, 13, 14, 15, 16, 17, 18, 19, 20, -1};
    // The key material's curve of each curve id.
    public static final int[] SSH2EllipticCurvesConversionTable = {
            TElECKeyMaterial.SB_EC_SECP256R1,
            TElECKeyMaterial.SB_EC_SECP384R1,
            TElECKeyMaterial.SB_EC_SECP521R1,
            TElECKeyMaterial.SB_EC_SECT163K1,
            TElECKeyMaterial.SB_EC_SECP192R1,
            TElECKeyMaterial.SB_EC_SECP224R1,
            TElECKeyMaterial.SB_EC_SECT233K1,
            TElECKeyMaterial.SB_EC_SECT233R1,
            TElECKeyMaterial.SB_EC_SECT283K1,
            TElECKeyMaterial.SB_EC_SECT409K1,
            TElECKeyMaterial.SB_EC_SECT409R1,
            TElECKeyMaterial.SB_EC_SECT571K1,
            TElECKeyMaterial.SB_EC_X25519,
            TElECKeyMaterial.SB_EC_X448};

    /**
     * SSH_IDENTIFIER matches the start of any identification line, whatever its protocol version.
     * SSH_20_IDENTIFIER is the full prefix of a line that announces version 2.0.
     */
    public static final byte[] SSH_IDENTIFIER = bytes("SSH-");
    public static final byte[] SSH_20_IDENTIFIER = bytes("SSH-2.0-");
    /**
     * These are the two version texts after "SSH-" that mean the peer speaks SSH-2. The value 1.99
     * marks a peer that also accepts SSH-1.
     */
    public static final byte[] SSH_CONST_BUF_VERSION_STR_199 = bytes("1.99");
    public static final byte[] SSH_CONST_BUF_VERSION_STR_200 = bytes("2.0");

    /**
     * Service names carried in SERVICE_REQUEST and SERVICE_ACCEPT. ssh-userauth comes first, and
     * ssh-connection is named in the USERAUTH_REQUEST that asks for it.
     */
    public static final byte[] SSH_CONST_BUF_SSH_USERAUTH = bytes("ssh-userauth");
    public static final byte[] SSH_CONST_BUF_SSH_CONNECTION = bytes("ssh-connection");
    /**
     * Method names of USERAUTH_REQUEST. These are the same four names that
     * SBSSHServer.lookupAuthMethod turns into flags: password 4, publickey 2, hostbased 8 and
     * keyboard-interactive 16.
     */
    public static final byte[] SSH_CONST_BUF_PASSWORD = bytes("password");
    public static final byte[] SSH_CONST_BUF_PUBLICKEY = bytes("publickey");
    public static final byte[] SSH_CONST_BUF_HOSTBASED = bytes("hostbased");
    public static final byte[] SSH_CONST_BUF_KEYBOARD_INTERACTIVE = bytes("keyboard-interactive");

    /**
     * Request types of CHANNEL_REQUEST. shell, exec and subsystem start the session's program, and
     * the ones that follow adjust it.
     */
    public static final byte[] SSH_CONST_BUF_SHELL = bytes("shell");
    public static final byte[] SSH_CONST_BUF_EXEC = bytes("exec");
    public static final byte[] SSH_CONST_BUF_SUBSYSTEM = bytes("subsystem");
    public static final byte[] SSH_CONST_BUF_ENV = bytes("env");
    public static final byte[] SSH_CONST_BUF_PTY_REQ = bytes("pty-req");
    /**
     * Sent on a session that already has a terminal. It carries the new size of that terminal.
     */
    public static final byte[] SSH_CONST_BUF_WINDOW_CHANGE = bytes("window-change");
    public static final byte[] SSH_CONST_BUF_SIGNAL = bytes("signal");
    public static final byte[] SSH_CONST_BUF_X11_REQ = bytes("x11-req");
    /**
     * x11 and forwarded-tcpip are channel types used in CHANNEL_OPEN. TElSSHServerTunnelConnection
     * marks a channel opened this way with FX11F or FServerPF.
     */
    public static final byte[] SSH_CONST_BUF_X11 = bytes("x11");
    /**
     * Both go from server to client on a session channel when its program ends. One carries the
     * exit code, the other the signal that stopped the program.
     */
    public static final byte[] SSH_CONST_BUF_EXIT_STATUS = bytes("exit-status");
    public static final byte[] SSH_CONST_BUF_EXIT_SIGNAL = bytes("exit-signal");
    public static final byte[] SSH_CONST_BUF_FORWARDED_TCPIP = bytes("forwarded-tcpip");
    /**
     * A request name with a domain suffix, outside the standard name space. The name must match
     * byte for byte, suffix included.
     */
    public static final byte[] SSH_CONST_BUF_KEEPALIVE = bytes("keepalive@openssh.com");

    // DER DigestInfo headers (RFC 8017, section 9.2) in front of a SHA-1, SHA-256, SHA-512 hash.
    public static final byte[] SSH_CONST_BUF_DIGESTINFO_SHA1 = {0x30, 0x21, 0x30, 0x09, 0x06, 0x05, 0x2B, 0x0E,
            0x03, 0x02, 0x1A, 0x05, 0x00, 0x04, 0x14};
    /**
     * The 19 header bytes are followed by the 32-byte hash, which gives a 51-byte DigestInfo. The
     * SHA-1 header is 15 bytes, so its DigestInfo is 15 + 20 = 35 bytes.
     */
    public static final byte[] SSH_CONST_BUF_DIGESTINFO_SHA256 = {0x30, 0x31, 0x30, 0x0D, 0x06, 0x09, 0x60,
            (byte) 0x86, 0x48, 0x01, 0x65, 0x03, 0x04, 0x02, 0x01, 0x05, 0x00, 0x04, 0x20};
    /**
     * The header is again 19 bytes; with the 64-byte hash the whole DigestInfo is 83 bytes.
     */
    public static final byte[] SSH_CONST_BUF_DIGESTINFO_SHA512 = {0x30, 0x51, 0x30, 0x0D, 0x06, 0x09, 0x60,
            (byte) 0x86, 0x48, 0x01, 0x65, 0x03, 0x04, 0x02, 0x03, 0x05, 0x00, 0x04, 0x40};

    /**
     * Names of host keys and signatures as raw bytes, with no length header. They are compared
     * with a name that has already been read out of a packet.
     */
    public static final byte[] SSH_DSS_ID = bytes("ssh-dss");
    public static final byte[] SSH_RSA_ID = bytes("ssh-rsa");
    /**
     * rsa-sha2-256 and rsa-sha2-512 are entries 39 and 40 of SSH2PublicStrings. They name
     * signatures made with an ssh-rsa key.
     */
    public static final byte[] SSH_RSA_SHA256_ID = bytes("rsa-sha2-256");
    public static final byte[] SSH_RSA_SHA512_ID = bytes("rsa-sha2-512");
    /**
     * Unlike its neighbours, this is a key exchange name: entry 5 of SSH2KexStrings.
     */
    public static final byte[] SSH_RSA2048_ID = bytes("rsa2048-sha256");
    /**
     * This is only the start of the name. Appending a curve name from SSH2CurveIdentifierStrings
     * completes it, so "ecdsa-sha2-" plus "nistp384" gives entry 9 of SSH2PublicStrings.
     */
    public static final byte[] SSH_ECDSA_ID = bytes("ecdsa-sha2-");
    public static final byte[] SSH_ED25519_ID = bytes("ssh-ed25519");
    public static final byte[] SSH_ED448_ID = bytes("ssh-ed448");
    public static final byte[] SSH_X509_SIGN_RSA_ID = bytes("x509v3-sign-rsa");
    public static final byte[] SSH_X509_SIGN_DSS_ID = bytes("x509v3-sign-dss");
    /**
     * This is the same array object as SSH_X509_SIGN_RSA_ID, not a copy, so a write into either
     * one is seen through both. It must stay below the field it aliases, because static fields
     * initialize in text order and an earlier position would store null.
     */
    public static final byte[] SSH_CONST_BUF_X509V3_SIGN_RSA = SSH_X509_SIGN_RSA_ID;
    public static final byte[] SSH_CONST_BUF_X509V3_SIGN_DSS = SSH_X509_SIGN_DSS_ID;
    public static final byte[] SSH_X509V3_SSH_RSA_ID = bytes("x509v3-ssh-rsa");
    public static final byte[] SSH_X509V3_SSH_DSS_ID = bytes("x509v3-ssh-dss");
    public static final byte[] SSH_X509V3_RSA2048_SHA2_ID = bytes("x509v3-rsa2048-sha256");
    /**
     * Completed the same way as SSH_ECDSA_ID. With "nistp256" appended it gives entry 24 of
     * SSH2PublicStrings.
     */
    public static final byte[] SSH_X509V3_ECDSA_SHA2_ID = bytes("x509v3-ecdsa-sha2-");

    // Key blob starts: the key type as an SSH string, or its length and first part where the
    // curve name completes it.
    public static final byte[] SSHKEY_PREFIX_RSA = prefix(7, "ssh-rsa");
    public static final byte[] SSHKEY_PREFIX_DSS = prefix(7, "ssh-dss");
    /**
     * 19 = 11 for "ecdsa-sha2-" + 8 for the curve name. This header therefore fits only nistp256,
     * nistp384 and nistp521; a name built from one of the dotted curve ids has a different length.
     */
    public static final byte[] SSHKEY_PREFIX_ECDSA = prefix(19, "ecdsa-sha2-");
    /**
     * 21 = 11 + 10, the length of "curve25519". The result is the header of
     * "ecdsa-sha2-curve25519", entry 20 of SSH2PublicStrings.
     */
    public static final byte[] SSHKEY_PREFIX_ECDSA_CURVE25519 = prefix(21, "ecdsa-sha2-");
    /**
     * Here the name is complete (11 bytes), so the prefix is the whole type string of an Ed25519
     * key blob.
     */
    public static final byte[] SSHKEY_PREFIX_ED25519 = prefix(11, "ssh-ed25519");
    /**
     * The full 9-byte name "ssh-ed448" with its header.
     */
    public static final byte[] SSHKEY_PREFIX_ED448 = prefix(9, "ssh-ed448");

    // MODP groups with generator 2 (RFC 2409, section 6.2: group 2; RFC 3526: groups 14-18).
    private static final String MODP_GROUP2 = "FFFFFFFFFFFFFFFFC90FDAA22168C234C4C6628B80DC1CD129024E088A67CC74020BBEA63B139B22514A08798E3404DD"
            + "EF9519B3CD3A431B302B0A6DF25F14374FE1356D6D51C245E485B576625E7EC6F44C42E9A637ED6B0BFF5CB6F406B7ED"
            + "EE386BFB5A899FA5AE9F24117C4B1FE649286651ECE65381FFFFFFFFFFFFFFFF";
    /**
     * Plain hex digits with no separators. SBSSHServer parses each group with new BigInteger(s,
     * 16) to get the bitLength it stores in SSH_MODULI_SIZES. In SSH_MODULI this group fills
     * indices 38 to 75.
     */
    private static final String MODP_GROUP14 = "FFFFFFFFFFFFFFFFC90FDAA22168C234C4C6628B80DC1CD129024E088A67CC74020BBEA63B139B22514A08798E3404DD"
            + "EF9519B3CD3A431B302B0A6DF25F14374FE1356D6D51C245E485B576625E7EC6F44C42E9A637ED6B0BFF5CB6F406B7ED"
            + "EE386BFB5A899FA5AE9F24117C4B1FE649286651ECE45B3DC2007CB8A163BF0598DA48361C55D39A69163FA8FD24CF5F"
            + "83655D23DCA3AD961C62F356208552BB9ED529077096966D670C354E4ABC9804F1746C08CA18217C32905E462E36CE3B"
            + "E39E772C180E86039B2783A2EC07A28FB5C55DF06F4C52C9DE2BCBF6955817183995497CEA956AE515D2261898FA0510"
            + "15728E5A8AACAA68FFFFFFFFFFFFFFFF";
    /**
     * Fills SSH_MODULI indices 76 to 113.
     */
    private static final String MODP_GROUP15 = "FFFFFFFFFFFFFFFFC90FDAA22168C234C4C6628B80DC1CD129024E088A67CC74020BBEA63B139B22514A08798E3404DD"
            + "EF9519B3CD3A431B302B0A6DF25F14374FE1356D6D51C245E485B576625E7EC6F44C42E9A637ED6B0BFF5CB6F406B7ED"
            + "EE386BFB5A899FA5AE9F24117C4B1FE649286651ECE45B3DC2007CB8A163BF0598DA48361C55D39A69163FA8FD24CF5F"
            + "83655D23DCA3AD961C62F356208552BB9ED529077096966D670C354E4ABC9804F1746C08CA18217C32905E462E36CE3B"
            + "E39E772C180E86039B2783A2EC07A28FB5C55DF06F4C52C9DE2BCBF6955817183995497CEA956AE515D2261898FA0510"
            + "15728E5A8AAAC42DAD33170D04507A33A85521ABDF1CBA64ECFB850458DBEF0A8AEA71575D060C7DB3970F85A6E1E4C7"
            + "ABF5AE8CDB0933D71E8C94E04A25619DCEE3D2261AD2EE6BF12FFA06D98A0864D87602733EC86A64521F2B18177B200C"
            + "BBE117577A615D6C770988C0BAD946E208E24FA074E5AB3143DB5BFCE0FD108E4B82D120A93AD2CAFFFFFFFFFFFFFFFF";
    /**
     * Fills SSH_MODULI indices 114 to 151.
     */
    private static final String MODP_GROUP16 = "FFFFFFFFFFFFFFFFC90FDAA22168C234C4C6628B80DC1CD129024E088A67CC74020BBEA63B139B22514A08798E3404DD"
            + "EF9519B3CD3A431B302B0A6DF25F14374FE1356D6D51C245E485B576625E7EC6F44C42E9A637ED6B0BFF5CB6F406B7ED"
            + "EE386BFB5A899FA5AE9F24117C4B1FE649286651ECE45B3DC2007CB8A163BF0598DA48361C55D39A69163FA8FD24CF5F"
            + "83655D23DCA3AD961C62F356208552BB9ED529077096966D670C354E4ABC9804F1746C08CA18217C32905E462E36CE3B"
            + "E39E772C180E86039B2783A2EC07A28FB5C55DF06F4C52C9DE2BCBF6955817183995497CEA956AE515D2261898FA0510"
            + "15728E5A8AAAC42DAD33170D04507A33A85521ABDF1CBA64ECFB850458DBEF0A8AEA71575D060C7DB3970F85A6E1E4C7"
            + "ABF5AE8CDB0933D71E8C94E04A25619DCEE3D2261AD2EE6BF12FFA06D98A0864D87602733EC86A64521F2B18177B200C"
            + "BBE117577A615D6C770988C0BAD946E208E24FA074E5AB3143DB5BFCE0FD108E4B82D120A92108011A723C12A787E6D7"
            + "88719A10BDBA5B2699C327186AF4E23C1A946834B6150BDA2583E9CA2AD44CE8DBBBC2DB04DE8EF92E8EFC141FBECAA6"
            + "287C59474E6BC05D99B2964FA090C3A2233BA186515BE7ED1F612970CEE2D7AFB81BDD762170481CD0069127D5B05AA9"
            + "93B4EA988D8FDDC186FFB7DC90A6C08F4DF435C934063199FFFFFFFFFFFFFFFF";
    /**
     * Fills SSH_MODULI indices 152 to 189.
     */
    private static final String MODP_GROUP17 = "FFFFFFFFFFFFFFFFC90FDAA22168C234C4C6628B80DC1CD129024E088A67CC74020BBEA63B139B22514A08798E3404DD"
            + "EF9519B3CD3A431B302B0A6DF25F14374FE1356D6D51C245E485B576625E7EC6F44C42E9A637ED6B0BFF5CB6F406B7ED"
            + "EE386BFB5A899FA5AE9F24117C4B1FE649286651ECE45B3DC2007CB8A163BF0598DA48361C55D39A69163FA8FD24CF5F"
            + "83655D23DCA3AD961C62F356208552BB9ED529077096966D670C354E4ABC9804F1746C08CA18217C32905E462E36CE3B"
            + "E39E772C180E86039B2783A2EC07A28FB5C55DF06F4C52C9DE2BCBF6955817183995497CEA956AE515D2261898FA0510"
            + "15728E5A8AAAC42DAD33170D04507A33A85521ABDF1CBA64ECFB850458DBEF0A8AEA71575D060C7DB3970F85A6E1E4C7"
            + "ABF5AE8CDB0933D71E8C94E04A25619DCEE3D2261AD2EE6BF12FFA06D98A0864D87602733EC86A64521F2B18177B200C"
            + "BBE117577A615D6C770988C0BAD946E208E24FA074E5AB3143DB5BFCE0FD108E4B82D120A92108011A723C12A787E6D7"
            + "88719A10BDBA5B2699C327186AF4E23C1A946834B6150BDA2583E9CA2AD44CE8DBBBC2DB04DE8EF92E8EFC141FBECAA6"
            + "287C59474E6BC05D99B2964FA090C3A2233BA186515BE7ED1F612970CEE2D7AFB81BDD762170481CD0069127D5B05AA9"
            + "93B4EA988D8FDDC186FFB7DC90A6C08F4DF435C93402849236C3FAB4D27C7026C1D4DCB2602646DEC9751E763DBA37BD"
            + "F8FF9406AD9E530EE5DB382F413001AEB06A53ED9027D831179727B0865A8918DA3EDBEBCF9B14ED44CE6CBACED4BB1B"
            + "DB7F1447E6CC254B332051512BD7AF426FB8F401378CD2BF5983CA01C64B92ECF032EA15D1721D03F482D7CE6E74FEF6"
            + "D55E702F46980C82B5A84031900B1C9E59E7C97FBEC7E8F323A97A7E36CC88BE0F1D45B7FF585AC54BD407B22B4154AA"
            + "CC8F6D7EBF48E1D814CC5ED20F8037E0A79715EEF29BE32806A1D58BB7C5DA76F550AA3D8A1FBFF0EB19CCB1A313D55C"
            + "DA56C9EC2EF29632387FE8D76E3C0468043E8F663F4860EE12BF2D5B0B7474D6E694F91E6DCC4024FFFFFFFFFFFFFFFF";
    /**
     * The largest group. It fills the last block of SSH_MODULI, indices 190 to 227.
     */
    private static final String MODP_GROUP18 = "FFFFFFFFFFFFFFFFC90FDAA22168C234C4C6628B80DC1CD129024E088A67CC74020BBEA63B139B22514A08798E3404DD"
            + "EF9519B3CD3A431B302B0A6DF25F14374FE1356D6D51C245E485B576625E7EC6F44C42E9A637ED6B0BFF5CB6F406B7ED"
            + "EE386BFB5A899FA5AE9F24117C4B1FE649286651ECE45B3DC2007CB8A163BF0598DA48361C55D39A69163FA8FD24CF5F"
            + "83655D23DCA3AD961C62F356208552BB9ED529077096966D670C354E4ABC9804F1746C08CA18217C32905E462E36CE3B"
            + "E39E772C180E86039B2783A2EC07A28FB5C55DF06F4C52C9DE2BCBF6955817183995497CEA956AE515D2261898FA0510"
            + "15728E5A8AAAC42DAD33170D04507A33A85521ABDF1CBA64ECFB850458DBEF0A8AEA71575D060C7DB3970F85A6E1E4C7"
            + "ABF5AE8CDB0933D71E8C94E04A25619DCEE3D2261AD2EE6BF12FFA06D98A0864D87602733EC86A64521F2B18177B200C"
            + "BBE117577A615D6C770988C0BAD946E208E24FA074E5AB3143DB5BFCE0FD108E4B82D120A92108011A723C12A787E6D7"
            + "88719A10BDBA5B2699C327186AF4E23C1A946834B6150BDA2583E9CA2AD44CE8DBBBC2DB04DE8EF92E8EFC141FBECAA6"
            + "287C59474E6BC05D99B2964FA090C3A2233BA186515BE7ED1F612970CEE2D7AFB81BDD762170481CD0069127D5B05AA9"
            + "93B4EA988D8FDDC186FFB7DC90A6C08F4DF435C93402849236C3FAB4D27C7026C1D4DCB2602646DEC9751E763DBA37BD"
            + "F8FF9406AD9E530EE5DB382F413001AEB06A53ED9027D831179727B0865A8918DA3EDBEBCF9B14ED44CE6CBACED4BB1B"
            + "DB7F1447E6CC254B332051512BD7AF426FB8F401378CD2BF5983CA01C64B92ECF032EA15D1721D03F482D7CE6E74FEF6"
            + "D55E702F46980C82B5A84031900B1C9E59E7C97FBEC7E8F323A97A7E36CC88BE0F1D45B7FF585AC54BD407B22B4154AA"
            + "CC8F6D7EBF48E1D814CC5ED20F8037E0A79715EEF29BE32806A1D58BB7C5DA76F550AA3D8A1FBFF0EB19CCB1A313D55C"
            + "DA56C9EC2EF29632387FE8D76E3C0468043E8F663F4860EE12BF2D5B0B7474D6E694F91E6DBE115974A3926F12FEE5E4"
            + "38777CB6A932DF8CD8BEC4D073B931BA3BC832B68D9DD300741FA7BF8AFC47ED2576F6936BA424663AAB639C5AE4F568"
            + "3423B4742BF1C978238F16CBE39D652DE3FDB8BEFC848AD922222E04A4037C0713EB57A81A23F0C73473FC646CEA306B"
            + "4BCBC8862F8385DDFA9D4B7FA2C087E879683303ED5BDD3A062B3CF5B3A278A66D2A13F83F44F82DDF310EE074AB6A36"
            + "4597E899A0255DC164F31CC50846851DF9AB48195DED7EA1B1D510BD7EE74D73FAF36BC31ECFA268359046F4EB879F92"
            + "4009438B481C6CD7889A002ED5EE382BC9190DA6FC026E479558E4475677E9AA9E3050E2765694DFC81F56E880B96E71"
            + "60C980DD98EDD3DFFFFFFFFFFFFFFFFF";

    // The groups that diffie-hellman-group-exchange offers (RFC 4419), by ascending size: 228
    // entries, each of the six groups in 38 of them.
    public static final String[] SSH_MODULI = new String[228];

    static {
        // The order of this array fixes which group each block of 38 entries gets, and it keeps
        // the list ascending by size. i = 37 maps to index 0, i = 38 to index 1, and i = 227 to
        // index 5. Because 228 / 38 = 6 exactly, i / 38 never goes past the last group. The block
        // runs after SSH_MODULI is created, since the array is declared above it.
        String[] groups = {MODP_GROUP2, MODP_GROUP14, MODP_GROUP15, MODP_GROUP16, MODP_GROUP17, MODP_GROUP18};
        // Each entry receives a reference to one of the six strings. All 38 entries of a block are
        // therefore the same String object.
        for (int i = 0; i < SSH_MODULI.length; i++)
            SSH_MODULI[i] = groups[i / 38];
    }
}
