/*
 * Reacts to word that publishes are available for a client's queue. If the client has no channel
 * on this node, the handler replies NOT_RESPONSIBLE and sends a ClientDisconnectedRequest to the
 * node that owns the client id. If a channel exists, its in-flight counter is incremented. Unless
 * publishing is blocked on that channel, publishAvailable is triggered for the client. Both
 * channel cases then acknowledge. Any exception inside the try is logged and answered with FAILED.
 */
package forwarding;

import annotation.NotNull2;
import app.request.RequestReceiver;
import app.request.ResponseSender;
import app.request2.PublishAvailableRequest;
import client.request.ClientDisconnectedRequest;
import queue.QueueService;
import limit.LimitProvider;
import util.ChannelAttributes;
import util.ChannelUtils;
import config.ClusterConfiguration;
import io.netty.channel.Channel;
import java.util.concurrent.atomic.AtomicInteger;
import javax.inject.Inject;
import cluster.ClusterConfig;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import qualifier.ClusterConfigQualifier;
import app.cluster.transport.ClusterCommunicationService;
import response.ResponseListener;
import response.ResponseStatus;

import static com.google.common.base.Preconditions.checkNotNull;

public class PublishAvailableHandler extends ResponseSender implements RequestReceiver<PublishAvailableRequest> {

    @NotNull2
    private static final Logger logger = LoggerFactory.getLogger(PublishAvailableHandler.class);

    @NotNull2
    private final LimitProvider channelRegistry;
    @NotNull2
    private final QueueService publishAvailableSender;
    /**
     * Only used for this node's id, which goes into the ClientDisconnectedRequest.
     */
    @NotNull2
    private final ClusterConfiguration clock;
    @NotNull2
    private final ClusterConfig clientIdMapper;
    /**
     * Carries the ClientDisconnectedRequest to the owning node; its returned value isn't used, so
     * this handler never waits on that send.
     */
    @NotNull2
    private final ClusterCommunicationService messageQueue;

    @Inject
    public PublishAvailableHandler(@NotNull2 final LimitProvider channelRegistry,
                                   @NotNull2 final QueueService publishAvailableSender,
                                   @NotNull2 final ClusterConfiguration clock,
                                   @ClusterConfigQualifier @NotNull2 final ClusterConfig clientIdMapper,
                                   @NotNull2 final ClusterCommunicationService messageQueue) {
        this.channelRegistry = channelRegistry;
        this.publishAvailableSender = publishAvailableSender;
        this.clock = clock;
        this.clientIdMapper = clientIdMapper;
        this.messageQueue = messageQueue;
    }

    @Override
    public void receive(@NotNull2 final PublishAvailableRequest request,
                       @NotNull2 final ResponseListener responseListener, @NotNull2 final String senderId) {
        // These checks sit outside the try, so a null argument throws instead of producing a
        // FAILED reply.
        checkNotNull(request, "Request must not be null");
        checkNotNull(responseListener, "Response must not be null");
        checkNotNull(senderId, "Sender must not be null");
        logger.trace("Received PublishAvailableRequest");
        try {
            final String clientId = request.getQueueId();
            final Channel channel = channelRegistry.getChannel(clientId);
            if (channel == null) {
                // The reply goes out before the owner is told, so the sender isn't kept waiting on
                // that second message.
                responseListener.respond(ResponseStatus.NOT_RESPONSIBLE);
                final ClientDisconnectedRequest clientDisconnectedRequest =
                        new ClientDisconnectedRequest(clientId, clock.getNodeId(), true, Long.MAX_VALUE);
                messageQueue.openQueue(clientDisconnectedRequest, clientIdMapper.getOwner(clientId), Void.class);
            } else {
                // The counter is taken to exist on every registered channel; if the attribute is
                // missing, incrementAndGet throws and the catch replies FAILED.
                final AtomicInteger counter = channel.attr(ChannelAttributes.IN_FLIGHT_COUNTER).get();
                counter.incrementAndGet();
                // The counter is raised in both branches. When publishing is blocked, the request
                // is still acknowledged, but publishAvailable isn't called.
                if (ChannelUtils.isPublishBlocked(channel)) {
                    responseListener.acknowledge();
                } else {
                    publishAvailableSender.publishAvailable(clientId);
                    responseListener.acknowledge();
                }
            }
        } catch (final Exception e) {
            responseListener.respond(ResponseStatus.FAILED);
            logger.error("Exception while procession publish available request", e);
        }
    }
}
