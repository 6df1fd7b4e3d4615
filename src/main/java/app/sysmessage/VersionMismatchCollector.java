/*
 * Asks the cluster service whether any node runs a version other than the local one and, if so,
 * appends one shared warning alarm to the caller's list before completing the returned future. The
 * local version and the alarm object are fixed at construction. An atomic flag tracks the last
 * known state, so a warning is logged once when a mismatch appears and an info line once when it
 * clears. The future fails when the cluster query fails, and the list is then left untouched.
 */
package app.sysmessage;

import alarm.Alarm;
import alarm.MessageCategory;
import alarm.NotificationLevel;

import annotation.NotNull;
import annotation.Nullable;

import com.google.common.util.concurrent.FutureCallback;
import com.google.common.util.concurrent.Futures;
import com.google.common.util.concurrent.ListenableFuture;
import com.google.common.util.concurrent.ListeningExecutorService;
import com.google.common.util.concurrent.SettableFuture;

import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

import javax.inject.Inject;
import javax.inject.Singleton;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import app.executor.BackgroundExecutorQualifier;

import persistence.retained.ClusterService;

import stats.ConnectionStats;

@Singleton
public class VersionMismatchCollector implements MessageCollector<ListenableFuture<Void>> {

    private static final Logger LOG = LoggerFactory.getLogger(VersionMismatchCollector.class);

    @NotNull
    private final ClusterService clusterService;
    @NotNull
    private final String localVersion;
    @NotNull
    private final ListeningExecutorService executor;
    /**
     * A single instance is reused for every check, so every list that receives it holds the same
     * object. A timestamp reset therefore shows in all of those lists.
     */
    @NotNull
    private final Alarm versionMessage;
    private final AtomicBoolean mismatchDetected = new AtomicBoolean();

    @Inject
    public VersionMismatchCollector(@NotNull final ClusterService clusterService,
                                    @NotNull final ConnectionStats connectionStats,
                                    @NotNull @BackgroundExecutorQualifier final ListeningExecutorService executor) {
        this.clusterService = clusterService;
        this.localVersion = connectionStats.getVersion();
        this.executor = executor;

        this.versionMessage = new Alarm(System.currentTimeMillis(),
                "One or more cluster nodes have different HiveMQ versions.<br/>" +
                        "The HiveMQ Control Center may not work as expected until every version is the same.",
                NotificationLevel.WARN,
                MessageCategory.CONNECTION_LIMIT);
    }

    @NotNull
    public ListenableFuture<Void> checkVersions(@NotNull final List<Alarm> alarms) {
        return checkClusterVersion(alarms);
    }

    @NotNull
    private SettableFuture<Void> checkClusterVersion(@NotNull final List<Alarm> alarms) {
        final SettableFuture<Void> result = SettableFuture.create();
        final ListenableFuture<Boolean> hasVersionMismatchFuture = clusterService.hasVersionMismatch(localVersion);
        Futures.addCallback(hasVersionMismatchFuture, new FutureCallback<Boolean>() {
            @Override
            public void onSuccess(@Nullable final Boolean mismatch) {
                // A null answer is treated the same as no mismatch.
                if (mismatch != null && mismatch) {
                    // Only the false-to-true transition logs and resets the timestamp. For
                    // example, three mismatch checks in a row log once, and the alarm keeps the
                    // time of the first.
                    if (mismatchDetected.compareAndSet(false, true)) {
                        LOG.warn("One or more cluster nodes have a different HiveMQ version than: {}", localVersion);
                        versionMessage.setTimestamp(System.currentTimeMillis());
                    }
                    alarms.add(versionMessage);
                    result.set(null);
                } else {
                    // When the mismatch clears, the flag flips back, so a later mismatch logs and
                    // restamps the alarm again.
                    if (mismatchDetected.compareAndSet(true, false)) {
                        LOG.info("Every cluster node has the same HiveMQ version: {}", localVersion);
                    }
                    result.set(null);
                }
            }

            @Override
            public void onFailure(@NotNull final Throwable t) {
                // The exception passes through to the caller. RemoteAttentionCollector still
                // delivers its list in that case.
                result.setException(t);
            }
        }, executor);
        return result;
    }

    @Override
    @NotNull
    public ListenableFuture<Void> collect(@NotNull final List<Alarm> alarms) {
        return checkVersions(alarms);
    }
}
