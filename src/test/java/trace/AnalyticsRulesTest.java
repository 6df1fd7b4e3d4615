/*
 * Tests three rules of the dropped-message analytics and trace pages, building each object
 * directly without starting a node. DroppedMessageMetricsImpl is fed through EventHub and must cap
 * its client and group maps and clear them on a schedule. The Refresh button of
 * DroppedMessageTablesLayout, backed by a stub service that counts loads, must ignore clicks
 * within a one-second cooldown. DefaultNavigationRegistry must send the pages to
 * EnterpriseOnlyView when the license grants no features.
 */
package trace;

import app.brabevex.DroppedMessageMetricsImpl;
import app.brabevex.DroppedMessageSeries;
import app.brabevex.DroppedMessageType;
import app.brabevex.ClientDroppedMessageMetrics;
import app.brabevex.GroupDroppedMessageMetrics;
import app.connections.ConnectionsView;
import app.controlcenter.DefaultNavigationRegistry;
import app.event.CountingEventBus;
import app.service.DroppedMessageService;
import app.ui.droppedmessages.DroppedMessageTablesLayout;
import app.ui.droppedmessages.DroppedMessagesView;
import app.view.EnterpriseOnlyView;
import com.codahale.metrics.MetricRegistry;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.ImmutableSet;
import com.google.common.util.concurrent.ListenableFuture;
import com.google.common.util.concurrent.ListeningScheduledExecutorService;
import com.google.common.util.concurrent.MoreExecutors;
import com.google.common.util.concurrent.SettableFuture;
import com.vaadin.server.VaadinRequest;
import com.vaadin.server.VaadinSession;
import com.vaadin.server.WebBrowser;
import com.vaadin.ui.Button;
import com.vaadin.ui.Component;
import com.vaadin.ui.HasComponents;
import com.vaadin.ui.UI;
import config.ClusterConfiguration;
import config.ConfigReader;
import event.EventHub;
import license.FeatureLicense;
import license.FeatureManager;
import license.LicenseBase;
import org.junit.jupiter.api.Nested;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import provider.LicenseProvider;

import java.nio.file.Files;
import java.nio.file.Path;
import java.time.LocalDateTime;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;

import static org.junit.jupiter.api.Assertions.*;

/**
 * The rules of the dropped-message analytics and the trace pages.
 */
class AnalyticsRulesTest {

    @Nested
    class BoundedMaps {

        @Test
        void newEntriesStopAtTheLimitAndStaleEntriesAreRemoved(@TempDir final Path folder) throws Exception {
            final Path properties = folder.resolve("node.properties");
            // Client map limit 2, group map limit 1; the first cleanup runs after 400 ms and later
            // ones every 100 ms.
            Files.writeString(properties, "cluster.node-id=n1\n"
                    + "control-center.local.dropped.message.client.metric.map.max.size=2\n"
                    + "control-center.local.dropped.message.group.metric.map.max.size=1\n"
                    + "control-center.local.dropped.message.metric.initial.clean.delay=400\n"
                    + "control-center.local.dropped.message.metric.clean.delay=100\n");
            final ConfigReader config = new ConfigReader(properties);
            // One scheduler thread serves both executor arguments of the metrics.
            final ListeningScheduledExecutorService scheduler = MoreExecutors.listeningDecorator(Executors.newScheduledThreadPool(1));
            final EventHub hub = new EventHub(new MetricRegistry());
            try {
                final DroppedMessageMetricsImpl metrics = new DroppedMessageMetricsImpl(config, scheduler, scheduler, new ClusterConfiguration(config),
                        hub, new MetricRegistry());
                // initialize is called before any event is sent, and the counts below depend on
                // those events being recorded.
                metrics.initialize();
                hub.clientDropped("a", DroppedMessageType.CLIENT_MESSAGE_QUEUE_FULL);
                hub.clientDropped("b", DroppedMessageType.QOS_0_CHANNEL_NOT_WRITABLE);
                // "a" and "b" already fill the two-entry client map, so the new key "c" is not
                // added.
                hub.clientDropped("c", DroppedMessageType.CLIENT_MESSAGE_QUEUE_FULL);
                // A second drop for the existing key "a" still counts, so its queue-full count
                // becomes 2 even though the map is full.
                hub.clientDropped("a", DroppedMessageType.CLIENT_MESSAGE_QUEUE_FULL);
                hub.groupDropped("g1", DroppedMessageType.SHARED_CLIENT_MESSAGE_QUEUE_FULL);
                // The group map holds one entry, so g2 is refused after g1.
                hub.groupDropped("g2", DroppedMessageType.SHARED_CLIENT_MESSAGE_QUEUE_FULL);
                assertEquals(ImmutableSet.of("a", "b"), metrics.getClientMetrics().keySet());
                assertEquals(2, metrics.getClientMetrics().get("a").getClientQueueFullCount());
                assertEquals(ImmutableSet.of("g1"), metrics.getGroupMetrics().keySet());
                // Recording a drop also stores the time of the last drop of that type.
                assertTrue(metrics.getLastDroppedTime(DroppedMessageType.CLIENT_MESSAGE_QUEUE_FULL) > 0);

                // 700 ms is past the 400 ms initial delay and several 100 ms runs, and by then
                // both maps must have been emptied.
                Thread.sleep(700);
                assertTrue(metrics.getClientMetrics().isEmpty());
                assertTrue(metrics.getGroupMetrics().isEmpty());
            } finally {
                // Stops the scheduled cleanup so its thread does not outlive the test.
                scheduler.shutdownNow();
            }
        }
    }

