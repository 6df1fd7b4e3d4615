/*
 * Exports retained messages chunk by chunk into size-limited XML files under a "retained-messages"
 * directory of the export directory. export asks the reader to fill the cursor with the next
 * chunk. Its callback then checks the stop flags, writes the chunk through writeRetainedMessages,
 * and calls export again until the cursor's progress shows that all parts ended. The future is
 * completed with a Level. The writer and stream of the open file stay in fields between chunks, so
 * one file can span several chunks. The inherited fileCounter and lastClosedFileIndex tell whether
 * a file is open: they are equal when none is.
 */
package backup.export;

import annotation.NotNull;
import annotation.Nullable;

import app.retry.AllEnded;

import lifecycle.ShutdownSignal;

import stats.ConnectionStats;

import backup.ExportXml;
import backup.Level;

import config.ConfigReader;

import retained.RetainedMessage;

import errors.ErrorReporter;

import executor.ExportExecutor;

import config.ClusterConfiguration;

import cluster.ClusterConfig;

import persistence.retained.Pair;
import app.providers.RetainedMessageStore;

import qualifier.ClusterConfigQualifier;

import util.Timestamped;

import readers.RetainedReader;

import app.cluster.transport.ClusterCommunicationService;

import com.google.common.annotations.VisibleForTesting;
import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.Maps;
import com.google.common.util.concurrent.FutureCallback;
import com.google.common.util.concurrent.Futures;
import com.google.common.util.concurrent.ListeningExecutorService;
import com.google.common.util.concurrent.SettableFuture;
import com.hivemq.bootstrap.ioc.lazysingleton.LazySingleton;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Iterator;
import java.util.Map;
import java.util.Objects;

import javax.inject.Inject;
import javax.xml.stream.XMLOutputFactory;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamWriter;

import org.apache.commons.io.FileUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Specialises the session exporter to chunks that map a topic to a timestamped retained message.
 */
@LazySingleton
public class RetainedMessagesExporter extends AbstractSessionExporter<ImmutableMap<String, Timestamped<RetainedMessage>>> {

    private static final Logger logger = LoggerFactory.getLogger(RetainedMessagesExporter.class);

    /**
     * Size threshold, compared with File.length(), which counts bytes, after each written entry;
     * it is read from configuration once, at construction.
     */
    private final int maxFileSize;

    private final @NotNull RetainedReader persistence;
    private final XMLOutputFactory xmlOutputFactory = XMLOutputFactory.newInstance();
    /**
     * The writer and stream of the file currently being filled; both are set together when a file
     * opens and stay set across chunk calls until the next file replaces them.
     */
    private @Nullable XMLStreamWriter xmlWriter;
    private @Nullable FileOutputStream outputStream;

    @Inject
    public RetainedMessagesExporter(final @NotNull RetainedReader persistence,
                                    final @NotNull @ClusterConfigQualifier ClusterConfig clusterConfig,
                                    final @NotNull RetainedMessageStore retainedMessageStore,
                                    final @NotNull ClusterCommunicationService clusterCommunicationService,
                                    final @NotNull ClusterConfiguration
                                                clusterConfiguration,
                                    final @NotNull ConnectionStats connectionStats,
                                    final @NotNull ConfigReader configReader,
                                    final @NotNull @ExportExecutor
                                            ListeningExecutorService exportExecutor) {

        super(connectionStats, clusterConfiguration, configReader, exportExecutor, retainedMessageStore,
                clusterCommunicationService, clusterConfig);
        this.persistence = persistence;
        this.maxFileSize = configReader.getInt("data-backup.xml.max-file-size");
    }

