package executor;

import annotation.NotNull;

/**
 * A call into extension code, made with the extension's class loader as the thread's context
 * class loader.
 */
public interface ClassLoaderFunction {

    /**
     * Runs the extension code on the input and the output it fills; returns the output.
     */
    @NotNull Object apply(@NotNull Object input, @NotNull Object output);

    @NotNull ClassLoader getClassLoader();
}
