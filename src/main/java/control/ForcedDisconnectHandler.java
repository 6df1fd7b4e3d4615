/*
 * Handles a request from another node to force-disconnect a client connected to this node. The
 * client's Netty channel is looked up by client id; if there is none, the reply is ok with false
 * at once. Otherwise the channel is stamped with the clean-disconnect flag and an optional
 * timeout, and log and feedback texts are chosen by the request's session kind. The disconnect
 * then goes through the MQTT 5 disconnector or the legacy one, depending on the channel's protocol
 * version. The ok reply of true is only sent once the channel's close future completes.
 */
package control;

import client.request.ForceClientDisconnectRequest;
import com.google.inject.Inject;
import com.hivemq.bootstrap.ioc.lazysingleton.LazySingleton;
import annotation.NotNull2;
import app.request.RequestReceiver;
import session.ClientSessionStore;
import reason.ReasonCodeMapper;
import limit.LimitProvider;
import disconnect.LegacyDisconnector;
import disconnect.Mqtt5Disconnector;
import mqtt.ProtocolVersion;
import io.netty.channel.Channel;
import io.netty.channel.ChannelFutureListener;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import response.ResponseListener;

import static com.google.common.base.Preconditions.checkNotNull;
import static java.lang.String.format;
import static util.ChannelAttributes.CLEAN_DISCONNECT;
import static util.ChannelAttributes.FORCED_TIMEOUT;
import static util.ChannelAttributes.PROTOCOL_VERSION;

/**
 * A single lazily created instance serves every request, so all per-request data stays in locals
 * and the fields hold only injected collaborators.
 */
@LazySingleton
public class ForcedDisconnectHandler implements RequestReceiver<ForceClientDisconnectRequest> {

    private static final Logger logger = LoggerFactory.getLogger(ForcedDisconnectHandler.class);

    /**
     * Maps a client id to its channel on this node; a null result means the client isn't connected
     * here.
     */
    private final LimitProvider channelRegistry;
    private final ClientSessionStore clientSessionStore;
    private final LegacyDisconnector legacyDisconnector;
    private final Mqtt5Disconnector mqtt5Disconnector;

    @Inject
    public ForcedDisconnectHandler(final LimitProvider channelRegistry, final ClientSessionStore clientSessionStore,
                                   final LegacyDisconnector legacyDisconnector,
                                   final Mqtt5Disconnector mqtt5Disconnector) {
        this.channelRegistry = channelRegistry;
        this.clientSessionStore = clientSessionStore;
        this.legacyDisconnector = legacyDisconnector;
        this.mqtt5Disconnector = mqtt5Disconnector;
    }

    @Override
    public void receive(@NotNull2 final ForceClientDisconnectRequest request,
                       @NotNull2 final ResponseListener responseListener, @NotNull2 final String senderId) {
        // These checks run before any reply, so a null argument or client id throws
        // NullPointerException and the listener gets no answer at all.
        checkNotNull(request, "Request must not be null");
        checkNotNull(responseListener, "Response must not be null");
        checkNotNull(senderId, "Sender must not be null");
        final String clientId = request.getClientId();
        final boolean cleanDisconnect = request.getCleanDisconnect();
        checkNotNull(clientId, "ClientId must not be null");
        logger.trace("Received forced client disconnect request for client '{}' from node {}.", clientId, senderId);
        final Channel channel = channelRegistry.getChannel(clientId);
        // With no channel, no attribute is touched and no disconnect is attempted; the false tells
        // the sender that nothing was done.
        if (channel == null) {
            responseListener.respondOk(false);
            logger.trace("Ignoring forced client disconnect request for client '{}', because client is not connected.", clientId);
            return;
        }
        // Both attributes are written before either disconnector is called, so they are already on
        // the channel when the disconnect starts.
        channel.attr(CLEAN_DISCONNECT).set(cleanDisconnect);

        // Long.MAX_VALUE acts as "no timeout": FORCED_TIMEOUT is then left as it was on the
        // channel, set earlier or absent.
        if (request.getTimeout() != Long.MAX_VALUE) {
            channel.attr(FORCED_TIMEOUT).set(request.getTimeout());
        }

        // If the attribute was never set this is null, which fails the MQTTv5 check below and
        // selects the legacy path.
        final ProtocolVersion protocolVersion = channel.attr(PROTOCOL_VERSION).get();

        final String logReason;
        final String feedbackReason;
        // Only EXTENSION gets the extension-system texts; every other session value takes the
        // default. There, request.getReason() goes into the log text as the user. For example,
        // client "c1" and reason "ops" give "Disconnecting client with clientId 'c1' forcibly by
        // user 'ops' via Operations Console."
        switch (request.getSession()) {
            case EXTENSION:
                logReason = format(
                        "Disconnecting client with clientId '%s' forcibly via extension system.", clientId);
                feedbackReason = "Disconnected via extension system";
                break;
            default:
                logReason = format(
                        "Disconnecting client with clientId '%s' forcibly by user '%s' via Operations Console.",
                        clientId, request.getReason());
                feedbackReason = "Disconnected via Operations Console";
                break;
        }
        // Only MQTT 5 clients get the ADMINISTRATIVE_ACTION reason code. Every other version,
        // including a missing one, goes to the legacy disconnector with null as its last two
        // arguments.
        if (protocolVersion == ProtocolVersion.MQTTv5) {
            mqtt5Disconnector.disconnect(channel, logReason, feedbackReason,
                    ReasonCodeMapper.ADMINISTRATIVE_ACTION, null);
        } else {
            legacyDisconnector.disconnect(channel, logReason, feedbackReason, null, null);
        }
        //async wait for channel to close before respond
        channel.closeFuture().addListener((ChannelFutureListener) future -> responseListener.respondOk(true));
    }
}
