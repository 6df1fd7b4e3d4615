package store;

import client.model.ClientInfo;
import client.model.ClientSession;
import client.request.ClientIdSetHolder;
import client.request.ClientSessionReplicationRequest;
import client.request.SessionsExistRequest;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.ImmutableSet;
import com.google.common.util.concurrent.ListenableFuture;
import persistence.retained.Pair;
import query.RetainedQuery;
import session.SessionInfo.SessionType;
import task.RetainedTask;
import util.Timestamped;

import java.util.Set;

/**
 * Looks up the client sessions of the cluster, and disconnects clients and removes sessions.
 */
public interface RetainedStore {

    /**
     * @return the ids among the given ones whose session this node does not hold.
     */
    ListenableFuture<ClientIdSetHolder> lookupSessions(Set<String> sessionIds);

    /**
     * @return the ids among the request's whose session this node holds.
     */
    ClientIdSetHolder checkSessionsExist(SessionsExistRequest request);

    /**
     * @param infoType what the caller asks for; every kind of client information is answered alike.
     * @return the clients of the disconnected sessions that this node holds.
     */
    Iterable<ClientInfo> findClients(int infoType);

    /**
     * @param infoType what the caller asks for; every kind of client information is answered alike.
     * @return the clients connected to this node.
     */
    ImmutableSet<ClientInfo> lookupClients(int infoType);

    /**
     * Closes the client's connection on whichever node holds it.
     *
     * @param cleanDisconnect true ends the connection as if the client had sent DISCONNECT.
     * @return whether a node held the client's connection.
     */
    ListenableFuture<Boolean> disconnectClient(String clientId, boolean cleanDisconnect, SessionType origin, String user);

    /**
     * Closes the client's connection, if any, and removes its session.
     */
    ListenableFuture<Boolean> removeSession(String clientId, SessionType origin, String user);

    /**
     * @return the next batch of the client sessions held here whose keys the query takes.
     */
    ListenableFuture<Pair<ImmutableSet<ClientSessionReplicationRequest>>> readNext(RetainedQuery query,
                                                                                   Pair<ImmutableSet<ClientSessionReplicationRequest>> pair);

    /**
     * Reads into the pair the next batch of the sessions whose client ids this node owns, by client
     * id, each with the time its connection last changed.
     */
    ListenableFuture<Void> loadChunk(int chunkSize, Pair<ImmutableMap<String, Timestamped<ClientSession>>> pair);

    /**
     * Hands the client sessions held here to the nodes that now own or replicate their keys.
     */
    ListenableFuture<Void> runTask(RetainedTask task);
}
