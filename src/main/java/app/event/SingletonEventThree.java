/*
 * Stateless marker event with one shared instance; the private constructor forces callers through
 * getInstance.
 */
package app.event;

import annotation.NotNull;

public class SingletonEventThree implements MarkerEvent {

    private final static SingletonEventThree INSTANCE = new SingletonEventThree();

    private SingletonEventThree() {
    }

    @NotNull
    public static SingletonEventThree getInstance() {
        return INSTANCE;
    }
}
