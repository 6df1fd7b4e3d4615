package app.ui.droppedmessages;

import app.brabevex.DroppedMessageSeries;
import app.brabevex.DroppedMessageType;

import java.util.NavigableMap;

/**
 * The series of one node that counts the drops of one reason.
 */
final class ReasonSeries {

    private ReasonSeries() {
    }

    /**
     * @param type a reason of the client set, see {@link DroppedMessageType#nonSharedValues()}.
     */
    static NavigableMap<Long, Long> of(final DroppedMessageSeries series, final DroppedMessageType type) {
        switch (type) {
            case CLIENT_MESSAGE_QUEUE_FULL:
                return series.getClientQueueFullSeries();
            case QOS_0_MEMORY_EXCEEDED:
                return series.getQos0MemoryExceededSeries();
            case QOS_0_CHANNEL_NOT_WRITABLE:
                return series.getQos0ChannelNotWritableSeries();
            case MAX_PACKET_SIZE_EXCEEDED:
                return series.getMaxPacketSizeExceededSeries();
            case EXTENSION_PREVENTED:
                return series.getExtensionPreventedSeries();
            case INTERNAL_ERROR:
                return series.getInternalErrorSeries();
            default:
                throw new IllegalArgumentException("Not a reason of the client set: " + type);
        }
    }
}
