package queue;

import annotation.NotNull;
import com.google.common.util.concurrent.ListenableFuture;
import filter.Filter;

/**
 * Empties a replica's copy of a client queue when its owner empties the queue.
 */
public interface ClientMessageDispatcher {

    @NotNull
    ListenableFuture<Void> clearMessages(@NotNull String queueId, boolean shared, @NotNull Filter clock);
}
