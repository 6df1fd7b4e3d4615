/*
 * Closes this node's connection for a client id when the cluster reports that the same id
 * connected on another node, choosing the disconnect that fits the channel's protocol version. The
 * channel comes from the LimitProvider by client id, and the connect time stored on the channel is
 * compared with the request's takeover time. The sender gets an acknowledgement whether or not a
 * connection was closed.
 */
package control;

import annotation.NotNull2;
import app.request.RequestReceiver;
import client.request.ClientTakeoverRequest;
import com.hivemq.bootstrap.ioc.lazysingleton.LazySingleton;
import disconnect.LegacyDisconnector;
import disconnect.Mqtt5Disconnector;
import io.netty.channel.Channel;
import limit.LimitProvider;
import mqtt.ProtocolVersion;
import reason.ReasonCodeMapper;
import response.ResponseListener;

import javax.inject.Inject;

import static util.ChannelAttributes.CONNECTED_AT;
import static util.ChannelAttributes.PROTOCOL_VERSION;

/**
 * On the node that holds a client's connection: the client connected again elsewhere, so the
 * connection that is older than the takeover is closed.
 */
@LazySingleton
public class ClientTakeoverHandler implements RequestReceiver<ClientTakeoverRequest> {

    private final LimitProvider channelRegistry;
    private final LegacyDisconnector legacyDisconnector;
    private final Mqtt5Disconnector mqtt5Disconnector;

    @Inject
    public ClientTakeoverHandler(final LimitProvider channelRegistry, final LegacyDisconnector legacyDisconnector,
                                 final Mqtt5Disconnector mqtt5Disconnector) {
        this.channelRegistry = channelRegistry;
        this.legacyDisconnector = legacyDisconnector;
        this.mqtt5Disconnector = mqtt5Disconnector;
    }

    @Override
    public void receive(@NotNull2 final ClientTakeoverRequest request, @NotNull2 final ResponseListener responseListener,
                        @NotNull2 final String senderId) {
        final Channel channel = channelRegistry.getChannel(request.getClientId());
        // No channel means the client is not connected here. Example: connected at 900 with
        // takeover at 1000 closes it; connected at 1100 keeps it, since that connection came after
        // the takeover.
        if (channel != null && channel.attr(CONNECTED_AT).get() <= request.getTakeoverTime()) {
            final String reason = "Another client with the same client id connected on node " + senderId + ".";
            // MQTT 5 clients get the reason code SESSION_TAKEN_OVER; the other versions are closed
            // with no reason code. The sender's node id goes into the reason text.
            if (channel.attr(PROTOCOL_VERSION).get() == ProtocolVersion.MQTTv5) {
                mqtt5Disconnector.disconnect(channel, reason, reason, ReasonCodeMapper.SESSION_TAKEN_OVER, null);
            } else {
                legacyDisconnector.disconnect(channel, reason, reason, null, null);
            }
        }
        responseListener.acknowledge();
    }
}
