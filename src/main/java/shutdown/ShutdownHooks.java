package shutdown;

import com.hivemq.bootstrap.ioc.lazysingleton.LazySingleton;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The hooks that run when the node stops.
 */
@LazySingleton
public class ShutdownHooks {

    private static final Logger log = LoggerFactory.getLogger(ShutdownHooks.class);

    private final List<ShutdownHook> hooks = new CopyOnWriteArrayList<>();

    public void register(final ShutdownHook hook) {
        hooks.add(hook);
    }

    /**
     * Runs each registered hook once, in the order of registration: a synchronous hook ends before
     * the next one starts.
     */
    public void runHooks() {
        for (final ShutdownHook hook : hooks) {
            hooks.remove(hook);
            if (hook.isAsynchronous()) {
                new Thread(hook::run, hook.name()).start();
            } else {
                try {
                    hook.run();
                } catch (final RuntimeException e) {
                    log.warn("Shutdown hook {} failed.", hook.name(), e);
                }
            }
        }
    }
}
