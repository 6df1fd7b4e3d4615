/*
 * Serves a file from disk as a browser download, where the path can change after the component is
 * created. A private helper owns the path and builds the StreamResource that FileDownloader
 * serves, and the setters write into that same helper. The file is opened only when the client
 * requests the "dl" connector path. handleConnectorRequest prepares the stream while holding the
 * session lock, writes it after unlocking, and calls the optional listener around the download.
 */
package app.controlcenter;

import annotation.NotNull;
import annotation.Nullable;

import com.vaadin.server.ConnectorResource;
import com.vaadin.server.DownloadStream;
import com.vaadin.server.FileDownloader;
import com.vaadin.server.Resource;
import com.vaadin.server.StreamResource;
import com.vaadin.server.VaadinRequest;
import com.vaadin.server.VaadinResponse;
import com.vaadin.server.VaadinSession;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * A {@link com.vaadin.server.FileDownloader} whose file path can be set after creation.
 * The file is opened from disk only when the browser requests the download.
 */
public class DynamicFileDownloader extends FileDownloader
{
    private static final Logger LOG = LoggerFactory.getLogger(DynamicFileDownloader.class);
    @NotNull
    private final FileResourceUtil fileResourceUtil;
    @Nullable
    private DownloadListener listener;

    /**
     * Assigning to the parameter inside the super call lets the resource and the field use one
     * helper, since no statement may run before super.
     */
    private DynamicFileDownloader(@Nullable FileResourceUtil fileResourceUtil) {
        // the same helper instance backs both the download resource and the path setters
        super(fileResourceUtil == null
                ? (fileResourceUtil = new FileResourceUtil()).createResource()
                : fileResourceUtil.createResource());
        this.fileResourceUtil = fileResourceUtil;
    }

    /**
     * downloads file from provided path to client browser
     */
    public DynamicFileDownloader() {
        this(null);
    }

    public void setListener(@NotNull final DownloadListener downloadListener) {
        this.listener = downloadListener;
    }

    private void notifyStart() {
        if (null != listener) {
            listener.onStart();
        }
    }

    private void notifyFinish() {
        if (null != listener) {
            listener.onFinish();
        }
    }


    @Nullable
    public String getFilePath() {
        return this.fileResourceUtil.getPath();
    }


    public void setFilePath(@NotNull final String filePath) {
        this.fileResourceUtil.setPath(filePath);
    }


    @Override
    public boolean handleConnectorRequest(
            @NotNull final VaadinRequest request,
            @NotNull final VaadinResponse response,
            @NotNull final String path) throws IOException {

        // Only handles "dl" or "dl/…" paths; for example "dl/report.csv" matches, while "download"
        // returns false so other handlers can run.
        if (!path.matches("dl(/.*)?")) {
            return false;
        }
        final VaadinSession session = getSession();
        // Stream preparation touches session-bound connector state, so it runs under the lock. The
        // lock is released in the finally block before writing, so a slow download does not keep
        // the session locked.
        session.lock();
        // onStart runs before the resource check; the early false return and any exception skip
        // onFinish.
        notifyStart();
        final DownloadStream stream;
        try {
            final Resource fileDownloadResource = getFileDownloadResource();
            if (!(fileDownloadResource instanceof ConnectorResource)) {
                return false;
            }
            stream = ((ConnectorResource) fileDownloadResource).getStream();
            if (stream.getParameter("Content-Disposition") == null) {
                // Adds an attachment disposition only when none is set. For example, file name
                // "report.csv" gives attachment; filename="report.csv".
                stream.setParameter("Content-Disposition", "attachment; filename=\"" +
                        stream.getFileName() + "\"");
            }
            if (isOverrideContentType()) {
                stream.setContentType("application/octet-stream;charset=UTF-8");
            }
        } finally {
            session.unlock();
        }
        // Writing happens outside the lock; onFinish follows only when writing returns without
        // throwing.
        stream.writeResponse(request, response);
        notifyFinish();
        return true;
    }


    /**
     * Holds the path of the file to download and creates the stream resource
     * that reads this file.
     */
    private static class FileResourceUtil
    {
        @Nullable
        private String path;
        /**
         * Starts empty and keeps its last value when a later path does not name an existing
         * regular file.
         */
        @NotNull
        private String fileName = "";
        @Nullable
        private File file;


        @Nullable
        public String getPath() {
            return this.path;
        }


        public void setPath(@NotNull final String path) {
            this.path = path;
            // The File is replaced on every call even when nothing exists at the path; openStream
            // checks again at download time.
            this.file = new File(path);
            if (this.file.exists() && !this.file.isDirectory()) {
                this.fileName = this.file.getName();
            }
        }


        @NotNull
        public StreamResource createResource() {
            // openStream is passed as the stream source, so the file is read at request time.
            // getFilename is overridden to read the current field, because the name given to the
            // constructor is fixed at creation.
            return new StreamResource(this::openStream, fileName) {
                @NotNull
                @Override
                public String getFilename() {
                    return fileName;
                }
            };
        }


        /**
         * Returns null instead of throwing for a missing path, a missing file or a directory,
         * after logging which case occurred.
         */
        private InputStream openStream() {
            if (null != this.path && null != this.file) {
                if (this.file.exists() && !this.file.isDirectory()) {
                    try {
                        return new FileInputStream(file);
                    } catch (final FileNotFoundException e) {
                        LOG.error("File at path '{}' not found: ", this.path, e);
                        return null;
                    }
                } else {
                    if (!file.exists()) {
                        LOG.error("File at path '{}' does not exist ", this.path);
                    } else {
                        LOG.error("File at path '{}' is directory", this.path);
                    }
                    return null;
                }
            } else {
                if (null == this.path) {
                    LOG.error("File path is null");
                } else {
                    LOG.error("File is null");
                }
                return null;
            }
        }
    }


    /**
     * Callback pair around a download; setListener holds at most one listener, and a new call
     * replaces it.
     */
    public interface DownloadListener
    {
        /**
         * Called before the download stream is prepared.
         */
        void onStart();


        /**
         * Called after the download response has been written.
         */
        void onFinish();
    }
}
