package obnorix.PGP;

import java.io.ByteArrayOutputStream;

/** A trust packet (tag 12) kept with a key. */
public class TElPGPTrust extends TElPGPEntity {
    int FTrust;

    @Override
    public int getPacketType() {
        return 12;
    }

    @Override
    protected void writeBody(ByteArrayOutputStream out) {
        out.write(FTrust);
    }

    public void assign(TElPGPTrust source) {
        FTrust = source.FTrust;
    }
}
