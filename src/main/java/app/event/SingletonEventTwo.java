package app.event;

/**
 * A MVC - Generic marker event which implements a singleton pattern
 *
 */
public class SingletonEventTwo implements MarkerEvent {

    /**
     * Created once at class initialisation, so every post carries this same instance.
     */
    private final static SingletonEventTwo INSTANCE = new SingletonEventTwo();

    public static SingletonEventTwo getInstance() {
        return INSTANCE;
    }

    private SingletonEventTwo() {
    }
}
