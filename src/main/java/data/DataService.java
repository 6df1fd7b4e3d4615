package data;

import jetbrains.exodus.entitystore.PersistentEntityStore;

/**
 * The Control Center's store on disk, which holds the snapshots it shows (the clients list).
 */
public class DataService {

    private final PersistentEntityStore store;

    public DataService(final PersistentEntityStore store) {
        this.store = store;
    }

    public PersistentEntityStore getStore() {
        return store;
    }

    public void close() {
        store.close();
    }
}
