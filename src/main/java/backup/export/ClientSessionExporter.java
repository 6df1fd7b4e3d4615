/*
 * Writes each persisted client session to its own XML file, one loaded chunk at a time. export
 * asks queryService to load the next chunk into the cursor. Its callback checks the stop flags,
 * hands the chunk's items to exportSessions, and then either loads the next chunk or cleans up and
 * completes the caller's future with a Level. exportSessions writes one file per session that has
 * a non-zero expiry interval: session attributes first, then subscriptions, queued messages and
 * client attributes. The stop flags, counter, export directory, XML factory and limits it reads
 * are not declared here, so they belong to the base exporter.
 */
package backup.export;

import persistence.retained.Pair;
import app.providers.RetainedMessageStore;

import backup.ExportXml;
import backup.Level;

import com.google.common.annotations.VisibleForTesting;
import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.Maps;
import com.google.common.util.concurrent.FutureCallback;
import com.google.common.util.concurrent.Futures;
import com.google.common.util.concurrent.ListeningExecutorService;
import com.google.common.util.concurrent.SettableFuture;
import backup.format.QueuedMessageXML;
import com.hivemq.bootstrap.ioc.lazysingleton.LazySingleton;

import annotation.NotNull;
import annotation.Nullable;

import clientdata.ClientDataStore;

import cluster.ClusterConfig;

import config.ConfigReader;

import config.ClusterConfiguration;

import app.retry.AllEnded;

import errors.ErrorReporter;

import executor.ExportExecutor;

import lifecycle.ShutdownSignal;

import message.Message;

import key.AttributeName;

import qualifier.ClusterConfigQualifier;

import queue.ClientSubscriptionReader;
import replication.QueueEntryItem;

import store.ClientService;
import store.RetainedStore;

import client.model.ClientSession;

import stats.ConnectionStats;

import subscription.SubscriptionGetResult;

import topic.Account;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import javax.inject.Inject;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamWriter;

import org.apache.commons.io.FileUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import app.cluster.transport.ClusterCommunicationService;

import util.Timestamped;

/**
 * Base exporter specialised for cursors whose items map a client id to a timestamped session; the
 * timestamp is exported as the disconnected-since value.
 */
@LazySingleton
public class ClientSessionExporter extends AbstractSessionExporter<ImmutableMap<String, Timestamped<ClientSession>>> {

    private static final Logger logger = LoggerFactory.getLogger(ClientSessionExporter.class);

    /**
     * Source of session chunks; only its loadChunk is used, and it fills the shared cursor.
     */
    private final @NotNull RetainedStore queryService;

    /**
     * Used only to read the queued messages of one client.
     */
    private final @NotNull ClientSubscriptionReader queuedMessageStore;

    /**
     * Used only to read the subscriptions of one client.
     */
    private final @NotNull ClientService subscriptionStore;

    /**
     * Used only to read the stored attributes of one client.
     */
    private final @NotNull ClientDataStore clientDataStore;

    @Inject
    public ClientSessionExporter(
            final @NotNull RetainedStore queryService,
            final @NotNull ClientSubscriptionReader queuedMessageStore,
            final @NotNull ClientService subscriptionStore,
            final @NotNull ClientDataStore clientDataStore,
            final @NotNull RetainedMessageStore retainedMessageStore,
            final @NotNull ClusterCommunicationService remoteService,
            final @NotNull ConnectionStats connectionStats,
            final @NotNull @ClusterConfigQualifier ClusterConfig clusterConfig,
            final @NotNull ClusterConfiguration clusterConfiguration,
            final @NotNull @ExportExecutor ListeningExecutorService executorService,
            final @NotNull ConfigReader configReader) {
        // The base class receives every collaborator except the four stores that this class reads
        // directly.
        super(connectionStats, clusterConfiguration, configReader, executorService, retainedMessageStore, remoteService, clusterConfig);
        this.queryService = queryService;
        this.queuedMessageStore = queuedMessageStore;
        this.subscriptionStore = subscriptionStore;
        this.clientDataStore = clientDataStore;
    }

