/*
 * Replies are written from callbacks that run on the channel's own executor, so they happen on the
 * channel's event loop, and the handler keeps no state of its own between packets.
 */
package handler;

import annotation.Nullable;
import app.publish.PublishService;
import client.ClientService;
import com.codahale.metrics.Counter;
import com.google.common.collect.ImmutableList;
import com.google.common.util.concurrent.FutureCallback;
import com.google.common.util.concurrent.Futures;
import entry.SessionEntry;
import io.netty.buffer.ByteBufUtil;
import io.netty.channel.ChannelFutureListener;
import io.netty.channel.ChannelHandlerContext;
import io.netty.channel.SimpleChannelInboundHandler;
import io.netty.handler.codec.mqtt.MqttConnectReturnCode;
import io.netty.handler.codec.mqtt.MqttFixedHeader;
import io.netty.handler.codec.mqtt.MqttMessage;
import io.netty.handler.codec.mqtt.MqttMessageBuilders;
import io.netty.handler.codec.mqtt.MqttMessageIdVariableHeader;
import io.netty.handler.codec.mqtt.MqttMessageType;
import io.netty.handler.codec.mqtt.MqttProperties;
import io.netty.handler.codec.mqtt.MqttPublishMessage;
import io.netty.handler.codec.mqtt.MqttQoS;
import io.netty.handler.codec.mqtt.MqttReasonCodeAndPropertiesVariableHeader;
import io.netty.handler.codec.mqtt.MqttSubscribeMessage;
import io.netty.handler.codec.mqtt.MqttUnsubscribeMessage;
import message.ConnectMessage;
import message.Message;
import mqtt.ProtocolVersion;
import mqtt.message.Qos;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import queue.QueueService;
import session.ClientSessionStore;
import topic.Account;
import util.ChannelAttributes;

/**
 * Stand-in for the broker's MQTT network front end, which is not part of this code base: answers
 * CONNECT with CONNACK once the node has taken the session (then the node sends what is queued), PUBLISH with PUBACK (or PUBREC, and
 * PUBREL with PUBCOMP) once the node has taken the message, SUBSCRIBE with SUBACK and UNSUBSCRIBE
 * with UNSUBACK once the node has taken the change, PINGREQ with PINGRESP; hands the client's PUBACK
 * to the node's queue service, and DISCONNECT and the closed connection to the session store.
 */
class MqttHandler extends SimpleChannelInboundHandler<Object> {

    private static final Logger log = LoggerFactory.getLogger(MqttHandler.class);

    private static final short UNSUBACK_SUCCESS = 0x00;
    private static final short UNSUBACK_FAILURE = 0x80;

    private final ClientSessionStore sessionStore;
    private final ClientService clientService;
    private final PublishService publishService;
    private final QueueService queueService;
    private final Counter incomingPublishes;

    MqttHandler(final ClientSessionStore sessionStore, final ClientService clientService, final PublishService publishService,
                final QueueService queueService, final Counter incomingPublishes) {
        this.sessionStore = sessionStore;
        this.clientService = clientService;
        this.publishService = publishService;
        this.queueService = queueService;
        this.incomingPublishes = incomingPublishes;
    }

