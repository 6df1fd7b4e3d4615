package app.cluster.transport;

import annotation.NotNull;
import annotation.Nullable;

/**
 * Is told the response of each node to a request that was sent with a callback.
 *
 * @param <S> The type of the response.
 */
@FunctionalInterface
public interface ResultCallback<S> {

    /**
     * @param nodeName the node that answered.
     * @param result   its response; may be {@code null}.
     */
    void onResult(@NotNull String nodeName, @Nullable S result);
}
