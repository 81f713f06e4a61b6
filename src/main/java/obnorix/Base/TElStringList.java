package obnorix.Base;

import org.freepascal.rtl.TObject;

// An ordered list of strings.
public class TElStringList extends TObject {
    protected final java.util.ArrayList<String> FStrings = new java.util.ArrayList<>();

    public int add(String s) {
        FStrings.add(s == null ? "" : s);
        return FStrings.size() - 1;
    }

    public void assign(TElStringList source) {
        FStrings.clear();
        if (source != null)
            FStrings.addAll(source.FStrings);
    }

    public void clear() {
        FStrings.clear();
    }

    public int getCount() {
        return FStrings.size();
    }

    public String getString(int index) {
        return FStrings.get(index);
    }

    // The lines, each followed by a line break.
    public String getText() {
        StringBuilder sb = new StringBuilder();
        for (String s : FStrings)
            sb.append(s).append(System.lineSeparator());
        return sb.toString();
    }

    // Index of the first line equal to s, -1 if none.
    public int indexOf(String s) {
        return FStrings.indexOf(s == null ? "" : s);
    }
}
