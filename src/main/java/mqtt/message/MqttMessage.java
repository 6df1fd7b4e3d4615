package mqtt.message;

/**
 * A packet of the MQTT protocol, as the program reads or writes it.
 */
public interface MqttMessage {
}
