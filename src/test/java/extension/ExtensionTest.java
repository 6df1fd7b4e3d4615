package extension;

import app.cluster.transport.ClusterCommunicationService;
import app.controlcenter2.ControlCenterService2;
import bootstrap.Main;
import bootstrap.TestNodes;
import classloader.ExtensionClassLoader;
import com.codahale.metrics.Counter;
import com.codahale.metrics.MetricRegistry;
import com.google.common.collect.ImmutableSet;
import com.google.common.util.concurrent.MoreExecutors;
import com.vaadin.shared.Connector;
import com.vaadin.ui.VerticalLayout;
import com.hivemq.extension.sdk.api.ExtensionEntryPoint;
import com.hivemq.extension.sdk.api.services.cluster.messaging.ClusterMessageCallback;
import com.hivemq.extension.sdk.api.services.consumer.options.ModifiableConsumerOptions;
import com.hivemq.extension.sdk.api.services.exception.NoCallbackRegisteredException;
import com.hivemq.extension.sdk.api.services.exception.NodeNotReachableException;
import config.ConfigReader;
import context.ConsumerContext;
import events.client.ClientLifecycleListenerRegistry;
import extension.consumer.ConsumerOptionsImpl;
import extension.consumer.ConsumerRegistry;
import extension.messaging.ClusterMessagingServiceImpl;
import extension.messaging.ExtensionMessageCallbacks;
import message.Message;
import metrics.MetricNames;
import mqtt.message.Qos;
import netty.NettyLifecycle;
import org.eclipse.paho.client.mqttv3.MqttClient;
import org.eclipse.paho.client.mqttv3.persist.MemoryPersistence;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Nested;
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
import queue.TopicFilterValidator;

