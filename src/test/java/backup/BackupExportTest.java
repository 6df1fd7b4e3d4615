/*
 * Runs backup exports end to end on nodes n1 and n2, started once for the class from a temporary
 * folder, plus short-lived single nodes where a test needs its own configuration. Clients connect
 * with persistent sessions, so subscriptions and queued messages outlive their connections and end
 * up in the export. Exports start on n1's BackupManager, and results are read by unzipping the
 * file found in ConnectionStats' export directory and searching its text. Tests share both nodes,
 * so a test that changes the node list, a stored version or the exporting flag puts it back.
 */
package backup;

import bootstrap.Main;
import bootstrap.TestNodes;
import cluster.ClusterConfig;
import config.ConfigReader;
import dataexport.ExportResult;
import netty.NettyLifecycle;
import org.eclipse.paho.client.mqttv3.MqttClient;
import org.eclipse.paho.client.mqttv3.MqttConnectOptions;
import org.eclipse.paho.client.mqttv3.persist.MemoryPersistence;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;
import org.junit.jupiter.api.io.TempDir;
import persistence.retained.ClusterService;
import stats.ConnectionStats;
import ui.admin.backup.BackupFile;

import java.io.File;
import java.io.FileInputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import static bootstrap.TestNodes.await;
import static bootstrap.TestNodes.get;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * Two nodes started as the node's start does, with data made by real MQTT clients: an export of
 * the cluster yields one backup whose XML holds the data of both nodes, the list shows it on its
 * node, the other node's downloader copies it, and delete removes it; then the rules that refuse or
 * fail an export: one already running, low disk space, a node whose part does not come, a node too old;
 * and the retained messages whose last read comes back empty still end their XML.
 */
@Timeout(value = 180, unit = TimeUnit.SECONDS)
class BackupExportTest {

    /**
     * Both nodes are shared by every test, and stop closes n2 before n1.
     */
    static Main node1;
    static Main node2;

    @BeforeAll
    static void start(@TempDir final Path folder) throws Exception {
        final Main[] nodes = TestNodes.startTwo(folder);
        node1 = nodes[0];
        node2 = nodes[1];
    }

    @AfterAll
    static void stop() {
        node2.stop();
        node1.stop();
    }

    /**
     * mqtt.port is 0 in the test configuration, so the real port is read from the running
     * listener. cleanSession false keeps the session, its subscriptions and its queued messages
     * after disconnect.
     */
    static MqttClient connect(final Main node, final String clientId) throws Exception {
        final MqttClient client = new MqttClient("tcp://127.0.0.1:" + node.getNetwork().getInstance(NettyLifecycle.class).getPort(),
                clientId, new MemoryPersistence());
        final MqttConnectOptions options = new MqttConnectOptions();
        options.setCleanSession(false);
        client.connect(options);
        return client;
    }

    /**
     * @return the text of every XML file in the zip.
     */
    static String xmlOf(final File zip) throws Exception {
        // Each entry adds its name, a newline and then its bytes as UTF-8 to one string that the
        // assertions search.
        final StringBuilder text = new StringBuilder();
        try (ZipInputStream in = new ZipInputStream(new FileInputStream(zip))) {
            for (ZipEntry entry = in.getNextEntry(); entry != null; entry = in.getNextEntry()) {
                text.append(entry.getName()).append('\n').append(new String(in.readAllBytes(), StandardCharsets.UTF_8));
            }
        }
        return text.toString();
    }

