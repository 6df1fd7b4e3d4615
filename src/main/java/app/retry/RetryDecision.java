/*
 * Two outcomes, CONTINUE or STOP, ordered as declared.
 */
package app.retry;

public enum RetryDecision {
    CONTINUE,
    STOP
}
