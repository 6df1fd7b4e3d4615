package clientdata;

import annotation.Nullable;
import app.cluster.transport.ClusterCommunicationService;
import app.futures.FutureUtils;
import app.retry.RetryRequestFactory;
import attribute.AttributeReplicateDeleteRequest;
import attribute.AttributeReplicateStoreRequest;
import attribute.AttributeReplicationBatchedRequest;
import attribute.AttributeReplicationRequest;
import cluster.ClusterConfig;
import com.google.common.collect.Collections2;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableMap;
import com.google.common.util.concurrent.Futures;
import com.google.common.util.concurrent.ListenableFuture;
import config.ClusterConfiguration;
import config.ConfigLoader;
import filter.Filter;
import key.AttributeName;
import key.CompoundKey;
import key.ReplicationKey;
import persistence.retained.Pair;
import persistence.retained.RetainedMessagesLoader;
import query.RetainedQuery;
import request.BucketEntry;
import task.RetainedTask;

import javax.inject.Inject;
import javax.inject.Provider;
import javax.inject.Singleton;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * The attributes of the clients whose ids this node owns or replicates, each with the time it was
 * written. The owner of a client id writes an attribute and sends it to the replicas, and the write
 * completes when they have acknowledged; every node keeps the newer of two writes of an attribute.
 */
@Singleton
public class ClientDataStore {

    private final Map<String, Map<String, Attribute>> attributes = new ConcurrentHashMap<>();
    private final ClusterConfig clusterConfig;
    private final String nodeId;
    private final ClusterCommunicationService communicationService;
    private final int replicaCount;
    /**
     * Injected into the field, as the loader itself reads this store; left out by an injector that
     * binds this store as an instance and has no handover.
     */
    @com.google.inject.Inject(optional = true)
    private Provider<RetainedMessagesLoader> loader;

    @Inject
    public ClientDataStore(final ClusterConfig clusterConfig, final ClusterConfiguration clusterConfiguration,
                           final ClusterCommunicationService communicationService, final ConfigLoader configLoader) {
        this.clusterConfig = clusterConfig;
        this.nodeId = clusterConfiguration.getNodeId();
        this.communicationService = communicationService;
        this.replicaCount = configLoader.getConfig().getReplicaCount();
    }

    /**
     * On the owner: writes the attribute now.
     */
    public ListenableFuture<Void> store(final CompoundKey key, final byte[] value) {
        return FutureUtils.transformToVoid(storeIfNewer(key, value, System.currentTimeMillis(), true));
    }

    /**
     * On the owner: writes the attribute unless a newer value is held, and sends it to the
     * replicas if asked to.
     *
     * @return whether it was written.
     */
    public ListenableFuture<Boolean> storeIfNewer(final CompoundKey key, final byte[] value, final long timestamp,
                                                  final boolean replicate) {
        if (!replicated(key, value, timestamp)) {
            return Futures.immediateFuture(false);
        }
        if (!replicate) {
            return Futures.immediateFuture(true);
        }
        return FutureUtils.mapToBoolean(sendToReplicas(key,
                new AttributeReplicateStoreRequest(key, value, timestamp, clock())), true);
    }

    /**
     * On the owner: deletes the attribute and sends that to the replicas.
     */
    public ListenableFuture<Void> delete(final CompoundKey key) {
        final long timestamp = System.currentTimeMillis();
        replicated(key, null, timestamp);
        return sendToReplicas(key, new AttributeReplicateDeleteRequest(key, timestamp, clock()));
    }

    /**
     * Keeps the value, or deletes the attribute for null, unless a newer value is held.
     *
     * @return whether it was applied.
     */
    public boolean replicated(final CompoundKey key, final @Nullable byte[] value, final long timestamp) {
        final AtomicBoolean applied = new AtomicBoolean();
        attributes.compute(key.getKey().getName(), (name, held) -> {
            final Map<String, Attribute> client = held == null ? new ConcurrentHashMap<>() : held;
            final Attribute current = client.get(key.getAttribute());
            if (current == null || current.timestamp() <= timestamp) {
                applied.set(true);
                if (value == null) {
                    client.put(key.getAttribute(), new Attribute(null, timestamp));
                } else {
                    client.put(key.getAttribute(), new Attribute(value, timestamp));
                }
            }
            return client.isEmpty() ? null : client;
        });
        return applied.get();
    }

    /**
     * @return the value of the attribute, or null if none is held.
     */
    @Nullable
    public byte[] get(final CompoundKey key) {
        final Attribute attribute = attributes.getOrDefault(key.getKey().getName(), Map.of()).get(key.getAttribute());
        return attribute == null ? null : attribute.value();
    }

    /**
     * @return the values of all attributes held under the name, by attribute key.
     */
    public ImmutableMap<String, byte[]> getAll(final AttributeName name) {
        final ImmutableMap.Builder<String, byte[]> values = ImmutableMap.builder();
        attributes.getOrDefault(name.getName(), Map.of()).forEach((attribute, held) -> {
            if (held.value() != null) {
                values.put(attribute, held.value());
            }
        });
        return values.build();
    }

    /**
     * @return the next batch of the attributes held here whose names the query takes, each with the
     *         time it was written.
     */
    public ListenableFuture<Pair<AttributeReplicationBatchedRequest>> readNext(final RetainedQuery query,
                                                                               final Pair<AttributeReplicationBatchedRequest> pair) {
        final ImmutableList.Builder<AttributeReplicationRequest> batch = ImmutableList.builder();
        for (final String name : pair.nextKeys(Collections2.filter(attributes.keySet(), query::matches))) {
            attributes.getOrDefault(name, Map.of()).forEach((attribute, held) -> {
                if (held.value() != null) {
                    batch.add(new AttributeReplicationRequest(
                            new ReplicationKey(new AttributeName(name), ImmutableMap.of(attribute, held.value())), held.timestamp(), clock()));
                }
            });
        }
        return Futures.immediateFuture(pair.withItems(new AttributeReplicationBatchedRequest(batch.build())));
    }

    /**
     * Hands the attributes held here to the nodes that now own or replicate their names.
     */
    public ListenableFuture<Void> runTask(final RetainedTask task) {
        return task.run(loader.get()::loadRetainedSubscriptions);
    }

    private Filter clock() {
        return new Filter(ImmutableMap.of(nodeId, System.nanoTime()));
    }

    private ListenableFuture<Void> sendToReplicas(final CompoundKey key, final BucketEntry request) {
        final ImmutableList.Builder<ListenableFuture<Void>> acknowledged = ImmutableList.builder();
        for (final String replica : clusterConfig.getReplicas(key.getKey().getName(), replicaCount)) {
            acknowledged.add(communicationService.openQueue(request, replica, Void.class)
                    .transform(new RetryRequestFactory<Void, BucketEntry>(Void.class).get()));
        }
        return FutureUtils.allOf(acknowledged.build());
    }

    /**
     * The value of an attribute with the time it was written; a null value marks a deleted attribute.
     */
    private record Attribute(byte[] value, long timestamp) {
    }
}
