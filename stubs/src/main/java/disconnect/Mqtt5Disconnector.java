package disconnect;

import annotation.Nullable;
import io.netty.channel.Channel;
import io.netty.channel.ChannelFutureListener;
import io.netty.handler.codec.mqtt.MqttMessageBuilders;
import io.netty.handler.codec.mqtt.MqttProperties;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import reason.ReasonCodeMapper;

import javax.inject.Singleton;

/**
 * Stand-in for the broker's MQTT network front end, which is not part of this code base: ends the
 * connection of an MQTT 5 client with a DISCONNECT packet that tells the reason.
 */
@Singleton
public class Mqtt5Disconnector {

    private static final Logger log = LoggerFactory.getLogger(Mqtt5Disconnector.class);

    /**
     * @param feedbackReason the reason string that the client receives.
     * @param properties     more properties of the DISCONNECT packet, or null.
     */
    public void disconnect(final Channel channel, final String logReason, final String feedbackReason,
                           final ReasonCodeMapper reasonCode, @Nullable final MqttProperties properties) {
        log.debug(logReason);
        final MqttProperties all = properties != null ? properties : new MqttProperties();
        all.add(new MqttProperties.StringProperty(MqttProperties.MqttPropertyType.REASON_STRING.value(), feedbackReason));
        channel.writeAndFlush(MqttMessageBuilders.disconnect().reasonCode((byte) reasonCode.getCode()).properties(all).build())
                .addListener(ChannelFutureListener.CLOSE);
    }
}
