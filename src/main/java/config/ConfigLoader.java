package config;

import com.hivemq.bootstrap.ioc.lazysingleton.LazySingleton;

import javax.inject.Inject;

/**
 * Loads the cluster's settings.
 */
@LazySingleton
public class ConfigLoader {

    private final ClusterSettings config;

    @Inject
    public ConfigLoader(final ConfigReader configReader) {
        this.config = new ClusterSettings(configReader.getInt("cluster.replica-count"),
                configReader.getLong("cluster.request-timeout"));
    }

    public ClusterSettings getConfig() {
        return config;
    }
}
