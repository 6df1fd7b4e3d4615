package dataexport;

/**
 * One chunk of a backup file, empty past the end of the file.
 */
public class FileContent {

    private final byte[] content;

    public FileContent(final byte[] content) {
        this.content = content;
    }

    public byte[] getContent() {
        return content;
    }
}
