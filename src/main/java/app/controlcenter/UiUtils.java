/*
 * Static helpers shared by control center views: running JavaScript and pushing a UI while holding
 * its session lock, clearing dialog leftovers in some browsers, building an abbreviated text or
 * client-detail link component, and formatting byte counts, durations and timestamps. Time values
 * are converted between epoch milliseconds and LocalDateTime using the system default zone.
 */
package app.controlcenter;

import annotation.NotNull;

import app.script.ScriptBuilder;

import com.google.common.annotations.VisibleForTesting;
import com.google.common.io.BaseEncoding;
import com.vaadin.server.ExternalResource;
import com.vaadin.server.Page;
import com.vaadin.server.VaadinSession;
import com.vaadin.server.WebBrowser;
import com.vaadin.ui.Component;
import com.vaadin.ui.JavaScript;
import com.vaadin.ui.Label;
import com.vaadin.ui.Link;
import com.vaadin.ui.ProgressBar;
import com.vaadin.ui.UI;

import java.nio.charset.StandardCharsets;
import java.time.Instant;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.time.temporal.ChronoUnit;
import java.util.Locale;

import org.apache.commons.lang3.StringUtils;

public class UiUtils {

    public static void executeScript(final UI ui, final String script) {
        final VaadinSession session = ui.getSession();
        // A UI that is not attached to a session has no lock to take, so the script is dropped.
        if (session == null) {
            return;
        }

        session.lock();
        try {
            ui.getPage().getJavaScript().execute(ScriptBuilder.wrap(script));
        } finally {
            session.unlock();
        }
    }

    public static void removeBrowserPopups(final UI ui) {
        if (ui != null) {
            final Page page = ui.getPage();
            final WebBrowser browser = page.getWebBrowser();
            // Only Edge, Internet Explorer and Safari get this cleanup; other browsers are left
            // untouched.
            if (browser.isEdge() || browser.isIE() || browser.isSafari()) {
                final JavaScript javaScript = page.getJavaScript();
                javaScript.execute("try{var popup = document.getElementsByClassName('v-window')[0]; popup.parentElement.removeChild(popup);} catch (e) {console.log(e);}");
                // The iframes are removed from the last index down, so removing one does not shift
                // the indexes still to be visited in the live collection; errors are caught and
                // only logged in the browser console.
                javaScript.execute("try{var container = document.getElementsByClassName('v-overlay-container')[0]; var iframeChildren = container.getElementsByTagName('iframe'); if(iframeChildren){for(var i = iframeChildren.length - 1; i >= 0; i--){container.removeChild(iframeChildren[i]);}}} catch (e) {console.log(e);}");
                javaScript.execute("try{var container = document.getElementsByClassName('v-overlay-container')[0]; var iframeChildren = container.getElementsByTagName('iframe'); if(iframeChildren){for(var i = iframeChildren.length - 1; i >= 0; i--){container.removeChild(iframeChildren[i]);}}} catch (e) {console.log(e);}");
            }
        }
    }

    @NotNull
    public static Component createTextComponent(final boolean linkingActive, final @NotNull String text, final int length) {
        if (linkingActive) {
            // the text is passed base64url-encoded in the client detail link
            final String encodedText = BaseEncoding.base64Url().encode(text.getBytes(StandardCharsets.UTF_8));
            final Link link = new Link();
            // StringUtils.abbreviate cuts long text to length characters ending in "...", so
            // "abcdefghij" with length 7 becomes "abcd..."; the full text stays available as the
            // description.
            link.setCaption(StringUtils.abbreviate(text, length));
            link.setResource(new ExternalResource("#!ClientDetail/" + encodedText));
            link.setStyleName("hmq-table-link-button");
            link.setDescription(text);
            return link;
        }

        final Label label = new Label(StringUtils.abbreviate(text, length));
        label.setDescription(text);
        return label;
    }

    public static String formatTimeAgo(final LocalDateTime time) {
        final LocalDateTime now = LocalDateTime.now();
        return formatTimeDifference(now, time);
    }

