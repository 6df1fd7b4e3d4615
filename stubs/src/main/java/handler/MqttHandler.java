package handler;

import annotation.Nullable;
import com.google.common.util.concurrent.FutureCallback;
import com.google.common.util.concurrent.Futures;
import io.netty.channel.ChannelFutureListener;
import io.netty.channel.ChannelHandlerContext;
import io.netty.channel.SimpleChannelInboundHandler;
import io.netty.handler.codec.mqtt.MqttConnectReturnCode;
import io.netty.handler.codec.mqtt.MqttFixedHeader;
import io.netty.handler.codec.mqtt.MqttMessage;
import io.netty.handler.codec.mqtt.MqttMessageBuilders;
import io.netty.handler.codec.mqtt.MqttMessageType;
import io.netty.handler.codec.mqtt.MqttProperties;
import io.netty.handler.codec.mqtt.MqttQoS;
import io.netty.handler.codec.mqtt.MqttReasonCodeAndPropertiesVariableHeader;
import message.ConnectMessage;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import session.ClientSessionStore;

/**
 * Stand-in for the broker's MQTT network front end, which is not part of this code base: answers
 * CONNECT with CONNACK once the node has taken the session, PINGREQ with PINGRESP, and hands
 * DISCONNECT and the closed connection to the node's session store.
 */
class MqttHandler extends SimpleChannelInboundHandler<Object> {

    private static final Logger log = LoggerFactory.getLogger(MqttHandler.class);

    private final ClientSessionStore sessionStore;

    MqttHandler(final ClientSessionStore sessionStore) {
        this.sessionStore = sessionStore;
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
                sessionStore.disconnect(ctx.channel(), sessionExpiry(message));
                ctx.close();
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