    @Override
    protected void export(final @Nullable Pair<ImmutableMap<String, Timestamped<RetainedMessage>>>
                                  cursorResult,
                          final @NotNull SettableFuture<Level> future, final long startTime) {
        // Every chunk is read into this one cursor object, so it has to exist before the first
        // read.
        Preconditions.checkNotNull(cursorResult, "The future cursor result must never be null");

        // The read's future carries no value: when it completes, the callback takes the chunk's
        // items and progress from cursorResult itself, running on callbackExecutor.
        Futures.addCallback(persistence.readChunk(exportScope, cursorResult),
                new FutureCallback<Void>() {
                    @Override
                    public void onSuccess(final @Nullable Void aVoid) {
                        // The stop flags are checked in a fixed order before anything is written,
                        // so a set abort state wins over cancel, shutdown and replication; each
                        // exit runs cleanUp before completing the future.
                        if (abortState.get() != null) {
                            Level level = abortState.get();
                            logger.debug("Export of retained messages aborted with state: {}.", level);
                            cleanUp();
                            future.set(level);
                            return;
                        }

                        if (canceled.get()) {
                            logger.debug("Export of retained messages canceled by administrative action.");
                            cleanUp();
                            future.set(Level.ABORTED_BY_CANCEL);
                            return;
                        }

                        if (ShutdownSignal.requested.get()) {
                            logger.debug("Export of retained messages canceled by shut down.");
                            cleanUp();
                            future.set(Level.ABORTED_BY_SHUTDOWN);
                            return;
                        }

                        if (replicating.get()) {
                            logger.debug("Export of retained messages canceled by replication.");
                            cleanUp();
                            future.set(Level.ABORTED_BY_REPLICATION);
                            return;
                        }

                        try {
                            // When the progress shows every part ended, this chunk is the last one
                            // and is written with more=false so the open file gets its closing
                            // element. The items are copied into a HashMap because
                            // writeRetainedMessages removes entries as it goes, which an
                            // ImmutableMap does not allow.
                            if (AllEnded.allEnded(cursorResult.getProgress())) {
                                Level level = writeRetainedMessages(
                                        Maps.newHashMap(Objects.requireNonNull(cursorResult.getItems())), false);
                                cleanUp();

                                if (level == Level.FINISHED) {
                                    logger.debug("Export of {} retained messages finished successful after {}ms.",
                                            exportedCount.get(), System.currentTimeMillis() - startTime);
                                } else {
                                    logger.debug("Export of retained messages finished with state: {}.", level);
                                }
                                future.set(level);
                                return;
                            }

                            // A middle chunk is written with more=true, which leaves its file open
                            // for the next chunk; any result but FINISHED ends the export here.
                            Level level = writeRetainedMessages(
                                    Maps.newHashMap(Objects.requireNonNull(cursorResult.getItems())), true);
                            if (level != Level.FINISHED) {
                                cleanUp();
                                logger.debug("Export of retained messages finished with state: {}.", level);
                                future.set(level);
                                return;
                            }

                            // Reads the next chunk into the same cursor, so the export advances
                            // only through these chained callbacks.
                            export(cursorResult, future,
                                    startTime);
                        } catch (final Exception e) {
                            // Anything thrown while writing or cleaning up fails the future
                            // instead of being lost inside the callback.
                            future.setException(e);
                        }
                    }

                    @Override
                    public void onFailure(final @NotNull Throwable throwable) {
                        // A failed read reports the error and closes a file left open by earlier
                        // chunks before failing the future.
                        ErrorReporter.report(throwable);
                        closeOpenFile();
                        future.setException(throwable);
                    }
                }, callbackExecutor);
    }

