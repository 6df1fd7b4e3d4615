package management;

import com.codahale.metrics.MetricRegistry;
import com.codahale.metrics.jmx.JmxReporter;

/**
 * Exposes the node's metrics as JMX MBeans.
 */
public class ManagerImpl {

    /**
     * Starts reporting every metric of the registry, present and future, over JMX.
     */
    public void initialize(final MetricRegistry registry) {
        JmxReporter.forRegistry(registry).build().start();
    }
}
