package disconnect;

import annotation.Nullable;
import io.netty.channel.Channel;
import io.netty.handler.codec.mqtt.MqttProperties;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import reason.ReasonCodeMapper;

import javax.inject.Singleton;

/**
 * Stand-in for the broker's MQTT network front end, which is not part of this code base: ends the
 * connection of an MQTT 3 client, which has no DISCONNECT packet from the broker, by closing it.
 */
@Singleton
public class LegacyDisconnector {

    private static final Logger log = LoggerFactory.getLogger(LegacyDisconnector.class);

    /**
     * The feedback, reason code and properties have no place in MQTT 3.
     */
    public void disconnect(final Channel channel, final String logReason, final String feedbackReason,
                           @Nullable final ReasonCodeMapper reasonCode, @Nullable final MqttProperties properties) {
        log.debug(logReason);
        channel.close();
    }
}
