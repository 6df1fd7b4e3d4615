/*
 * Labeled marker value with an integer index; both are fixed at construction.
 */
package app.value;

public class IndexedEntry extends BaseEntry implements Indexed {

    private final int index;

    public IndexedEntry(String label, int index) {
        super(label);
        this.index = index;
    }

    @Override
    public int getIndex() {
        return index;
    }
}
