/*
 * Contract for values that expose a text label through getLabel.
 */
package app.value;

public interface Labeled {

    String getLabel();
}
