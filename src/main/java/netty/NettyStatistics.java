package netty;

import com.codahale.metrics.Gauge;
import com.codahale.metrics.MetricRegistry;

import io.netty.channel.EventLoopGroup;
import io.netty.util.concurrent.EventExecutor;
import io.netty.util.concurrent.SingleThreadEventExecutor;

/**
 * Gauges of an event loop group: how many event loops it has and how many tasks wait in them.
 */
public class NettyStatistics {

    private static final String EVENT_LOOPS = "networking.event-loops.count";
    private static final String PENDING_TASKS = "networking.event-loops.pending-tasks";

    private final MetricRegistry registry;
    private final EventLoopGroup eventLoopGroup;

    public NettyStatistics(final MetricRegistry registry, final EventLoopGroup eventLoopGroup) {
        this.registry = registry;
        this.eventLoopGroup = eventLoopGroup;
    }

    /**
     * Registers the gauges. A gauge already registered under the same name is kept, so a second
     * start does not throw.
     */
    public void start() {
        final Gauge<Integer> eventLoops = this::countEventLoops;
        final Gauge<Integer> pendingTasks = this::countPendingTasks;
        registry.gauge(EVENT_LOOPS, () -> eventLoops);
        registry.gauge(PENDING_TASKS, () -> pendingTasks);
    }

    private int countEventLoops() {
        int count = 0;
        for (final EventExecutor ignored : eventLoopGroup) {
            count++;
        }
        return count;
    }

    private int countPendingTasks() {
        int count = 0;
        for (final EventExecutor executor : eventLoopGroup) {
            if (executor instanceof SingleThreadEventExecutor) {
                count += ((SingleThreadEventExecutor) executor).pendingTasks();
            }
        }
        return count;
    }
}
