/*
 * Serves the session half of the client detail view on a node that the base class finds
 * responsible for the client id, from the primary and secondary cluster configurations and the
 * replica count. When checkLocalOwnership returns false, receive returns at once; the check is
 * given the listener and the response type. Otherwise three local reads are combined into one
 * wrapper: the session with its queue size, the queue's configuration and the subscription list.
 */
package app.clients;

import annotation.NotNull2;
import app.request.RequestReceiver;
import app.request.ResponsibleRequestHandler;
import client.model.ClientDetailSessionWrapper;
import client.model.ClientSession;
import client.request.ClientDetailSessionGetRequest;
import cluster.ClusterConfig;
import com.google.common.collect.ImmutableList;
import com.hivemq.bootstrap.ioc.lazysingleton.LazySingleton;
import config.ClusterConfiguration;
import config.ConfigLoader;
import qualifier.ClusterConfigQualifier;
import qualifier.SecondaryQueue;
import queue.ClientSubscriptionReader;
import response.ResponseListener;
import session.ClientSessions;
import store.ClientService;

import javax.inject.Inject;

/**
 * On the owner or a replica of a client id: answers what the client detail view shows of the
 * client's session: the session with the size of its queue, the queue's limit, and the client's
 * subscriptions; a wrapper without a session if there is none.
 */
@LazySingleton
public class ClientDetailSessionGetHandler extends ResponsibleRequestHandler implements RequestReceiver<ClientDetailSessionGetRequest> {

    private final ClientSessions sessions;
    private final ClientSubscriptionReader queues;
    private final ClientService subscriptions;

    @Inject
    public ClientDetailSessionGetHandler(final ClientSessions sessions, final ClientSubscriptionReader queues,
                                         final ClientService subscriptions,
                                         final @ClusterConfigQualifier ClusterConfig primaryConfig,
                                         final @SecondaryQueue ClusterConfig secondaryConfig, final ClusterConfiguration config,
                                         final ConfigLoader configLoader) {
        // The replica count is read from the loaded configuration once, here, and handed to the
        // base class.
        super(primaryConfig, secondaryConfig, config, configLoader.getConfig().getReplicaCount());
        this.sessions = sessions;
        this.queues = queues;
        this.subscriptions = subscriptions;
    }

    @Override
    public void receive(@NotNull2 final ClientDetailSessionGetRequest request, @NotNull2 final ResponseListener responseListener,
                        @NotNull2 final String senderId) {
        final String clientId = request.getClientId();
        if (!checkLocalOwnership(clientId, responseListener, ClientDetailSessionWrapper.class)) {
            return;
        }
        final ClientSession session = sessions.get(clientId);
        // An unknown client gets an ok response with a null session, a null config and an empty
        // list, not an error status.
        if (session == null) {
            responseListener.respondOk(new ClientDetailSessionWrapper(null, null, ImmutableList.of()));
            return;
        }
        // The three reads are separate calls, so the queue size, the limit and the subscriptions
        // may come from slightly different moments; withQueueSize yields the session with the
        // current size attached.
        responseListener.respondOk(new ClientDetailSessionWrapper(session.withQueueSize(queues.size(clientId)),
                queues.getConfig(clientId), subscriptions.getClientSubscriptions(clientId).getSubscriptions().asList()));
    }
}
