/*
 * Builds the Control Center's clients list by asking every node for its disconnected and connected
 * clients, merging the answers by client id and handing the set, with the store, to a callback. It
 * then serves sorted, filtered pages and counts from that store in read-only transactions. The
 * reload's result future is settled by a second callback that also receives the timestamp
 * reference, which getClientInfo reads. The loaded flag changes only through refresh.
 */
package client.model;

import annotation.Nullable;
import app.cluster.transport.ClusterCommunicationService;
import app.executor.BackgroundExecutorQualifier;
import app.retry.RetryRequestFactory;
import client.callbacks.ClientSetCallback;
import client.callbacks.SessionTimestampCallback;
import client.persistence.ClientCountTransaction;
import client.persistence.ClientListTransaction;
import client.request.OfflineClientInformationRequest;
import client.request.OnlineClientInformationRequest;
import com.google.common.collect.Iterables;
import com.google.common.util.concurrent.FutureCallback;
import com.google.common.util.concurrent.Futures;
import com.google.common.util.concurrent.ListenableFuture;
import com.google.common.util.concurrent.ListeningExecutorService;
import com.google.common.util.concurrent.MoreExecutors;
import com.google.common.util.concurrent.SettableFuture;
import com.hivemq.bootstrap.ioc.lazysingleton.LazySingleton;
import com.vaadin.shared.data.sort.SortDirection;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import javax.inject.Inject;
import java.time.LocalDateTime;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicReference;

/**
 * Takes the snapshot of the clients list into the {@link ClientStore} and reads it from there.
 */
@LazySingleton
public class ClientServiceProviderImpl implements ClientServiceProvider {

    private static final Logger LOG = LoggerFactory.getLogger(ClientServiceProviderImpl.class);

    private final ClientStore store;
    private final ListeningExecutorService executor;
    private final ClusterCommunicationService communicationService;
    /**
     * When the snapshot was taken; the only code here that receives this reference is the
     * SessionTimestampCallback built in reload.
     */
    private final AtomicReference<LocalDateTime> timestamp = new AtomicReference<>();
    /**
     * Volatile because refresh and needsReload may run on different threads; false until refresh
     * is first called.
     */
    private volatile boolean loaded;

    @Inject
    public ClientServiceProviderImpl(final ClientStore store,
                                     @BackgroundExecutorQualifier final ListeningExecutorService executor,
                                     final ClusterCommunicationService communicationService) {
        this.store = store;
        this.executor = executor;
        this.communicationService = communicationService;
    }

    /**
     * @param showErrors whether a failure is logged as a warning rather than for debugging.
     */
    @Override
    public ListenableFuture<Boolean> reload(final boolean showErrors) {
        final SettableFuture<Void> stored = SettableFuture.create();
        // The fetched set goes to the store on the background executor, and that callback is what
        // settles stored; a failed fetch reaches the callback too, since addCallback reports both
        // outcomes.
        Futures.addCallback(fetchClients(), new ClientSetCallback(stored, store), executor);
        final SettableFuture<Boolean> result = SettableFuture.create();
        // Chained after stored, so the timestamp callback runs only once storing has finished and
        // gets the store as its value; a failure of stored fails this transform with the same
        // cause.
        Futures.addCallback(Futures.transform(stored, ignored -> store, MoreExecutors.directExecutor()),
                new SessionTimestampCallback(timestamp, result, this), MoreExecutors.directExecutor());
        // Only logs; the future returned to the caller is left as the timestamp callback settled
        // it.
        Futures.addCallback(result, new FutureCallback<Boolean>() {
            @Override
            public void onSuccess(@Nullable final Boolean changed) {
            }

            @Override
            public void onFailure(final Throwable t) {
                // showErrors picks the log level only; the caller sees the failure through the
                // returned future either way.
                if (showErrors) {
                    LOG.warn("The snapshot of the clients could not be taken.", t);
                } else {
                    LOG.debug("The snapshot of the clients could not be taken.", t);
                }
            }
        }, MoreExecutors.directExecutor());
        return result;
    }

    /**
     * The clients of the cluster: each node names the clients connected to it and the disconnected
     * sessions that it owns; a client connected to a node counts as connected.
     */
    private ListenableFuture<Set<ClientInfo>> fetchClients() {
        final ListenableFuture<List<ClientInfoList>> offline = communicationService.sendAndCollect(
                new OfflineClientInformationRequest(0), ClientInfoList.class, new RetryRequestFactory<>(ClientInfoList.class), false);
        final ListenableFuture<List<ClientInfoList>> online = communicationService.sendAndCollect(
                new OnlineClientInformationRequest(0), ClientInfoList.class, new RetryRequestFactory<>(ClientInfoList.class), false);
        // whenAllSucceed fails if either collection fails, so no snapshot is built from one kind
        // of client alone.
        return Futures.whenAllSucceed(offline, online).call(() -> {
            final Map<String, ClientInfo> clients = new HashMap<>();
            // Offline lists are put first and online lists after, so for a client id in both the
            // online entry overwrites: a session disconnected on one node but connected to another
            // ends up connected.
            for (final ClientInfoList list : Iterables.concat(Futures.getDone(offline), Futures.getDone(online))) {
                list.getClients().forEach(client -> clients.put(client.getClientId(), client));
            }
            // Copying the map's values leaves exactly one ClientInfo per client id.
            return new HashSet<>(clients.values());
        }, MoreExecutors.directExecutor());
    }

    @Override
    public boolean needsReload() {
        // True until refresh is first called; nothing here sets the flag back.
        return !loaded;
    }

    @Override
    @SuppressWarnings("unchecked")
    public List<ClientInfo> getClients(final int page, final int size, @Nullable final String sortField,
                                       @Nullable final SortDirection sortDirection, @Nullable final Map<String, Object> filters) {
        // Pages count from 0, so the skip is page * size: page 2 with size 25 skips 50 clients and
        // reads the next 25. The cast is unchecked because the transaction's result is untyped.
        return (List<ClientInfo>) store.getStore().computeInReadonlyTransaction(
                new ClientListTransaction(sortField, sortDirection, page * size, size, filters, store));
    }

    @Override
    public int getClientCount(@Nullable final Map<String, Object> filters) {
        // The transaction yields a Long, which is narrowed to int with intValue.
        return ((Long) store.getStore().computeInReadonlyTransaction(new ClientCountTransaction(filters, store))).intValue();
    }

    @Override
    public void refresh(@Nullable final ClientStore store) {
        // The store argument is not read; any call marks the snapshot as taken.
        loaded = true;
    }

    @Override
    public @Nullable LocalDateTime getClientInfo() {
        // Null until a reload has reached the timestamp callback.
        return timestamp.get();
    }
}
