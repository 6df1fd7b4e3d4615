package annotation;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Attaches a label to a method, field or type.
 */
@Target({
            // CLASS retention keeps it in class files, but reflection does not see it at runtime.
            ElementType.METHOD, ElementType.FIELD, ElementType.TYPE
        })
@Retention(RetentionPolicy.CLASS)
@Documented
public @interface Label
{

    /**
     * The value of the label.
     *
     * @return The label text.
     */
    String value() default "";
}