import javax.tools.JavaCompiler;
import javax.tools.ToolProvider;
import java.io.File;
import java.io.OutputStream;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.jar.JarEntry;
import java.util.jar.JarOutputStream;
import java.util.logging.Handler;
import java.util.logging.LogRecord;
import java.util.logging.Logger;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import static bootstrap.TestNodes.await;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * The example extension (compiled from its sources into each node's extensions folder) on two
 * nodes started as the node's start does: its view, its login, its lifecycle listener, its
 * consumer and its cluster message; then the rules of consumers and of an extension's removal.
 */
@Timeout(value = 180, unit = TimeUnit.SECONDS)
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class ExtensionTest {

    static Main node1;
    static Main node2;
    static String url;
    /** What the example extensions of both nodes log. */
    static final List<String> logged = new CopyOnWriteArrayList<>();
    /** Held, as the log manager keeps its loggers only weakly. */
    static final Logger exampleLog = Logger.getLogger("example.ExampleExtension");
    static final Handler handler = new Handler() {
        @Override
        public void publish(final LogRecord record) {
            logged.add(record.getMessage());
        }

        @Override
        public void flush() {
        }

        @Override
        public void close() {
        }
    };

    @BeforeAll
    static void start(@TempDir final Path folder) throws Exception {
        final Path extensions = buildExampleExtension(folder);
        exampleLog.addHandler(handler);
        final int[] ports = TestNodes.freePorts(3);
        final int[] cluster = {ports[0], ports[1]};
        final String extensionFolder = "extension.folder=" + extensions.toString().replace('\\', '/') + "\n";
        url = "http://127.0.0.1:" + ports[2] + "/";
        node1 = Main.start(TestNodes.folder(folder, "n1", ports[0], cluster, "<listeners><http><port>" + ports[2]
                + "</port><bind-address>127.0.0.1</bind-address></http></listeners><users><user><name>admin</name>"
                + "<password>d82494f05d6917ba02f7aaa29689ccb444bb73f20380876cb05d1f37537b7892</password></user></users>",
                extensionFolder));
        node2 = Main.start(TestNodes.folder(folder, "n2", ports[1], cluster, "<enabled>false</enabled>", extensionFolder));
        TestNodes.awaitJoined(node1, node2);
    }

    /**
     * Compiles the example extension's sources, as the build does, into a jar of its own folder.
     */
    private static Path buildExampleExtension(final Path parent) throws Exception {
        final Path sources = Path.of("example-extension/src/main");
        final Path classes = Files.createDirectories(parent.resolve("classes"));
        final JavaCompiler compiler = ToolProvider.getSystemJavaCompiler();
        final List<String> files;
        try (Stream<Path> walk = Files.walk(sources.resolve("java"))) {
            files = walk.filter(path -> path.toString().endsWith(".java")).map(Path::toString).toList();
        }
        // The extension's class path: the SDK stand-ins and Vaadin, wherever this run has them.
        final String classPath = Stream.of(ExtensionEntryPoint.class, VerticalLayout.class, Connector.class)
                .map(type -> Path.of(uri(type)).toString()).collect(Collectors.joining(File.pathSeparator));
        final List<String> arguments = new ArrayList<>(List.of("-proc:none", "-d", classes.toString(), "-cp", classPath));
        arguments.addAll(files);
        assertEquals(0, compiler.run(null, null, null, arguments.toArray(new String[0])));
        final Path extensions = Files.createDirectories(parent.resolve("extensions/example"));
        try (OutputStream out = Files.newOutputStream(extensions.resolve("example-extension.jar"));
             JarOutputStream jar = new JarOutputStream(out)) {
            for (final Path root : List.of(classes, sources.resolve("resources"))) {
                try (Stream<Path> walk = Files.walk(root)) {
                    for (final Path file : walk.filter(Files::isRegularFile).toList()) {
                        jar.putNextEntry(new JarEntry(root.relativize(file).toString().replace('\\', '/')));
                        jar.write(Files.readAllBytes(file));
                        jar.closeEntry();
                    }
                }
            }
        }
        return extensions.getParent();
    }

    private static URI uri(final Class<?> type) {
        try {
            return type.getProtectionDomain().getCodeSource().getLocation().toURI();
        } catch (final URISyntaxException e) {
            throw new IllegalStateException(e);
        }
    }

    @AfterAll
    static void stop() {
        node2.stop();
        node1.stop();
        exampleLog.removeHandler(handler);
    }

    static MqttClient connect(final Main node, final String clientId) throws Exception {
        final MqttClient client = new MqttClient("tcp://127.0.0.1:" + node.getNetwork().getInstance(NettyLifecycle.class).getPort(), clientId,
                new MemoryPersistence());
        client.connect();
        return client;
    }

    @Test
    @Order(1)
    void itsViewOpensForItsUserAndAWrongPasswordIsRefused() {
        final ChromeOptions options = new ChromeOptions();
        options.setBinary("/usr/bin/chromium");
        options.addArguments("--headless=new", "--no-sandbox", "--disable-gpu", "--disable-background-networking",
                "--disable-component-update", "--disable-sync", "--no-first-run", "--window-size=1400,900");
        final WebDriver browser = new ChromeDriver(new ChromeDriverService.Builder()
                .usingDriverExecutable(new File("/usr/bin/chromedriver")).build(), options);
        try {
            final WebDriverWait wait = new WebDriverWait(browser, Duration.ofSeconds(20));
            browser.get(url);
            wait.until(ExpectedConditions.visibilityOfElementLocated(By.cssSelector("input[type=text]"))).sendKeys("example");
            browser.findElement(By.cssSelector("input[type=password]")).sendKeys("wrong");
            browser.findElement(By.className("hmq-login-button")).click();
            assertEquals("Invalid username and password combination",
                    wait.until(ExpectedConditions.visibilityOfElementLocated(By.id("hmq-login-error"))).getText());

            browser.findElement(By.cssSelector("input[type=password]")).clear();
            browser.findElement(By.cssSelector("input[type=password]")).sendKeys("example");
            browser.findElement(By.className("hmq-login-button")).click();
            wait.until(ExpectedConditions.visibilityOfElementLocated(By.xpath("//*[@id='hmq-menu']//*[normalize-space(text())='Example']"))).click();
            wait.until(ExpectedConditions.visibilityOfElementLocated(By.xpath("//*[contains(@class,'hmq-title') and normalize-space(.)='Example extension']")));
            wait.until(ExpectedConditions.visibilityOfElementLocated(By.xpath("//*[normalize-space(text())='Hello from the example extension.']")));
        } finally {
            browser.quit();
        }
    }

    @Test
    @Order(2)
    void itsListenerSeesAClientConnectAndDisconnectAndItsConsumerReceivesWhatIsPublished() throws Exception {
        final MqttClient client = connect(node1, "ext-c1");
        await(() -> logged.contains("Example extension: client ext-c1 connected."));
        client.publish("example/a", "hello".getBytes(StandardCharsets.UTF_8), 1, false);
        await(() -> logged.contains("Example extension consumed on example/a: hello"));
        client.disconnect();
        client.close();
        await(() -> logged.contains("Example extension: client ext-c1 disconnected."));
    }

    @Test
    @Order(3)
    void itsClusterMessageReachesTheOtherNodesCallback() throws Exception {
        final MqttClient client = connect(node1, "ext-c2");
        client.publish("example/node/n2", "ping".getBytes(StandardCharsets.UTF_8), 1, false);
        await(() -> logged.contains("Example extension: node n1 says ping"));
        await(() -> logged.contains("Example extension: answer hello back"));
        client.disconnect();
        client.close();

        final ClusterMessagingServiceImpl unregistered = new ClusterMessagingServiceImpl("no-such-extension",
                node1.getInjector().getInstance(ClusterCommunicationService.class), node1.getInjector().getInstance(ExtensionMessageCallbacks.class));
        final ExecutionException none = assertThrows(ExecutionException.class, () -> unregistered.send("n2", new byte[]{1}).get(20, TimeUnit.SECONDS));
        assertInstanceOf(NoCallbackRegisteredException.class, none.getCause());
        final ExecutionException unreachable = assertThrows(ExecutionException.class, () -> unregistered.send("n9", new byte[]{1}).get(20, TimeUnit.SECONDS));
        assertInstanceOf(NodeNotReachableException.class, unreachable.getCause());
    }

    @Test
    @Order(4)
    void itsRemovalDropsWhatItRegistered() throws Exception {
        final ClientLifecycleListenerRegistry listeners = node1.getInjector().getInstance(ClientLifecycleListenerRegistry.class);
        final ExtensionClassLoader classLoader = (ExtensionClassLoader) listeners.getListeners().get("example").getClass().getClassLoader();
        final ExtensionManager manager = node1.getInjector().getInstance(ExtensionManager.class);
        final ControlCenterService2 controlCenter = node1.getInjector().getInstance(ControlCenterService2.class);
        assertFalse(controlCenter.getNotifications().isEmpty());

        manager.removeExtension(manager.getExtension(classLoader));

        assertTrue(listeners.getListeners().isEmpty());
        assertTrue(controlCenter.getNotifications().isEmpty());
        assertTrue(controlCenter.getPermissions().stream().noneMatch(permission -> permission.getId().equals("EXAMPLE_VIEW")));
        assertNull(node1.getInjector().getInstance(ExtensionMessageCallbacks.class).get("example"));
        final int before = logged.size();
        final MqttClient client = connect(node1, "ext-c3");
        client.publish("example/a", "after".getBytes(StandardCharsets.UTF_8), 1, false);
        client.disconnect();
        client.close();
        Thread.sleep(1000);
        assertEquals(before, logged.size());
    }

    /**
     * The rules of message consumers, on a registry of their own.
     */
    @Nested
    class Consumers {

        private final MetricRegistry metrics = new MetricRegistry();
        private final ConsumerRegistry registry = new ConsumerRegistry(new ConsumerContext(
                MoreExecutors.listeningDecorator(Executors.newSingleThreadScheduledExecutor())), metrics, new ConfigReader(), new ExtensionManager());

        @Test
        void topicFiltersAreValidatedAndMatched() {
            final ModifiableConsumerOptions options = new ConsumerOptionsImpl(ImmutableSet.of());
            for (final String invalid : new String[]{"", "a/#/b", "a/b#", "a+/b", "a/\u0000"}) {
                assertThrows(IllegalArgumentException.class, () -> options.addTopicFilter(invalid), invalid);
            }
            options.addTopicFilter("a/+/c").join();
            options.addTopicFilter("#").join();
            assertEquals(ImmutableSet.of("a/+/c", "#"), options.getTopicFilters());
            assertTrue(TopicFilterValidator.matches("a/+/c", "a/b/c"));
            assertTrue(TopicFilterValidator.matches("a/#", "a"));
            assertFalse(TopicFilterValidator.matches("a/+", "a/b/c"));
            assertFalse(TopicFilterValidator.matches("#", "$SYS/x"));
        }

        /**
         * The count of the counter of one consumer whose name ends so.
         */
        private long topicCount(final String suffix) {
            return metrics.getCounters((name, metric) -> name.endsWith(suffix)).values().stream().mapToLong(Counter::getCount).sum();
        }

        @Test
        void aConsumerIsCountedAndAnAsyncOneThatDoesNotResumeTimesOut() throws Exception {
            final List<String> consumed = new CopyOnWriteArrayList<>();
            registry.addConsumer("sync", (input, output) -> consumed.add(input.getPublish().getTopic())).addTopicFilter("s/#");
            registry.addConsumer("async", (input, output) -> output.async(Duration.ofMillis(200))).addTopicFilter("t/#");
            registry.deliver(new Message("s/1", Qos.AT_LEAST_ONCE, new byte[]{1}, false));
            registry.deliver(new Message("t/1", Qos.AT_LEAST_ONCE, new byte[]{1}, false));
            registry.deliver(new Message("u/1", Qos.AT_LEAST_ONCE, new byte[]{1}, false));
            await(() -> metrics.counter(MetricNames.CONSUMER_PROCESSED.getName()).getCount() == 2);
            assertEquals(List.of("s/1"), consumed);
            assertEquals(1, metrics.counter(MetricNames.CONSUMER_ASYNC_TIMED_OUT.getName()).getCount());
            assertEquals(1, topicCount("consumer.messages.async.timed-out.async.count"));
            assertEquals(1, topicCount("consumer.messages.processed.sync.count"));
        }

        @Test
        void anAsyncConsumerThatResumesIsNotTimedOut() throws Exception {
            registry.addConsumer("resumed", (input, output) -> output.async(Duration.ofSeconds(10)).resume()).addTopicFilter("r");
            registry.deliver(new Message("r", Qos.AT_MOST_ONCE, new byte[0], false));
            await(() -> metrics.counter(MetricNames.CONSUMER_PROCESSED.getName()).getCount() == 1);
            assertEquals(0, metrics.counter(MetricNames.CONSUMER_ASYNC_TIMED_OUT.getName()).getCount());
        }
    }

    /**
     * A callback set by an extension answers until the extension is removed.
     */
    @Test
    void aCallbackGoesWithItsExtension() throws Exception {
        final ExtensionManager manager = new ExtensionManager();
        final ExtensionMessageCallbacks callbacks = new ExtensionMessageCallbacks(manager);
        final ExtensionClassLoader classLoader = new ExtensionClassLoader(new URL[0], getClass().getClassLoader());
        final Extension extension = new Extension("x", classLoader, null);
        manager.addExtension(extension);
        final ClusterMessageCallback callback = (sender, message) -> message;
        callbacks.set("x", callback);
        assertEquals(callback, callbacks.get("x"));
        manager.removeExtension(extension);
        assertNull(callbacks.get("x"));
    }
}
