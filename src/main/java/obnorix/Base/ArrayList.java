package obnorix.Base;

import org.freepascal.rtl.TObject;

// A list of object references (the library's own list class, not java.util's).
public class ArrayList extends TObject {
    protected final java.util.ArrayList<Object> FItems = new java.util.ArrayList<>();

    public int add(Object item) {
        FItems.add(item);
        return FItems.size() - 1;
    }

    public int getCount() {
        return FItems.size();
    }

    public Object getItem(int index) {
        return FItems.get(index);
    }

    public void removeAt(int index) {
        FItems.remove(index);
    }

    // Removes the first occurrence of item (compared by reference); returns its former index or -1.
    public int remove(Object item) {
        for (int i = 0; i < FItems.size(); i++)
            if (FItems.get(i) == item) {
                FItems.remove(i);
                return i;
            }
        return -1;
    }
}
