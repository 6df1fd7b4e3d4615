package handler;

import com.codahale.metrics.Counter;
import io.netty.buffer.Unpooled;
import io.netty.channel.ChannelHandlerContext;
import io.netty.handler.codec.MessageToMessageEncoder;
import io.netty.handler.codec.mqtt.MqttMessageBuilders;
import io.netty.handler.codec.mqtt.MqttQoS;
import message.Message;

import java.util.List;

/**
 * Stand-in for the broker's MQTT network front end, which is not part of this code base: turns a
 * message that the node writes to a client's channel into a PUBLISH packet, and counts it.
 */
class PublishWriter extends MessageToMessageEncoder<Message> {

    private final Counter outgoingPublishes;

    PublishWriter(final Counter outgoingPublishes) {
        this.outgoingPublishes = outgoingPublishes;
    }

    @Override
    protected void encode(final ChannelHandlerContext ctx, final Message message, final List<Object> out) {
        outgoingPublishes.inc();
        out.add(MqttMessageBuilders.publish().topicName(message.getTopic()).qos(MqttQoS.valueOf(message.getQos().getValue()))
                .retained(message.isRetain()).messageId(message.getPacketId()).payload(Unpooled.wrappedBuffer(message.getPayload()))
                .build());
    }
}
