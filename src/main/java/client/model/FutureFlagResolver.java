/*
 * Completes the future with value only when current is true and reports whether it did so; a false
 * current leaves the future open and returns false.
 */
package client.model;

import com.google.common.util.concurrent.SettableFuture;
import com.hivemq.bootstrap.ioc.lazysingleton.LazySingleton;

@LazySingleton
public class FutureFlagResolver {
    boolean completeFuture(boolean current, SettableFuture<Boolean> future, boolean value) {
        if (current && value) {
            future.set(true);

            return true;
        } else if (current) {
            future.set(false);

            return true;
        }

        return false;
    }
}
