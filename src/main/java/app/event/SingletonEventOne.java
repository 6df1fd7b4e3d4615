package app.event;

/**
 * A MVC - Generic marker event which implements a singleton pattern
 *
 */
public class SingletonEventOne implements MarkerEvent {

    /**
     * Created once at class initialisation, so every post carries this same instance.
     */
    private final static SingletonEventOne INSTANCE = new SingletonEventOne();

    public static SingletonEventOne getInstance() {
        return INSTANCE;
    }

    private SingletonEventOne() {
    }
}
