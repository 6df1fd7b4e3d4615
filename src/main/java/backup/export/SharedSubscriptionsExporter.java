/*
 * Exports the queued messages of each shared subscription into its own XML file under a
 * "shared-subscriptions" directory of the export directory. export walks the subscription ids from
 * the reader and checks abort, cancel, shutdown, replication and free disk space before each id.
 * It then reads that subscription's queue and hands each non-empty queue to
 * writeSharedSubscription, which opens, fills and closes one file per call. All the work happens
 * inside a single export call, and the cursor argument is not read. exportedCount counts written
 * subscription files, not messages.
 */
package backup.export;

import annotation.NotNull;
import annotation.Nullable;

import lifecycle.ShutdownSignal;

import stats.ConnectionStats;

import backup.ExportXml;
import backup.Level;

import config.ConfigReader;

import queue.ClientSubscriptionReader;

import replication.QueueEntryItem;

import message.Message;

import executor.ExportExecutor;

import config.ClusterConfiguration;

import cluster.ClusterConfig;

import persistence.retained.Pair;
import app.providers.RetainedMessageStore;

import qualifier.ClusterConfigQualifier;

import app.cluster.transport.ClusterCommunicationService;

import com.google.common.annotations.VisibleForTesting;
import com.google.common.util.concurrent.ListeningExecutorService;
import com.google.common.util.concurrent.SettableFuture;
import backup.format.QueuedMessageXML;
import com.hivemq.bootstrap.ioc.lazysingleton.LazySingleton;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.List;

import javax.inject.Inject;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamWriter;

import org.apache.commons.io.FileUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Uses Void as its cursor type, since no chunk data passes between calls.
 */
@LazySingleton
public class SharedSubscriptionsExporter extends AbstractSessionExporter<Void> {

    private static final Logger logger = LoggerFactory.getLogger(SharedSubscriptionsExporter.class);

    /**
     * Source of the shared subscription ids and of each subscription's queued messages.
     */
    private final @NotNull ClientSubscriptionReader sharedSubscriptionQueues;

    @Inject
    public SharedSubscriptionsExporter(final @NotNull ClientSubscriptionReader sharedSubscriptionQueues,
                                       final @NotNull RetainedMessageStore retainedMessageStore,
                                       final @NotNull ClusterCommunicationService clusterCommunicationService,
                                       final @NotNull ConnectionStats connectionStats,
                                       final @NotNull @ClusterConfigQualifier ClusterConfig clusterConfig,
                                       final @NotNull ClusterConfiguration clusterConfiguration,
                                       final @NotNull @ExportExecutor ListeningExecutorService exportExecutor,
                                       final @NotNull ConfigReader configReader) {

        super(connectionStats, clusterConfiguration, configReader, exportExecutor, retainedMessageStore,
                clusterCommunicationService, clusterConfig);
        this.sharedSubscriptionQueues = sharedSubscriptionQueues;
    }

