/*
 * An immutable value holding one backup's timestamp, compressed size, name and path. Every field
 * is final and set only in the constructor, and the getters return the stored values as they are.
 */
package ui.admin.backup;

import annotation.NotNull2;

public class BackupFile {

    private final long timestamp;
    private final long compressedSize;
    @NotNull2
    private final String name, path;

    /**
     * Name and path are declared non-null; the two long values are not checked in any way.
     */
    public BackupFile(final long timestamp, final long compressedSize, @NotNull2 final String name, @NotNull2 final String path) {
        this.timestamp = timestamp;
        this.compressedSize = compressedSize;
        this.name = name;
        this.path = path;
    }

    public long getTimestamp() {
        return timestamp;
    }

    public long getCompressedSize() {
        return compressedSize;
    }

    @NotNull2
    public String getName() {
        return name;
    }

    @NotNull2
    public String getPath() {
        return path;
    }
}