    /**
     * Runs one chunk per call and calls itself again for the next chunk, reusing the same cursor,
     * future and start time until progress ends or a step stops the export.
     */
    @Override
    protected void export(@Nullable final Pair<ImmutableMap<String, Timestamped<ClientSession>>> cursor, @NotNull final SettableFuture<Level> future, final long startTime) {
        // A null cursor throws NullPointerException here, before any chunk is requested or any
        // callback is registered.
        Preconditions.checkNotNull(cursor, "The future cursor result must never be null");
        // The load completes a Void future, and the loaded sessions are then read from the cursor
        // itself, so the cursor is both input and output. Both callbacks run on callbackExecutor.
        Futures.addCallback(queryService.loadChunk(chunkSize, cursor), new FutureCallback<Void>() {

            @Override
            public void onSuccess(@Nullable final Void result) {
                // Stop requests are checked after each chunk loads and before anything is written.
                // Every stop path cleans up and completes the future exactly once. A set
                // abortState wins over cancel, shutdown and replication.
                if (abortState.get() != null) {
                    final Level status = abortState.get();
                    logger.debug("Export of client sessions aborted with state: {}.", status);
                    cleanUp();
                    future.set(status);
                    return;
                }
                if (canceled.get()) {
                    logger.debug("Export of client sessions canceled by administrative action.");
                    cleanUp();
                    future.set(Level.ABORTED_BY_CANCEL);
                    return;
                }
                if (ShutdownSignal.requested.get()) {
                    logger.debug("Export of client sessions canceled by shut down.");
                    cleanUp();
                    future.set(Level.ABORTED_BY_SHUTDOWN);
                    return;
                }
                if (replicating.get()) {
                    logger.debug("Export of client sessions canceled by replication.");
                    cleanUp();
                    future.set(Level.ABORTED_BY_REPLICATION);
                    return;
                }
                try {
                    // The chunk's items are copied into a new HashMap. A null items map throws
                    // NullPointerException, which the catch below turns into a failed future.
                    final Level status = exportSessions(Maps.newHashMap(Objects.requireNonNull(cursor.getItems())));
                    // On the last chunk the export ends whatever exportSessions returned. Only the
                    // log message differs between FINISHED and any other status.
                    if (AllEnded.allEnded(cursor.getProgress())) {
                        cleanUp();
                        if (status == Level.FINISHED) {
                            logger.debug("Export of {} client sessions finished successful after {}ms.",
                                    exportedCount.get(),
                                    (System.currentTimeMillis() - startTime));
                        } else {
                            logger.debug("Export of client sessions finished with state: {}.", status);
                        }
                        future.set(status);
                    } else if (status == Level.FINISHED) {
                        // Only a chunk that was fully written, with progress still left, leads to
                        // the next load.
                        export(cursor, future, startTime);
                    } else {
                        // A stop or error status in a middle chunk ends the export early without
                        // loading the rest.
                        cleanUp();
                        logger.debug("Export of client sessions finished with state: {}.", status);
                        future.set(status);
                    }
                } catch (@NotNull final Exception e) {
                    // Reached for exceptions other than the I/O and XML errors that exportSessions
                    // turns into EXCEPTIONALLY, for example the null-session check. Such
                    // exceptions complete the future exceptionally instead of with a Level.
                    cleanUp();
                    future.setException(e);
                }
            }

            @Override
            public void onFailure(@NotNull final Throwable t) {
                // A failed chunk load is reported, cleaned up and passed to the caller as the
                // future's exception.
                ErrorReporter.report(t);
                cleanUp();
                future.setException(t);
            }
        }, callbackExecutor);
    }