    @Override
    protected void export(final @Nullable Pair<Void> cursorResult,
                          final @NotNull SettableFuture<Level> future, final long startTime) {

        // Any exception from reading or writing still runs cleanUp before the future fails.
        try {
            int counter = 0;
            //iterate over all shared subscriptions
            for (final String entry : sharedSubscriptionQueues.sharedSubscriptions(exportScope, true)) {

                // The stop checks run before each subscription's queue is read, so an export stops
                // between whole files and never in the middle of one.
                if (abortState.get() != null) {
                    Level level = abortState.get();
                    logger.debug("Export of shared subscription queues aborted with state: {}.", level);
                    cleanUp();
                    future.set(level);
                    return;
                }

                if (canceled.get()) {
                    logger.debug("Export of shared subscription queues canceled by administrative action.");
                    cleanUp();
                    future.set(Level.ABORTED_BY_CANCEL);
                    return;
                }

                if (ShutdownSignal.requested.get()) {
                    logger.debug("Export of shared subscription queues canceled by shut down.");
                    cleanUp();
                    future.set(Level.ABORTED_BY_SHUTDOWN);
                    return;
                }

                if (replicating.get()) {
                    logger.debug("Export of shared subscription queues canceled by replication.");
                    cleanUp();
                    future.set(Level.ABORTED_BY_REPLICATION);
                    return;
                }

                if (this.exportDirectory.get().getFreeSpace() < minFreeDiskSpace) {
                    logger.debug("Export of shared subscription queues canceled because not enough disk space left.");
                    this.cleanUp();
                    future.set(Level.ABORTED_BY_DISK_SPACE);
                    return;
                }

                //reads the queued messages of one shared subscription
                final List<QueueEntryItem> queuedMessageEntrys =
                        sharedSubscriptionQueues.readMessages(entry, false);

                // Empty queues produce no file and use no counter value, so file numbers stay
                // contiguous. Example: ids A (empty), B, C give file 0 for B and file 1 for C.
                if (queuedMessageEntrys.isEmpty()) {
                    continue;
                }

                //write messages for one shared subscription
                final Level level = writeSharedSubscription(counter++, entry, queuedMessageEntrys);
                // Any result but FINISHED, including EXCEPTIONALLY from an I/O error, ends the
                // whole export with that level.
                if (level != Level.FINISHED) {
                    cleanUp();
                    logger.debug("Export of shared subscription queues finished with state: {}.", level);
                    future.set(level);
                    return;
                }
            }

            // Reached only after every id has been handled; the logged count is the number of
            // subscription files written.
            cleanUp();
            logger.debug("Export of {} shared subscription queues finished successful after {}ms.",
                    exportedCount.get(), System.currentTimeMillis() - startTime);
            future.set(Level.FINISHED);
        } catch (final Exception e) {
            cleanUp();
            future.setException(e);
        }
    }

    //writes one xml-file for every shared subscription ID
    @VisibleForTesting
    @NotNull Level writeSharedSubscription(
            final int counter, final @NotNull String sharedSubscriptionId,
            final @NotNull List<QueueEntryItem> queuedMessageEntrys) {
        // Returns before any file is created; export already skips empty queues, so this only
        // matters for direct callers.
        if (queuedMessageEntrys.isEmpty()) {
            return Level.FINISHED;
        }

        try {

            // The stop flags are checked once more right before the file is created.
            if (abortState.get() != null) {
                return abortState.get();
            }

            if (canceled.get()) {
                return Level.ABORTED_BY_CANCEL;
            }

            if (ShutdownSignal.requested.get()) {
                return Level.ABORTED_BY_SHUTDOWN;
            }

            if (replicating.get()) {
                return Level.ABORTED_BY_REPLICATION;
            }

            final File directory = new File(exportDirectory.get(),
                    "shared-subscriptions");
            // forceMkdir creates missing parent directories as well and throws IOException when
            // the directory cannot be made.
            FileUtils.forceMkdir(directory);

            // The try-with-resources closes the stream and the inner finally closes the writer, so
            // both are closed whether writing succeeds or throws.
            try (final FileOutputStream fileOutputStream = new FileOutputStream
                    (new File
                            (directory, ExportFilePrefix.filePrefix() + "-shared-subscriptions-" + counter + ".xml"))) {
                final XMLStreamWriter xmlWriter = xmlFactory.createXMLStreamWriter(fileOutputStream);

                try {
                    xmlWriter.writeStartDocument();
                    xmlWriter.writeCharacters("\n");
                    xmlWriter.writeStartElement("shared-subscription");

                    // Ids flagged by needsBase64 are written as base64 of their UTF-8 bytes, and
                    // the flag attribute tells a reader to decode them.
                    final boolean base64 = ExportXml.needsBase64(sharedSubscriptionId);
                    xmlWriter.writeAttribute("shared-subscription-id-base64", String.valueOf(base64));
                    if (base64) {
                        final byte[] sharedSubIDBytes = sharedSubscriptionId.getBytes(StandardCharsets.UTF_8);
                        final String base64Data = ExportXml.base64Encoder.encode(sharedSubIDBytes);
                        xmlWriter.writeAttribute("shared-subscription-id", base64Data);
                    } else {
                        xmlWriter.writeAttribute("shared-subscription-id", sharedSubscriptionId);
                    }
                    xmlWriter.writeAttribute("hivemq-version", brokerVersion);
                    xmlWriter.writeAttribute("exported-at", String.valueOf(System.currentTimeMillis()));
                    xmlWriter.writeCharacters("\n");
                    xmlWriter.writeCharacters("\n");

                    writeQueuedMessages(xmlWriter, queuedMessageEntrys);

                    // Only the root element is ended here; the file is complete once the writer
                    // and the stream close.
                    xmlWriter.writeEndElement();
                } finally {
                    xmlWriter.close();
                }
            }
            // Counted only after the file has been written and closed, so a failed file is not
            // counted.
            exportedCount.incrementAndGet();

        } catch (final IOException | XMLStreamException e) {
            logger.error("Could not write shared subscriptions into xml because: {}", e.getMessage());
            if (logger.isDebugEnabled()) {
                logger.debug("Original Exception: ", e);
            }
            // Only I/O and XML errors become EXCEPTIONALLY; any other exception reaches export's
            // catch and fails the future.
            return Level.EXCEPTIONALLY;
        }

        return Level.FINISHED;
    }