    /**
     * The map is drained while writing: written and skipped entries are both removed, so after a
     * size rollover it holds only what is still unwritten. A null or empty map writes no entries and
     * counts as FINISHED; for the last chunk it still ends and closes a file left open.
     */
    @VisibleForTesting
    @NotNull Level writeRetainedMessages(
            final @Nullable Map<String, Timestamped<RetainedMessage>> retainedMessages, boolean more) {
        // An empty last chunk goes on only to end the file that earlier chunks left open.
        if (retainedMessages == null
                || retainedMessages.isEmpty() && (more || lastClosedFileIndex.get() == fileCounter.get())) {
            // Example: with both counters at 2, an empty last chunk returns here because a size
            // rollover already ended file 2.
            return Level.FINISHED;
        }

        final File directory = new File(exportDirectory.get(),
                "retained-messages");

        // Files are named by this prefix plus the index, so index 3 gives the prefix followed by
        // "-retained-messages-3.xml".
        final String fileName = ExportFilePrefix.filePrefix() + "-retained-messages-";

        try {

            // The increment tentatively claims the next index. Example: fileCounter 0 and
            // lastClosedFileIndex 0 give fileIndex 1 and open file 1; on the next chunk, 1 and 0
            // give 2, which does not match, so the else branch steps back to 1 and keeps writing
            // file 1.
            int fileIndex = fileCounter.incrementAndGet();

            // Equal counters before the increment mean no file is open, so a new file starts with
            // the fresh index and its root element carrying broker version and creation time.
            if (lastClosedFileIndex.get() == fileIndex - 1) {
                FileUtils.forceMkdir(directory);
                this.outputStream = new FileOutputStream(new File(directory, fileName + fileIndex + ".xml"));
                this.xmlWriter = xmlOutputFactory.createXMLStreamWriter(outputStream);

                this.xmlWriter.writeStartDocument();
                this.xmlWriter.writeCharacters("\n");
                this.xmlWriter.writeStartElement("retained-messages");
                this.xmlWriter.writeAttribute("hivemq-version", brokerVersion);
                this.xmlWriter.writeAttribute("exported-at", String.valueOf(System.currentTimeMillis()));
                this.xmlWriter.writeCharacters("\n");
            } else {
                // the current file is still open, keep writing into it
                fileIndex = fileCounter.decrementAndGet();
            }

            // Holds only if an earlier call opened the file, since both fields are assigned
            // together when a file opens.
            Preconditions.checkNotNull(this.outputStream, "The output stream must never be null here");
            Preconditions.checkNotNull(this.xmlWriter, "The stream writer must never be null here");

            final Iterator<Map.Entry<String, Timestamped<RetainedMessage>>> iterator =
                    retainedMessages
                            .entrySet()
                            .iterator();

            // The stop flags and free disk space are checked before every entry, so an export
            // stops between entries; these exits close the writer and stream without writing the
            // closing element.
            while (iterator.hasNext()) {
                if (abortState.get() != null) {
                    xmlWriter.close();
                    outputStream.close();
                    return abortState.get();
                }

                if (canceled.get()) {
                    xmlWriter.close();
                    outputStream.close();
                    return Level.ABORTED_BY_CANCEL;
                }

                if (ShutdownSignal.requested.get()) {
                    xmlWriter.close();
                    outputStream.close();
                    return Level.ABORTED_BY_SHUTDOWN;
                }

                if (replicating.get()) {
                    xmlWriter.close();
                    outputStream.close();
                    return Level.ABORTED_BY_REPLICATION;
                }

                // getFreeSpace reports the free bytes of the partition that holds the export
                // directory.
                if (this.exportDirectory.get().getFreeSpace() < minFreeDiskSpace) {
                    this.xmlWriter.close();
                    this.outputStream.close();
                    return Level.ABORTED_BY_DISK_SPACE;
                }

                final Map.Entry<String, Timestamped<RetainedMessage>> entry = iterator.next();
                final RetainedMessage clientHandle = entry.getValue().value();

                // Null handles are removed without being written or counted.
                if (clientHandle == null) {
                    iterator.remove();
                } else {
                    writeRetainedMessage(Objects.requireNonNull(xmlWriter), clientHandle, entry.getKey(),
                            entry.getValue().timestamp());
                    exportedCount.incrementAndGet();
                    iterator.remove();

                    // The size comes from the file on disk, so only bytes already handed to the
                    // stream count. Example: with a 1000-byte limit, a file at 1012 bytes is ended
                    // here, while exactly 1000 bytes keeps it open, as the test is strictly
                    // greater.
                    if (!(new File(directory, fileName + fileIndex + ".xml").length() > maxFileSize)) {
                        continue;
                    }

                    xmlWriter.writeCharacters("\n");
                    xmlWriter.writeEndElement();
                    this.xmlWriter.close();
                    this.outputStream.close();
                    // Recording the closed index makes both counters equal, so the next call opens
                    // a file with the next index.
                    lastClosedFileIndex.set(fileIndex);

                    if (retainedMessages.isEmpty()) {
                        // If the entry that crossed the limit was the last one, the file is
                        // already ended, so the end-of-chunk closing below must not run.
                        return Level.FINISHED;
                    }

                    // The remaining entries go to the next file through a recursive call, whose
                    // state is this call's.
                    return writeRetainedMessages(retainedMessages, more);
                }
            }

            // Only the last chunk ends the file here; with more set, the file stays open for the
            // following chunk.
            if (!iterator.hasNext() && !more) {
                xmlWriter.writeCharacters("\n");
                xmlWriter.writeEndElement();
                this.xmlWriter.close();
                this.outputStream.close();
            }

        } catch (final Exception e) {
            logger.error("Could not write retained messages into xml: {}", e.getMessage());
            if (logger.isDebugEnabled()) {
                logger.debug("Original Exception: ", e);
            }
            // The two are closed in separate blocks so a failure closing the writer still closes
            // the stream; the error is logged and turned into EXCEPTIONALLY rather than rethrown.
            if (this.xmlWriter != null && this.outputStream != null) {
                try {
                    this.xmlWriter.close();
                } catch (final XMLStreamException xse) {
                    logger.error("Could not close xml stream writer: {}", xse.getMessage());
                    if (logger.isDebugEnabled()) {
                        logger.debug("Original Exception: ", xse);
                    }
                }

                try {
                    this.outputStream.close();
                } catch (final IOException ioe) {
                    logger.error("Could not close file output stream: {}", ioe.getMessage());
                    if (logger.isDebugEnabled()) {
                        logger.debug("Original Exception: ", ioe);
                    }
                }
            }
            // Callers treat this like any non-FINISHED level and end the export.
            return Level.EXCEPTIONALLY;
        }
        return Level.FINISHED;
    }

