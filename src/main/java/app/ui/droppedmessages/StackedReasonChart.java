/*
 * Turns each node's running per-reason counts into drops per interval, summed over nodes by sample
 * timestamp, and renders them as HTML bars in one label. update rebuilds that map and then calls
 * refresh. refresh scales each bar to the busiest interval, splits it into one segment per reason,
 * then adds the first and last times and a color legend. bindUi changes only the zone used to
 * format times, which applies from the next refresh.
 */
package app.ui.droppedmessages;

import app.brabevex.DroppedMessageSeries;
import app.brabevex.DroppedMessageType;
import app.chart.PaletteChart;

import com.vaadin.shared.ui.ContentMode;
import com.vaadin.ui.Label;
import com.vaadin.ui.UI;

import java.time.DateTimeException;
import java.time.Instant;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.Locale;
import java.util.Map;
import java.util.NavigableMap;
import java.util.TreeMap;
import java.util.stream.LongStream;

/**
 * The drops of the cluster over time: one bar per sample interval, stacked by reason.
 */
public class StackedReasonChart extends PaletteChart {

    private static final DateTimeFormatter TIME_FORMAT = DateTimeFormatter.ofPattern("HH:mm:ss");

    private final Label content = new Label("", ContentMode.HTML);
    /**
     * The position of a reason here is its index in every drops array and selects its color.
     */
    private final DroppedMessageType[] reasons = DroppedMessageType.nonSharedValues();
    /**
     * The drops of each reason in the interval that ends at the key.
     */
    private final NavigableMap<Long, long[]> drops = new TreeMap<>();
    /**
     * Times use the system zone until bindUi sets the browser's zone.
     */
    private ZoneId zone = ZoneId.systemDefault();

    public StackedReasonChart() {
        content.setWidth(100, Unit.PERCENTAGE);
        setCompositionRoot(content);
    }

    /**
     * Shows the times in the time zone of the UI's browser.
     */
    public void bindUi(final UI ui) {
        final String zoneId = ui.getPage().getWebBrowser().getTimeZoneId();
        try {
            // A browser that reports no zone id leaves the current zone in place.
            zone = zoneId == null ? zone : ZoneId.of(zoneId);
        } catch (final DateTimeException e) {
            // an id this JVM does not know keeps the node's time zone
        }
    }

    /**
     * @param series the series of each node; each sample is the node's count so far, so the drops
     *               of an interval are the growth since the sample before.
     */
    public void update(final Map<String, DroppedMessageSeries> series) {
        drops.clear();
        for (final DroppedMessageSeries nodeSeries : series.values()) {
            for (int reason = 0; reason < reasons.length; reason++) {
                // The first sample of a series has no sample before it, so it adds no interval.
                Long previous = null;
                for (final Map.Entry<Long, Long> sample : ReasonSeries.of(nodeSeries, reasons[reason]).entrySet()) {
                    if (previous != null) {
                        // A fall in the count adds zero rather than a negative number; samples 10,
                        // 14, 3 add 4 and then 0. Nodes sampled at the same time add into the same
                        // array.
                        drops.computeIfAbsent(sample.getKey(), key -> new long[reasons.length])[reason] += Math.max(0, sample.getValue() - previous);
                    }
                    previous = sample.getValue();
                }
            }
        }
        refresh();
    }

    @Override
    public void refresh() {
        // The tallest bar's total sets 100% height; with no intervals it is 0.
        final long max = drops.values().stream().mapToLong(interval -> LongStream.of(interval).sum()).max().orElse(0);
        final StringBuilder html = new StringBuilder("<div style=\"display:flex;align-items:flex-end;height:200px;border-bottom:1px solid #c8c8c8\">");
        for (final Map.Entry<Long, long[]> interval : drops.entrySet()) {
            final long sum = LongStream.of(interval.getValue()).sum();
            // The title shows the interval's end time on hover, and column-reverse puts the first
            // reason at the bottom.
            html.append("<div title=\"").append(format(interval.getKey())).append("\" style=\"flex:1;margin-right:1px;display:flex;flex-direction:column-reverse;height:")
                    .append(percent(sum, max)).append("\">");
            for (int reason = 0; reason < reasons.length; reason++) {
                // A segment's height is its share of its own bar, so drops of 3 and 1 give 75% and
                // 25%.
                html.append("<div style=\"height:").append(percent(interval.getValue()[reason], sum)).append(";background:")
                        .append(primaryColors.get(reason % colorCount)).append("\"></div>");
            }
            html.append("</div>");
        }
        html.append("</div>");
        // firstKey and lastKey throw on an empty map, hence the check.
        if (!drops.isEmpty()) {
            html.append("<div style=\"display:flex;justify-content:space-between\"><span>").append(format(drops.firstKey()))
                    .append("</span><span>").append(format(drops.lastKey())).append("</span></div>");
        }
        html.append("<div class=\"hmq-chart-legend\">");
        for (int reason = 0; reason < reasons.length; reason++) {
            html.append("<span style=\"margin-right:12px;white-space:nowrap\"><span style=\"display:inline-block;width:12px;height:12px;margin-right:4px;background:")
                    .append(primaryColors.get(reason % colorCount)).append("\"></span>").append(reasons[reason].getDescription()).append("</span>");
        }
        content.setValue(html.append("</div>").toString());
    }

    private String format(final long timestamp) {
        return TIME_FORMAT.format(Instant.ofEpochMilli(timestamp).atZone(zone));
    }

    private static String percent(final long part, final long whole) {
        // A whole of zero gives 0.00% rather than NaN, and Locale.ROOT keeps the dot that CSS
        // needs.
        return String.format(Locale.ROOT, "%.2f%%", whole == 0 ? 0.0 : 100.0 * part / whole);
    }
}
