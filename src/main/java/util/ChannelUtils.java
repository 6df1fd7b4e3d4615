package util;

import annotation.NotNull;
import io.netty.channel.Channel;

/**
 * Questions about the network channel of a client.
 */
public final class ChannelUtils {

    private ChannelUtils() {
    }

    /**
     * @return whether no more messages are to be written to the channel for now: its outbound buffer
     * is full.
     */
    public static boolean isPublishBlocked(@NotNull final Channel channel) {
        return !channel.isWritable();
    }
}