    @Test
    void an_export_yields_one_backup_that_is_listed_and_deleted() throws Exception {
        // keeper subscribes on n1 and then disconnects, so the non-retained publish on
        // backup/queued is queued for its stored session. sharer stays connected on n2 with a
        // shared subscription.
        final MqttClient keeper = connect(node1, "keeper");
        keeper.subscribe("backup/queued", 1);
        final MqttClient sharer = connect(node2, "sharer");
        sharer.subscribe("$share/group/backup/shared", 1);
        keeper.disconnect();
        final MqttClient publisher = connect(node2, "publisher");
        publisher.publish("backup/retained", "kept".getBytes(StandardCharsets.UTF_8), 1, true);
        publisher.publish("backup/queued", "waiting".getBytes(StandardCharsets.UTF_8), 1, false);
        publisher.disconnect();
        // Gives the nodes a second to store the publishes before the export reads them.
        Thread.sleep(1000);

        final BackupManager manager = get(node1, BackupManager.class);
        final ExportResult result = manager.startExport().get(60, TimeUnit.SECONDS);
        assertEquals(Level.FINISHED, result.getStatus());

        // The export leaves one folder with one .backup file whose name does not start with node.
        // Its XML must hold n1's keeper session and n2's sharer, retained message and queued
        // payload.
        final File[] folders = get(node1, ConnectionStats.class).getExportDirectory().listFiles(File::isDirectory);
        assertEquals(1, folders.length);
        final File[] backups = folders[0].listFiles((dir, name) -> name.endsWith(".backup"));
        assertEquals(1, backups.length);
        assertFalse(backups[0].getName().startsWith("node."));
        final String xml = xmlOf(backups[0]);
        assertTrue(xml.contains("<topic>backup/retained</topic>"), xml);
        assertTrue(xml.contains("client-id=\"keeper\""), xml);
        assertTrue(xml.contains("<topic>backup/queued</topic>"), xml);
        assertTrue(xml.contains("client-id=\"sharer\""), xml);
        assertTrue(xml.contains("<topic>$share/group/backup/shared</topic>"), xml);
        // Queued payloads are written Base64-encoded inside <message>, so "waiting" is compared in
        // that form.
        assertTrue(xml.contains("<message>" + java.util.Base64.getEncoder().encodeToString("waiting".getBytes(StandardCharsets.UTF_8))), xml);

        // The listing reports the backup under node id n1, with the file name as its path and the
        // file length as its compressed size.
        final List<BackupFile> listed = manager.listClusterBackups().get(20, TimeUnit.SECONDS);
        assertEquals(1, listed.size());
        assertEquals("n1", listed.get(0).getName());
        assertEquals(backups[0].getName(), listed.get(0).getPath());
        assertEquals(backups[0].length(), listed.get(0).getCompressedSize());

        // n2's downloader copies n1's file under the key download, and Files.mismatch returns -1
        // only when both files hold identical bytes. Cleanup with the same key deletes the copy.
        final String copy = get(node2, BackupDownloader.class).prepareBackup(listed.get(0), "download").get(20, TimeUnit.SECONDS);
        assertEquals(-1L, Files.mismatch(backups[0].toPath(), Path.of(copy)));
        get(node2, BackupDownloader.class).cleanupBackup("download", true);
        assertFalse(new File(copy).exists());

        // A delete issued from n2 by timestamp and node id removes the file on n1 and leaves the
        // cluster listing empty.
        assertTrue(get(node2, BackupManager.class).deleteBackupOnNode(listed.get(0).getTimestamp(), "n1").get(20, TimeUnit.SECONDS));
        assertFalse(backups[0].exists());
        assertTrue(manager.listClusterBackups().get(20, TimeUnit.SECONDS).isEmpty());
        sharer.disconnect();
    }

