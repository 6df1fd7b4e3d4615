package app.core;

import app.topictree.request.TopicAddRequest;
import app.topictree.request.SingleTopicAddRequest;
import app.topictree.request.TopicBatchAddRequest;
import app.topictree.request.TopicBatchRemoveRequest;
import app.topictree.request.ReplicateAddRequest;
import app.topictree.request.ReplicateRemoveRequest;
import app.topictree.request.ReplicateBatchAddRequest;
import app.topictree.request.ReplicateBatchRemoveRequest;
import app.topictree.request.TopicGetRequest;
import app.topictree.request.SubscriberFilterGetRequest;
import app.topictree.request.SubscriberTopicGetRequest;
import app.topictree.request.TopicFilterRequest;
import app.topictree.request.ClientSubscriptionsRequest;
import app.topictree.request.BatchAddResult;
import app.topictree.request.SubscriberFilterGetResponse;
import app.topictree.request.SubscriberTopicGetResponse;
import app.messages.TopicRemoval;
import app.providers.SubscriptionHolder;
import app.services.Topic;
import app.services.TopicWrapper;
import app.subscription.SubscriptionRecord;
import client.model.ClientInfo;
import client.model.ClientInfoList;
import client.request.AllClientSessionsChunkRequest;
import client.request.ClientConnectedRequest;
import client.request.ClientIdSetHolder;
import client.request.ClientSessionForcePutRequest;
import client.request.ClientSessionMap;
import client.request.ClientSessionPutAllRequest;
import client.request.ClientSessionReplicationRequest;
import client.request.ForceClientDisconnectRequest;
import client.request.SessionEntryList;
import entry.SessionEntry;
import session.AllSubscribersRequest;
import session.InvalidateSharedSubscriptionCacheRequest;
import session.SessionInfo.SessionType;
import session.SubscriptionsByIdHolder;
import subscription.SubscriptionFilter;
import subscription.SubscriptionGetResult;
import trace.TraceBroadcastRequest;
import app.collections.ItemListSerializer;
import alarm.Alarm;
import alarm.MessageCategory;
import alarm.NotificationLevel;
import app.codec.core.BundleSerializer;
import app.codec.core.GroupSerializer;
import app.codec.core.RecordSerializer;
import app.codec.core.ScheduleSerializer;
import app.codec.ids.CounterSerializer;
import app.codec.ids.LevelValueSerializer;
import app.codec.ids.TagCountSerializer;
import app.codec.ids.TimestampSerializer;
import app.codec.messaging.ClusterMessageSerializer;
import app.codec.messaging.ExtensionMessageSerializer;
import app.codec.modes.KindValueSerializer;
import app.codec.modes.ModeValueSerializer;
import app.collections.LabelSerializer;
import app.counters.CountSerializer;
import app.dashboard.DashboardCaltaRelGetRequest;
import app.dashboard.DashboardMetricGetRequest;
import app.extension.ExtensionMessagingSendRequest;
import app.incoming.IncomingMessageFlowPollAllRequest;
import app.license.JoinLicenseCheckRequest;
import app.license.LicenseCheckInfo;
import app.license.LicenseCheckRequest;
import app.license.LicenseInformationRequest;
import app.license.LicenseType;
import app.messages.EnvelopeSerializer;
import app.messages.FlaggedTextSerializer;
import app.messages.PublishMessage;
import app.messages.ResponseSerializer;
import app.messages.TaggedStatusSerializer;
import app.request2.InflightMessagesRequest;
import app.request2.NewMessagesRequest;
import app.request2.PublishAvailableRequest;
import app.request2.QueueClearReplicationRequest;
import app.request2.QueueInFlightMarkerRemoveRequest;
import app.request2.QueuePubrelReplicationRequest;
import app.request2.QueuePubrelRequest;
import app.request2.QueueReadNewReplicationRequest;
import app.request2.QueueRemoveAllQos0MessageReplicationRequest;
import app.request2.QueueRemoveInFlightMarkerReplicationRequest;
import app.request2.QueueRemoveReplicationRequest;
import app.request2.QueueRemoveRequest;
import app.request2.QueueSharedRemoveReplicationRequest;
import app.request2.QueueSharedRemoveRequest;
import app.request2.SharedMessagesRequest;
import app.request2.SharedPublishAvailableRequest;
import app.retained.RetainedMessageClearRequest;
import app.retained.RetainedMessageGetRequest;
import app.retained.RetainedMessagePutAllRequest;
import app.retained.RetainedMessageRemoveRequest;
import app.retained.RetainedMessageReplicateRemoveRequest;
import app.retry.RetryDecision;
import app.sessions.LabeledSerializer;
import backup.Level;
import client.model.ClientDetailSessionWrapper;
import client.model.ClientSession;
import client.request.AllClientsRequest;
import client.request.CheckConnectedClientRequest;
import client.request.CheckConnectedClientsAtNodeRequest;
import client.request.ClientDataRequest;
import client.request.ClientDetailConnectionGetRequest;
import client.request.ClientDetailSessionGetRequest;
import client.request.ClientDisconnectedRequest;
import client.request.ClientSessionGetRequest;
import client.request.ClientSessionSetTTLRequest;
import client.request.ClientTakeoverRequest;
import client.request.ConnectedClientsRequest;
import client.request.DisconnectedClientsRequest;
import client.request.MissingSessionsRequest;
import client.request.OfflineClientInformationRequest;
import client.request.OnlineClientInformationRequest;
import client.request.SessionsExistRequest;
import cluster.ClusterMessage;
import com.esotericsoftware.kryo.Kryo;
import com.esotericsoftware.kryo.serializers.FieldSerializer;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.ImmutableSet;
import com.google.common.primitives.ImmutableIntArray;
import counts.Count;
import dashboard.model.NodeStatus;
import filter.Filter;
import labels.LabelKind;
import licensecheck.LicenseCheckContext;
import message.LabeledText;
import model.ChunkInfo;
import model.StringPair;
import mqtt.message.Qos;
import nodeinfo.NodeInformationRequest;
import persistence.JoinVoteRequest;
import persistence.NodeJoinedRequest;
import persistence.retained.ChunkState;
import persistence.retained.FlaggedText;
import response.ResponseMessage;
import response.ResponseStatus;
import restore.Mode;
import result.Result;
import serialization.ChunkInfoSerializer;
import serialization.ImmutableListSerializer;
import serialization.ImmutableMapSerializer;
import serialization.ImmutableSetSerializer;
import serialization.IntArraySerializer;
import serialization.ResponseMessageSerializer;
import serialization.StatusSerializer;
import serialization.StringPairSerializer;
import session.ClientSessionSharedSubscriptionGetRequest;
import session.ClientSessionSubscriptionAddReplicationRequest;
import session.ClientSessionSubscriptionAddRequest;
import session.ClientSessionSubscriptionBatchedAddReplicationRequest;
import session.ClientSessionSubscriptionBatchedAddRequest;
import session.ClientSessionSubscriptionBatchedRemoveReplicationRequest;
import session.ClientSessionSubscriptionBatchedRemoveRequest;
import session.ClientSessionSubscriptionGetRequest;
import session.ClientSessionSubscriptionRemoveAllReplicationRequest;
import session.ClientSessionSubscriptionRemoveReplicationRequest;
import session.ClientSessionSubscriptionRemoveRequest;
import session.ClientSessionSubscriptionReplicateAllRequest;
import session.ClientSessionSubscriptionReplicationRequest;
import statistics.NodeStats;
import topic.Account;
import trace.TraceChunkCleanUpRequest;
import trace.TraceChunkGetRequest;
import trace.TraceDeleteRequest;
import trace.TraceListFilesRequest;
import transfer.DataExportCancelRequest;
import transfer.DataExportCancelRequestV2;
import transfer.DataExportDeleteRequest;
import transfer.DataExportFinishedRequest;
import transfer.DataExportTriggerRequest;
import transfer.DataImportFinishedRequest;
import transfer.DataImportTriggerRequest;
import transfer.FileChunkRequest;
import transfer.TriggerStatusResponse;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.TreeMap;

