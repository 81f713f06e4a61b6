package obnorix.Base;

public enum TSBRSAPublicKeyCryptoType {
    rsapktPKCS1, rsapktOAEP, rsapktPSS, rsapktSSL3;

    public int fpcOrdinal() {
        return ordinal();
    }
}
