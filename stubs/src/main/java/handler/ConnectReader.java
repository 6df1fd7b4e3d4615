package handler;

import client.model.ClientSession;
import io.netty.channel.ChannelHandlerContext;
import io.netty.channel.ChannelInboundHandlerAdapter;
import io.netty.handler.codec.mqtt.MqttConnectMessage;
import io.netty.handler.codec.mqtt.MqttProperties;
import message.ConnectMessage;
import mqtt.ProtocolVersion;

import java.util.UUID;

/**
 * Stand-in for the broker's MQTT network front end, which is not part of this code base: turns a
 * decoded CONNECT packet into the node's {@link ConnectMessage}. A client without an id gets one.
 */
class ConnectReader extends ChannelInboundHandlerAdapter {

    @Override
    public void channelRead(final ChannelHandlerContext ctx, final Object msg) {
        if (!(msg instanceof MqttConnectMessage)) {
            ctx.fireChannelRead(msg);
            return;
        }
        final MqttConnectMessage connect = (MqttConnectMessage) msg;
        final int level = connect.variableHeader().version();
        final ProtocolVersion version = level == 5 ? ProtocolVersion.MQTTv5 : level == 4 ? ProtocolVersion.MQTTv3_1_1 : ProtocolVersion.MQTTv3_1;
        final boolean cleanStart = connect.variableHeader().isCleanSession();
        long expiry = cleanStart ? 0 : ClientSession.SESSION_EXPIRY_MAX;
        if (version == ProtocolVersion.MQTTv5) {
            final MqttProperties.MqttProperty<?> property = connect.variableHeader().properties()
                    .getProperty(MqttProperties.MqttPropertyType.SESSION_EXPIRY_INTERVAL.value());
            expiry = property == null ? 0 : Integer.toUnsignedLong((Integer) property.value());
        }
        final String clientId = connect.payload().clientIdentifier();
        ctx.fireChannelRead(new ConnectMessage(clientId == null || clientId.isEmpty() ? "auto-" + UUID.randomUUID() : clientId,
                version, cleanStart, expiry, connect.payload().userName(), connect.payload().passwordInBytes(),
                connect.variableHeader().keepAliveTimeSeconds()));
    }
}
