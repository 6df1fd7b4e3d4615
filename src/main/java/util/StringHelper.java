package util;

import com.google.common.util.concurrent.ThreadFactoryBuilder;

import java.util.concurrent.ThreadFactory;

/**
 * Helpers for names built from strings.
 */
public final class StringHelper {

    private StringHelper() {
    }

    /**
     * @param nameFormat the name of the threads; a {@code %d} in it is replaced by a counter.
     * @return a factory of daemon threads named by the format.
     */
    public static ThreadFactory threadFactory(final String nameFormat) {
        return new ThreadFactoryBuilder().setNameFormat(nameFormat).setDaemon(true).build();
    }
}