/**
 * Every class that crosses the wire between nodes, registered with its serializer. The order gives
 * each class its id on the wire, so every node registers the same list in the same order. A class
 * that later work brings into the build is one more line at the end, so the ids of the others stay.
 */
public final class WireRegistrations {

    private WireRegistrations() {
    }

    public static void register(final Kryo kryo) {
        // Guava's immutable collections travel as their java.util copies, whatever their concrete class
        kryo.addDefaultSerializer(ImmutableMap.class, new ImmutableMapSerializer());
        kryo.addDefaultSerializer(ImmutableSet.class, new ImmutableSetSerializer());
        kryo.addDefaultSerializer(ImmutableList.class, new ImmutableListSerializer());
        kryo.register(HashMap.class);
        kryo.register(HashSet.class);
        kryo.register(ArrayList.class);
        kryo.register(TreeMap.class);
        kryo.register(byte[].class);

        // first-commit serializers, each with its class
        kryo.register(ClientSessionSubscriptionBatchedAddReplicationRequest.class, new BundleSerializer());
        kryo.register(ClientSessionSubscriptionBatchedAddRequest.class, new GroupSerializer());
        kryo.register(ClientSessionSubscriptionAddRequest.class, new RecordSerializer());
        kryo.register(ClientSessionSubscriptionBatchedRemoveReplicationRequest.class, new ScheduleSerializer());
        kryo.register(DataExportTriggerRequest.class, new CounterSerializer());
        kryo.register(DataExportFinishedRequest.class, new LevelValueSerializer());
        kryo.register(FileChunkRequest.class, new TagCountSerializer());
        kryo.register(DataExportDeleteRequest.class, new TimestampSerializer());
        kryo.register(TriggerStatusResponse.class, new KindValueSerializer());
        kryo.register(DataImportFinishedRequest.class, new ModeValueSerializer());
        kryo.register(ClusterMessage.class, new ClusterMessageSerializer());
        kryo.register(ExtensionMessagingSendRequest.class, new ExtensionMessageSerializer());
        kryo.register(JoinLicenseCheckRequest.class, new EnvelopeSerializer());
        kryo.register(LicenseCheckRequest.class, new TaggedStatusSerializer());
        kryo.register(LicenseCheckInfo.class, new ResponseSerializer());
        kryo.register(FlaggedText.class, new FlaggedTextSerializer());
        kryo.register(TraceDeleteRequest.class, new LabelSerializer());
        kryo.register(Count.class, new CountSerializer());
        kryo.register(LabeledText.class, new LabeledSerializer());
        kryo.register(ChunkInfo.class, new ChunkInfoSerializer());
        kryo.register(StringPair.class, new StringPairSerializer());
        kryo.register(Result.Status.class, new StatusSerializer());
        kryo.register(ImmutableIntArray.class, new IntArraySerializer());
        kryo.register(ResponseMessage.class, new ResponseMessageSerializer());

        // requests that are one stateless instance
        constant(kryo, DashboardCaltaRelGetRequest.INSTANCE);
        constant(kryo, DashboardMetricGetRequest.INSTANCE);
        constant(kryo, LicenseInformationRequest.INSTANCE);
        constant(kryo, RetainedMessageClearRequest.INSTANCE);
        constant(kryo, AllClientsRequest.INSTANCE);
        constant(kryo, ConnectedClientsRequest.INSTANCE);
        constant(kryo, DisconnectedClientsRequest.INSTANCE);
        constant(kryo, DataExportCancelRequest.INSTANCE);
        constant(kryo, DataExportCancelRequestV2.INSTANCE);
        constant(kryo, DataImportTriggerRequest.INSTANCE);

        // requests written field by field
        fields(kryo, IncomingMessageFlowPollAllRequest.class);
        fields(kryo, InflightMessagesRequest.class);
        fields(kryo, NewMessagesRequest.class);
        fields(kryo, PublishAvailableRequest.class);
        fields(kryo, QueueClearReplicationRequest.class);
        fields(kryo, QueueInFlightMarkerRemoveRequest.class);
        fields(kryo, QueuePubrelReplicationRequest.class);
        fields(kryo, QueuePubrelRequest.class);
        fields(kryo, QueueReadNewReplicationRequest.class);
        fields(kryo, QueueRemoveAllQos0MessageReplicationRequest.class);
        fields(kryo, QueueRemoveInFlightMarkerReplicationRequest.class);
        fields(kryo, QueueRemoveReplicationRequest.class);
        fields(kryo, QueueRemoveRequest.class);
        fields(kryo, QueueSharedRemoveReplicationRequest.class);
        fields(kryo, QueueSharedRemoveRequest.class);
        fields(kryo, SharedMessagesRequest.class);
        fields(kryo, SharedPublishAvailableRequest.class);
        fields(kryo, RetainedMessageGetRequest.class);
        fields(kryo, RetainedMessagePutAllRequest.class);
        fields(kryo, RetainedMessageRemoveRequest.class);
        fields(kryo, RetainedMessageReplicateRemoveRequest.class);
        fields(kryo, CheckConnectedClientRequest.class);
        fields(kryo, CheckConnectedClientsAtNodeRequest.class);
        fields(kryo, ClientDataRequest.class);
        fields(kryo, ClientDetailConnectionGetRequest.class);
        fields(kryo, ClientDetailSessionGetRequest.class);
        fields(kryo, ClientDisconnectedRequest.class);
        fields(kryo, ClientSessionGetRequest.class);
        fields(kryo, ClientSessionSetTTLRequest.class);
        fields(kryo, ClientTakeoverRequest.class);
        fields(kryo, MissingSessionsRequest.class);
        fields(kryo, OfflineClientInformationRequest.class);
        fields(kryo, OnlineClientInformationRequest.class);
        fields(kryo, SessionsExistRequest.class);
        fields(kryo, ClientSessionSharedSubscriptionGetRequest.class);
        fields(kryo, ClientSessionSubscriptionAddReplicationRequest.class);
        fields(kryo, ClientSessionSubscriptionBatchedRemoveRequest.class);
        fields(kryo, ClientSessionSubscriptionGetRequest.class);
        fields(kryo, ClientSessionSubscriptionRemoveAllReplicationRequest.class);
        fields(kryo, ClientSessionSubscriptionRemoveReplicationRequest.class);
        fields(kryo, ClientSessionSubscriptionRemoveRequest.class);
        fields(kryo, ClientSessionSubscriptionReplicateAllRequest.class);
        fields(kryo, ClientSessionSubscriptionReplicationRequest.class);
        fields(kryo, TraceChunkCleanUpRequest.class);
        fields(kryo, TraceChunkGetRequest.class);
        fields(kryo, TraceListFilesRequest.class);

        // values inside requests and answers
        fields(kryo, Filter.class);
        fields(kryo, Account.class);
        fields(kryo, ClientSession.class);
        fields(kryo, ClientDetailSessionWrapper.class);
        fields(kryo, NodeStatus.class);
        fields(kryo, NodeStats.class);
        fields(kryo, Alarm.class);
        fields(kryo, PublishMessage.class);
        kryo.register(ResponseStatus.class);
        kryo.register(RetryDecision.class);
        kryo.register(LabelKind.class);
        kryo.register(LicenseType.class);
        kryo.register(Level.class);
        kryo.register(Mode.class);
        kryo.register(LicenseCheckContext.class);
        kryo.register(Qos.class);
        kryo.register(ChunkState.class);
        kryo.register(TriggerStatusResponse.TriggerStatus.class);
        kryo.register(NotificationLevel.class);
        kryo.register(MessageCategory.class);
        fields(kryo, NodeInformationRequest.class);
        fields(kryo, JoinVoteRequest.class);
        fields(kryo, NodeJoinedRequest.class);
        fields(kryo, ClientConnectedRequest.class);
        fields(kryo, ClientSessionReplicationRequest.class);
        fields(kryo, ForceClientDisconnectRequest.class);
        fields(kryo, AllClientSessionsChunkRequest.class);
        fields(kryo, ClientSessionForcePutRequest.class);
        fields(kryo, ClientSessionPutAllRequest.class);
        fields(kryo, ClientInfo.class);
        fields(kryo, ClientInfoList.class);
        fields(kryo, ClientIdSetHolder.class);
        fields(kryo, SessionEntry.class);
        fields(kryo, SessionEntryList.class);
        fields(kryo, ClientSessionMap.class);
        fields(kryo, util.Result.class);
        kryo.register(SessionType.class);
        fields(kryo, AllSubscribersRequest.class);
        fields(kryo, SubscriptionFilter.class);
        fields(kryo, SubscriptionsByIdHolder.class);
        fields(kryo, SubscriptionGetResult.class);
        fields(kryo, InvalidateSharedSubscriptionCacheRequest.class);
        kryo.register(TraceBroadcastRequest.class, new ItemListSerializer());
        fields(kryo, TopicAddRequest.class);
        fields(kryo, SingleTopicAddRequest.class);
        fields(kryo, TopicBatchAddRequest.class);
        fields(kryo, TopicBatchRemoveRequest.class);
        fields(kryo, ReplicateAddRequest.class);
        fields(kryo, ReplicateRemoveRequest.class);
        fields(kryo, ReplicateBatchAddRequest.class);
        fields(kryo, ReplicateBatchRemoveRequest.class);
        fields(kryo, TopicGetRequest.class);
        fields(kryo, SubscriberFilterGetRequest.class);
        fields(kryo, SubscriberTopicGetRequest.class);
        fields(kryo, TopicFilterRequest.class);
        fields(kryo, ClientSubscriptionsRequest.class);
        fields(kryo, BatchAddResult.class);
        fields(kryo, SubscriberFilterGetResponse.class);
        fields(kryo, SubscriberTopicGetResponse.class);
        fields(kryo, SubscriptionHolder.class);
        fields(kryo, TopicWrapper.class);
        fields(kryo, Topic.class);
        fields(kryo, TopicRemoval.class);
        fields(kryo, SubscriptionRecord.class);
    }

    /**
     * A class whose one instance stands for every request of its kind: no byte is written.
     */
    private static <T> void constant(final Kryo kryo, final T instance) {
        kryo.register(instance.getClass(), new ConstantSerializer<>(instance));
    }

    /**
     * A class written field by field; the codec's instantiator builds it without a constructor.
     */
    private static void fields(final Kryo kryo, final Class<?> type) {
        kryo.register(type, new FieldSerializer<>(kryo, type));
    }
}
