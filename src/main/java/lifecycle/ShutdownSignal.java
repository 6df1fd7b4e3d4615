package lifecycle;

import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Set once this node begins to shut down.
 */
public final class ShutdownSignal {

    public static final AtomicBoolean requested = new AtomicBoolean();

    private ShutdownSignal() {
    }
}
