/*
 * Stand-in for the extension SDK type of this name (the vendor's SDK artifact is not used).
 */
package com.hivemq.extension.sdk.api.services.cluster.messaging.parameter;

/**
 * The options with which an extension sends a message to other nodes.
 */
public interface ExtensionMessageOptions {
}
