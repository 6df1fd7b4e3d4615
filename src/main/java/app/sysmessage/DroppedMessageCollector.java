/*
 * Turns the dropped-message series into ERROR alarms, one kind per drop reason, in the list handed
 * to collect. collect stores the list in a field and then runs six helpers in a fixed order. Each
 * helper reads the last value of its series and, if it is above zero, builds an alarm stamped with
 * the last drop time for that reason, taking the later of the plain and shared variants where both
 * exist. Per-reason counters hold the highest value seen while an equal alarm was already listed.
 * State persists across calls in this single instance, and no code here synchronizes it.
 */
package app.sysmessage;

import alarm.Alarm;
import alarm.MessageCategory;
import alarm.NotificationLevel;

import annotation.NotNull;
import annotation.Nullable;

import app.brabevex.DroppedMessageMetrics;
import app.brabevex.DroppedMessageSeries;
import app.brabevex.DroppedMessageType;

import com.google.common.base.Preconditions;
import com.hivemq.bootstrap.ioc.lazysingleton.LazySingleton;

import java.util.List;

import javax.inject.Inject;

@LazySingleton
public class DroppedMessageCollector implements MessageCollector<Void> {
    @NotNull
    private final DroppedMessageMetrics droppedMessageMetrics;
    /**
     * Set by collect just before the helpers run, and kept afterwards. Every helper requires it to
     * be non-null, and checkNotNull throws a NullPointerException if that does not hold.
     */
    @Nullable
    private List<Alarm> messages;
    /**
     * Highest internal-error series value seen while an equal alarm was already in the list. It
     * starts at 0, so the first such match with any positive value moves the alarm and records the
     * value.
     */
    private long lastInternalErrorCount = 0;
    /**
     * The counters on this and the following lines follow the same rule for their own reasons.
     * Each counter is read and written only by its own helper.
     */
    private long lastPacketSizeCount = 0;
    private long lastQueueFullCount = 0;
    private long lastExtensionPreventedCount = 0;
    private long lastQos0MemoryCount = 0;
    private long lastQos0ChannelCount = 0;
    private static final String INTERNAL_ERROR_MESSAGE = "Dropped Message: Internal error";
    private static final String MAX_PACKET_SIZE_MESSAGE = "Dropped Message: Maximum packet size exceeded";
    private static final String QUEUE_FULL_MESSAGE = "Dropped Message: Full client message queue";
    private static final String EXTENSION_PREVENTED_MESSAGE = "Dropped Message: Extension prevented";
    private static final String QOS_0_MEMORY_MESSAGE = "Dropped Message: QoS 0 memory exceeded";
    private static final String QOS_0_CHANNEL_MESSAGE = "Dropped Message: QoS 0 channel not writable";

    @Inject
    public DroppedMessageCollector(@NotNull final DroppedMessageMetrics droppedMessageMetrics) {
        this.droppedMessageMetrics = droppedMessageMetrics;
    }

    @Override
    @Nullable
    public Void collect(@NotNull final List<Alarm> messages) {

        // Must precede addDroppedMessages, because every helper reads this field instead of taking
        // the list as a parameter.
        this.messages = messages;
        addDroppedMessages();
        return null;
    }


    private void addDroppedMessages() {

        // Fetched once and passed to all six helpers, so each reads from the same series object
        // during this call.
        DroppedMessageSeries droppedMessageSeries = droppedMessageMetrics.getTimeSeries();
        // The call order below fixes the order in which new dropped-message alarms are appended to
        // the list.
        addInternalErrors(droppedMessageSeries);
        addPacketSizeErrors(droppedMessageSeries);
        addQueueFullErrors(droppedMessageSeries);
        addExtensionErrors(droppedMessageSeries);
        addQos0MemoryErrors(droppedMessageSeries);
        addQos0ChannelErrors(droppedMessageSeries);
    }

