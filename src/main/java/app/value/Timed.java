/*
 * Contract for values carrying a long timestamp together with an int count.
 */
package app.value;

public interface Timed {

    long getTimestamp();

    int getCount();
}
