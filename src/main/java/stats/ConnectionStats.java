package stats;

import com.codahale.metrics.MetricRegistry;
import com.hivemq.bootstrap.ioc.lazysingleton.LazySingleton;
import config.ConfigReader;
import metrics.NettyMetrics;

import javax.inject.Inject;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

/**
 * Facts about this node: its version and its folders.
 */
@LazySingleton
public class ConnectionStats {

    private final String version;
    private final File dataFolder;
    private final NettyMetrics nettyMetrics;

    /**
     * Counts the connections in a registry of its own, where none is counted.
     */
    public ConnectionStats(final ConfigReader configReader) {
        this(configReader, new MetricRegistry());
    }

    @Inject
    public ConnectionStats(final ConfigReader configReader, final MetricRegistry metricRegistry) {
        final Properties properties = new Properties();
        try (InputStream in = ConnectionStats.class.getResourceAsStream("/version.properties")) {
            properties.load(in);
        } catch (final IOException e) {
            throw new IllegalStateException("The version cannot be read.", e);
        }
        this.version = properties.getProperty("version");
        this.dataFolder = new File(configReader.getProperty("data.folder"));
        this.nettyMetrics = new NettyMetrics(metricRegistry);
    }

    /**
     * @return the version of this node, for example {@code 1.2.3}.
     */
    public String getVersion() {
        return version;
    }

    /**
     * @return the major and minor version of this node, for example {@code 1.2}.
     */
    public String getShortVersion() {
        final String[] parts = version.split("\\.");
        return parts.length < 2 ? version : parts[0] + "." + parts[1];
    }

    /**
     * @return the folder in which this node keeps its data.
     */
    public File getDataFolder() {
        return dataFolder;
    }

    /**
     * @return the folder of this node's backups, from which other nodes may read files.
     */
    public File getBackupDirectory() {
        return new File(dataFolder, "backup");
    }

    /**
     * @return the folder in the backup folder where exports are written, made if missing.
     */
    public File getExportDirectory() {
        final File directory = new File(getBackupDirectory(), "export");
        directory.mkdirs();
        return directory;
    }

    /**
     * @return the clients connected to this node now, which count against the connection limit of
     * the licence.
     */
    public int getConnectionLimit() {
        return (int) nettyMetrics.getConnectionCount().getCount();
    }
}
