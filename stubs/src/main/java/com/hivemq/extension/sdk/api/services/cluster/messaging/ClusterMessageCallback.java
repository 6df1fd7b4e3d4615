/*
 * Stand-in for the extension SDK type of this name (the vendor's SDK artifact is not used).
 */
package com.hivemq.extension.sdk.api.services.cluster.messaging;

/**
 * Answers the cluster messages that the same extension sends from other nodes.
 */
public interface ClusterMessageCallback {

    byte[] onMessage(String senderNodeId, byte[] message);
}
