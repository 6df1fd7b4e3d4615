/*
 * Checks how configuration values are layered and how the node id is chosen. A value from the
 * built-in defaults can be replaced by a node properties file, and a system property replaces
 * both. An unknown key is an error. Without a node id, a random eight-character id is made on each
 * construction.
 */
package config;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.nio.file.Files;
import java.nio.file.Path;

import static org.junit.jupiter.api.Assertions.*;

class ConfigReaderTest {

    @AfterEach
    void clear() {
        // Removes the property set by the first test so that its value of 16 cannot leak into
        // later readers.
        System.clearProperty("persistence.bucket.count");
    }

    @Test
    void nodeFileOverridesDefaultsAndSystemPropertiesOverrideBoth(@TempDir final Path dir) throws Exception {
        // With no file and no property, the built-in default of 64 applies.
        assertEquals(64, new ConfigReader().getInt("persistence.bucket.count"));

        final Path node = dir.resolve("node.properties");
        Files.writeString(node, "persistence.bucket.count=8\ncluster.node-id=node1\n");
        final ConfigReader fromFile = new ConfigReader(node);
        assertEquals(8, fromFile.getInt("persistence.bucket.count"));
        assertEquals("node1", new ClusterConfiguration(fromFile).getNodeId());

        System.setProperty("persistence.bucket.count", "16");
        // A fresh reader is needed here, because the property is only seen when a reader is built
        // after it is set: 16 beats the file's 8.
        assertEquals(16, new ConfigReader(node).getInt("persistence.bucket.count"));
    }

    @Test
    void unsetKeyIsAnErrorAndEmptyNodeIdIsReplacedByARandomShortOne() {
        final ConfigReader reader = new ConfigReader();
        assertThrows(IllegalArgumentException.class, () -> reader.getInt("no.such.key"));
        final String id = new ClusterConfiguration(reader).getNodeId();
        assertEquals(8, id.length());
        // Two configurations built from the same reader get different ids, so the id is generated
        // per construction rather than stored in the reader.
        assertNotEquals(id, new ClusterConfiguration(reader).getNodeId());
    }
}
