/*
 * Stand-in for the extension SDK type of this name (the vendor's SDK artifact is not used).
 */
package com.hivemq.extension.sdk.api.async;

/**
 * An output that an extension finishes later.
 */
public interface Async<T> {

    void resume();
}
