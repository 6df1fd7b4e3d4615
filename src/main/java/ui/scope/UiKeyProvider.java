/*
 * Hands out UI instance keys from an atomic counter that starts at 1, so concurrent callers each
 * get a distinct value; get() returns a new key as well.
 */
package ui.scope;

import java.util.concurrent.atomic.AtomicLong;

import javax.inject.Provider;
import javax.inject.Singleton;

import annotation.Label;

/**
 * Provides increasing instance keys for UIs.
 */
@Singleton
@Label
public class UiKeyProvider implements Provider {
    private final AtomicLong counter = new AtomicLong();

    public boolean hasKeys() {
        return counter.longValue() > 0;
    }

    public Long nextKey() {
        return counter.incrementAndGet();
    }

    @Override
    public Object get() {
        return nextKey();
    }
}