    /**
     * Returns FINISHED for a null or empty map. Example: with three sessions where the second has
     * expiry 0, the first and third get files, exportedCount rises by 2 and the result is
     * FINISHED. If cancel is set after the first file, the result is ABORTED_BY_CANCEL, the count
     * rises by 1 and the first file stays on disk.
     */
    @VisibleForTesting
    @NotNull
    Level exportSessions(@Nullable final Map<String, Timestamped<ClientSession>> sessions) {
        if (sessions == null || sessions.isEmpty()) {
            return Level.FINISHED;
        }
        try {
            for (final Map.Entry<String, Timestamped<ClientSession>> entry : sessions.entrySet()) {
                // The stop checks use the same priority order as in export, so a set abortState is
                // reported ahead of the other flags.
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
                // Checked before each file, not during it. One large session can still push free
                // space below minFreeDiskSpace.
                if (exportDirectory.get().getFreeSpace() < minFreeDiskSpace) {
                    return Level.ABORTED_BY_DISK_SPACE;
                }
                final ClientSession clientSession = entry.getValue().value();
                final String clientId = entry.getKey();
                // A null session throws NullPointerException. The catch below does not handle it,
                // so it reaches export's catch and fails the future.
                Preconditions.checkNotNull(clientSession, "client session must not be null");
                if (clientSession.getSessionExpiryInterval() == 0) {
                    // skip transient client session
                    continue;
                }
                // The folder is created, if missing, for every session. If it cannot be created,
                // forceMkdir throws IOException, which ends the loop with EXCEPTIONALLY.
                final File clientSessionFolder = new File(exportDirectory.get(), "client-sessions");
                FileUtils.forceMkdir(clientSessionFolder);
                // The file name comes from the base class's getFileName for this folder and client
                // id. The full name is the export prefix, a dash, that name and ".xml".
                final String filename = getFileName(clientSessionFolder, clientId);
                // Both closes are needed: the StAX writer's close does not close the underlying
                // stream, so try-with-resources closes the FileOutputStream after the finally
                // block closes the writer.
                try (final FileOutputStream fop = new FileOutputStream(new File(clientSessionFolder, ExportFilePrefix.filePrefix() + "-" + filename + ".xml"))) {
                    final XMLStreamWriter xmlWriter = xmlFactory.createXMLStreamWriter(fop);
                    try {
                        //write start doc
                        xmlWriter.writeStartDocument();
                        xmlWriter.writeCharacters("\n");

                        //write client-session tag
                        xmlWriter.writeStartElement("client-session");
                        // writeClientSession must run first because it writes attributes, and StAX
                        // accepts attributes only directly after writeStartElement, before any
                        // child content or text.
                        writeClientSession(xmlWriter, clientId, clientSession, entry.getValue().timestamp());
                        writeSubscriptions(xmlWriter, clientId);
                        writeQueuedMessages(xmlWriter, clientId);
                        writeAttributes(xmlWriter, clientId);

                        //write end client-session tag
                        xmlWriter.writeEndElement();

                    } finally {
                        xmlWriter.close();
                    }
                }
                // The counter rises only after a file has been written and closed, so transient
                // sessions and a file that failed partway are not counted.
                exportedCount.incrementAndGet();
            }
        } catch (final IOException | XMLStreamException e) {
            // Any I/O or XML error stops the whole remaining chunk, and files written earlier stay
            // on disk. Only the message is logged at error level; the stack trace appears only at
            // debug level. EXCEPTIONALLY is returned as a Level, not thrown.
            logger.error("Could not write client session into xml because: {}", e.getMessage());
            if (logger.isDebugEnabled()) {
                logger.debug("Original Exception: ", e);
            }
            return Level.EXCEPTIONALLY;
        }
        return Level.FINISHED;
    }

    /**
     * Writes nothing at all when the client has no subscriptions, so an importer must accept a
     * client-session element without a subscriptions child.
     */
    private void writeSubscriptions(final @NotNull XMLStreamWriter xmlWriter, final @NotNull String clientId)
            throws XMLStreamException {
        final SubscriptionGetResult subscriptions = subscriptionStore.getClientSubscriptions(clientId);
        if (subscriptions.getSubscriptions().isEmpty()) {
            return;
        }
        ExportXml.indent(xmlWriter, 1);
        xmlWriter.writeStartElement("subscriptions");
        xmlWriter.writeCharacters("\n");
        xmlWriter.writeCharacters("\n");
        for (final Account subscription : subscriptions.getSubscriptions()) {
            writeSubscription(xmlWriter, subscription);
        }
        ExportXml.indent(xmlWriter, 1);
        xmlWriter.writeEndElement();
        xmlWriter.writeCharacters("\n");
        xmlWriter.writeCharacters("\n");
    }

    private void writeQueuedMessages(final @NotNull XMLStreamWriter xmlWriter, final @NotNull String clientId)
            throws XMLStreamException {
        // Returns without writing when the list is empty, so no empty queued-messages element
        // appears.
        final List<QueueEntryItem> messages = queuedMessageStore.readMessages(clientId, false);
        if (messages.isEmpty()) {
            return;
        }
        ExportXml.indent(xmlWriter, 1);
        xmlWriter.writeStartElement("queued-messages");
        xmlWriter.writeCharacters("\n");
        xmlWriter.writeCharacters("\n");
        for (final QueueEntryItem queuedMessage : messages) {
            // A message whose PUBREL is pending is written as a PUBREL, any other as a publish.
            if (queuedMessage.isPubrel()) {
                // A PUBREL entry carries only its packet id and retained-origin flag; the payload
                // is ignored.
                writePubRelMessage(xmlWriter, queuedMessage.getPacketId(), queuedMessage.isRetained());
            } else if (queuedMessage.getPayload() instanceof Message) {
                // The packet id stored on the queue entry is applied to the message before
                // writing, so the exported packet-id comes from the entry. Entries that are
                // neither PUBREL nor a Message payload are not written.
                writePublishMessage(xmlWriter, ((Message) queuedMessage.getPayload()).withPacketId(queuedMessage.getPacketId()),
                        queuedMessage.isRetained());
            }
        }
        ExportXml.indent(xmlWriter, 1);
        xmlWriter.writeEndElement();
        xmlWriter.writeCharacters("\n");
        xmlWriter.writeCharacters("\n");
    }

