/*
 * Single-method contract for components that can be told to redraw or reload on demand.
 */
package app.chart;

public interface Refreshable {

    void refresh();

}
