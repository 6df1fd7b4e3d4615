package properties;

import annotation.NotNull;

import com.hivemq.extension.sdk.api.packets.general.UserProperties;

/**
 * Something that carries MQTT user properties, such as a packet; gives them as extensions see them.
 */
public interface UserPropertiesSource {

    @NotNull UserProperties getUserProperties();
}
