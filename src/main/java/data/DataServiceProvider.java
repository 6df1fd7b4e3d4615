package data;

import jetbrains.exodus.entitystore.PersistentEntityStores;
import stats.ConnectionStats;

import javax.inject.Inject;
import javax.inject.Provider;
import java.io.File;

/**
 * Opens the Control Center's store in the folder {@code control-center} of the node's data
 * folder.
 */
public class DataServiceProvider implements Provider<DataService> {

    private final ConnectionStats connectionStats;

    @Inject
    public DataServiceProvider(final ConnectionStats connectionStats) {
        this.connectionStats = connectionStats;
    }

    @Override
    public DataService get() {
        return new DataService(PersistentEntityStores.newInstance(new File(connectionStats.getDataFolder(), "control-center")));
    }
}
