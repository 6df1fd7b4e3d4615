package trace;

import com.hivemq.bootstrap.ioc.lazysingleton.LazySingleton;

import javax.inject.Inject;
import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The recordings being read by other nodes: a recording is copied to a temporary chunk when its
 * first part is asked for, so that it reads the same to its end, and the chunk is deleted when the
 * reader cleans it up.
 */
@LazySingleton
public class TraceChunks {

    /**
     * The size of a part of a chunk, in bytes.
     */
    public static final int PART_SIZE = 64 * 1024;

    private final TraceFolder folder;
    private final Map<String, Path> chunks = new ConcurrentHashMap<>();

    @Inject
    public TraceChunks(final TraceFolder folder) {
        this.folder = folder;
    }

    /**
     * @param index the part, or null for the whole chunk.
     * @return the bytes read, empty past the end; null if there is no such recording.
     */
    public byte[] read(final String chunkId, final Integer index) throws IOException {
        final Path chunk = chunk(chunkId);
        if (chunk == null) {
            return null;
        }
        if (index == null) {
            return Files.readAllBytes(chunk);
        }
        try (RandomAccessFile file = new RandomAccessFile(chunk.toFile(), "r")) {
            final long start = (long) index * PART_SIZE;
            final byte[] part = new byte[(int) Math.max(0, Math.min(PART_SIZE, file.length() - start))];
            file.seek(Math.min(start, file.length()));
            file.readFully(part);
            return part;
        }
    }

    /**
     * @return whether there was a chunk to delete.
     */
    public boolean cleanUp(final String chunkId) throws IOException {
        final Path chunk = chunks.remove(chunkId);
        return chunk != null && Files.deleteIfExists(chunk);
    }

    private Path chunk(final String chunkId) throws IOException {
        final Path existing = chunks.get(chunkId);
        if (existing != null) {
            return existing;
        }
        final File recording = folder.recording(chunkId);
        if (recording == null || !recording.isFile()) {
            return null;
        }
        final Path copy = Files.createTempFile("trace-chunk-", ".tmp");
        try {
            Files.copy(recording.toPath(), copy, StandardCopyOption.REPLACE_EXISTING);
        } catch (final IOException | RuntimeException e) {
            Files.deleteIfExists(copy);
            throw e;
        }
        final Path previous = chunks.putIfAbsent(chunkId, copy);
        if (previous != null) {
            Files.deleteIfExists(copy);
            return previous;
        }
        return copy;
    }
}