    /**
     * Used after a failed read: it closes the current file only when the counters show one open,
     * and each close failure is logged without stopping the other close.
     */
    private void closeOpenFile() {
        if (this.xmlWriter == null || this.outputStream == null
                || lastClosedFileIndex.get() == fileCounter.get()) {
            return;
        }
        try {
            this.xmlWriter.close();
        } catch (final XMLStreamException xse) {
            logger.error("Could not close xml stream writer: {}", xse.getMessage());
        }
        try {
            this.outputStream.close();
        } catch (final IOException ioe) {
            logger.error("Could not close file output stream: {}", ioe.getMessage());
        }
    }

    /**
     * Writes one retained-message element at indent 1 with its fields at indent 2; exported-at is
     * the time of writing, while timestamp is the one stored with the message.
     */
    private void writeRetainedMessage(final @NotNull XMLStreamWriter xmlWriter, final @NotNull RetainedMessage clientHandle,
                                      final @NotNull String topic, final long timestamp) throws XMLStreamException {
        xmlWriter.writeCharacters("\n");
        ExportXml.indent(xmlWriter, 1);
        xmlWriter.writeStartElement("retained-message");
        xmlWriter.writeCharacters("\n");

        ExportXml.writeElement(xmlWriter, System.currentTimeMillis(), "exported-at", 2);

        // Topics flagged by ExportXml.needsBase64 go through writeStringElement instead of
        // writeElement, and topic-base64 records which form was used so a reader can tell them
        // apart.
        final boolean base64 = ExportXml.needsBase64(topic);
        ExportXml.writeElement(xmlWriter, base64, "topic-base64", 2);
        if (base64) {
            ExportXml.writeStringElement(xmlWriter, topic, "topic", 2);
        } else {
            ExportXml.writeElement(xmlWriter, topic, "topic", 2);
        }
        ExportXml.writeElement(xmlWriter, timestamp, "timestamp", 2);

        // The program's retained message holds its payload and QoS only.
        ExportXml.writeElement(xmlWriter, clientHandle.getPayload(), "message", 2);
        ExportXml.writeElement(xmlWriter, clientHandle.getQos().getValue(), "qos", 2);

        ExportXml.indent(xmlWriter, 1);
        xmlWriter.writeEndElement();
        xmlWriter.writeCharacters("\n");
    }
}
