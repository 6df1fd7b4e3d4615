package mqtt.message;

/**
 * The PINGRESP packet: the broker's answer to a PINGREQ.
 */
public class PingRespMessage implements MqttMessage {
}
