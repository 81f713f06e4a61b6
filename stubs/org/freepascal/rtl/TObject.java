// Stand-in for the Free Pascal JVM runtime's TObject (org.freepascal.rtl): the root class of
// translated Pascal classes, with the destructor pair that the translated code calls.
package org.freepascal.rtl;

public class TObject {
    public void Destroy() {
    }

    public void Free() {
        Destroy();
    }

    // Subclasses override finalize and call super.finalize() without a throws clause.
    @Override
    @SuppressWarnings({"deprecation", "removal"})
    public void finalize() {
    }
}
