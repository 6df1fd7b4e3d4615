/*
 * Labeled marker value that also holds two strings, stored as given and returned by getFirst and
 * getSecond without change.
 */
package app.value;

/**
 * A labeled entry carrying a pair of strings
 *
 */
public class PairEntry extends BaseEntry {

    private final String first;

    private final String second;

    public PairEntry(String label, String first, String second) {
        super(label);
        this.first = first;
        this.second = second;
    }

    public String getFirst() {
        return first;
    }

    public String getSecond() {
        return second;
    }
}
