package mqtt.message;

/**
 * The PINGREQ packet: a client's keep-alive.
 */
public class PingReqMessage implements MqttMessage {
}
