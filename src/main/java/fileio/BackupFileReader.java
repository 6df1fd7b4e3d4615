package fileio;

import exceptions.FileReadException;

import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.Arrays;

/**
 * Reads a backup file in chunks of a fixed size.
 */
public final class BackupFileReader {

    private BackupFileReader() {
    }

    /**
     * @return the bytes of the chunk with the index, fewer for the last one and none past the end.
     */
    public static byte[] read(final String path, final int chunkIndex, final int chunkSize) throws FileReadException {
        try (RandomAccessFile file = new RandomAccessFile(path, "r")) {
            final long start = (long) chunkIndex * chunkSize;
            if (start >= file.length()) {
                return new byte[0];
            }
            final byte[] bytes = new byte[(int) Math.min(chunkSize, file.length() - start)];
            file.seek(start);
            final int read = file.read(bytes);
            return read == bytes.length ? bytes : Arrays.copyOf(bytes, Math.max(read, 0));
        } catch (final IOException e) {
            throw new FileReadException("Could not read " + path, e);
        }
    }
}
