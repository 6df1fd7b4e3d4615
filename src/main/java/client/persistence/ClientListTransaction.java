/*
 * Loads one page of ClientInfo rows from the Client entities inside an entity-store transaction.
 * It picks the filtered set or the full set, sorts it by one property if asked, and then walks the
 * result. The walk skips the first offset entities and copies up to limit of them.
 */
package client.persistence;

import com.vaadin.shared.data.sort.SortDirection;

import client.model.ClientInfo;
import client.model.ClientStore;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import jetbrains.exodus.entitystore.Entity;
import jetbrains.exodus.entitystore.EntityIterable;
import jetbrains.exodus.entitystore.StoreTransaction;
import jetbrains.exodus.entitystore.StoreTransactionalComputable;

import annotation.NotNull;

public class ClientListTransaction implements StoreTransactionalComputable {
    private final String sortProperty;
    private final SortDirection sortDirection;
    private final Integer offset;
    private final int limit;
    private final Map<String, Object> filters;
    private final ClientStore finder;

    public ClientListTransaction(String sortProperty, SortDirection sortDirection, Integer offset, int limit, Map<String, Object> filters, ClientStore finder) {
        this.sortProperty = sortProperty;
        this.sortDirection = sortDirection;
        this.offset = offset;
        this.limit = limit;
        this.filters = filters;
        this.finder = finder;
    }

    public List<ClientInfo> loadClients(@NotNull StoreTransaction txn) {
        List<ClientInfo> results = new ArrayList<>();

        EntityIterable iterable;

        if (filters != null && !filters.isEmpty()) {
            iterable = finder.findClients(txn, filters);
        } else {
            iterable = txn.getAll("Client");
        }

        EntityIterable sortIterable;

        // Sorting applies only when both the property and the direction are set. Any direction
        // other than ASCENDING sorts descending.
        if (sortProperty != null && sortDirection != null) {
            sortIterable = txn.sort("Client", sortProperty, iterable, SortDirection.ASCENDING.equals(sortDirection));
        } else {
            sortIterable =  iterable;
        }

        // i counts every entity visited, skipped ones included, so the page covers positions
        // offset through offset + limit - 1. For example, offset 20 and limit 10 return the
        // entities at positions 20 to 29.
        int i = 0;

        for (Entity e : sortIterable) {
            if (i < offset ) {
                i++;

                continue;
            }

            if (i < offset + limit) {
                // Properties are read under their stored names and cast to the types the
                // ClientInfo constructor takes.
                results.add(new ClientInfo((String) e.getProperty("Client ID"), (boolean) e.getProperty("Connection Status"), (String) e.getProperty("Node"), (String) e.getProperty("Username"), (String) e.getProperty("IP Address")));

                i++;
            }

            // Stops as soon as the page is full rather than walking the rest of the set. With
            // limit 0, the loop breaks on the first entity after the skipped ones and returns an
            // empty list.
            if (i >= offset + limit) {
                break;
            }
        }

        return results;
    }

    @Override
    public Object compute(@NotNull StoreTransaction storeTransaction) {
        return loadClients(storeTransaction);
    }
}
