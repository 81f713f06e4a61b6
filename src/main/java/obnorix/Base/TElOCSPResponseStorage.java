package obnorix.Base;

import org.freepascal.rtl.TObject;

// A set of OCSP responses.
public class TElOCSPResponseStorage extends TObject {
    protected final java.util.ArrayList<TElOCSPResponse> FResponses = new java.util.ArrayList<>();

    // Stores a copy, so the caller may free its own response.
    public void add(TElOCSPResponse response) {
        TElOCSPResponse copy = new TElOCSPResponse();
        copy.FData = response.FData.clone();
        FResponses.add(copy);
    }
}
