package client.model;

import client.persistence.ClientUpsertTransaction;
import com.hivemq.bootstrap.ioc.lazysingleton.LazySingleton;
import data.DataService;
import jetbrains.exodus.entitystore.Entity;
import jetbrains.exodus.entitystore.EntityIterable;
import jetbrains.exodus.entitystore.PersistentEntityStore;
import jetbrains.exodus.entitystore.StoreTransaction;

import javax.inject.Inject;
import java.util.Map;
import java.util.Set;

/**
 * The snapshot of the clients list, kept as "Client" entities in the Control Center's store.
 */
@LazySingleton
public class ClientStore {

    private final DataService dataService;

    @Inject
    public ClientStore(final DataService dataService) {
        this.dataService = dataService;
    }

    public PersistentEntityStore getStore() {
        return dataService.getStore();
    }

    /**
     * Replaces the snapshot with the clients, in one transaction.
     */
    public void setClients(final Set<ClientInfo> clients) {
        getStore().executeInTransaction(txn -> {
            for (final Entity entity : txn.getAll("Client")) {
                entity.delete();
            }
            new ClientUpsertTransaction(clients).execute(txn);
        });
    }

    /**
     * @param filters see {@link ClientServiceProvider}; an empty text matches every client.
     * @return the clients that match every filter.
     */
    public EntityIterable findClients(final StoreTransaction txn, final Map<String, Object> filters) {
        EntityIterable clients = txn.getAll("Client");
        for (final Map.Entry<String, Object> filter : filters.entrySet()) {
            final String value = (String) filter.getValue();
            if (filter.getKey().equals("Connection Status")) {
                if (!value.equals("All")) {
                    clients = clients.intersect(txn.find("Client", "Connection Status", value.equals("Yes")));
                }
            } else if (!value.isEmpty()) {
                clients = clients.intersect(txn.findStartingWith("Client", filter.getKey(), value));
            }
        }
        return clients;
    }
}
