/*
 * Starts two clustered nodes in one JVM, sharing static fields, and runs ordered tests against
 * node 1's dashboard data source, looked up through the node's injector. Only node 1 has the
 * Control Center enabled, so node 2's status, clients and version alarms must cross the cluster to
 * show up there. Most checks poll with await, because the dashboard refreshes on the one-second
 * interval set in FAST. The last test stops node 2 and clears its field, so it must run last and
 * the shutdown hook must allow for a null node 2.
 */
package dashboard;

import alarm.Alarm;
import alarm.MessageCategory;
import alarm.NotificationLevel;
import bootstrap.Main;
import bootstrap.TestNodes;
import cluster.ClusterConfig;
import com.google.common.util.concurrent.ListenableFuture;
import dashboard.alarm.AlarmMessages;
import dashboard.model.NodeStatus;
import dashboard.nodestatus.NodeStatusSource;
import license.FeatureManager;
import license.TrialLicense;
import netty.NettyLifecycle;
import org.eclipse.paho.client.mqttv3.MqttClient;
import org.eclipse.paho.client.mqttv3.persist.MemoryPersistence;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;
import org.junit.jupiter.api.Timeout;
import org.junit.jupiter.api.io.TempDir;
import org.openqa.selenium.By;
import org.openqa.selenium.WebDriver;
import org.openqa.selenium.chrome.ChromeDriver;
import org.openqa.selenium.chrome.ChromeDriverService;
import org.openqa.selenium.chrome.ChromeOptions;
import org.openqa.selenium.support.ui.ExpectedConditions;
import org.openqa.selenium.support.ui.WebDriverWait;
import persistence.retained.ClusterService;
import provider.LicenseProvider;
import statistics.NodeStats;

import java.io.File;
import java.nio.file.Path;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import static bootstrap.TestNodes.get;
import static org.junit.jupiter.api.Assertions.*;

/**
 * Two nodes started as the node's start does, node 1 with its Control Center: the dashboard data of
 * node 1 comes from both nodes, its pages show them and the trial licence, an attention message of
 * node 2 reaches node 1's dashboard, and the publishes and bytes of node 1's clients are counted.
 * Then the rules of the limit alarms and of the trial's features; the node that leaves goes last.
 */
