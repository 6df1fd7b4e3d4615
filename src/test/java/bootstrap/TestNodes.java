package bootstrap;

import cluster.ClusterConfig;

import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * Nodes of a test cluster on 127.0.0.1, each started from a configuration folder as {@link Main}
 * starts a node: TCP transport on a free port, static discovery of the others, MQTT on a free port.
 */
public final class TestNodes {

    private TestNodes() {
    }

    public static int[] freePorts(final int count) throws IOException {
        final int[] ports = new int[count];
        final List<ServerSocket> sockets = new ArrayList<>();
        try {
            for (int i = 0; i < count; i++) {
                final ServerSocket socket = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"));
                sockets.add(socket);
                ports[i] = socket.getLocalPort();
            }
        } finally {
            for (final ServerSocket socket : sockets) {
                socket.close();
            }
        }
        return ports;
    }

    /**
     * Writes the configuration folder of a node.
     *
     * @param controlCenter the content of its {@code <control-center>}.
     * @param properties    more lines of its node.properties.
     */
    public static Path folder(final Path parent, final String id, final int port, final int[] clusterPorts,
                              final String controlCenter, final String properties) throws IOException {
        final Path folder = Files.createDirectories(parent.resolve(id));
        final StringBuilder discovery = new StringBuilder();
        for (final int node : clusterPorts) {
            discovery.append("<node><host>127.0.0.1</host><port>").append(node).append("</port></node>");
        }
        Files.writeString(folder.resolve("config.xml"), "<node><control-center>" + controlCenter + "</control-center>"
                + "<cluster><transport><tcp><bind-address>127.0.0.1</bind-address><bind-port>" + port + "</bind-port></tcp></transport>"
                + "<discovery><static>" + discovery + "</static></discovery></cluster></node>");
        Files.writeString(folder.resolve("node.properties"), "cluster.node-id=" + id + "\nmqtt.port=0\ndata.folder="
                + folder.resolve("data").toString().replace('\\', '/') + "\n" + properties);
        return folder;
    }

    /**
     * Starts nodes n1 and n2 without a Control Center and waits until both have joined.
     */
    public static Main[] startTwo(final Path parent) throws Exception {
        final int[] ports = freePorts(2);
        final Main node1 = Main.start(folder(parent, "n1", ports[0], ports, "<enabled>false</enabled>", ""));
        final Main node2 = Main.start(folder(parent, "n2", ports[1], ports, "<enabled>false</enabled>", ""));
        awaitJoined(node1, node2);
        return new Main[]{node1, node2};
    }

    public static void awaitJoined(final Main node1, final Main node2) throws InterruptedException {
        await(() -> get(node1, ClusterConfig.class).getNodeIds().size() == 2 && get(node2, ClusterConfig.class).getNodeIds().size() == 2);
    }

    public static <T> T get(final Main node, final Class<T> type) {
        return node.getInjector().getInstance(type);
    }

    /**
     * Waits at most 20 seconds for the condition.
     */
    public static void await(final BooleanSupplier condition) throws InterruptedException {
        final long end = System.currentTimeMillis() + 20_000;
        while (!condition.getAsBoolean() && System.currentTimeMillis() < end) {
            Thread.sleep(50);
        }
        assertTrue(condition.getAsBoolean());
    }
}
