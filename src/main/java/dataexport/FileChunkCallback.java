/*
 * Downloads a backup file from another node chunk by chunk: each successful answer is written to
 * filePath and, while more chunks are due, the next is requested from BackupSender with this same
 * instance as its callback. The AtomicInteger chunk counter is shared with the caller and decides
 * both whether the file is appended to and when the transfer ends. The outcome goes to
 * transferFuture: set to null on completion, or failed on a null chunk, a write error or a failed
 * request.
 */
package dataexport;

import annotation.NotNull;
import annotation.Nullable;
import app.event.CountingEventBus;
import backup.BackupSender;
import com.google.common.util.concurrent.FutureCallback;
import com.google.common.util.concurrent.Futures;
import com.google.common.util.concurrent.MoreExecutors;
import com.google.common.util.concurrent.SettableFuture;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.concurrent.Executor;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Appends each chunk of a remote node's backup file to the local copy and asks for the next, until
 * the required chunks have come or one comes empty.
 */
public class FileChunkCallback implements FutureCallback<FileContent> {

    private final BackupSender sender;
    private final SettableFuture<Void> transferFuture;
    private final Executor executor;
    private final String remoteDirectory;
    private final int requiredChunks;
    private final AtomicInteger chunkIndex;
    private final String node;
    private final String filePath;

    public FileChunkCallback(@NotNull final BackupSender sender, @NotNull final SettableFuture<Void> transferFuture,
                             @Nullable final Executor executor, @NotNull final String remoteDirectory,
                             @NotNull final CountingEventBus eventBus, final int requiredChunks,
                             @NotNull final AtomicInteger chunkIndex, @NotNull final String node,
                             @NotNull final String filePath, final long startTime, @NotNull final File directory) {
        this.sender = sender;
        this.transferFuture = transferFuture;
        // Without an executor the callback runs on the thread that completes the request future.
        this.executor = executor == null ? MoreExecutors.directExecutor() : executor;
        this.remoteDirectory = remoteDirectory;
        this.requiredChunks = requiredChunks;
        this.chunkIndex = chunkIndex;
        this.node = node;
        this.filePath = filePath;
    }

    @Override
    public void onSuccess(@Nullable final FileContent chunk) {
        if (chunk == null) {
            transferFuture.setException(new IOException("Node " + node + " could not read its backup file."));
            return;
        }
        // A counter of 1 or less opens the file anew, dropping any old content; higher values
        // append to it.
        try (OutputStream out = new FileOutputStream(filePath, chunkIndex.get() > 1)) {
            out.write(chunk.getContent());
        } catch (final IOException e) {
            transferFuture.setException(e);
            return;
        }
        // Example: with the counter at 2 and 3 chunks required, the write is followed by a request
        // with index 2 and the counter becomes 3; the next answer then meets 3 >= 3 and completes
        // the transfer.
        if (chunk.getContent().length == 0 || chunkIndex.get() >= requiredChunks) {
            transferFuture.set(null);
            return;
        }
        Futures.addCallback(sender.sendBackupFile(remoteDirectory, chunkIndex.getAndIncrement(), node), this, executor);
    }

    @Override
    public void onFailure(@NotNull final Throwable t) {
        transferFuture.setException(t);
    }
}
