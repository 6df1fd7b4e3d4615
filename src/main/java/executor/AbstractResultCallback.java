package executor;

import annotation.NotNull;

import errors.ErrorReporter;

/**
 * Receives the output of each extension call a chain makes; the type and name of the calls tell
 * in reports where a failure came from.
 *
 * @param <T> the output
 */
public abstract class AbstractResultCallback<T> {

    private final @NotNull Class<?> functionType;
    private final @NotNull String name;

    protected AbstractResultCallback(@NotNull final Class<?> functionType, @NotNull final String name) {
        this.functionType = functionType;
        this.name = name;
    }

    /**
     * Called once per call, when its output is final, also after a failed call.
     */
    public abstract void onResult(@NotNull T output);

    /**
     * Reports a call that threw instead of handing back its output.
     */
    public void onFailure(@NotNull final Throwable throwable) {
        ErrorReporter.report(name + ": " + functionType.getSimpleName() + " failed", throwable);
    }
}
