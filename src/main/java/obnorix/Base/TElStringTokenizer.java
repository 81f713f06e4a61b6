package obnorix.Base;

import org.freepascal.rtl.TObject;

// Splits a source string at any of the delimiter characters, token by token.
public class TElStringTokenizer extends TObject {
    protected String FSource = "";
    protected String FDelimiters = " ";
    protected boolean FReturnEmptyTokens = true;
    protected boolean FTrimSpaces;
    protected int FPos;

    public void setSourceString(String value) {
        FSource = value == null ? "" : value;
        FPos = 0;
    }

    public void setDelimiters(String value) {
        FDelimiters = value == null ? "" : value;
    }

    public void setReturnEmptyTokens(boolean value) {
        FReturnEmptyTokens = value;
    }

    public void setTrimSpaces(boolean value) {
        FTrimSpaces = value;
    }

    // Writes the next token into token[0]; false when the source is used up.
    public boolean getNext(String[] token) {
        int len = FSource.length();
        while (len > 0 && FPos <= len) {
            int end = FPos;
            while (end < len && FDelimiters.indexOf(FSource.charAt(end)) < 0)
                end++;
            String t = FSource.substring(FPos, end);
            FPos = end + 1;
            if (FTrimSpaces)
                t = t.trim();
            if (t.length() > 0 || FReturnEmptyTokens) {
                token[0] = t;
                return true;
            }
        }
        return false;
    }

    // All remaining tokens as a new list; the caller frees it.
    public TElStringList getAll() {
        TElStringList result = new TElStringList();
        String[] t = {""};
        while (getNext(t))
            result.add(t[0]);
        return result;
    }
}
