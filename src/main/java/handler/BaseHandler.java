package handler;

/**
 * A handler class that {@link annotation.Handler} binds a method to.
 */
public interface BaseHandler {
}
