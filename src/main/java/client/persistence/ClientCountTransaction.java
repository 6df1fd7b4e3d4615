/*
 * Counts stored Client entities inside an entity-store transaction, limited to the given filters
 * when there are any. It first asks for the cheap count and falls back to size() when that count
 * is not known yet.
 */
package client.persistence;

import client.model.ClientStore;

import java.util.Map;

import jetbrains.exodus.entitystore.StoreTransaction;
import jetbrains.exodus.entitystore.StoreTransactionalComputable;

import annotation.NotNull;

public class ClientCountTransaction implements StoreTransactionalComputable {
    private final Map<String, Object> filters;
    private final ClientStore finder;

    public ClientCountTransaction(Map<String, Object> filters, ClientStore finder) {
        this.filters = filters;
        this.finder = finder;
    }

    public Long countClients(@NotNull StoreTransaction txn) {
        long count;

        // A null or empty filter map counts every Client entity.
        if (filters != null && !filters.isEmpty()) {
            count = finder.findClients(txn, filters).count();
        } else {
            count =  txn.getAll("Client").count();
        }

        if (count > -1) { // count() returns -1 while the count is not known yet
            return count;
        }

        // The fallback rebuilds the same query, and size() returns the number itself instead of
        // -1.
        if (filters != null && !filters.isEmpty()) {
            return finder.findClients(txn, filters).size();
        } else {
            return txn.getAll("Client").size();
        }
    }

    @Override
    public Object compute(@NotNull StoreTransaction storeTransaction) {
        return countClients(storeTransaction);
    }
}
