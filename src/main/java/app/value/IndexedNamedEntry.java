/*
 * Labeled marker value plus an int index; its fields and behavior match IndexedEntry exactly.
 */
package app.value;

public class IndexedNamedEntry extends BaseEntry implements Indexed {

    private final int index;

    public IndexedNamedEntry(String label, int index) {
        super(label);
        this.index = index;
    }

    @Override
    public int getIndex() {
        return index;
    }
}
