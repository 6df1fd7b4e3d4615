package config;

import com.hivemq.bootstrap.ioc.lazysingleton.LazySingleton;
import org.apache.commons.lang3.RandomStringUtils;

import javax.inject.Inject;

/**
 * This node's identity in the cluster.
 */
@LazySingleton
public class ClusterConfiguration {

    private final String nodeId;

    @Inject
    public ClusterConfiguration(final ConfigReader configReader) {
        final String configured = configReader.getProperty("cluster.node-id");
        this.nodeId = configured.isEmpty() ? RandomStringUtils.randomAlphanumeric(8) : configured;
    }

    /**
     * @return this node's id, at most 8 bytes of UTF-8.
     */
    public String getNodeId() {
        return nodeId;
    }
}
