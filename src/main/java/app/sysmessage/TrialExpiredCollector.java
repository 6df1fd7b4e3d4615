/*
 * Adds one WARN alarm per extension whose trial has expired, naming the extension and this node.
 * The node id is read from the cluster configuration once, at construction, and reused in every
 * message. Timestamps come from the extension manager's map values rather than from the clock.
 */
package app.sysmessage;

import alarm.Alarm;
import alarm.MessageCategory;
import alarm.NotificationLevel;

import annotation.NotNull;
import annotation.Nullable;

import com.hivemq.bootstrap.ioc.lazysingleton.LazySingleton;

import config.ClusterConfiguration;

import extension.ExtensionManager;

import java.util.List;
import java.util.Map;

import javax.inject.Inject;

@LazySingleton
public class TrialExpiredCollector implements MessageCollector<Void> {
    private static final String trialExpiredFormat = "Trial mode for extension \u2018%s\u2019 expired at node: %s.";
    @NotNull
    private final ExtensionManager extensionManager;
    @NotNull
    private final String nodeId;

    @Inject
    public TrialExpiredCollector(@NotNull final ExtensionManager extensionManager,
                                 @NotNull final ClusterConfiguration clusterConfiguration) {
        this.extensionManager = extensionManager;
        this.nodeId = clusterConfiguration.getNodeId();
    }

    @Override
    @Nullable
    public Void collect(@NotNull final List<Alarm> alarms) {
        return addTrialExpiredMessages(alarms);
    }

    @Nullable
    public Void addTrialExpiredMessages(@NotNull final List<Alarm> alarms) {
        // An empty map adds nothing. Example: an entry ext-a mapped to 1000 on node n1 yields
        // "Trial mode for extension ‘ext-a’ expired at node: n1.", stamped 1000.
        final Map<String, Long> trialExpiredExtensions = extensionManager.getTrialExpiredExtensions();
        for (final Map.Entry<String, Long> trialExpired : trialExpiredExtensions.entrySet()) {
            final String extensionId = trialExpired.getKey();
            final long timestamp = trialExpired.getValue();
            alarms.add(
                    new Alarm(timestamp,
                            String.format(trialExpiredFormat, extensionId, nodeId), NotificationLevel.WARN, MessageCategory.CONNECTION_LIMIT));
        }
        return null;
    }
}
