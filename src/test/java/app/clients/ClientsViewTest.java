/*
 * Runs end-to-end tests against a whole node, started once for the class from a temporary folder.
 * Before each test, a real MQTT client connects with a persistent session and a subscription, and
 * headless Chromium logs into the Control Center. The tests drive the clients list and the client
 * detail page in the browser and check the effects on the MQTT side, such as deliveries or a
 * closed connection. The browser and the client are closed after each test, and the node after all
 * of them.
 */
package app.clients;

import bootstrap.Main;
import com.google.common.io.BaseEncoding;
import netty.NettyLifecycle;
import org.eclipse.paho.client.mqttv3.IMqttDeliveryToken;
import org.eclipse.paho.client.mqttv3.MqttCallback;
import org.eclipse.paho.client.mqttv3.MqttClient;
import org.eclipse.paho.client.mqttv3.MqttConnectOptions;
import org.eclipse.paho.client.mqttv3.MqttMessage;
import org.eclipse.paho.client.mqttv3.persist.MemoryPersistence;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Nested;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.openqa.selenium.By;
import org.openqa.selenium.Keys;
import org.openqa.selenium.WebDriver;
import org.openqa.selenium.WebElement;
import org.openqa.selenium.chrome.ChromeDriver;
import org.openqa.selenium.chrome.ChromeDriverService;
import org.openqa.selenium.chrome.ChromeOptions;
import org.openqa.selenium.support.ui.ExpectedConditions;
import org.openqa.selenium.support.ui.WebDriverWait;
import topic.TopicValidator;

import java.io.File;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * The clients list and the client detail page of a node started as {@link Main} does, in headless
 * Chromium, with real MQTT clients connected.
 */
class ClientsViewTest {

    private static Main node;
    private static String url;
    private static String mqtt;
    private WebDriver browser;
    private MqttClient client;
    private final BlockingQueue<String> received = new LinkedBlockingQueue<>();

    @BeforeAll
    static void start(@TempDir final Path folder) throws Exception {
        // Binding port 0 lets the system choose a free port; the socket is closed again and the
        // port number goes to the node's HTTP listener.
        final int port;
        try (ServerSocket socket = new ServerSocket(0)) {
            port = socket.getLocalPort();
        }
        // Puts the Control Center's HTTP listener on loopback with a single user; the tests log in
        // with the name and password "admin".
        Files.writeString(folder.resolve("config.xml"), "<node><control-center><listeners><http>"
                + "<port>" + port + "</port><bind-address>127.0.0.1</bind-address></http></listeners>"
                + "<users><user><name>admin</name>"
                + "<password>d82494f05d6917ba02f7aaa29689ccb444bb73f20380876cb05d1f37537b7892</password>"
                + "</user></users></control-center></node>");
        // mqtt.port=0 lets the node choose its MQTT port, which is read back from NettyLifecycle
        // after start.
        Files.writeString(folder.resolve("node.properties"), "cluster.node-id=cvtest\nmqtt.port=0\ndata.folder="
                + folder.resolve("data").toString().replace('\\', '/') + "\n");
        node = Main.start(folder);
        url = "http://127.0.0.1:" + port + "/";
        mqtt = "tcp://127.0.0.1:" + node.getNetwork().getInstance(NettyLifecycle.class).getPort();
    }

    @AfterAll
    static void stop() {
        node.stop();
    }

    @BeforeEach
    void open() throws Exception {
        // A fixed client id is what the detail pages look up. Because the session is not clean,
        // the node keeps the session after the disconnect test closes the connection, so the page
        // can show it as disconnected.
        client = new MqttClient(mqtt, "viewed-1", new MemoryPersistence());
        client.setCallback(new MqttCallback() {
            @Override
            public void connectionLost(final Throwable cause) {
            }

            @Override
            public void messageArrived(final String topic, final MqttMessage message) {
                // Each delivery is queued as "topic payload", so a test can poll for an exact
                // string with a timeout.
                received.add(topic + " " + new String(message.getPayload(), StandardCharsets.UTF_8));
            }

            @Override
            public void deliveryComplete(final IMqttDeliveryToken token) {
            }
        });
        final MqttConnectOptions options = new MqttConnectOptions();
        options.setCleanSession(false);
        options.setUserName("alice");
        options.setPassword("secret".toCharArray());
        client.connect(options);
        client.subscribe("a/b", 1);
        final ChromeOptions chrome = new ChromeOptions();
        // The browser and the driver are expected at these fixed paths.
        chrome.setBinary("/usr/bin/chromium");
        chrome.addArguments("--headless=new", "--no-sandbox", "--disable-gpu", "--disable-background-networking",
                "--disable-component-update", "--disable-sync", "--no-first-run", "--window-size=1400,1000");
        browser = new ChromeDriver(new ChromeDriverService.Builder()
                .usingDriverExecutable(new File("/usr/bin/chromedriver")).build(), chrome);
        browser.get(url);
        waitFor(By.cssSelector("input[type=text]")).sendKeys("admin");
        browser.findElement(By.cssSelector("input[type=password]")).sendKeys("admin");
        browser.findElement(By.className("hmq-login-button")).click();
        // Waiting for the menu confirms that the login succeeded before the test begins.
        waitFor(By.id("hmq-menu"));
    }

