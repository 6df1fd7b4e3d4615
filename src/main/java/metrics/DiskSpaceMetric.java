/*
 * Measures used disk space on the data folder supplied by the connection stats and records the
 * folder's total size as a side effect. getTotalSpace only means something after getValue has run,
 * since only getValue updates that field.
 */
package metrics;

import com.google.common.util.concurrent.Futures;
import com.google.common.util.concurrent.ListenableFuture;
import com.hivemq.bootstrap.ioc.lazysingleton.LazySingleton;

import stats.ConnectionStats;

import annotation.NotNull2;

import java.io.File;

import javax.inject.Inject;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@LazySingleton
public class DiskSpaceMetric implements MetricSupplier<Long> {

    private static final Logger LOG = LoggerFactory.getLogger(DiskSpaceMetric.class);

    private final ConnectionStats diskSpaceProvider;

    private long totalSpace;

    @Inject
    public DiskSpaceMetric(final ConnectionStats diskSpaceProvider) {

        this.diskSpaceProvider = diskSpaceProvider;
    }

    @NotNull2
    @Override
    public ListenableFuture<Long> getValue() {

        long usedSpace;

        try {

            final File dataRootDir = diskSpaceProvider.getDataFolder();
            this.totalSpace = dataRootDir.getTotalSpace();

            // Used space is total minus free; for example, 500 GB total and 120 GB free give 380
            // GB.
            usedSpace = totalSpace - dataRootDir.getFreeSpace();

        } catch (final Exception exception) {

            LOG.debug("Exception thrown at collecting disk space: ", exception);

            // setting "1" for both in case of failure
            this.totalSpace = 1;
            usedSpace = 1;
        }

        return Futures.immediateFuture(usedSpace);
    }

    /**
     * Returns the value from the latest getValue call, and 0 before the first call.
     */
    public long getTotalSpace() {
        return totalSpace;
    }
}
