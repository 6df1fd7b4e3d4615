package trace;

import bootstrap.Main;
import bootstrap.TestNodes;

import java.nio.file.Path;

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
        final Main[] nodes = TestNodes.startTwo(folder);
        node1 = nodes[0];
        node2 = nodes[1];
    }

    Path dataFolder(final String id) {
        return folder.resolve(id).resolve("data");
    }

    void stop() {
        node2.stop();
        node1.stop();
    }
}
