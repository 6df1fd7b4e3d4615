package client.model;

import annotation.Nullable;
import com.google.common.util.concurrent.ListenableFuture;
import com.vaadin.shared.data.sort.SortDirection;

import java.time.LocalDateTime;
import java.util.List;
import java.util.Map;

/**
 * The clients list of the Control Center: a snapshot of the clients of the cluster, read page by
 * page, sorted and filtered. The filters are keyed by column: "Client ID", "Username" and
 * "IP Address" keep the clients whose value starts with the filter's text, and "Connection
 * Status" is "All", "Yes" or "No".
 */
public interface ClientServiceProvider {

    /**
     * Takes a new snapshot.
     *
     * @param showErrors whether a failure is to be shown to the user.
     * @return whether the snapshot may have changed.
     */
    ListenableFuture<Boolean> reload(boolean showErrors);

    /**
     * @return whether no snapshot is taken yet.
     */
    boolean needsReload();

    /**
     * @param page the page, counted from 0.
     */
    List<ClientInfo> getClients(int page, int size, @Nullable String sortField, @Nullable SortDirection sortDirection,
                                @Nullable Map<String, Object> filters);

    int getClientCount(@Nullable Map<String, Object> filters);

    /**
     * Marks the snapshot in the store as taken.
     *
     * @param store the store of the snapshot; null for the store this service reads.
     */
    void refresh(@Nullable ClientStore store);

    /**
     * @return when the snapshot was taken; null before the first.
     */
    @Nullable
    LocalDateTime getClientInfo();
}
