package obnorix.SSH;

// Form of a key: kfX509 keeps it in a certificate, kfBinary is the key material's own secret form.
public enum TSBSSHKeyFormat {
    kfOpenSSH, kfIETF, kfPuTTY, kfPuTTY3, kfX509, kfBinary;

    public int fpcOrdinal() {
        return ordinal();
    }
}
