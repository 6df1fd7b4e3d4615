/*
 * Contract for values that expose an integer position through getIndex.
 */
package app.value;

public interface Indexed {

    int getIndex();
}
