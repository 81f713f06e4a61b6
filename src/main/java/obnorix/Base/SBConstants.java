/*
 * Shared byte constants used as separators and as the DER contents of one object identifier.
 */
package obnorix.Base;

public final class SBConstants {
    private SBConstants() {
    }

    public static final byte[] CRLFByteArray = {13, 10};
    public static final byte[] CommaByteArray = {','};
    public static final byte[] DashByteArray = {'-'};
    // 1.3.101.113 (id-Ed448, RFC 8410), DER contents octets
    public static final byte[] SB_OID_EDDSA_ED448 = {0x2B, 0x65, 0x71};
}