    @Override
    protected void channelRead0(final ChannelHandlerContext ctx, final Object msg) {
        if (msg instanceof ConnectMessage) {
            connect(ctx, (ConnectMessage) msg);
            return;
        }
        final MqttMessage message = (MqttMessage) msg;
        if (message.decoderResult().isFailure()) {
            log.debug("Closing a connection that sent a malformed packet: {}", message.decoderResult().cause().toString());
            ctx.close();
            return;
        }
        switch (message.fixedHeader().messageType()) {
            case PINGREQ:
                ctx.writeAndFlush(new MqttMessage(new MqttFixedHeader(MqttMessageType.PINGRESP, false, MqttQoS.AT_MOST_ONCE, false, 0)));
                break;
            case DISCONNECT:
                // Only the session expiry interval is passed on, not the reason code of an MQTT 5
                // DISCONNECT, so a client that disconnects with reason code 0x04 to ask that its
                // will still be sent gets no such effect here, unlike the MQTT 5 standard.
                sessionStore.disconnect(ctx.channel(), sessionExpiry(message));
                ctx.close();
                break;
            case PUBLISH:
                incomingPublishes.inc();
                publish(ctx, (MqttPublishMessage) message);
                break;
            case PUBACK:
                queueService.acknowledged(ctx.channel(), ((MqttMessageIdVariableHeader) message.variableHeader()).messageId());
                break;
            case PUBREC:
                queueService.acknowledged(ctx.channel(), ((MqttMessageIdVariableHeader) message.variableHeader()).messageId());
                ctx.writeAndFlush(new MqttMessage(new MqttFixedHeader(MqttMessageType.PUBREL, false, MqttQoS.AT_LEAST_ONCE, false, 0),
                        message.variableHeader()));
                break;
            case PUBCOMP:
                break;
            // PUBCOMP is written for any PUBREL without checking its packet identifier, and the
            // QoS 2 message already went to the node when its PUBLISH arrived; no identifiers are
            // kept, so a resent QoS 2 PUBLISH reaches the node again, unlike the MQTT standard,
            // where the receiver keeps the identifier until PUBREL and delivers the message once.
            case PUBREL:
                ctx.writeAndFlush(new MqttMessage(new MqttFixedHeader(MqttMessageType.PUBCOMP, false, MqttQoS.AT_MOST_ONCE, false, 0),
                        message.variableHeader()));
                break;
            case SUBSCRIBE:
                subscribe(ctx, (MqttSubscribeMessage) message);
                break;
            case UNSUBSCRIBE:
                unsubscribe(ctx, (MqttUnsubscribeMessage) message);
                break;
            default:
                log.debug("{} is not handled yet.", message.fixedHeader().messageType());
        }
    }

    private void connect(final ChannelHandlerContext ctx, final ConnectMessage connect) {
        Futures.addCallback(sessionStore.connect(ctx.channel(), connect), new FutureCallback<Boolean>() {
            @Override
            public void onSuccess(@Nullable final Boolean present) {
                ctx.writeAndFlush(MqttMessageBuilders.connAck().returnCode(MqttConnectReturnCode.CONNECTION_ACCEPTED)
                        .sessionPresent(present != null && present).build());
                queueService.publishAvailable(connect.getClientId());
            }

            @Override
            public void onFailure(final Throwable t) {
                log.warn("The session of client {} could not be taken: {}", connect.getClientId(), t.toString());
                ctx.writeAndFlush(MqttMessageBuilders.connAck().returnCode(MqttConnectReturnCode.CONNECTION_REFUSED_SERVER_UNAVAILABLE)
                        .build()).addListener(ChannelFutureListener.CLOSE);
            }
        }, ctx.executor());
    }

    /**
     * Hands the message to the node's publish service and, once it has taken it, answers PUBACK
     * (QoS 1) or PUBREC (QoS 2); a message that the node could not take closes the connection.
     */
    private void publish(final ChannelHandlerContext ctx, final MqttPublishMessage publish) {
        final byte[] payload = ByteBufUtil.getBytes(publish.payload());
        final int qos = publish.fixedHeader().qosLevel().value();
        final int packetId = publish.variableHeader().packetId();
        Futures.addCallback(publishService.publish(ctx.channel().attr(ChannelAttributes.CLIENT_ID).get(),
                new Message(publish.variableHeader().topicName(), Qos.fromValue(qos), payload, publish.fixedHeader().isRetain())),
                new FutureCallback<Void>() {
                    @Override
                    public void onSuccess(@Nullable final Void result) {
                        if (qos > 0) {
                            ctx.writeAndFlush(new MqttMessage(new MqttFixedHeader(qos == 1 ? MqttMessageType.PUBACK : MqttMessageType.PUBREC,
                                    false, MqttQoS.AT_MOST_ONCE, false, 0), MqttMessageIdVariableHeader.from(packetId)));
                        }
                    }

                    @Override
                    public void onFailure(final Throwable t) {
                        log.warn("A message on topic {} could not be published: {}", publish.variableHeader().topicName(), t.toString());
                        ctx.close();
                    }
                }, ctx.executor());
    }

