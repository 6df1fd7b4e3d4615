package entry;

import mqtt.message.Qos;
import topic.Account;

/**
 * One subscription of a client session as it was added: its topic filter and the granted QoS.
 */
public class SessionEntry extends Account {

    public SessionEntry(final String topic, final Qos qos) {
        super(topic, qos);
    }
}