    /**
     * The order of the arguments does not matter, because the absolute difference is used.
     */
    public static String formatTimeDifference(final LocalDateTime start, final LocalDateTime end) {
        long difference;
        if (start.isBefore(end)) {
            difference = toEpochMillis(end) - toEpochMillis(start);
        } else {
            difference = toEpochMillis(start) - toEpochMillis(end);
        }

        final long durationSeconds = difference / 1000;
        final long secondsLeft = durationSeconds % 60;
        final long durationMinutes = durationSeconds / 60;
        final long minutesLeft = durationMinutes % 60;
        final long durationHours = durationSeconds / (60 * 60);
        final long hoursLeft = durationHours % 24;
        final long durationDays = durationSeconds / (60 * 60 * 24);
        // Months are counted as 30 days and years as 365 days, and the largest non-zero unit wins:
        // 90061000 ms is 90061 s, which gives 1 day and 25 hours in total, 1 of them left over, so
        // the result is "1d 1h".
        final long monthDuration = durationSeconds / (60 * 60 * 24 * 30);
        final long yearDuration = durationSeconds / (60 * 60 * 24 * 365);

        if (yearDuration > 0) {
            return yearDuration + " years";
        } else if (monthDuration > 0) {
            return monthDuration + " months";
        } else if (durationDays > 0) {
            return durationDays + "d " + hoursLeft + "h";
        } else if (durationHours > 0) {
            return durationHours + "h " + minutesLeft + "m";
        } else if (durationMinutes > 0) {
            return durationMinutes + "m " + secondsLeft + "s";
        } else if (durationSeconds == 0) {
            return "1s";
        }

        return durationSeconds + "s";
    }

    @VisibleForTesting
    public static String formatBytes(final long out) {
        final long kilobyte = 1024;
        final long megabyte = kilobyte * 1024;
        final long gigabyte = megabyte * 1024;
        final long terabyte = gigabyte * 1024;

        final String result;
        // Limits are inclusive, so 1024 prints as "1024 B" while 1536 prints as "1.50 KB";
        // negative values also fall into the byte branch.
        if (out <= kilobyte) {
            result = out + " B";
        } else if (out <= megabyte) {
            // Locale.US makes the decimal separator a dot whatever the JVM locale.
            result = String.format(Locale.US, "%.2f", (double) out / kilobyte) + " " + "KB";
        } else if (out <= gigabyte) {
            result = String.format(Locale.US, "%.2f", (double) out / megabyte) + " " + "MB";
        } else if (out <= terabyte) {
            result = String.format(Locale.US, "%.2f", (double) out / gigabyte) + " " + "GB";
        } else {
            result = String.format(Locale.US, "%.2f", (double) out / terabyte) + " " + "TB";
        }

        return result;
    }

    public static void pushUi(final @NotNull UI ui) {
        final VaadinSession session = ui.getSession();
        if (session == null) {
            return;
        }

        session.lock();
        try {
            // Pushing to a detached UI is skipped, and the check runs under the session lock so
            // the attachment cannot change meanwhile.
            if (ui.isAttached()) {
                ui.push();
            }
        } finally {
            session.unlock();
        }
    }

    public static LocalDateTime toLocalDateTime(final long dateTime) {
        // Milliseconds are dropped, so values that differ only below one second compare equal
        // afterwards.
        return LocalDateTime.ofInstant(Instant.ofEpochMilli(dateTime), ZoneId.systemDefault()).truncatedTo(ChronoUnit.SECONDS);
    }

    public static String formatTimestamp(final long dateTime) {
        // Output uses the system default zone with 24-hour time, for example "2020-01-31 13:05:09"
        // in that pattern.
        return LocalDateTime.ofInstant(Instant.ofEpochMilli(dateTime), ZoneId.systemDefault()).truncatedTo(ChronoUnit.SECONDS).format(DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss"));
    }

    public static long toEpochMillis(final LocalDateTime dateTime) {
        return dateTime.atZone(ZoneId.systemDefault()).toInstant().toEpochMilli();
    }

    public static void styleProgressBar(final @NotNull ProgressBar progressBar, final float progress) {
        // The float is compared against double limits, so 0.9f, which is slightly below 0.9 as a
        // double, gets the warning style, and exactly 0.75 stays in the good style.
        if (progress > 0.90) {
            progressBar.setStyleName("hmq-error-label");
        } else if (progress > 0.75) {
            progressBar.setStyleName("hmq-warning-label");
        } else {
            progressBar.setStyleName("hmq-good-label");
        }
    }
}
