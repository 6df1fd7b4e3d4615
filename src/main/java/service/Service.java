package service;

/**
 * The background work of the Control Center: its thread pools and its store.
 */
public interface Service {

    /**
     * Stops the thread pools, letting the tasks that run end, and then closes the store.
     */
    void stop();
}
