/*
 * Marker annotation with no members whose SOURCE retention drops it after compilation, so
 * reflection never sees it at runtime.
 */
package annotation;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Marker annotation that is kept in source only.
 */
@Target({
            // The PACKAGE target allows it on package declarations, and ANNOTATION_TYPE lets it
            // mark other annotations.
            ElementType.METHOD, ElementType.FIELD, ElementType.ANNOTATION_TYPE, ElementType.TYPE, ElementType.PACKAGE
        })
@Retention(RetentionPolicy.SOURCE)
@Documented
public @interface SourceMarker
{

}
