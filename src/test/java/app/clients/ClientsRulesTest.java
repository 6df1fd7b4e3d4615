/*
 * Tests the rules of the clients list and the client detail page by building the program's classes
 * directly, with no running node. Each test gets a new Xodus entity store in a temporary folder,
 * opened before the test and closed after it. A client service runs over that store with a direct
 * executor. Two helpers read what the UI would show: a dynamic proxy that answers every permission
 * check with a fixed value, and a walk that collects label texts and button captions.
 * Package-private panels and private view steps are reached by reflection.
 */
package app.clients;

import app.clients.ui.ClientsView;
import app.controlcenter.ContentLoader;
import app.controlcenter2.ControlCenterService2;
import app.packet.HeaderBar;
import app.packet.Pagination;
import app.packet.SnapshotTimestampLabel;
import client.model.ClientConnectionInfo;
import client.model.ClientDetailSessionWrapper;
import client.model.ClientDetails;
import client.model.ClientInfo;
import client.model.ClientServiceProviderImpl;
import client.model.ClientSession;
import client.model.ClientStore;
import com.google.common.collect.ImmutableList;
import com.google.common.util.concurrent.ListeningExecutorService;
import com.google.common.util.concurrent.MoreExecutors;
import com.vaadin.shared.data.sort.SortDirection;
import com.vaadin.ui.Button;
import com.vaadin.ui.Component;
import com.vaadin.ui.HasComponents;
import com.vaadin.ui.Label;
import com.vaadin.ui.UI;
import com.vaadin.ui.VerticalLayout;
import config.ConfigReader;
import controlcenter.listener.client.SnapshotRefreshClickListener;
import data.DataService;
import jetbrains.exodus.entitystore.PersistentEntityStores;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Nested;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import stats.ConnectionStats;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * The rules of the clients list and the client detail page, through the program's own classes
 * without a node: paging bounds and sort order over the Xodus store, the disk-space refusal of
 * "Refresh Snapshot", and the fields masked without permission.
 */
class ClientsRulesTest {

    /**
     * A direct executor runs each task on the thread that submits it, so whatever the service and
     * the view schedule is done when the call returns, and the tests never wait.
     */
    private static final ListeningExecutorService DIRECT = MoreExecutors.newDirectExecutorService();

    @TempDir
    Path folder;
    private DataService data;
    private ClientServiceProviderImpl clients;

    @BeforeEach
    void openStore() {
        data = new DataService(PersistentEntityStores.newInstance(folder.resolve("store").toFile()));
        clients = new ClientServiceProviderImpl(new ClientStore(data), DIRECT, null);
    }

    @AfterEach
    void closeStore() {
        data.close();
    }

    /** A permission service that grants every permission or none. */
    private static ControlCenterService2 permissions(final boolean granted) {
        // Every call to hasPermission, whatever its arguments, returns the fixed answer; any other
        // method throws, so a test fails if the code under test uses more of the service.
        return (ControlCenterService2) Proxy.newProxyInstance(ClientsRulesTest.class.getClassLoader(),
                new Class<?>[]{ControlCenterService2.class}, (proxy, method, args) -> {
                    if (method.getName().equals("hasPermission")) {
                        return granted;
                    }
                    throw new UnsupportedOperationException(method.getName());
                });
    }

    /** The texts of the labels and the captions of the buttons in the component, in order. */
    private static List<String> texts(final Component component) {
        final List<String> texts = new ArrayList<>();
        // Collects depth-first, each component's own text before its children's texts. A value
        // label therefore directly follows its caption label, which the detail test relies on when
        // it indexes one past a caption.
        if (component instanceof Label) {
            texts.add(((Label) component).getValue());
        } else if (component instanceof Button) {
            texts.add(((Button) component).getCaption());
        }
        if (component instanceof HasComponents) {
            ((HasComponents) component).forEach(child -> texts.addAll(texts(child)));
        }
        return texts;
    }

    /** Builds a package-private panel of app.clients.ui as the client detail view does. */
    private static Component panel(final String name, final ClientDetails details, final boolean granted) throws Exception {
        // The context is built with a null UI, and the panel is built with its first declared
        // constructor, taking the details, the context, the permission proxy and the string
        // "viewer"; this relies on the panel having that one constructor.
        final Constructor<?> context = Class.forName("app.clients.ui.ViewContext").getDeclaredConstructor(UI.class);
        context.setAccessible(true);
        final Constructor<?> panel = Class.forName("app.clients.ui." + name).getDeclaredConstructors()[0];
        panel.setAccessible(true);
        return (Component) panel.newInstance(details, context.newInstance((UI) null), permissions(granted), "viewer");
    }

    /**
     * Returns the client ids of one page, with no filter.
     */
    private List<String> ids(final int page, final int size, final String field, final SortDirection direction) {
        return clients.getClients(page, size, field, direction, null).stream().map(ClientInfo::getClientId)
                .collect(Collectors.toList());
    }

    @Nested
    class ClientList {

