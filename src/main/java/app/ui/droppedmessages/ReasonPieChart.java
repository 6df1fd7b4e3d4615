/*
 * Sums the latest sample of each reason over every node's series and renders the totals as HTML in
 * one label: a CSS conic-gradient pie and a legend table with count and share per reason. update
 * rebuilds the totals and then calls refresh, and refresh reads only the totals. applyLocale only
 * swaps the number formatter, so counts are reformatted at the next refresh. isEmpty is true
 * before the first update and whenever every total is zero.
 */
package app.ui.droppedmessages;

import app.brabevex.DroppedMessageSeries;
import app.brabevex.DroppedMessageType;
import app.chart.PaletteChart;

import com.vaadin.shared.ui.ContentMode;
import com.vaadin.ui.Label;

import java.text.NumberFormat;
import java.util.EnumMap;
import java.util.Locale;
import java.util.Map;

/**
 * The drops of the cluster per reason, as a pie with a legend of counts and shares.
 */
public class ReasonPieChart extends PaletteChart {

    private final Label content = new Label("", ContentMode.HTML);
    /**
     * An EnumMap iterates in declaration order, so slices, legend rows and colors follow that
     * order.
     */
    private final Map<DroppedMessageType, Long> totals = new EnumMap<>(DroppedMessageType.class);
    private NumberFormat numberFormat = NumberFormat.getInstance();

    public ReasonPieChart() {
        content.setWidth(100, Unit.PERCENTAGE);
        setCompositionRoot(content);
    }

    public void applyLocale(final Locale locale) {
        numberFormat = NumberFormat.getInstance(locale);
    }

    /**
     * @param series the series of each node; a node's count of a reason is its latest sample.
     */
    public void update(final Map<String, DroppedMessageSeries> series) {
        // Clearing drops totals left by an earlier update; each listed reason then gets an entry,
        // zero when no node has samples.
        totals.clear();
        for (final DroppedMessageType type : DroppedMessageType.nonSharedValues()) {
            long total = 0;
            for (final DroppedMessageSeries nodeSeries : series.values()) {
                // An empty series has no last entry and counts as 0; for example, nodes whose
                // latest samples are 5 and 3 give 8.
                final Map.Entry<Long, Long> latest = ReasonSeries.of(nodeSeries, type).lastEntry();
                total += latest == null ? 0 : latest.getValue();
            }
            totals.put(type, total);
        }
        refresh();
    }

    public boolean isEmpty() {
        return totals.values().stream().allMatch(total -> total == 0);
    }

    @Override
    public void refresh() {
        // A sum of zero makes every share zero and leaves the pie out below.
        final long sum = totals.values().stream().mapToLong(Long::longValue).sum();
        final StringBuilder pie = new StringBuilder();
        final StringBuilder legend = new StringBuilder("<table class=\"hmq-chart-legend\">");
        double start = 0;
        int color = 0;
        for (final Map.Entry<DroppedMessageType, Long> total : totals.entrySet()) {
            final String rgb = primaryColors.get(color++ % colorCount);
            // Totals of 30 and 10 give shares of 75 and 25, so the slices run from 0% to 75% and
            // from 75% to 100%.
            final double share = sum == 0 ? 0 : 100.0 * total.getValue() / sum;
            // Locale.ROOT keeps a dot as the decimal sign, which the CSS needs, while counts use
            // the locale's formatter.
            pie.append(pie.length() == 0 ? "" : ", ").append(String.format(Locale.ROOT, "%s %.2f%% %.2f%%", rgb, start, start + share));
            start += share;
            legend.append("<tr><td><span style=\"display:inline-block;width:12px;height:12px;background:").append(rgb)
                    .append("\"></span></td><td>").append(total.getKey().getDescription())
                    .append("</td><td style=\"text-align:right\">").append(numberFormat.format(total.getValue()))
                    .append("</td><td style=\"text-align:right\">").append(String.format(Locale.ROOT, "%.1f%%", share))
                    .append("</td></tr>");
        }
        legend.append("</table>");
        // With nothing dropped, only the legend is shown.
        content.setValue((sum == 0 ? "" : "<div style=\"width:200px;height:200px;margin:10px auto;border-radius:50%;background:conic-gradient("
                + pie + ")\"></div>") + legend);
    }
}
