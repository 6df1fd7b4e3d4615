/*
 * Gives Chart.js charts one shared seven-colour palette in three parallel lists: solid, light tint
 * and half-transparent. The constructor fills all three, so subclasses can pick series colours by
 * index and must only add refresh.
 */
package app.chart;

import com.byteowls.vaadin.chartjs.ChartJs;

import java.util.ArrayList;
import java.util.List;

public abstract class PaletteChart extends ChartJs implements Refreshable {

    protected List<String> primaryColors;
    protected List<String> lightColors;
    protected List<String> transparentColors;
    /**
     * Equals the number of entries initColors puts in each list, so indices 0 to 6 are valid in
     * all three.
     */
    protected final int colorCount = 7;

    public PaletteChart() {
        setStyleName("hmq-chart");
        // Runs inside the superclass constructor, so the lists are filled before any subclass
        // constructor body reads them.
        initColors();
    }

    /**
     * Index i is the same hue in every list: the transparent entry repeats the primary RGB with
     * alpha 0.5, and the light entry is a pale tint of it. Keep the three lists in step, and
     * colorCount with them, when adding colours.
     */
    private void initColors() {
        primaryColors = new ArrayList<>();
        primaryColors.add("rgb(21, 41, 142)");
        primaryColors.add("rgb(50, 102, 59)");
        primaryColors.add("rgb(193, 57, 48)");
        primaryColors.add("rgb(242, 149, 67)");
        primaryColors.add("rgb(96, 72, 157)");
        primaryColors.add("rgb(173, 96, 136)");
        primaryColors.add("rgb(112, 74, 45)");

        lightColors = new ArrayList<>();
        lightColors.add("rgb(225, 227, 241)");
        lightColors.add("rgb(226, 234, 226)");
        lightColors.add("rgb(246, 231, 225)");
        lightColors.add("rgb(253, 242, 230)");
        lightColors.add("rgb(218, 210, 237)");
        lightColors.add("rgb(241, 229, 234)");
        lightColors.add("rgb(237, 230, 225)");

        transparentColors = new ArrayList<>();
        transparentColors.add("rgba(21, 41, 142, 0.5)");
        transparentColors.add("rgba(50, 102, 59, 0.5)");
        transparentColors.add("rgba(193, 57, 48, 0.5)");
        transparentColors.add("rgba(242, 149, 67, 0.5)");
        transparentColors.add("rgba(96, 72, 157, 0.5)");
        transparentColors.add("rgba(173, 96, 136, 0.5)");
        transparentColors.add("rgba(112, 74, 45, 0.5)");
    }

}