    private void writeAttributes(final @NotNull XMLStreamWriter xmlWriter, final @NotNull String clientId)
            throws XMLStreamException {
        // Attributes are looked up by an AttributeName built from the client id. An empty map
        // writes no attributes element.
        final Map<String, byte[]> clientAttributes = clientDataStore.getAll(new AttributeName(clientId));
        if (clientAttributes.isEmpty()) {
            return;
        }
        ExportXml.indent(xmlWriter, 1);
        xmlWriter.writeStartElement("attributes");
        xmlWriter.writeCharacters("\n");
        xmlWriter.writeCharacters("\n");
        for (final Map.Entry<String, byte[]> clientAttribute : clientAttributes.entrySet()) {
            writeAttribute(xmlWriter, clientAttribute);
        }
        ExportXml.indent(xmlWriter, 1);
        xmlWriter.writeEndElement();
        xmlWriter.writeCharacters("\n");
        xmlWriter.writeCharacters("\n");
    }

    /**
     * Writes one attribute as its own element: an exported-at time, the key as a string element
     * and the raw byte value through the byte-array writeElement overload.
     */
    private void writeAttribute(final @NotNull XMLStreamWriter xmlWriter, final Map.Entry<String, byte[]> attribute) throws XMLStreamException {
        ExportXml.indent(xmlWriter, 2);
        xmlWriter.writeStartElement("attribute");
        xmlWriter.writeCharacters("\n");
        // Every element reads the clock separately, so exported-at values within one file can
        // differ by a few milliseconds.
        ExportXml.writeElement(xmlWriter, System.currentTimeMillis(), "exported-at", 3);
        ExportXml.writeStringElement(xmlWriter, attribute.getKey(), "key", 3);
        ExportXml.writeElement(xmlWriter, attribute.getValue(), "value", 3);
        ExportXml.indent(xmlWriter, 2);
        xmlWriter.writeEndElement();
        xmlWriter.writeCharacters("\n");
        xmlWriter.writeCharacters("\n");
    }

    /**
     * isFromRetainedMessage is the queue entry's retained flag, written as from-retained-message.
     * It is separate from message.isRetain(), which is written below as retained.
     */
    private void writePublishMessage(final @NotNull XMLStreamWriter xmlWriter, final @NotNull Message message,
            final boolean isFromRetainedMessage)
            throws XMLStreamException {
        ExportXml.indent(xmlWriter, 2);
        xmlWriter.writeStartElement("queued-message");
        xmlWriter.writeCharacters("\n");
        ExportXml.writeElement(xmlWriter, System.currentTimeMillis(), "exported-at", 3);
        ExportXml.writeElement(xmlWriter, QueuedMessageXML.QueuedMessageType.PUBLISH.getName(), "type", 3);
        ExportXml.writeElement(xmlWriter, message.getPacketId(), "packet-id", 3);
        ExportXml.writeElement(xmlWriter, isFromRetainedMessage, "from-retained-message", 3);
        ExportXml.writeElement(xmlWriter, message.getMessageId(), "publish-id", 3);
        // The base64 flag is written before the topic so a reader knows how to decode it.
        final boolean topicIsBase64 = ExportXml.needsBase64(message.getTopic());
        ExportXml.writeElement(xmlWriter, topicIsBase64, "topic-base64", 3);
        if (topicIsBase64) {
            ExportXml.writeStringElement(xmlWriter, message.getTopic(), "topic", 3);
        } else {
            ExportXml.writeElement(xmlWriter, message.getTopic(), "topic", 3);
        }
        // The payload goes through ExportXml.writeElement. The qos field is exported as its
        // numeric value from getValue().
        ExportXml.writeElement(xmlWriter, message.getPayload(), "message", 3);
        ExportXml.writeElement(xmlWriter, message.isRetain(), "retained", 3);
        ExportXml.writeElement(xmlWriter, message.getTimestamp(), "timestamp", 3);
        ExportXml.writeElement(xmlWriter, message.getQos().getValue(), "qos", 3);
        ExportXml.indent(xmlWriter, 2);
        xmlWriter.writeEndElement();
        xmlWriter.writeCharacters("\n");
        xmlWriter.writeCharacters("\n");
    }

