package app.cluster.transport;

import messaging.QueryFuture;
import request.Request;

import app.retry.FutureRequest;

import annotation.NotNull;
import annotation.Nullable;

import com.google.common.util.concurrent.ListenableFuture;

import java.util.List;
import java.util.Set;
import java.util.concurrent.Executor;
import java.util.concurrent.ExecutorService;

import org.jgroups.Address;
import org.jgroups.JChannel;
import org.jgroups.blocks.MessageDispatcher;

/**
 * A service for communication with other cluster nodes.
 *
 */
public interface ClusterCommunicationService {

    /**
     * This method makes the ClusterService ready for messages reception.
     *
     * @throws Exception JGroups-related stuff
     */
    void initialize(@NotNull ClusterInitializer clusterInitializer, @NotNull MessageDispatcher messageDispatcher) throws Exception;

    /**
     * @return the cluster node name of a given cluster address.
     */
    @NotNull
    String addressToName(@NotNull Address address);

    /**
     * Returns nothing and declares no checked exception, unlike initialize. Use isConnected to
     * learn whether this node is connected.
     */
    void connect();

    /**
     * @return whether this node is connected or not
     */
    boolean isConnected();

    /**
     * This method is the main means to send a {@link Request} to another node in the cluster.
     *
     * @param <S> Response
     * @param <Q> Request
     * @return future representing the sending request.
     */
    @NotNull
    <S, Q extends Request> ListenableFuture<Void> send(@NotNull Q request, @NotNull Class<S> responseType, @NotNull MessageHandler<S, Q> responseHandler, boolean returnOnlyOnSuccess);

    /**
     * Same as send, plus a callback for results. resultCallback may be null.
     */
    @NotNull
    <S, Q extends Request> ListenableFuture<Void> sendWithCallback(@NotNull Q request, @NotNull Class<S> responseType, @NotNull MessageHandler<S, Q> responseHandler, boolean returnOnlyOnSuccess, @Nullable ResultCallback<S> resultCallback);

    /**
     * Like sendWithCallback, but also takes the ExecutorService used for results. It must be a
     * full ExecutorService, not the plain Executor the openQueueOn family accepts.
     */
    @NotNull
    <S, Q extends Request> ListenableFuture<Void> sendWithCallbackOn(@NotNull Q request, @NotNull Class<S> responseType, @NotNull MessageHandler<S, Q> responseHandler, boolean returnOnlyOnSuccess, @Nullable ResultCallback<S> resultCallback, @NotNull ExecutorService resultThreadExecutor);

    /**
     * Instead of a Void future, this returns a future of a List of the response type.
     */
    @NotNull
    <S, Q extends Request> ListenableFuture<List<S>> sendAndCollect(@NotNull Q request, @NotNull Class<S> responseType, @NotNull MessageHandler<S, Q> responseHandler, boolean returnOnlyOnSuccess);

    /**
     * This method sends the given request to all the other members of the cluster.
     *
     * @param request            outgoing request.
     * @param responseHandler    handler for incoming responses.
     * @param returnOnlyOnSuccess return only on success.
     * @return future representing sending success or failure.
     */
    @NotNull
    <S, Q extends Request> ListenableFuture<Void> sendToAll(@NotNull Q request, @NotNull Class<S> responseType, @NotNull MessageHandler<S, Q> responseHandler, boolean returnOnlyOnSuccess);

    /**
     * The only broadcast variant with a callback. The ExecutorService is required here, and there
     * is no callback overload without one.
     */
    @NotNull
    <S, Q extends Request> ListenableFuture<Void> sendToAllWithCallback(@NotNull Q request, @NotNull Class<S> responseType, @NotNull MessageHandler<S, Q> responseHandler, boolean returnOnlyOnSuccess, @Nullable ResultCallback<S> resultCallback, @NotNull ExecutorService resultThreadExecutor);

    /**
     * This method is the main means to send a {@link Request} to another node in the cluster.
     *
     * @param <S> Response
     * @param <Q> Request
     * @return queryFuture that allows the caller to send a request.
     */
    @NotNull
    <S, Q extends Request> QueryFuture<S, Q> openQueue(@NotNull Q request, @NotNull String targetNodeName, @NotNull Class<S> responseType);