        @Test
        void pagesStayInBoundsAndSortByEachDirection() {
            assertEquals(0, clients.getClientCount(null));
            new ClientStore(data).setClients(Set.of(
                    new ClientInfo("c3", true, "n1", "carol", "10.0.0.3"),
                    new ClientInfo("c1", false, "n2", "dave", "10.0.0.1"),
                    new ClientInfo("c5", true, "n1", "alice", "10.0.0.5"),
                    new ClientInfo("c2", true, "n2", "erin", "10.0.0.2"),
                    new ClientInfo("c4", false, "n1", "bob", null)));

            assertEquals(5, clients.getClientCount(null));
            // With the ids sorted c1 to c5, pages of size 2 are [c1, c2], [c3, c4] and [c5]; page
            // 3 starts past the end and gives an empty list, not an error, and size 0 gives an
            // empty page.
            assertEquals(List.of("c1", "c2"), ids(0, 2, "Client ID", SortDirection.ASCENDING));
            assertEquals(List.of("c3", "c4"), ids(1, 2, "Client ID", SortDirection.ASCENDING));
            assertEquals(List.of("c5"), ids(2, 2, "Client ID", SortDirection.ASCENDING));
            assertEquals(List.of(), ids(3, 2, "Client ID", SortDirection.ASCENDING));
            assertEquals(List.of(), ids(0, 0, "Client ID", SortDirection.ASCENDING));
            assertEquals(List.of("c5", "c4", "c3"), ids(0, 3, "Client ID", SortDirection.DESCENDING));
            // Sorting by the Username column follows the usernames given above, which puts c5
            // first and c2 last.
            assertEquals(List.of("c5", "c4", "c3", "c1", "c2"), ids(0, 10, "Username", SortDirection.ASCENDING));
            // A null field and direction still return all five clients, in an order the test does
            // not check.
            assertEquals(5, ids(0, 10, null, null).size());

            // Filter keys are column captions: two clients are disconnected, and "No" for
            // Connection Status matches exactly those two.
            assertEquals(2, clients.getClientCount(Map.of("Connection Status", "No")));
            // An empty IP Address value does not narrow the result: c4, whose address is null, is
            // still returned next to c1.
            assertEquals(List.of("c1", "c4"), clients.getClients(0, 10, "Client ID", SortDirection.ASCENDING,
                    Map.of("Connection Status", "No", "IP Address", "")).stream()
                    .map(ClientInfo::getClientId).collect(Collectors.toList()));
        }
    }

    @Nested
    class RefreshSnapshot {

        @Test
        void isRefusedWithoutTheMinimumDiskSpace() throws Exception {
            // A minimum of Long.MAX_VALUE bytes cannot be met by any disk, so the refresh must be
            // refused; the data folder is written with forward slashes.
            final Path properties = Files.writeString(folder.resolve("node.properties"),
                    "control-center.clients.persistence.min.disk.space=" + Long.MAX_VALUE + "\ndata.folder="
                            + folder.toString().replace('\\', '/') + "\n");
            final ConfigReader config = new ConfigReader(properties);
            final ClientsView view = new ClientsView(new HeaderBar(), new ContentLoader(), DIRECT, DIRECT,
                    permissions(true), new Pagination(permissions(true), clients), new SnapshotTimestampLabel(),
                    new ConnectionStats(config), config) {
            };
            // The view is never entered, so its private content layout is set by reflection before
            // the footer, help panel and top panel are built.
            final Field content = ClientsView.class.getDeclaredField("contentLayout");
            content.setAccessible(true);
            content.set(view, new VerticalLayout());
            view.createFooter();
            for (final String step : List.of("initHelpPanel", "createTopPanel")) {
                final Method method = ClientsView.class.getDeclaredMethod(step);
                method.setAccessible(true);
                method.invoke(view);
            }

            // Clicking twice checks that a repeated refusal still leaves exactly one message in
            // the layout.
            final SnapshotRefreshClickListener refresh = new SnapshotRefreshClickListener(view, DIRECT);
            refresh.buttonClick(null);
            refresh.buttonClick(null);

            // Besides showing only the disk-space message, the layout stays visible, the loading
            // progress stays disabled, and the service still reports that it needs a reload, since
            // no snapshot was taken.
            assertEquals(List.of("Not enough disk space available to store temporary data about client information!"),
                    texts(view.getContentLayout()));
            assertTrue(view.getContentLayout().isVisible());
            assertFalse(view.getLoadingProgress().isEnabled());
            assertTrue(clients.needsReload());
        }
    }

    @Nested
    class DetailFields {

        @Test
        void areMaskedWithoutPermission() throws Exception {
            final ClientSession session = new ClientSession("c1", true, "node1", 0, 0, 0, "alice", "10.0.0.1")
                    .withConnectionInfo(new ClientConnectionInfo("10.0.0.1", true, "alice", "secret", "MQTT 5",
                            60, "0.0.0.0", 1883));
            final ClientDetails details =
                    new ClientDetails(new ClientDetailSessionWrapper(session, null, ImmutableList.of()), session);

            // Without permission, the value after each of these captions is eight asterisks, none
            // of the real values appears anywhere, and the client info panel leaves out the Proxy
            // Protocol row entirely.
            final List<String> masked = texts(panel("ConnectionInfoPanel", details, false));
            assertEquals("********", masked.get(masked.indexOf("Client IP") + 1));
            assertEquals("********", masked.get(masked.indexOf("Username") + 1));
            assertEquals("********", masked.get(masked.indexOf("Password") + 1));
            assertFalse(masked.contains("10.0.0.1") || masked.contains("alice") || masked.contains("secret"));
            assertFalse(texts(panel("ClientInfoPanel", details, false)).contains("Proxy Protocol"));

            // With permission, the IP and username are shown in plain text, while the password is
            // shown as six asterisks followed by the "(show password)" caption and its real value
            // still appears nowhere.
            final List<String> shown = texts(panel("ConnectionInfoPanel", details, true));
            assertEquals("10.0.0.1", shown.get(shown.indexOf("Client IP") + 1));
            assertEquals("alice", shown.get(shown.indexOf("Username") + 1));
            assertEquals(List.of("******", "(show password)"),
                    shown.subList(shown.indexOf("Password") + 1, shown.indexOf("Password") + 3));
            assertFalse(shown.contains("secret"));
            assertTrue(texts(panel("ClientInfoPanel", details, true)).contains("Proxy Protocol"));
        }
    }
}
