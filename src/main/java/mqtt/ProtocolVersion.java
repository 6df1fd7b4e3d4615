package mqtt;

/**
 * The versions of the MQTT protocol that a client may speak.
 */
public enum ProtocolVersion {
    MQTTv3_1,
    MQTTv3_1_1,
    MQTTv5
}
