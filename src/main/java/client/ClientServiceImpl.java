/*
 * Implements ClientService with batched cluster requests whose futures are combined. One request
 * goes to the node owning the client id, carrying the client's session subscriptions. One further
 * request goes to each node owning topic-tree filters of the call. The single-item overloads wrap
 * their argument in a one-element list and delegate. ask opens a queue to a node and transforms
 * the answer with a ResponseAwaitingRetry for the response class.
 */
package client;

import app.cluster.transport.ClusterCommunicationService;
import app.messages.TopicRemoval;
import app.providers.TopicUtils;
import app.retry.ResponseAwaitingRetry;
import app.services.TopicWrapper;
import app.topictree.request.BatchAddResult;
import app.topictree.request.TopicBatchAddRequest;
import app.topictree.request.TopicBatchRemoveRequest;
import client.request.SessionEntryList;
import cluster.ClusterConfig;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableSet;
import com.google.common.util.concurrent.Futures;
import com.google.common.util.concurrent.ListenableFuture;
import com.google.common.util.concurrent.MoreExecutors;
import com.hivemq.bootstrap.ioc.lazysingleton.LazySingleton;
import config.ConfigReader;
import entry.SessionEntry;
import request.Request;
import session.ClientSessionSubscriptionBatchedAddRequest;
import session.ClientSessionSubscriptionBatchedRemoveRequest;
import topic.Account;

import javax.inject.Inject;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Function;

/**
 * Sends a client's subscriptions to the owner of its client id, and each topic filter to the owner
 * of the filter's first segments ({@code topic-tree.distribution-level}); a shared subscription
 * {@code $share/group/filter} is held in the topic tree as its filter with its group.
 */
@LazySingleton
public class ClientServiceImpl implements ClientService {

    private final ClusterCommunicationService communicationService;
    private final ClusterConfig clusterConfig;
    /**
     * Read once at construction, so a later change to the setting does not affect this instance.
     */
    private final int distributionLevel;

    @Inject
    public ClientServiceImpl(final ClusterCommunicationService communicationService, final ClusterConfig clusterConfig,
                             final ConfigReader configReader) {
        this.communicationService = communicationService;
        this.clusterConfig = clusterConfig;
        this.distributionLevel = configReader.getInt("topic-tree.distribution-level");
    }

    @Override
    public ListenableFuture<ImmutableList<SessionEntry>> subscribe(final String clientId, final ImmutableList<Account> subscriptions) {
        // The timestamp is taken on the sending node. The subscriptions travel as an ImmutableSet,
        // so equal subscriptions are sent only once.
        final ListenableFuture<SessionEntryList> own = ask(new ClientSessionSubscriptionBatchedAddRequest(System.currentTimeMillis(),
                clientId, ImmutableSet.copyOf(subscriptions)), clusterConfig.getOwner(clientId), SessionEntryList.class);
        final List<ListenableFuture<?>> all = new ArrayList<>(List.of(own));
        // Sends one TopicBatchAddRequest per owner node, each holding the filter without its share
        // prefix, the QoS and the group. For example, at distribution level 1 the filters a/b and
        // a/c go together to the owner of a. An empty list asks only the client-id owner.
        byOwner(subscriptions, Account::getTopic).forEach((owner, accounts) -> all.add(ask(new TopicBatchAddRequest(clientId,
                accounts.stream().map(account -> new TopicWrapper(TopicUtils.withoutSharedGroup(account.getTopic()), account.getQos(),
                        TopicUtils.sharedGroup(account.getTopic()))).collect(ImmutableList.toImmutableList())), owner, BatchAddResult.class)));
        // If any request fails, the returned future fails. The topic-tree answers are awaited but
        // not read.
        return Futures.whenAllSucceed(all).call(() -> {
            final Map<String, SessionEntry> granted = new HashMap<>();
            // Entries are keyed by topic, so if two entries share a topic the later one wins.
            Futures.getDone(own).getEntries().forEach(entry -> granted.put(entry.getTopic(), entry));
            // The result keeps the input order. Each subscription needs an entry with its topic in
            // the owner's answer, because toImmutableList rejects null and the future would then
            // fail.
            return subscriptions.stream().map(account -> granted.get(account.getTopic())).collect(ImmutableList.toImmutableList());
        }, MoreExecutors.directExecutor());
    }

    @Override
    public ListenableFuture<Void> unsubscribe(final String clientId, final ImmutableList<String> topics) {
        final List<ListenableFuture<?>> all = new ArrayList<>(List.of(ask(new ClientSessionSubscriptionBatchedRemoveRequest(
                System.currentTimeMillis(), clientId, ImmutableSet.copyOf(topics)), clusterConfig.getOwner(clientId), Void.class)));
        byOwner(topics, Function.identity()).forEach((owner, filters) -> all.add(ask(new TopicBatchRemoveRequest(clientId,
                filters.stream().map(topic -> new TopicRemoval(TopicUtils.withoutSharedGroup(topic), TopicUtils.sharedGroup(topic)))
                        .collect(ImmutableList.toImmutableList())), owner, Void.class)));
        // Completes with null once the session removal and every topic-tree removal have
        // succeeded.
        return Futures.whenAllSucceed(all).call(() -> null, MoreExecutors.directExecutor());
    }

    @Override
    public ListenableFuture<ImmutableList<SessionEntry>> addSubscription(final String clientId, final Account subscription) {
        return subscribe(clientId, ImmutableList.of(subscription));
    }

    @Override
    public ListenableFuture<Void> unsubscribe(final String clientId, final String topic) {
        return unsubscribe(clientId, ImmutableList.of(topic));
    }

    /**
     * @return the items by the owner of the first segments of their topic filter.
     */
    private <T> Map<String, List<T>> byOwner(final List<T> items, final Function<T, String> topic) {
        final Map<String, List<T>> byOwner = new LinkedHashMap<>();
        for (final T item : items) {
            final String filter = TopicUtils.withoutSharedGroup(topic.apply(item));
            // The share prefix is stripped before the owner is chosen, so $share/g/a/b and a/b
            // land on the same owner. The LinkedHashMap keeps owners in first-seen order, and
            // items keep their input order within each owner.
            byOwner.computeIfAbsent(clusterConfig.getOwner(TopicUtils.firstSegments(filter, distributionLevel)),
                    owner -> new ArrayList<>()).add(item);
        }
        return byOwner;
    }

    private <S, Q extends Request> ListenableFuture<S> ask(final Q request, final String node, final Class<S> responseType) {
        return communicationService.openQueue(request, node, responseType).transform(new ResponseAwaitingRetry<>(responseType));
    }
}
