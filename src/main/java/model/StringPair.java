/*
 * Holds two strings fixed at construction and returns them as given, with no null checks.
 */
package model;

/**
 * Two strings.
 */
public class StringPair {

    private final String first;
    private final String second;

    public StringPair(final String first, final String second) {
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
