/*
 * For each type Guice encounters, registers an injection listener for each @PostConstruct method,
 * and the listener invokes that method on each new instance after its members are injected.
 */
package app.core;

import com.google.inject.TypeLiteral;
import com.google.inject.spi.TypeEncounter;
import com.google.inject.spi.TypeListener;

import javax.annotation.PostConstruct;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

/**
 * Calls the {@link PostConstruct} methods of every object Guice creates, once its members are injected.
 */
public class PostConstructListener implements TypeListener {

    @Override
    public <I> void hear(final TypeLiteral<I> type, final TypeEncounter<I> encounter) {
        // Walks the type and its superclasses, stopping before Object. getDeclaredMethods sees
        // only one class's own methods, so this is how annotated methods of a base class are
        // found.
        for (Class<?> c = type.getRawType(); c != null && c != Object.class; c = c.getSuperclass()) {
            for (final Method method : c.getDeclaredMethods()) {
                if (method.isAnnotationPresent(PostConstruct.class)) {
                    // Lets private and package-private methods be invoked.
                    method.setAccessible(true);
                    encounter.register((com.google.inject.spi.InjectionListener<I>) injectee -> {
                        try {
                            method.invoke(injectee);
                        } catch (final IllegalAccessException | InvocationTargetException e) {
                            // A failing method stops creation of the object with an
                            // IllegalStateException that keeps the cause.
                            throw new IllegalStateException("@PostConstruct method " + method + " failed.", e);
                        }
                    });
                }
            }
        }
    }
}
