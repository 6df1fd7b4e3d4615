/*
 * Registers the topic tree's dependency-injection bindings in configure. SubscriptionStore and
 * TopicTree are each resolved through their own provider class. Each topic request type is mapped
 * to one receiver class through receivers(), so an incoming request is routed by its exact class.
 * A new request type needs its own addBinding line here.
 */
package app.topictree;

import app.providers.DelegateProvider;
import app.providers.ManagerProvider;
import app.request.RequestReceiver;
import app.subscription.SubscriptionStore;
import app.subscription.TopicTree;
import app.topictree.request.ClientSubscriptionsRequest;
import app.topictree.request.ReplicateAddRequest;
import app.topictree.request.ReplicateBatchAddRequest;
import app.topictree.request.ReplicateBatchRemoveRequest;
import app.topictree.request.ReplicateRemoveRequest;
import app.topictree.request.SingleTopicAddRequest;
import app.topictree.request.SubscriberFilterGetRequest;
import app.topictree.request.SubscriberTopicGetRequest;
import app.topictree.request.TopicAddRequest;
import app.topictree.request.TopicBatchAddRequest;
import app.topictree.request.TopicBatchRemoveRequest;
import app.topictree.request.TopicFilterRequest;
import app.topictree.request.TopicGetRequest;
import core.RequestReceiverModule;

/**
 * The topic tree: the one store of the subscriptions of the topic prefixes that this node owns or
 * replicates, handed out as both {@link TopicTree} and {@link SubscriptionStore}, and the receivers
 * of the requests about them.
 */
public class TopicTreeModule extends RequestReceiverModule {

    @Override
    @SuppressWarnings("unchecked")
    protected void configure() {
        bind(SubscriptionStore.class).toProvider(DelegateProvider.class);
        bind(TopicTree.class).toProvider(ManagerProvider.class);

        // The single-topic add, replicate, get and subscriber requests bound here return the owner
        // id, the prefix key, from getKey.
        receivers().addBinding(TopicAddRequest.class).to(TopicAddHandler.class);
        receivers().addBinding(SingleTopicAddRequest.class).to(SingleTopicAddHandler.class);
        // The four batch requests return the client id from getKey, so batches of one client share
        // a key. TopicFilterRequest returns its topic filter instead.
        receivers().addBinding(TopicBatchAddRequest.class).to(TopicBatchAddHandler.class);
        receivers().addBinding(TopicBatchRemoveRequest.class).to(TopicBatchRemoveHandler.class);
        receivers().addBinding(ReplicateAddRequest.class).to(ReplicateAddHandler.class);
        receivers().addBinding(ReplicateRemoveRequest.class).to(ReplicateRemoveHandler.class);
        receivers().addBinding(ReplicateBatchAddRequest.class).to(ReplicateBatchAddHandler.class);
        receivers().addBinding(ReplicateBatchRemoveRequest.class).to(ReplicateBatchRemoveHandler.class);
        receivers().addBinding(TopicGetRequest.class).to(TopicGetHandler.class);
        receivers().addBinding(SubscriberFilterGetRequest.class).to(SubscriberFilterGetHandler.class);
        receivers().addBinding(SubscriberTopicGetRequest.class).to(SubscriberTopicGetHandler.class);
        // the handler extends the raw ExecutorRequestHandler
        receivers().addBinding(TopicFilterRequest.class)
                .to((Class<? extends RequestReceiver<?>>) (Class<?>) RetainedGetHandler.class);
        // ClientSubscriptionsRequest implements plain Request rather than KeyedRequest, so it
        // carries no key and may hold subscriptions of many prefixes.
        receivers().addBinding(ClientSubscriptionsRequest.class).to(ClientSubscriptionsHandler.class);
    }
}