    @Nested
    class RefreshCooldown {

        @Test
        void aSecondRefreshWithinOneSecondIsIgnored() throws Exception {
            final AtomicInteger loads = new AtomicInteger();
            // Stub service whose load method only counts calls, so the test can see how often a
            // refresh reached the service.
            final DroppedMessageService service = new DroppedMessageService() {
                @Override
                public ImmutableMap<String, DroppedMessageSeries> getDroppedMessages() {
                    return ImmutableMap.of();
                }

                @Override
                public ListenableFuture<Void> loadDroppedMessages() {
                    loads.incrementAndGet();
                    // never done, so the tables are not redrawn
                    return SettableFuture.create();
                }

                @Override
                public Map<String, ClientDroppedMessageMetrics> getClientDroppedMessages() {
                    return ImmutableMap.of();
                }

                @Override
                public Map<String, GroupDroppedMessageMetrics> getSharedGroupDroppedMessages() {
                    return ImmutableMap.of();
                }

                @Override
                public ListenableFuture<Void> clearDroppedMessages() {
                    return SettableFuture.create();
                }
            };
            // The layout reads the locale through UI, session and browser, so each of these is
            // stubbed to return English.
            final WebBrowser english = new WebBrowser() {
                @Override
                public Locale getLocale() {
                    return Locale.ENGLISH;
                }
            };
            final VaadinSession session = new VaadinSession(null) {
                @Override
                public WebBrowser getBrowser() {
                    return english;
                }
            };
            // not attached: the layout only reads the browser's locale
            final UI ui = new UI() {
                @Override
                protected void init(final VaadinRequest request) {
                }

                @Override
                public VaadinSession getSession() {
                    return session;
                }
            };
            // Looks up the button by caption anywhere in the layout's component tree.
            final Button refresh = find(new DroppedMessageTablesLayout(service, ui, true), "Refresh Data");
            refresh.click();
            // The second click comes straight after the first, inside the cooldown, so the service
            // is loaded only once.
            refresh.click();
            assertEquals(1, loads.get());
            // 1100 ms is past the one-second cooldown, so the third click loads again.
            Thread.sleep(1100);
            refresh.click();
            assertEquals(2, loads.get());
        }

        /**
         * Depth-first search: returns the first Button with a matching caption, descending into
         * containers, or null when there is none.
         */
        private Button find(final HasComponents parent, final String caption) {
            for (final Component child : parent) {
                if (child instanceof Button && caption.equals(child.getCaption())) {
                    return (Button) child;
                }
                if (child instanceof HasComponents) {
                    final Button found = find((HasComponents) child, caption);
                    if (found != null) {
                        return found;
                    }
                }
            }
            return null;
        }
    }

    @Nested
    class FeatureGate {

        @Test
        void withoutTheFeaturesThePagesOpenTheEnterpriseOnlyView() {
            // The license is valid from now until one day later, so it is current but grants no
            // features.
            final LicenseBase withoutFeatures = new FeatureLicense.FeatureLicenseBuilder().setName("no features")
                    .setIssuedAt(LocalDateTime.now()).setDescription("").setOwner("").setOwnerUnit("").setOwnerEmail("")
                    .setCompany("").setVendor("").setContactEmail("").setWebsite("").setValidFrom(LocalDateTime.now())
                    .setValidUntil(LocalDateTime.now().plusDays(1)).setLicenseKey("").setFeatures(ImmutableSet.of()).build();
            final DefaultNavigationRegistry gated = registry(new LicenseProvider() {
                @Override
                public LicenseBase getCurrentLicense() {
                    return withoutFeatures;
                }
            });
            // All three pages are routed to EnterpriseOnlyView without the features.
            assertEquals(EnterpriseOnlyView.class, gated.findViewClass("DroppedMessages"));
            assertEquals(EnterpriseOnlyView.class, gated.findViewClass("TraceRecordings"));
            assertEquals(EnterpriseOnlyView.class, gated.findViewClass("TraceDetails"));
            // With a default-constructed LicenseProvider, DroppedMessages opens its own view and
            // TraceRecordings maps to ConnectionsView.
            final DefaultNavigationRegistry trial = registry(new LicenseProvider());
            assertEquals(DroppedMessagesView.class, trial.findViewClass("DroppedMessages"));
            assertEquals(ConnectionsView.class, trial.findViewClass("TraceRecordings"));
        }

        private DefaultNavigationRegistry registry(final LicenseProvider licenses) {
            final FeatureManager features = new FeatureManager(licenses);
            // The feature manager is initialized before the registry is built on it, since the
            // registry looks up features when it resolves views.
            features.initialize();
            return new DefaultNavigationRegistry(features, new CountingEventBus());
        }
    }
}
