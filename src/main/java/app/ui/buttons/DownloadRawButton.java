/*
 * Button that lets the browser save a given byte array as a file under the given name, through a
 * Vaadin FileDownloader.
 */
package app.ui.buttons;

import com.vaadin.server.FileDownloader;
import com.vaadin.server.FontAwesome;
import com.vaadin.server.StreamResource;
import com.vaadin.ui.Button;

import java.io.ByteArrayInputStream;

public class DownloadRawButton extends Button {

    private final String fileName;

    public DownloadRawButton(String fileName, byte[] bytes) {
        super("Download as raw file");
        // Must be assigned before createResource runs, because that method reads this field for
        // the file name.
        this.fileName = fileName;

        StreamResource streamResource = createResource(bytes);
        FileDownloader downloader = new FileDownloader(streamResource);
        downloader.extend(this);

        setStyleName("hmq-content-button");
        setIcon(FontAwesome.DOWNLOAD);
    }

    private StreamResource createResource(byte[] bytes) {
        // A new stream is opened for each request, so every download starts from the first byte.
        return new StreamResource(() -> new ByteArrayInputStream(bytes), fileName);
    }

}
