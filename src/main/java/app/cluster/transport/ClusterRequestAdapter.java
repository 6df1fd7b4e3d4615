package app.cluster.transport;

import app.request.RequestDispatcher;
import codec.DeserializationException;
import com.hivemq.bootstrap.ioc.lazysingleton.LazySingleton;
import org.jgroups.Message;
import org.jgroups.blocks.RequestHandler;
import org.jgroups.blocks.Response;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import request.Request;
import response.ChannelResponder;
import response.ResponseStatus;
import serialization.ObjectCodec;

import javax.inject.Inject;

/**
 * Receives the requests of other nodes, and of this node itself, from JGroups: decodes each and hands
 * it to the {@link RequestDispatcher} with a {@link ChannelResponder} that answers over the channel.
 * The answer comes later, so the {@link org.jgroups.blocks.MessageDispatcher} must dispatch
 * asynchronously. Bytes that are no request are answered FAILED.
 */
@LazySingleton
public class ClusterRequestAdapter implements RequestHandler {

    private static final Logger log = LoggerFactory.getLogger(ClusterRequestAdapter.class);

    private final ObjectCodec codec;
    private final ClusterCommunicationService communicationService;
    private final RequestDispatcher requestDispatcher;

    @Inject
    public ClusterRequestAdapter(final ObjectCodec codec, final ClusterCommunicationService communicationService,
                                 final RequestDispatcher requestDispatcher) {
        this.codec = codec;
        this.communicationService = communicationService;
        this.requestDispatcher = requestDispatcher;
    }

    @Override
    public void handle(final Message message, final Response response) {
        final ChannelResponder responder = new ChannelResponder(codec, communicationService, response);
        final String sender = communicationService.addressToName(message.getSrc());
        final Object request;
        try {
            request = codec.deserialize(message.getRawBuffer(), message.getOffset(), message.getLength());
        } catch (final DeserializationException e) {
            log.warn("A request from node {} cannot be read.", sender, e);
            responder.respond(ResponseStatus.FAILED);
            return;
        }
        if (!(request instanceof Request)) {
            log.warn("Node {} sent no request but {}.", sender, request);
            responder.respond(ResponseStatus.FAILED);
            return;
        }
        requestDispatcher.process((Request) request, responder, sender);
    }

    /**
     * Not called: the dispatcher dispatches asynchronously.
     */
    @Override
    public Object handle(final Message message) {
        throw new UnsupportedOperationException("Requests are handled asynchronously.");
    }
}
