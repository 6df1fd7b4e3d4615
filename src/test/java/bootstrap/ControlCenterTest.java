/*
 * Starts one node from a temporary folder, with its Control Center listening on a free local port
 * and one configured user, and checks it from outside. One test fetches the login page and theme
 * stylesheet over plain HTTP. Each browser test gets a fresh headless Chromium through Selenium,
 * quit afterwards, and drives login, menu navigation, an unknown view and logout. The last test
 * calls RegistrationRegistry directly.
 */
package bootstrap;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.openqa.selenium.By;
import org.openqa.selenium.WebDriver;
import org.openqa.selenium.WebElement;
import org.openqa.selenium.chrome.ChromeDriver;
import org.openqa.selenium.chrome.ChromeDriverService;
import org.openqa.selenium.chrome.ChromeOptions;
import org.openqa.selenium.support.ui.ExpectedConditions;
import org.openqa.selenium.support.ui.WebDriverWait;
import ui.scope.RegistrationRegistry;

import java.io.File;
import java.net.ServerSocket;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;

import static org.junit.jupiter.api.Assertions.*;

/**
 * Starts a node as {@link Main} does and uses its Control Center in headless Chromium.
 */
class ControlCenterTest {

    private static Main node;
    private static String url;
    private WebDriver browser;

    /**
     * Binds port 0 so the system picks a free port, then releases it for the Control Center
     * listener to take.
     */
    static int freePort() throws Exception {
        try (ServerSocket socket = new ServerSocket(0)) {
            return socket.getLocalPort();
        }
    }

    @BeforeAll
    static void start(@org.junit.jupiter.api.io.TempDir final Path folder) throws Exception {
        final int port = freePort();
        Files.writeString(folder.resolve("config.xml"), "<node><control-center><listeners><http>"
                + "<port>" + port + "</port><bind-address>127.0.0.1</bind-address></http></listeners>"
                + "<users><user><name>admin</name>"
                // SHA-256 of "adminadmin": user admin, password admin
                + "<password>d82494f05d6917ba02f7aaa29689ccb444bb73f20380876cb05d1f37537b7892</password>"
                + "</user></users></control-center></node>");
        // A backslash is an escape character in a properties file and would be dropped from a
        // Windows path, so backslashes become forward slashes. mqtt.port=0 lets the system choose
        // the MQTT port.
        Files.writeString(folder.resolve("node.properties"), "cluster.node-id=cctest\nmqtt.port=0\ndata.folder="
                + folder.resolve("data").toString().replace('\\', '/') + "\n");
        node = Main.start(folder);
        url = "http://127.0.0.1:" + port + "/";
    }

    @AfterAll
    static void stop() {
        node.stop();
    }

    @BeforeEach
    void openBrowser() {
        final ChromeOptions options = new ChromeOptions();
        // The browser and driver binaries come from fixed system paths, and the fixed window size
        // keeps the layout the same across runs.
        options.setBinary("/usr/bin/chromium");
        options.addArguments("--headless=new", "--no-sandbox", "--disable-gpu", "--disable-background-networking",
                "--disable-component-update", "--disable-sync", "--no-first-run", "--window-size=1400,900");
        browser = new ChromeDriver(new ChromeDriverService.Builder()
                .usingDriverExecutable(new File("/usr/bin/chromedriver")).build(), options);
    }

    @AfterEach
    void closeBrowser() {
        browser.quit();
    }

    /**
     * Waits up to 20 seconds until the element is visible, not merely present, and returns it; a
     * timeout fails the test.
     */
    private WebElement waitFor(final By by) {
        return new WebDriverWait(browser, Duration.ofSeconds(20)).until(ExpectedConditions.visibilityOfElementLocated(by));
    }

    private void logIn(final String user, final String password) {
        browser.get(url);
        waitFor(By.cssSelector("input[type=text]")).sendKeys(user);
        browser.findElement(By.cssSelector("input[type=password]")).sendKeys(password);
        browser.findElement(By.className("hmq-login-button")).click();
    }

    private void waitForTitle(final String text) {
        // Matches an element with the title class whose text, with whitespace collapsed, equals
        // text exactly.
        waitFor(By.xpath("//*[contains(@class,'hmq-title') and normalize-space(.)='" + text + "']"));
    }

    @Test
    void servesTheLoginPageWithItsTheme() throws Exception {
        final HttpClient http = HttpClient.newHttpClient();
        final HttpResponse<String> page = http.send(HttpRequest.newBuilder(URI.create(url)).build(), HttpResponse.BodyHandlers.ofString());
        assertEquals(200, page.statusCode());
        // The page body must name the charts widgetset, and the theme stylesheet must be served
        // with status 200.
        assertTrue(page.body().contains("com.vaadin.addon.charts.Widgetset"));
        assertEquals(200, http.send(HttpRequest.newBuilder(URI.create(url + "VAADIN/themes/hivemq/styles.css")).build(),
                HttpResponse.BodyHandlers.discarding()).statusCode());
    }

    @Test
    void wrongPasswordIsRefused() {
        logIn("admin", "wrong");
        assertEquals("Invalid username and password combination", waitFor(By.id("hmq-login-error")).getText());
        assertTrue(browser.findElements(By.id("hmq-menu")).isEmpty());
    }

    @Test
    void userLogsInFindsEachViewAndLogsOut() {
        logIn("admin", "admin");
        waitFor(By.id("hmq-menu"));
        waitFor(By.id("hmq-header"));
        // Each menu entry is clicked in turn, and its view must show a title equal to the entry's
        // label.
        for (final String entry : new String[]{"License", "Clients", "Trace Recordings", "Dropped Messages", "Backup", "Dashboard"}) {
            browser.findElement(By.xpath("//*[@id='hmq-menu']//*[normalize-space(text())='" + entry + "']")).click();
            waitForTitle(entry);
        }
        // An unknown view fragment, once the page is reloaded, shows the content error element
        // instead of a view.
        browser.get(url + "#!no-such-view");
        browser.navigate().refresh();
        waitFor(By.className("hmq-content-error"));

        // Logging out brings back the password field of the login form.
        browser.findElement(By.className("hmq-logout-button")).click();
        waitFor(By.cssSelector("input[type=password]"));
    }

    @Test
    void aSessionRegistrationRemovedAtLogoutOrTimeoutLeavesNoEntry() {
        // A one-element array lets the lambda record that it ran. Removing the registration must
        // run it and leave no entry under its key.
        final boolean[] removed = {false};
        RegistrationRegistry.putRegistration("ended-session", () -> removed[0] = true);
        RegistrationRegistry.getRegistration("ended-session").remove();
        assertTrue(removed[0]);
        assertNull(RegistrationRegistry.getRegistration("ended-session"));
    }
}
