package trace;

import com.hivemq.bootstrap.ioc.lazysingleton.LazySingleton;
import stats.ConnectionStats;

import javax.inject.Inject;
import java.io.File;
import java.nio.file.Path;

/**
 * The folder in this node's data folder that holds its trace recordings.
 */
@LazySingleton
public class TraceFolder {

    /**
     * The folder's name in the data folder of every node.
     */
    public static final String DIRECTORY = "trace-recordings";
    /**
     * The recordings are the files whose names do not start with a dot.
     */
    public static final String PATTERN = "[^.].*";

    private final Path dataFolder;

    @Inject
    public TraceFolder(final ConnectionStats connectionStats) {
        this.dataFolder = connectionStats.getDataFolder().toPath().toAbsolutePath().normalize();
    }

    /**
     * @return the directory named in the data folder, or null for a name that leads out of it.
     */
    public File directory(final String directory) {
        final Path resolved = dataFolder.resolve(directory).normalize();
        return resolved.startsWith(dataFolder) && !resolved.equals(dataFolder) ? resolved.toFile() : null;
    }

    /**
     * @return the recording of that name, or null for a name that is not a plain file name.
     */
    public File recording(final String name) {
        if (name.isEmpty() || name.contains("/") || name.contains("\\") || name.equals(".") || name.equals("..")) {
            return null;
        }
        return new File(directory(DIRECTORY), name);
    }
}
