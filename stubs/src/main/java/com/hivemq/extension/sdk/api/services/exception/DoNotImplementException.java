/*
 * Stand-in for the extension SDK type of this name (the vendor's SDK artifact is not used).
 */
package com.hivemq.extension.sdk.api.services.exception;

/**
 * Thrown when an extension passes its own implementation of a type it must take from the node.
 */
public class DoNotImplementException extends RuntimeException {

    public DoNotImplementException(final String type) {
        super(type);
    }
}
