package trace;

import bootstrap.Main;
import cluster.ClusterConfig;

import java.net.InetAddress;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.function.BooleanSupplier;

import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * Two nodes of one cluster on 127.0.0.1, started as the node's start does, with their data folders
 * in a temporary folder.
 */
final class TwoNodes {

    final Main node1;
    final Main node2;
    final Path folder;

    TwoNodes(final Path folder) throws Exception {
        this.folder = folder;
        final int[] ports = new int[2];
        try (ServerSocket a = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"));
             ServerSocket b = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"))) {
            ports[0] = a.getLocalPort();
            ports[1] = b.getLocalPort();
        }
        node1 = Main.start(node("n1", ports[0], ports));
        node2 = Main.start(node("n2", ports[1], ports));
        await(() -> get(node1, ClusterConfig.class).getNodeIds().size() == 2 && get(node2, ClusterConfig.class).getNodeIds().size() == 2);
    }

    private Path node(final String id, final int port, final int[] ports) throws Exception {
        final Path nodeFolder = Files.createDirectories(folder.resolve(id));
        Files.writeString(nodeFolder.resolve("config.xml"), "<node><control-center><enabled>false</enabled></control-center>"
                + "<cluster><transport><tcp><bind-address>127.0.0.1</bind-address><bind-port>" + port + "</bind-port></tcp></transport>"
                + "<discovery><static><node><host>127.0.0.1</host><port>" + ports[0] + "</port></node>"
                + "<node><host>127.0.0.1</host><port>" + ports[1] + "</port></node></static></discovery></cluster></node>");
        Files.writeString(nodeFolder.resolve("node.properties"), "cluster.node-id=" + id + "\nmqtt.port=0\ndata.folder="
                + dataFolder(id).toString().replace('\\', '/') + "\n");
        return nodeFolder;
    }

    Path dataFolder(final String id) {
        return folder.resolve(id).resolve("data");
    }

    void stop() {
        node2.stop();
        node1.stop();
    }

    static <T> T get(final Main node, final Class<T> type) {
        return node.getInjector().getInstance(type);
    }

    static void await(final BooleanSupplier condition) throws InterruptedException {
        final long end = System.currentTimeMillis() + 20_000;
        while (!condition.getAsBoolean() && System.currentTimeMillis() < end) {
            Thread.sleep(50);
        }
        assertTrue(condition.getAsBoolean());
    }
}