    private void addInternalErrors(final DroppedMessageSeries droppedMessageSeries) {

        Preconditions.checkNotNull(messages, "Message list must never be null here");

        // The size check keeps lastEntry() from being read on an empty series. With no entries, no
        // alarm is added.
        if (droppedMessageSeries.getInternalErrorSeries().size() > 0) {
            final Long count = droppedMessageSeries.getInternalErrorSeries().lastEntry().getValue();
            // Only a positive last value produces an alarm; earlier entries of the series are not
            // consulted.
            if (count > 0) {
                long lastDroppedTimeInternalError = droppedMessageMetrics.getLastDroppedTime(DroppedMessageType.INTERNAL_ERROR);
                long lastDroppedTimeSharedInternalError = droppedMessageMetrics.getLastDroppedTime(DroppedMessageType.SHARED_INTERNAL_ERROR);
                // Picks the later of the plain and shared drop times. For example, 1000 and 1200
                // give 1200, which becomes the alarm's timestamp.
                long lastDroppedTime = lastDroppedTimeInternalError > lastDroppedTimeSharedInternalError ? lastDroppedTimeInternalError : lastDroppedTimeSharedInternalError;
                final Alarm message = new Alarm(lastDroppedTime, INTERNAL_ERROR_MESSAGE, NotificationLevel.ERROR, MessageCategory.DROPPED_MESSAGES);
                // Presence is judged by the list's contains, that is, by Alarm.equals applied to
                // this freshly built alarm.
                if (!messages.contains(message)) {
                    messages.add(message);
                } else {
                    // Rereads the same last entry that produced count above.
                    Long metricValue = droppedMessageSeries.getInternalErrorSeries().lastEntry().getValue();
                    // Example: with the counter at 0 and a value of 5, the alarm is moved and the
                    // counter becomes 5. A later call at 5 leaves the alarm in place, while one at
                    // 7 moves it again and stores 7.
                    if (metricValue > lastInternalErrorCount) {
                        // remove drops the first equal element and add appends this new instance,
                        // so the alarm ends up last in the list.
                        messages.remove(message);
                        messages.add(message);
                        lastInternalErrorCount = metricValue;
                    }
                }
            }
        }
    }

    private void addPacketSizeErrors(final DroppedMessageSeries droppedMessageSeries) {
        Preconditions.checkNotNull(messages, "Message list must never be null here");

        if (droppedMessageSeries.getMaxPacketSizeExceededSeries().size() > 0) {
            final Long count = droppedMessageSeries.getMaxPacketSizeExceededSeries().lastEntry().getValue();
            if (count > 0) {
                // This reason has a single drop type, so its time is used as is, with no shared
                // variant to compare.
                long lastDroppedTime = droppedMessageMetrics.getLastDroppedTime(DroppedMessageType.MAX_PACKET_SIZE_EXCEEDED);
                final Alarm message = new Alarm(lastDroppedTime, MAX_PACKET_SIZE_MESSAGE, NotificationLevel.ERROR, MessageCategory.DROPPED_MESSAGES);
                if (!messages.contains(message)) {
                    messages.add(message);
                } else {
                    final Long metricValue = droppedMessageSeries.getMaxPacketSizeExceededSeries().lastEntry().getValue();
                    // Same grow-only rule as for internal errors, applied with
                    // lastPacketSizeCount.
                    if (metricValue > lastPacketSizeCount) {
                        messages.remove(message);
                        messages.add(message);
                        lastPacketSizeCount = metricValue;
                    }
                }

            }
        }
    }

    private void addQueueFullErrors(final DroppedMessageSeries droppedMessageSeries) {
        Preconditions.checkNotNull(messages, "Message list must never be null here");

        if (droppedMessageSeries.getClientQueueFullSeries().size() > 0) {

            final Long count = droppedMessageSeries.getClientQueueFullSeries().lastEntry().getValue();

            if (count > 0) {

                long lastClientMessageQueueFullTime = droppedMessageMetrics.getLastDroppedTime(DroppedMessageType.CLIENT_MESSAGE_QUEUE_FULL);
                long lastSharedClientMessageQueueFullTime = droppedMessageMetrics.getLastDroppedTime(DroppedMessageType.SHARED_CLIENT_MESSAGE_QUEUE_FULL);
                // Later of the plain and shared queue-full times; equal values give that same
                // time.
                long lastDroppedTime = lastClientMessageQueueFullTime > lastSharedClientMessageQueueFullTime ? lastClientMessageQueueFullTime : lastSharedClientMessageQueueFullTime;

                final Alarm message = new Alarm(lastDroppedTime, QUEUE_FULL_MESSAGE, NotificationLevel.ERROR, MessageCategory.DROPPED_MESSAGES);
                if (!messages.contains(message)) {
                    messages.add(message);
                } else {
                    Long metricValue = droppedMessageSeries.getClientQueueFullSeries().lastEntry().getValue();
                    // The alarm is moved to the end only when the queue-full value exceeds the
                    // stored counter.
                    if (metricValue > lastQueueFullCount) {
                        messages.remove(message);
                        messages.add(message);
                        lastQueueFullCount = metricValue;
                    }
                }
            }
        }
    }

