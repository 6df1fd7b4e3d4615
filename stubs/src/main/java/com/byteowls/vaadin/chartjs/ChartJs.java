package com.byteowls.vaadin.chartjs;

import com.vaadin.ui.CustomComponent;

/**
 * Stand-in for the chart component of the Vaadin chart.js add-on, which is not served here: a
 * plain server-side component. The charts built on it set their own content.
 */
public class ChartJs extends CustomComponent {
}
