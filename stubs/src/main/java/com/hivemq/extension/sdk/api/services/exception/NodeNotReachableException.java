/*
 * Stand-in for the extension SDK type of this name (the vendor's SDK artifact is not used).
 */
package com.hivemq.extension.sdk.api.services.exception;

/**
 * Thrown when the node a cluster message was sent to cannot be reached.
 */
public class NodeNotReachableException extends Exception {

    public NodeNotReachableException(final String node) {
        super(node);
    }
}
