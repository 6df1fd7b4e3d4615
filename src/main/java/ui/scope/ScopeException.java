/*
 * Unchecked exception that ScopedProvider throws when no UI instance key can be resolved.
 */
package ui.scope;

public class ScopeException extends RuntimeException {

    protected ScopeException(final String message) {
        super(message);
    }
}