    /**
     * Answers SUBACK with the quality of service granted to each subscription, or with a failure
     * for each when the node could not take them; then the node sends the retained messages.
     */
    private void subscribe(final ChannelHandlerContext ctx, final MqttSubscribeMessage subscribe) {
        // Each subscription keeps only its topic filter and QoS, so the MQTT 5 subscription
        // options No Local, Retain As Published and Retain Handling are dropped, unlike the MQTT 5
        // standard, which defines them; publishRetained then gets every granted entry, whatever
        // Retain Handling asked.
        final ImmutableList<Account> subscriptions = subscribe.payload().topicSubscriptions().stream()
                .map(topic -> new Account(topic.topicName(), Qos.fromValue(topic.qualityOfService().value())))
                .collect(ImmutableList.toImmutableList());
        Futures.addCallback(clientService.subscribe(ctx.channel().attr(ChannelAttributes.CLIENT_ID).get(), subscriptions),
                new FutureCallback<ImmutableList<SessionEntry>>() {
                    @Override
                    public void onSuccess(final ImmutableList<SessionEntry> entries) {
                        final MqttMessageBuilders.SubAckBuilder subAck = MqttMessageBuilders.subAck()
                                .packetId(subscribe.variableHeader().messageId());
                        entries.forEach(entry -> subAck.addGrantedQos(MqttQoS.valueOf(entry.getQos().getValue())));
                        ctx.writeAndFlush(subAck.build());
                        publishService.publishRetained(ctx.channel().attr(ChannelAttributes.CLIENT_ID).get(), entries);
                    }

                    @Override
                    public void onFailure(final Throwable t) {
                        log.warn("The subscriptions of a client could not be taken: {}", t.toString());
                        final MqttMessageBuilders.SubAckBuilder subAck = MqttMessageBuilders.subAck()
                                .packetId(subscribe.variableHeader().messageId());
                        subscriptions.forEach(subscription -> subAck.addGrantedQos(MqttQoS.FAILURE));
                        ctx.writeAndFlush(subAck.build());
                    }
                }, ctx.executor());
    }

    /**
     * Answers UNSUBACK once the node removed the subscriptions; MQTT 5 gets a reason code a topic.
     */
    private void unsubscribe(final ChannelHandlerContext ctx, final MqttUnsubscribeMessage unsubscribe) {
        final ImmutableList<String> topics = ImmutableList.copyOf(unsubscribe.payload().topics());
        Futures.addCallback(clientService.unsubscribe(ctx.channel().attr(ChannelAttributes.CLIENT_ID).get(), topics),
                new FutureCallback<Void>() {
                    @Override
                    public void onSuccess(@Nullable final Void result) {
                        answer(UNSUBACK_SUCCESS);
                    }

                    @Override
                    public void onFailure(final Throwable t) {
                        log.warn("The subscriptions of a client could not be removed: {}", t.toString());
                        answer(UNSUBACK_FAILURE);
                    }

                    private void answer(final short reasonCode) {
                        final MqttMessageBuilders.UnsubAckBuilder unsubAck = MqttMessageBuilders.unsubAck()
                                .packetId(unsubscribe.variableHeader().messageId());
                        if (ctx.channel().attr(ChannelAttributes.PROTOCOL_VERSION).get() == ProtocolVersion.MQTTv5) {
                            topics.forEach(topic -> unsubAck.addReasonCode(reasonCode));
                        }
                        ctx.writeAndFlush(unsubAck.build());
                    }
                }, ctx.executor());
    }

    /**
     * @return the session expiry interval that an MQTT 5 DISCONNECT sets, or null.
     */
    @Nullable
    private static Long sessionExpiry(final MqttMessage disconnect) {
        if (!(disconnect.variableHeader() instanceof MqttReasonCodeAndPropertiesVariableHeader)) {
            return null;
        }
        final MqttProperties.MqttProperty<?> property = ((MqttReasonCodeAndPropertiesVariableHeader) disconnect.variableHeader())
                .properties().getProperty(MqttProperties.MqttPropertyType.SESSION_EXPIRY_INTERVAL.value());
        return property == null ? null : Integer.toUnsignedLong((Integer) property.value());
    }

    @Override
    public void channelWritabilityChanged(final ChannelHandlerContext ctx) throws Exception {
        final String clientId = ctx.channel().attr(ChannelAttributes.CLIENT_ID).get();
        if (ctx.channel().isWritable() && clientId != null) {
            queueService.publishAvailable(clientId);
        }
        super.channelWritabilityChanged(ctx);
    }

    @Override
    public void channelInactive(final ChannelHandlerContext ctx) throws Exception {
        sessionStore.closed(ctx.channel());
        super.channelInactive(ctx);
    }

    @Override
    public void exceptionCaught(final ChannelHandlerContext ctx, final Throwable cause) {
        log.debug("Closing a connection after an error: {}", cause.toString());
        ctx.close();
    }
}
