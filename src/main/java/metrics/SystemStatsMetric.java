/*
 * Gathers four registry gauges named for TCP and UDP connections and retransmissions into one
 * stats object and returns it in a completed future.
 */
package metrics;

import com.codahale.metrics.Gauge;
import com.codahale.metrics.MetricRegistry;
import com.google.common.util.concurrent.Futures;
import com.google.common.util.concurrent.ListenableFuture;
import com.hivemq.bootstrap.ioc.lazysingleton.LazySingleton;

import model.SystemStats;

import annotation.NotNull2;

import javax.inject.Inject;

@LazySingleton
public class SystemStatsMetric implements MetricSupplier<SystemStats> {

    @NotNull2
    private final MetricRegistry registry;

    @Inject
    public SystemStatsMetric(@NotNull2 final MetricRegistry registry) {

        this.registry = registry;
    }

    @NotNull2
    @Override
    public ListenableFuture<SystemStats> getValue() {

        // Each lookup is independent, so some gauges can be present while others are missing.
        final Gauge<?> tcpCons = registry.getGauges().get(MetricNames.TCP_CONS.getName());
        final Gauge<?> tcpRetrans = registry.getGauges().get(MetricNames.TCP_RETRANS.getName());
        final Gauge<?> udpCons = registry.getGauges().get(MetricNames.UDP_CONS.getName());
        final Gauge<?> udpRetrans = registry.getGauges().get(MetricNames.UDP_RETRANS.getName());
        // A new instance on every call, so results handed out earlier do not change.
        final SystemStats stats = new SystemStats();

        // Each field falls back to 0 when its gauge is missing or yields null, and other numbers
        // are truncated to long, so 4.9 becomes 4. With only the TCP connection gauge registered,
        // at 10, the result is 10, 0, 0, 0.
        stats.setTcpCons(tcpCons != null && tcpCons.getValue() != null ? ((Number) tcpCons.getValue()).longValue() : 0L);
        stats.setTcpRetrans(tcpRetrans != null && tcpRetrans.getValue() != null ? ((Number) tcpRetrans.getValue()).longValue() : 0L);
        stats.setUdpCons(udpCons != null && udpCons.getValue() != null ? ((Number) udpCons.getValue()).longValue() : 0L);
        stats.setUdpRetrans(udpRetrans != null && udpRetrans.getValue() != null ? ((Number) udpRetrans.getValue()).longValue() : 0L);

        return Futures.immediateFuture(stats);
    }
}
