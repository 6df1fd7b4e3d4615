/*
 * Shares one two-node cluster between its two tests. The first writes a file of PART_SIZE plus 100
 * bytes into node 2's trace folder and a one-byte file of the same name on node 1. It then uses
 * node 1's TraceRecordings to list every node, read node 2's file in parts, clean up, and delete
 * the name on every node. The second adds names to node 1's registry, replicates them, and checks
 * that node 2 holds them.
 */
package trace;

import app.replication2.ReplicationService;
import com.google.common.collect.ImmutableList;
import files.FileListing;
import files.ListingStatus;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;
import org.junit.jupiter.api.io.TempDir;
import registry.NodeRegistry;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;

import static org.junit.jupiter.api.Assertions.*;
import static bootstrap.TestNodes.get;

/**
 * A recording in node 2's trace folder is listed and read in parts on node 1 and deleted on every
 * node; the items that a node broadcasts reach every node.
 */
@Timeout(value = 180, unit = TimeUnit.SECONDS)
class TraceRecordingsTest {

    static TwoNodes nodes;

    @BeforeAll
    static void start(@TempDir final Path folder) throws Exception {
        nodes = new TwoNodes(folder);
    }

    @AfterAll
    static void stop() {
        nodes.stop();
    }

    @Test
    void aRecordingOfNode2IsListedAndReadOnNode1AndDeletedEverywhere() throws Exception {
        // PART_SIZE plus 100 bytes splits into two parts: part 0 of PART_SIZE bytes and part 1 of
        // the remaining 100.
        final byte[] content = new byte[TraceChunks.PART_SIZE + 100];
        Arrays.fill(content, (byte) 'x');
        final Path onNode2 = Files.createDirectories(nodes.dataFolder("n2").resolve(TraceFolder.DIRECTORY)).resolve("rec.trace");
        Files.write(onNode2, content);
        // The same name on node 1 shows that delete removes the file on every node, not only on
        // the one that was read.
        final Path onNode1 = Files.createDirectories(nodes.dataFolder("n1").resolve(TraceFolder.DIRECTORY)).resolve("rec.trace");
        Files.write(onNode1, new byte[]{1});

        final TraceRecordings recordings = get(nodes.node1, TraceRecordings.class);
        final List<FileListing> listings = recordings.list().get(10, TimeUnit.SECONDS);
        final FileListing node2 = listings.stream().filter(listing -> listing.getNode().equals("n2")).findFirst().orElseThrow();
        assertEquals(ListingStatus.OK, node2.getStatus());
        // A listing maps each file name to its size in bytes.
        assertEquals(Long.valueOf(content.length), node2.getFiles().get("rec.trace"));
        assertTrue(listings.stream().anyMatch(listing -> listing.getNode().equals("n1") && listing.getFiles().containsKey("rec.trace")));

        assertEquals(TraceChunks.PART_SIZE, recordings.readPart("n2", "rec.trace", 0).get(10, TimeUnit.SECONDS).length);
        assertEquals(100, recordings.readPart("n2", "rec.trace", 1).get(10, TimeUnit.SECONDS).length);
        assertTrue(recordings.cleanUp("n2", "rec.trace").get(10, TimeUnit.SECONDS));
        // A name that does not exist completes with null rather than failing the future.
        assertNull(recordings.readPart("n2", "no-such.trace", 0).get(10, TimeUnit.SECONDS));

        recordings.delete("rec.trace").get(10, TimeUnit.SECONDS);
        assertFalse(Files.exists(onNode2));
        assertFalse(Files.exists(onNode1));
        // Each node held only rec.trace, so after the delete every listing is empty.
        assertTrue(recordings.list().get(10, TimeUnit.SECONDS).stream().allMatch(listing -> listing.getFiles().isEmpty()));
    }

    @Test
    void broadcastItemsReachEveryNode() throws Exception {
        get(nodes.node1, NodeRegistry.class).addNames(ImmutableList.of("item-1", "item-2"));
        get(nodes.node1, ReplicationService.class).replicateAll().get(10, TimeUnit.SECONDS);
        // The replication future is awaited first, so node 2 is checked only after it has
        // completed.
        assertTrue(get(nodes.node2, NodeRegistry.class).getNames().containsAll(ImmutableList.of("item-1", "item-2")));
    }
}