    @Test
    void an_export_is_refused_while_one_runs_on_low_disk_space_without_a_node_part_and_when_a_node_is_too_old(
            @TempDir final Path folder) throws Exception {
        final BackupManager manager = get(node1, BackupManager.class);
        // With the flag set, startExport answers ALREADY_RUNNING. The flag is cleared at once so
        // later exports are not refused.
        manager.exporting.set(true);
        assertEquals(Level.ALREADY_RUNNING, manager.startExport().get(10, TimeUnit.SECONDS).getStatus());
        manager.exporting.set(false);

        final ClusterService versions = get(node1, ClusterService.class);
        // A stored version of 4.1.0 for n2 aborts the export. Storing n2's real version afterwards
        // restores what the other tests expect, and the abort leaves no backup in progress.
        versions.storeVersion("n2", "4.1.0");
        assertEquals(Level.ABORTED_BY_MIN_VERSION, manager.startExport().get(20, TimeUnit.SECONDS).getStatus());
        versions.storeVersion("n2", get(node2, ConnectionStats.class).getVersion());
        assertFalse(manager.isBackupInProgress());

        // a node of the cluster whose part never comes: the export fails instead of hanging or succeeding
        final ClusterConfig cluster = get(node1, ClusterConfig.class);
        // n3 is listed as a member but no node runs under that id. The failure's cause must name
        // n3, and the finally block restores the two-node list even when an assertion fails.
        cluster.setNodeIds(List.of("n1", "n2", "n3"));
        try {
            final ExecutionException failure = assertThrows(ExecutionException.class, () -> manager.startExport().get(30, TimeUnit.SECONDS));
            assertTrue(failure.getCause().getMessage().contains("n3"), failure.getCause().toString());
        } finally {
            cluster.setNodeIds(List.of("n1", "n2"));
        }
        // After the failure the in-progress flag must clear, and neither node may keep an export
        // folder.
        await(() -> !manager.isBackupInProgress());
        await(() -> get(node1, ConnectionStats.class).getExportDirectory().listFiles(File::isDirectory).length == 0
                && get(node2, ConnectionStats.class).getExportDirectory().listFiles(File::isDirectory).length == 0);

        // a node whose free space is under data-backup.disk-space.threshold refuses the export
        final int[] port = TestNodes.freePorts(1);
        // n9 runs alone, with discovery listing only its own port. A threshold of Long.MAX_VALUE
        // puts any real free space below it.
        final Main full = Main.start(TestNodes.folder(folder, "n9", port[0], port, "<enabled>false</enabled>",
                "data-backup.disk-space.threshold=" + Long.MAX_VALUE + "\n"));
        try {
            final BackupManager refusing = get(full, BackupManager.class);
            assertEquals(Level.ABORTED_BY_DISK_SPACE, refusing.startExport().get(10, TimeUnit.SECONDS).getStatus());
            assertFalse(refusing.isBackupInProgress());
        } finally {
            full.stop();
        }
    }

    @Test
    void retained_messages_that_fill_one_read_exactly_are_exported_as_whole_xml(@TempDir final Path folder) throws Exception {
        final int[] port = TestNodes.freePorts(1);
        final Main single = Main.start(TestNodes.folder(folder, "n8", port[0], port, "<enabled>false</enabled>", ""));
        try {
            // as many topics as one read takes, none in the last bucket: the read after them is empty and ends the export
            final ConfigReader config = get(single, ConfigReader.class);
            final int buckets = config.getInt("persistence.bucket.count");
            final MqttClient publisher = connect(single, "retainer");
            int published = 0;
            for (int i = 0; published < config.getInt("persistence.retained.batched.read.count"); i++) {
                final String topic = "backup/r" + i;
                // floorMod keeps negative hashes in range. With 4 buckets, a hash of -7 gives 1
                // and the topic is kept, while a hash of 3 gives 3, the last bucket, and the topic
                // is skipped. The loop ends when published reaches one read's batch size.
                if (Math.floorMod(topic.hashCode(), buckets) != buckets - 1) {
                    publisher.publish(topic, "kept".getBytes(StandardCharsets.UTF_8), 1, true);
                    published++;
                }
            }
            publisher.disconnect();

            assertEquals(Level.FINISHED, get(single, BackupManager.class).startExport().get(60, TimeUnit.SECONDS).getStatus());
            final File[] folders = get(single, ConnectionStats.class).getExportDirectory().listFiles(File::isDirectory);
            final String xml = xmlOf(folders[0].listFiles((dir, name) -> name.endsWith(".backup"))[0]);
            // Splitting on the topic prefix gives one more piece than there are occurrences, so n
            // topics give n+1 pieces. The closing </retained-messages> tag shows that the empty
            // final read still ended the XML.
            assertEquals(published, xml.split("<topic>backup/r").length - 1, xml);
            assertTrue(xml.contains("</retained-messages>"), xml);
        } finally {
            single.stop();
        }
    }
}