@Timeout(value = 180, unit = TimeUnit.SECONDS)
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class DashboardTest {

    /**
     * Settings that make the dashboard and the attention log refresh every second.
     */
    private static final String FAST = "control-center.update.interval=1000\ncontrol-center.dashboard.attention_log.write.delay=1000\n";

    private static Main node1;
    private static Main node2;
    private static String url;

    @BeforeAll
    static void start(@TempDir final Path folder) throws Exception {
        // Three ports: two for cluster transport, and the third for node 1's HTTP listener.
        final int[] ports = TestNodes.freePorts(3);
        // Both nodes get the same list of cluster ports, so each can find the other.
        final int[] cluster = {ports[0], ports[1]};
        node1 = Main.start(TestNodes.folder(folder, "n1", ports[0], cluster, "<enabled>true</enabled><listeners><http><port>" + ports[2]
                + "</port><bind-address>127.0.0.1</bind-address></http></listeners><users><user><name>admin</name>"
                // SHA-256 of "adminadmin": user admin, password admin
                + "<password>d82494f05d6917ba02f7aaa29689ccb444bb73f20380876cb05d1f37537b7892</password></user></users>", FAST));
        node2 = Main.start(TestNodes.folder(folder, "n2", ports[1], cluster, "<enabled>false</enabled>", FAST));
        url = "http://127.0.0.1:" + ports[2] + "/";
        // No test starts until each node sees two node ids, that is, until the cluster has formed.
        await(() -> get(node1, ClusterConfig.class).getNodeIds().size() == 2 && get(node2, ClusterConfig.class).getNodeIds().size() == 2);
    }

    @AfterAll
    static void stop() {
        // The final test stops node 2 and sets it to null, so only a node that is still running is
        // stopped here.
        if (node2 != null) {
            node2.stop();
        }
        node1.stop();
    }

    /**
     * Polls every 100 ms for up to 30 s. The closing assertTrue tests the condition once more, so
     * a timeout fails the test instead of returning quietly.
     */
    private static void await(final BooleanSupplier condition) throws InterruptedException {
        final long end = System.currentTimeMillis() + 30_000;
        while (!condition.getAsBoolean() && System.currentTimeMillis() < end) {
            Thread.sleep(100);
        }
        assertTrue(condition.getAsBoolean());
    }

    /**
     * Looked up again on each call rather than cached.
     */
    private static DashboardDataSource dashboard() {
        return get(node1, DashboardDataSource.class);
    }

    @Test
    @Order(1)
    void dashboardOfNode1HoldsTheStatusOfEachNodeAndCountsTheirClients() throws Exception {
        await(() -> dashboard().getNodeStatuses().keySet().equals(Set.of("n1", "n2")));
        final NodeStats stats = dashboard().getNodeStatuses().get("n2").getStats();
        // Both nodes run in this JVM, so node 2's reported count must equal this process's
        // processor count.
        assertEquals(Runtime.getRuntime().availableProcessors(), stats.getCount());
        assertTrue(stats.getHeapUsed() > 0 && stats.getDiskTotal() > 0);

        // Taken as a baseline, because clients from elsewhere may already be counted.
        final int before = dashboard().getClientCount();
        // The client connects to node 2, so seeing it counted on node 1 shows the count is
        // gathered across the cluster.
        final MqttClient client = new MqttClient("tcp://127.0.0.1:" + node2.getNetwork().getInstance(NettyLifecycle.class).getPort(),
                "dashboard-client", new MemoryPersistence());
        client.connect();
        try {
            // The last history entry is node 2's own connection count, which is 1 while only this
            // client is connected.
            await(() -> dashboard().getClientCount() == before + 1
                    && dashboard().getNodeStatuses().get("n2").getHistory().lastEntry().getValue() == 1L);
        } finally {
            client.disconnect();
            client.close();
        }
        // After the disconnect, the total drops back to the baseline.
        await(() -> dashboard().getClientCount() == before);
    }

    @Test
    @Order(2)
    void pagesShowATabPerNodeAndTheTrialLicence() throws Exception {
        await(() -> dashboard().getNodeStatuses().size() == 2);
        final ChromeOptions options = new ChromeOptions();
        // Uses a headless Chromium and chromedriver at fixed system paths, so this test needs both
        // installed there.
        options.setBinary("/usr/bin/chromium");
        options.addArguments("--headless=new", "--no-sandbox", "--disable-gpu", "--disable-background-networking",
                "--disable-component-update", "--disable-sync", "--no-first-run", "--window-size=1400,1900");
        final WebDriver browser = new ChromeDriver(new ChromeDriverService.Builder()
                .usingDriverExecutable(new File("/usr/bin/chromedriver")).build(), options);
        try {
            final WebDriverWait wait = new WebDriverWait(browser, Duration.ofSeconds(20));
            browser.get(url);
            // Logs in as admin/admin, matching the user hash set up for node 1.
            wait.until(ExpectedConditions.visibilityOfElementLocated(By.cssSelector("input[type=text]"))).sendKeys("admin");
            browser.findElement(By.cssSelector("input[type=password]")).sendKeys("admin");
            browser.findElement(By.className("hmq-login-button")).click();
            // One tab per node; the tab of the node serving the page carries a trailing asterisk
            // ('n1*'), while node 2's is plain.
            wait.until(ExpectedConditions.visibilityOfElementLocated(By.xpath("//*[contains(@class,'v-tabsheet-tabitem')]//*[normalize-space(text())='n1*']")));
            wait.until(ExpectedConditions.visibilityOfElementLocated(By.xpath("//*[contains(@class,'v-tabsheet-tabitem')]//*[normalize-space(text())='n2']")));
            wait.until(ExpectedConditions.visibilityOfElementLocated(By.xpath("//*[normalize-space(text())='Trial License']")));

            browser.findElement(By.xpath("//*[@id='hmq-menu']//*[normalize-space(text())='License']")).click();
            wait.until(ExpectedConditions.visibilityOfElementLocated(By.xpath("//*[normalize-space(text())='Active License']")));
            // Each licence value is read from the first sibling that follows the parent of its
            // label.
            assertTrue(browser.findElement(By.xpath("//*[normalize-space(text())='Name']/../following-sibling::*[1]"))
                    .getText().startsWith("TRIAL-"));
            // The trial licence allows 25 connections.
            assertEquals("25", browser.findElement(By.xpath("//*[normalize-space(text())='Maximum Connections']/../following-sibling::*[1]")).getText());
            assertEquals("Enabled", browser.findElement(By.xpath("//*[normalize-space(text())='Trace Recordings']/../following-sibling::*[1]")).getText());
            assertEquals("Disabled", browser.findElement(By.xpath("//*[normalize-space(text())='Cluster TLS']/../following-sibling::*[1]")).getText());
        } finally {
            browser.quit();
        }
    }

    @Test
    @Order(3)
    void versionMismatchSeenByNode2ShowsOnTheDashboardOfNode1() throws Exception {
        // Precondition: no version-mismatch alarm exists yet.
        assertTrue(dashboard().getAlarms().stream().noneMatch(alarm -> alarm.getMessage().contains("different")));
        get(node2, ClusterService.class).storeVersion("n3", "0.0.1");
        try {
            // Storing a different version for a made-up node n3 on node 2 must raise a WARN alarm
            // on node 1's dashboard.
            await(() -> dashboard().getAlarms().stream().anyMatch(alarm ->
                    alarm.getLevel() == NotificationLevel.WARN && alarm.getMessage().contains("different")));
        } finally {
            get(node2, ClusterService.class).storeVersion("n3", null);
        }
        // Once the stored version is cleared, the alarm must disappear again.
        await(() -> dashboard().getAlarms().stream().noneMatch(alarm -> alarm.getMessage().contains("different")));
    }

    @Test
    @Order(4)
    void publishesAndBytesThroughNode1AreCountedInItsStatus() throws Exception {
        // Counters are compared against this snapshot, so any traffic from earlier tests doesn't
        // matter.
        final NodeStats before = get(node1, NodeStatusSource.class).getNodeStatus().getStats();
        final String uri = "tcp://127.0.0.1:" + node1.getNetwork().getInstance(NettyLifecycle.class).getPort();
        final MqttClient subscriber = new MqttClient(uri, "counted-sub", new MemoryPersistence());
        final MqttClient publisher = new MqttClient(uri, "counted-pub", new MemoryPersistence());
        final CountDownLatch received = new CountDownLatch(1);
        subscriber.connect();
        publisher.connect();
        try {
            // Subscribing before publishing ensures the one QoS 1 message is delivered.
            subscriber.subscribe("counted", 1, (topic, message) -> received.countDown());
            publisher.publish("counted", "one".getBytes(), 1, false);
            assertTrue(received.await(20, TimeUnit.SECONDS));
        } finally {
            subscriber.disconnect();
            publisher.disconnect();
        }
        final NodeStats after = get(node1, NodeStatusSource.class).getNodeStatus().getStats();
        // One publish arrives from the publisher and one goes out to the subscriber, so each
        // counter grows by exactly 1.
        assertEquals(before.getIncomingPublishes() + 1, after.getIncomingPublishes());
        assertEquals(before.getOutgoingPublishes() + 1, after.getOutgoingPublishes());
        // Byte counters must only strictly grow; their exact amount depends on the protocol
        // framing.
        assertTrue(after.getBytesRead() > before.getBytesRead() && after.getBytesWritten() > before.getBytesWritten());
    }

    @Test
    @Order(4)
    void rules() {
        // The trial licence limits the connections of the cluster to 25 and warns at no count below.
        final List<Alarm> alarms = new ArrayList<>();
        // Only evaluate is exercised, so the scheduling and collecting hooks are stubbed to do
        // nothing.
        final ConnectionLimitEvaluator evaluator = new ConnectionLimitEvaluator() {
            @Override
            public ListenableFuture<List<Void>> collectDashboard() {
                return null;
            }

            @Override
            public void run() {
            }
        };
        final TrialLicense trial = TrialLicense.create();
        // 10 + 14 = 24 connections, below the limit of 25: no alarm.
        evaluator.evaluate(statuses(10, 14), alarms, trial);
        assertTrue(alarms.isEmpty());
        // 10 + 15 = 25 reaches the limit, giving one ERROR alarm in the connection-limit category.
        evaluator.evaluate(statuses(10, 15), alarms, trial);
        assertEquals(List.of(new Alarm(0, AlarmMessages.translate(AlarmMessages.ERROR_KEY), NotificationLevel.ERROR,
                MessageCategory.CONNECTION_LIMIT)), alarms);
        final long raised = alarms.get(0).getTimestamp();
        // 20 + 10 = 30 is still over the limit: the same single alarm stays, with its original
        // timestamp, instead of being replaced.
        evaluator.evaluate(statuses(20, 10), alarms, trial);
        assertEquals(1, alarms.size());
        assertEquals(raised, alarms.get(0).getTimestamp());
        // A single node with 24 connections is below the limit again, so the alarm is removed.
        evaluator.evaluate(statuses(24), alarms, trial);
        assertTrue(alarms.isEmpty());

        // The trial gives the analysis, permissions, audit log, trace recordings and proxy protocol.
        final FeatureManager features = new FeatureManager(new LicenseProvider());
        features.initialize();
        assertTrue(features.isControlCenterAnalysisEnabled() && features.isControlCenterPermissionsEnabled()
                && features.isControlCenterAuditLogEnabled() && features.isTraceRecordingsEnabled() && features.isProxyProtocolEnabled());
        assertFalse(features.isClusterSslEnabled() || features.isNativeSslEnabled() || features.isOcspStaplingEnabled()
                || features.isConnectOverloadProtectionEnabled() || features.isHandshakeOverloadProtectionEnabled());
        // The running node 1 also holds the trial licence.
        assertTrue(get(node1, LicenseProvider.class).getCurrentLicense() instanceof TrialLicense);
    }

    /**
     * @return one node a count, each with its count of connections as the last of its history.
     */
    private static Map<String, NodeStatus> statuses(final long... connections) {
        // A TreeMap keeps node ids in order. For example, statuses(10, 15) gives n0 with 10 and n1
        // with 15.
        final Map<String, NodeStatus> statuses = new TreeMap<>();
        for (int i = 0; i < connections.length; i++) {
            final TreeMap<Long, Long> history = new TreeMap<>();
            // An earlier entry of 0 sits before the real count, so only the last entry carries the
            // value under test.
            history.put(1L, 0L);
            history.put(2L, connections[i]);
            statuses.put("n" + i, new NodeStatus(null, history));
        }
        return statuses;
    }

    @Test
    @Order(5)
    void statisticsOfANodeThatLeftAreDropped() throws Exception {
        // Makes sure n2 is present before it stops, so the drop that follows is caused by its
        // leaving.
        await(() -> dashboard().getNodeStatuses().containsKey("n2"));
        node2.stop();
        // Cleared so that stop() does not stop it a second time.
        node2 = null;
        // After node 2 leaves, node 1's dashboard keeps only its own status.
        await(() -> dashboard().getNodeStatuses().keySet().equals(Set.of("n1")));
    }
}
