/*
 * Stand-in for the extension SDK type of this name (the vendor's SDK artifact is not used).
 */
package com.hivemq.extension.sdk.api.async;

/**
 * The outcome that stands when an async extension call times out.
 */
public enum TimeoutFallback {
    SUCCESS,
    FAILURE
}