    private void writeQueuedMessages(final @NotNull XMLStreamWriter xmlWriter, final @NotNull List<QueueEntryItem>
            queuedMessageEntrys) throws XMLStreamException {

        if (queuedMessageEntrys.isEmpty()) {
            return;
        }

        // The queued-messages element sits at indent 1 inside the root, and each message sits at
        // indent 2 with its fields at indent 3.
        ExportXml.indent(xmlWriter, 1);
        xmlWriter.writeStartElement("queued-messages");
        xmlWriter.writeCharacters("\n");
        xmlWriter.writeCharacters("\n");

        // Queued entries whose payload is not a Message are left out without notice, so the file
        // can hold fewer messages than the list.
        for (final QueueEntryItem queuedMessageEntry : queuedMessageEntrys) {
            if (queuedMessageEntry.getPayload() instanceof Message) {
                writeQueuedMessage(xmlWriter, (Message) queuedMessageEntry.getPayload(), queuedMessageEntry.isRetained());
            }
        }
        ExportXml.indent(xmlWriter, 1);
        xmlWriter.writeEndElement();
        xmlWriter.writeCharacters("\n");
        xmlWriter.writeCharacters("\n");
    }

    /**
     * Writes each message as a PUBLISH with packet-id 0. from-retained-message comes from the
     * queue entry, while retained is the message's own retain flag, so the two fields are taken
     * from different sources.
     */
    private void writeQueuedMessage(final @NotNull XMLStreamWriter xmlWriter, final @NotNull Message message,
                                    final boolean fromRetainedMessage)
            throws XMLStreamException {
        ExportXml.indent(xmlWriter, 2);
        xmlWriter.writeStartElement("queued-message");
        xmlWriter.writeCharacters("\n");

        ExportXml.writeElement(xmlWriter, System.currentTimeMillis(), "exported-at", 3);
        ExportXml.writeElement(xmlWriter, QueuedMessageXML.QueuedMessageType.PUBLISH.getName(), "type", 3);
        ExportXml.writeElement(xmlWriter, 0, "packet-id", 3);
        ExportXml.writeElement(xmlWriter, fromRetainedMessage, "from-retained-message", 3);
        // publish-id carries the message id from the Message.
        ExportXml.writeElement(xmlWriter, message.getMessageId(), "publish-id", 3);

        // As with the subscription id, topics flagged by needsBase64 are written through
        // writeStringElement, and topic-base64 records which form was used.
        final boolean base64 = ExportXml.needsBase64(message.getTopic());
        ExportXml.writeElement(xmlWriter, base64, "topic-base64", 3);
        if (base64) {
            ExportXml.writeStringElement(xmlWriter, message.getTopic(), "topic", 3);
        } else {
            ExportXml.writeElement(xmlWriter, message.getTopic(), "topic", 3);
        }

        // The program's message holds its topic, payload, retain flag, time and QoS.
        ExportXml.writeElement(xmlWriter, message.getPayload(), "message", 3);
        ExportXml.writeElement(xmlWriter, message.isRetain(), "retained", 3);
        ExportXml.writeElement(xmlWriter, message.getTimestamp(), "timestamp", 3);
        ExportXml.writeElement(xmlWriter, message.getQos().getValue(), "qos", 3);

        ExportXml.indent(xmlWriter, 2);
        xmlWriter.writeEndElement();
        xmlWriter.writeCharacters("\n");
        xmlWriter.writeCharacters("\n");
    }
}