    @AfterEach
    void close() throws Exception {
        browser.quit();
        // The disconnect test may already have closed the connection, and Paho throws on
        // disconnecting a client that is not connected.
        if (client.isConnected()) {
            client.disconnect();
        }
        client.close();
    }

    private WebElement waitFor(final By by) {
        return new WebDriverWait(browser, Duration.ofSeconds(20)).until(ExpectedConditions.visibilityOfElementLocated(by));
    }

    private void waitForGone(final By by) {
        new WebDriverWait(browser, Duration.ofSeconds(20)).until(ExpectedConditions.invisibilityOfElementLocated(by));
    }

    /**
     * Matches an element whose own text, trimmed and with inner spaces collapsed, equals the text;
     * the text goes into the XPath between apostrophes, so it must contain none.
     */
    private static By text(final String text) {
        return By.xpath("//*[normalize-space(text())='" + text + "']");
    }

    /**
     * Goes from the caption span to its nearest ancestor with the v-button class, so the click
     * lands on the button element itself.
     */
    private static By button(final String caption) {
        return By.xpath("//span[@class='v-button-caption' and normalize-space(.)='" + caption
                + "']/ancestor::*[contains(concat(' ', @class, ' '), ' v-button ')][1]");
    }

    private void openDetail() {
        // The detail page takes the client id in the URL fragment as URL-safe Base64 of its UTF-8
        // bytes; "Connected Node" shows that the page has loaded.
        browser.get(url + "#!ClientDetail/" + BaseEncoding.base64Url().encode("viewed-1".getBytes(StandardCharsets.UTF_8)));
        waitFor(text("Connected Node"));
    }

    private void publish(final String topic, final String payload) throws Exception {
        // A separate client id keeps the publisher from taking over the subscriber's session.
        try (MqttClient publisher = new MqttClient(mqtt, "publisher-1", new MemoryPersistence())) {
            publisher.connect();
            publisher.publish(topic, payload.getBytes(StandardCharsets.UTF_8), 1, false);
            publisher.disconnect();
        }
    }

    @Test
    void listShowsTheClientAfterARefreshAndFiltersIt() {
        browser.get(url + "#!Clients");
        waitFor(button("Refresh Snapshot")).click();
        waitFor(By.linkText("viewed-1"));
        final WebElement filter = waitFor(By.id("clientId-filter"));
        // TAB moves the focus out of the field, which applies the filter; later a part of the id,
        // "view", is enough to match the client again.
        filter.sendKeys("nobody", Keys.TAB);
        waitForGone(By.linkText("viewed-1"));
        // The field is looked up again after the list is redrawn, because the element found
        // earlier may no longer be attached.
        final WebElement again = waitFor(By.id("clientId-filter"));
        again.clear();
        again.sendKeys("view", Keys.TAB);
        waitFor(By.linkText("viewed-1")).click();
        waitFor(text("Connected Node"));
    }

    @Test
    void detailShowsTheNodeConnectionAndSubscription() {
        openDetail();
        waitFor(text("cvtest"));
        waitFor(text("alice"));
        waitFor(text("a/b"));
        waitFor(text("******"));
        assertTrue(browser.findElements(text("secret")).isEmpty());
    }

    @Test
    void addingAndRemovingASubscriptionChangesWhatTheClientReceives() throws Exception {
        openDetail();
        browser.findElement(By.cssSelector("input[placeholder=Topic]")).sendKeys("t/1");
        browser.findElement(button("Add Subscription")).click();
        waitFor(text("t/1"));
        publish("t/1", "one");
        assertEquals("t/1 one", received.poll(10, TimeUnit.SECONDS));

        // The second icon-only button on the page is taken as the subscription's remove button, so
        // this depends on the order of the page's buttons; the dialog then confirms with
        // Unsubscribe.
        browser.findElements(By.className("hmq-content-button-icon-only")).get(1).click();
        waitFor(button("Unsubscribe")).click();
        waitForGone(text("t/1"));
        publish("t/1", "two");
        // Once the client has unsubscribed, no message may arrive within two seconds.
        assertNull(received.poll(2, TimeUnit.SECONDS));
    }

    @Test
    void disconnectingFromThePageClosesTheConnection() throws Exception {
        openDetail();
        browser.findElement(button("Disconnect")).click();
        waitFor(By.className("v-window"));
        // The confirmation window holds a second button with the same caption, which is the second
        // match on the page.
        browser.findElements(button("Disconnect")).get(1).click();
        // Polls up to 100 times at 100 ms, about ten seconds, for the client to see the connection
        // closed.
        for (int i = 0; i < 100 && client.isConnected(); i++) {
            Thread.sleep(100);
        }
        assertFalse(client.isConnected());
        waitFor(text("Disconnected Since"));
    }

    @Test
    void anUnknownClientIdShowsThePagesMessage() {
        browser.get(url + "#!ClientDetail/" + BaseEncoding.base64Url().encode("nobody".getBytes(StandardCharsets.UTF_8)));
        waitFor(text("No node knows a session of the client with this id."));
    }

    @Nested
    class Rules {

        @Test
        void topicFiltersOfSubscriptions() {
            // A + or # filling a whole level is valid, # is valid only as the last level, and an
            // empty filter is invalid.
            assertTrue(TopicValidator.isValid("a/+/#"));
            assertFalse(TopicValidator.isValid(""));
            assertFalse(TopicValidator.isValid("a/#/b"));
            assertFalse(TopicValidator.isValid("a+/b"));
        }
    }
}
