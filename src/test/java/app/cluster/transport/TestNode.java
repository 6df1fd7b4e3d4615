package app.cluster.transport;

import app.core.CoreModule;
import com.codahale.metrics.MetricRegistry;
import com.google.inject.AbstractModule;
import com.google.inject.Guice;
import com.google.inject.Injector;
import com.google.inject.Module;
import com.hivemq.configuration.entity.NodeEntity;
import config.ConfigReader;
import shutdown.ShutdownHooks;

import javax.xml.bind.JAXB;
import java.io.IOException;
import java.io.StringReader;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import static org.junit.jupiter.api.Assertions.assertEquals;

/**
 * A node of a test cluster in this JVM, started as the node's start does: its XML configuration
 * read with JAXB, its settings from a node.properties, the cluster module in its injector and the
 * cluster start.
 */
final class TestNode implements AutoCloseable {

    final String id;
    final Injector injector;

    private TestNode(final String id, final Injector injector) {
        this.id = id;
        this.injector = injector;
    }

    /**
     * @param nodeXml the content of {@code <node>}.
     */
    static TestNode start(final String id, final String nodeXml, final Module... modules) throws Exception {
        final Injector injector = injector(id, nodeXml, modules);
        injector.getInstance(ClusterStart.class).start();
        return new TestNode(id, injector);
    }

    /**
     * The injector of a node whose cluster is not started.
     */
    static Injector injector(final String id, final String nodeXml, final Module... modules) throws Exception {
        final Path folder = Files.createTempDirectory("node-" + id);
        final Path properties = folder.resolve("node.properties");
        Files.writeString(properties, "cluster.node-id=" + id + "\ncluster.request-timeout=1500\n");
        final NodeEntity nodeEntity = JAXB.unmarshal(new StringReader("<node>" + nodeXml + "</node>"), NodeEntity.class);
        final ConfigReader configReader = new ConfigReader(properties);
        final List<Module> all = new ArrayList<>(List.of(new CoreModule(), new ClusterModule(nodeEntity.getCluster()),
                new AbstractModule() {
                    @Override
                    protected void configure() {
                        bind(ConfigReader.class).toInstance(configReader);
                        bind(MetricRegistry.class).toInstance(new MetricRegistry());
                    }
                }));
        all.addAll(List.of(modules));
        return Guice.createInjector(all);
    }

    /**
     * A {@code <cluster>} section: TCP on 127.0.0.1 at the port, static discovery of the given ports.
     */
    static String cluster(final int port, final String tls, final int... nodes) {
        final StringBuilder discovery = new StringBuilder();
        for (final int node : nodes) {
            discovery.append("<node><host>127.0.0.1</host><port>").append(node).append("</port></node>");
        }
        return "<cluster><transport><tcp><bind-address>127.0.0.1</bind-address><bind-port>" + port + "</bind-port>" + tls
                + "</tcp></transport><discovery><static>" + discovery + "</static></discovery>"
                + "<failure-detection><heartbeat><interval>1000</interval><timeout>4000</timeout></heartbeat></failure-detection>"
                + "</cluster>";
    }

    static int[] freePorts(final int count) throws IOException {
        final int[] ports = new int[count];
        final List<ServerSocket> sockets = new ArrayList<>();
        for (int i = 0; i < count; i++) {
            final ServerSocket socket = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"));
            sockets.add(socket);
            ports[i] = socket.getLocalPort();
        }
        for (final ServerSocket socket : sockets) {
            socket.close();
        }
        return ports;
    }

    ClusterCommunicationService service() {
        return injector.getInstance(ClusterCommunicationService.class);
    }

    <T> T get(final Class<T> type) {
        return injector.getInstance(type);
    }

    /**
     * Waits at most 30 seconds for a view of that many members.
     */
    void awaitMembers(final int members) throws InterruptedException {
        final long end = System.currentTimeMillis() + 30_000;
        while (service().getMemberNames().size() != members && System.currentTimeMillis() < end) {
            Thread.sleep(100);
        }
        assertEquals(members, service().getMemberNames().size(), id + " sees " + service().getMemberNames());
    }

    /**
     * Stops as the node's stop does: its shutdown hooks, then the cluster.
     */
    @Override
    public void close() {
        injector.getInstance(ShutdownHooks.class).runHooks();
        injector.getInstance(ClusterStart.class).stop();
    }
}