    private void addExtensionErrors(final DroppedMessageSeries droppedMessageSeries) {
        Preconditions.checkNotNull(messages, "Message list must never be null here");

        if (droppedMessageSeries.getExtensionPreventedSeries().size() > 0) {
            final Long count = droppedMessageSeries.getExtensionPreventedSeries().lastEntry().getValue();
            if (count > 0) {
                // Single drop type, so its time is used directly.
                long lastDroppedTime = droppedMessageMetrics.getLastDroppedTime(DroppedMessageType.EXTENSION_PREVENTED);
                final Alarm message = new Alarm(lastDroppedTime, EXTENSION_PREVENTED_MESSAGE, NotificationLevel.ERROR, MessageCategory.DROPPED_MESSAGES);
                if (!messages.contains(message)) {
                    messages.add(message);
                } else {
                    Long metricValue = droppedMessageSeries.getExtensionPreventedSeries().lastEntry().getValue();
                    // Same grow-only rule as above, applied with lastExtensionPreventedCount.
                    if (metricValue > lastExtensionPreventedCount) {
                        messages.remove(message);
                        messages.add(message);
                        lastExtensionPreventedCount = metricValue;
                    }
                }
            }
        }
    }

    private void addQos0MemoryErrors(final DroppedMessageSeries droppedMessageSeries) {
        Preconditions.checkNotNull(messages, "Message list must never be null here");

        if (droppedMessageSeries.getQos0MemoryExceededSeries().size() > 0) {
            final Long count = droppedMessageSeries.getQos0MemoryExceededSeries().lastEntry().getValue();
            if (count > 0) {
                long lastQoS0MemoryExceededTime = droppedMessageMetrics.getLastDroppedTime(DroppedMessageType.QOS_0_MEMORY_EXCEEDED);
                long lastSharedQoS0MemoryExceededTime = droppedMessageMetrics.getLastDroppedTime(DroppedMessageType.SHARED_QOS_0_MEMORY_EXCEEDED);
                // Later of the plain and shared QoS 0 memory times.
                long lastDroppedTime = lastQoS0MemoryExceededTime > lastSharedQoS0MemoryExceededTime ? lastQoS0MemoryExceededTime : lastSharedQoS0MemoryExceededTime;
                final Alarm message = new Alarm(lastDroppedTime, QOS_0_MEMORY_MESSAGE, NotificationLevel.ERROR, MessageCategory.DROPPED_MESSAGES);
                if (!messages.contains(message)) {
                    messages.add(message);
                } else {
                    Long metricValue = droppedMessageSeries.getQos0MemoryExceededSeries().lastEntry().getValue();
                    // Same grow-only rule as above, applied with lastQos0MemoryCount.
                    if (metricValue > lastQos0MemoryCount) {
                        messages.remove(message);
                        messages.add(message);
                        lastQos0MemoryCount = metricValue;
                    }
                }
            }
        }
    }

    private void addQos0ChannelErrors(final DroppedMessageSeries droppedMessageSeries) {
        Preconditions.checkNotNull(messages, "Message list must never be null here");

        if (droppedMessageSeries.getQos0ChannelNotWritableSeries().size() > 0) {
            final Long count = droppedMessageSeries.getQos0ChannelNotWritableSeries().lastEntry().getValue();
            if (count > 0) {
                // Single drop type, so its time is used directly.
                long lastDroppedTime = droppedMessageMetrics.getLastDroppedTime(DroppedMessageType.QOS_0_CHANNEL_NOT_WRITABLE);
                final Alarm message = new Alarm(lastDroppedTime, QOS_0_CHANNEL_MESSAGE, NotificationLevel.ERROR, MessageCategory.DROPPED_MESSAGES);
                if (!messages.contains(message)) {
                    messages.add(message);
                } else {
                    Long metricValue = droppedMessageSeries.getQos0ChannelNotWritableSeries().lastEntry().getValue();
                    // This helper runs last, so a channel alarm it adds or moves lands after the
                    // other dropped-message alarms of this call.
                    if (metricValue > lastQos0ChannelCount) {
                        messages.remove(message);
                        messages.add(message);
                        lastQos0ChannelCount = metricValue;
                    }
                }
            }
        }
    }

}
