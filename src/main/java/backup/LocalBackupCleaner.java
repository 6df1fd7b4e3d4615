/*
 * Packs an export's files inside a folder under the export directory, named from the export's
 * timestamp in yyyyMMdd-HHmmss form. zip stores every regular file in that folder that does not
 * end in .backup, under its relative path, into node.NAME.backup, and then removes the subfolders.
 * deleteLocalBackup merges every node.NAME.backup in the same folder into FOLDER.backup, prefixing
 * each entry with NAME/ and deleting each node file once it is copied. Both methods derive the
 * folder from the timestamp in the same way.
 */
package backup;

import app.controlcenter.UiUtils;
import javax.inject.Singleton;
import config.ClusterConfiguration;
import org.apache.commons.io.FileUtils;
import stats.ConnectionStats;

import javax.inject.Inject;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.format.DateTimeFormatter;
import java.util.List;
import java.util.stream.Collectors;
import java.util.stream.Stream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

/**
 * Packs the files of an export: each node zips its own XML files into node.NAME.backup, and the
 * coordinator merges the node files into one backup, each node's files under its name.
 */
@Singleton
public class LocalBackupCleaner {

    private final ConnectionStats connectionStats;
    private final String nodeName;

    @Inject
    public LocalBackupCleaner(final ConnectionStats connectionStats, final ClusterConfiguration clusterConfiguration) {
        this.connectionStats = connectionStats;
        // The node id becomes NAME in node.NAME.backup, and deleteLocalBackup later reads it back
        // from the file name to use as the entry prefix.
        this.nodeName = clusterConfiguration.getNodeId();
    }

    /**
     * Zips this node's export files of the export into node.NAME.backup and deletes them.
     *
     * @return the size of the zip in bytes.
     */
    public long zip(final long timestamp) throws IOException {
        final File directory = directory(timestamp);
        final File zip = new File(directory, "node." + nodeName + ".backup");
        final Path root = directory.toPath();
        final List<Path> files;
        try (Stream<Path> walk = Files.walk(root)) {
            // Leaving out .backup files keeps an earlier node zip or merged backup from being
            // packed into the new zip. Sorting makes the entry order the same on every run.
            files = walk.filter(Files::isRegularFile).filter(path -> !path.getFileName().toString().endsWith(".backup"))
                    .sorted().collect(Collectors.toList());
        }
        try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(zip))) {
            for (final Path file : files) {
                // Entry names always use forward slashes: sub\a.xml on Windows becomes sub/a.xml.
                out.putNextEntry(new ZipEntry(root.relativize(file).toString().replace(File.separatorChar, '/')));
                Files.copy(file, out);
                out.closeEntry();
            }
        }
        // Only subfolders are deleted, after the zip is closed; files directly in the folder stay
        // beside the zip.
        for (final File child : directory.listFiles(File::isDirectory)) {
            FileUtils.deleteDirectory(child);
        }
        // The length is read after the try block has closed the stream, so it counts the finished
        // zip.
        return zip.length();
    }

    /**
     * Merges the node files of the export into one backup file and deletes them.
     */
    public void deleteLocalBackup(final long timestamp) throws IOException {
        final File directory = directory(timestamp);
        // Only names of the form node.NAME.backup match. The merged file is named after the
        // timestamp folder, so it does not start with node. and is not picked up.
        final File[] nodeFiles = directory.listFiles((dir, name) -> name.startsWith("node.") && name.endsWith(".backup"));
        final File backup = new File(directory, directory.getName() + ".backup");
        try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(backup))) {
            // If the folder cannot be listed, the null result is treated as no node files, and an
            // empty merged backup is still written.
            for (final File nodeFile : nodeFiles == null ? new File[0] : nodeFiles) {
                // Strips the prefix and the suffix, so node.n1.backup gives n1.
                final String node = nodeFile.getName().substring("node.".length(), nodeFile.getName().length() - ".backup".length());
                try (InputStream in = new FileInputStream(nodeFile); ZipInputStream zipIn = new ZipInputStream(in)) {
                    for (ZipEntry entry = zipIn.getNextEntry(); entry != null; entry = zipIn.getNextEntry()) {
                        out.putNextEntry(new ZipEntry(node + "/" + entry.getName()));
                        // transferTo copies only the current entry, because ZipInputStream reports
                        // end of input at each entry's end.
                        zipIn.transferTo(out);
                        out.closeEntry();
                    }
                }
                // A node file is deleted only after all its entries have been copied. An exception
                // leaves that file in place and ends the merge.
                FileUtils.forceDelete(nodeFile);
            }
        }
    }

    private File directory(final long timestamp) {
        // The same timestamp always maps to the same folder name, which is what lets the two
        // methods find each other's files.
        return new File(connectionStats.getExportDirectory(),
                UiUtils.toLocalDateTime(timestamp).format(DateTimeFormatter.ofPattern("yyyyMMdd-HHmmss")));
    }
}
