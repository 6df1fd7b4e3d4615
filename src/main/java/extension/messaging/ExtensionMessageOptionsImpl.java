package extension.messaging;

import com.hivemq.extension.sdk.api.services.cluster.messaging.parameter.ExtensionMessageOptions;

/**
 * The options of an extension's cluster message: it goes to one node.
 */
public class ExtensionMessageOptionsImpl implements ExtensionMessageOptions {
}