    /**
     * A PUBREL entry has no topic, payload or QoS, so only type, packet id, retained origin and
     * exported-at are written.
     */
    private void writePubRelMessage(final @NotNull XMLStreamWriter xmlWriter, final int packetId,
            final boolean isFromRetainedMessage)
            throws XMLStreamException {
        ExportXml.indent(xmlWriter, 2);
        xmlWriter.writeStartElement("queued-message");
        xmlWriter.writeCharacters("\n");
        ExportXml.writeElement(xmlWriter, System.currentTimeMillis(), "exported-at", 3);
        ExportXml.writeElement(xmlWriter, QueuedMessageXML.QueuedMessageType.PUBREL.getName(), "type", 3);
        ExportXml.writeElement(xmlWriter, packetId, "packet-id", 3);
        ExportXml.writeElement(xmlWriter, isFromRetainedMessage, "from-retained-message", 3);
        ExportXml.indent(xmlWriter, 2);
        xmlWriter.writeEndElement();
        xmlWriter.writeCharacters("\n");
        xmlWriter.writeCharacters("\n");
    }

    /**
     * Adds attributes to the client-session start element opened by the caller, then two newlines.
     * disconnectedSince is the timestamp from the Timestamped wrapper.
     */
    private void writeClientSession(final @NotNull XMLStreamWriter xmlWriter, final @NotNull String clientId,
            final @NotNull ClientSession clientSession,
            final long disconnectedSince)
            throws XMLStreamException {

        // Client ids that ExportXml.needsBase64 flags are written as base64 of their UTF-8 bytes.
        // The flag attribute tells an importer which form it gets.
        final boolean base64 = ExportXml.needsBase64(clientId);
        xmlWriter.writeAttribute("client-id-base64", String.valueOf(base64));
        if (base64) {
            // The id's UTF-8 bytes are encoded with the shared ExportXml encoder, so the client-id
            // attribute holds text the importer must decode when the flag is true.
            xmlWriter.writeAttribute("client-id", ExportXml.base64Encoder.encode(clientId.getBytes(StandardCharsets.UTF_8)));
        } else {
            xmlWriter.writeAttribute("client-id", clientId);
        }
        // disconnected-since appears only for sessions that are not connected, so an importer
        // cannot count on the attribute being present.
        if (!clientSession.isConnected()) {
            xmlWriter.writeAttribute("disconnected-since", String.valueOf(disconnectedSince));
        }
        xmlWriter.writeAttribute("session-expiry-interval", String.valueOf(clientSession.getSessionExpiryInterval()));
        // brokerVersion is provided by the base class and tags the file with the version that
        // wrote it.
        xmlWriter.writeAttribute("hivemq-version", brokerVersion);
        xmlWriter.writeAttribute("exported-at", String.valueOf(System.currentTimeMillis()));
        xmlWriter.writeCharacters("\n");
        xmlWriter.writeCharacters("\n");
    }

    /**
     * Writes one subscription as topic-base64, topic and qos, using the same base64 flag rule as
     * topics of queued publishes.
     */
    private void writeSubscription(final @NotNull XMLStreamWriter xmlWriter, final @NotNull Account subscription)
            throws XMLStreamException {
        ExportXml.indent(xmlWriter, 2);
        xmlWriter.writeStartElement("subscription");
        xmlWriter.writeCharacters("\n");
        ExportXml.writeElement(xmlWriter, System.currentTimeMillis(), "exported-at", 3);
        final boolean base64 = ExportXml.needsBase64(subscription.getTopic());
        ExportXml.writeElement(xmlWriter, base64, "topic-base64", 3);
        if (base64) {
            ExportXml.writeStringElement(xmlWriter, subscription.getTopic(), "topic", 3);
        } else {
            ExportXml.writeElement(xmlWriter, subscription.getTopic(), "topic", 3);
        }
        // The program's subscription holds its topic filter and QoS only.
        ExportXml.writeElement(xmlWriter, subscription.getQos().getValue(), "qos", 3);
        ExportXml.indent(xmlWriter, 2);
        xmlWriter.writeEndElement();
        xmlWriter.writeCharacters("\n");
        xmlWriter.writeCharacters("\n");
    }
}
