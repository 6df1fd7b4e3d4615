/*
 * Stand-in for the extension SDK type of this name (the vendor's SDK artifact is not used).
 */
package com.hivemq.extension.sdk.api.services.exception;

/**
 * Thrown when the node a cluster message was sent to has no callback for it.
 */
public class NoCallbackRegisteredException extends Exception {

    public NoCallbackRegisteredException(final String node) {
        super(node);
    }
}
