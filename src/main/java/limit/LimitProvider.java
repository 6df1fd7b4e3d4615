package limit;

import annotation.NotNull;
import annotation.Nullable;

import io.netty.channel.Channel;

import java.util.Map;
import java.util.Set;

/**
 * Knows the network channels of the MQTT clients connected to this node.
 */
public interface LimitProvider {

    /**
     * @param clientId the id of the client.
     * @return the client's channel on this node, or {@code null} if it has none.
     */
    @Nullable
    Channel getChannel(@NotNull String clientId);

    /**
     * @param clientId the id of the client.
     * @return whether the client is connected to this node.
     */
    boolean isConnected(@NotNull String clientId);

    /**
     * @return the clients connected to this node, each with its channel.
     */
    @NotNull
    Set<Map.Entry<String, Channel>> getChannels();
}