    /**
     * This method is the main means to send a {@link Request} to another node in the cluster.
     *
     * @param <S> Response
     * @param <Q> Request
     * @return queryFuture that allows the caller to send a request.
     */
    @NotNull
    <S, Q extends Request> QueryFuture<S, Q> openQueueOn(@NotNull Q request, @NotNull String targetNodeName, @NotNull Class<S> responseType, @NotNull Executor callbackExecutor);


    /**
     * Targets an Address instead of a node name, and the address may be null. The request is
     * passed as the initial payload of the returned QueryFuture.
     */
    @NotNull
    <S, Q extends Request> QueryFuture<S, Q> openConnection(@NotNull Q initialPayload, @Nullable Address address, @NotNull Class<S> messageClass);

    /**
     * This method is the main means to send a {@link Request} to another node in the cluster.
     *
     * @param <S> Response
     * @param <Q> Request
     * @return queryFuture that allows the caller to send a request.
     */
    @NotNull
    <S, Q extends Request> QueryFuture<S, Q> openQueueWithTimeout(@NotNull Q request, @NotNull String targetNodeName, @NotNull Class<S> responseType, long timeoutMs);


    /**
     * The timeout is in milliseconds, the same unit as openQueueWithTimeout.
     */
    @NotNull
    <S, Q extends Request> QueryFuture<S, Q> openConnectionWithTimeout(@NotNull Q initialPayload, @Nullable Address address, @NotNull Class<S> messageClass, long timeoutMilliSecond);

    /**
     * This method is the main means to send a {@link Request} to another node in the cluster.
     *
     * @param <S> Response
     * @param <Q> Request
     * @return queryFuture that allows to send a request.
     */
    @NotNull
    <S, Q extends Request> QueryFuture<S, Q> openQueueWithTimeoutOn(@NotNull Q request, @NotNull String targetNodeName, @NotNull Class<S> responseType, long timeoutMs, @NotNull Executor callbackExecutor);


    /**
     * Combines the Address-based form with an explicit callback Executor. As with the other
     * Address-based methods, address may be null.
     */
    @NotNull
    <S, Q extends Request> QueryFuture<S, Q> openConnectionWithTimeoutOn(@NotNull Q initialPayload, @Nullable Address address, @NotNull Class<S> messageClass, long millisTimeout, @NotNull Executor callBackExecutor);

    /**
     * This method is the main means to send a {@link Request} to another node in the cluster.
     *
     * @param <S> Response
     * @param <Q> Request
     * @return future representing the sending request.
     */
    @NotNull
    <S, Q extends Request> ListenableFuture<S> sendForResponse(@NotNull Q request, @NotNull String targetNodeName, @NotNull Class<S> responseType, @NotNull FutureRequest<S, Q> futureRequest, @NotNull Executor callBackExecutor);

    /**
     * This method returns the next found nodes that are <code>desiredNodes</code> away from given <code>Name</code>.
     *
     * @return the names of the found nodes.
     */
    @NotNull
    Set<String> findNodes(@NotNull String targetName, int desiredNodes);

    /**
     * This method is like {@link #findNodes(String, int)} but takes an additional boolean option.
     */
    @NotNull
    Set<String> findNodesFiltered(
            @NotNull String targetName, int desiredNodes, boolean isR);

    /**
     * @return <code>true</code>, if the node is part of the view of the current node. Otherwise <code>false</code>
     */
    boolean containsNode(@NotNull String nodename);

    /**
     * @return Set<String> containing the Name of each Cluster Node.
     */
    @NotNull
    Set<String> getMemberNames();

    /**
     * Resolve node name to address.
     */
    @Nullable
    Address getAddressOf(@NotNull String nodeName);

    /**
     * @return this node's Name.
     */
    @Nullable
    String getLocalName();

    /**
     * @return this node's id.
     */
    @NotNull
    String getNodeId();

    /**
     * @return This node's JChannel
     */
    @Nullable
    JChannel getChannel();

    /**
     * @return true if the node is running, false if it was shutdown.
     */
    boolean isRunning();

    /**
     * @return the uptime of this node
     */
    long getUptime();

}
