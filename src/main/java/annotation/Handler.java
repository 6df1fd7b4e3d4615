package annotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

import handler.BaseHandler;

/**
 * Binds the annotated method to a handler class.
 */
@Target(ElementType.METHOD)
@Retention(RetentionPolicy.RUNTIME)
public @interface Handler
{

    /**
     * Handler class bound to the method.
     */
    Class<? extends BaseHandler> handlerClass();

    /**
     * Optional description.
     */
    String description() default "";
}
