package model;

/**
 * Marks a request whose FAILED answer carries an error code.
 */
public interface ErrorCodeRequest {
}
