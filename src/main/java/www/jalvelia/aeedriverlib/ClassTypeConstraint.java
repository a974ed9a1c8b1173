/*
 * Source retention: the marker is dropped at compile time, so nothing enforces it at run time.
 */
package www.jalvelia.aeedriverlib;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/** Marks a Class parameter that must be the given class or one of its subclasses. */
@Retention(RetentionPolicy.SOURCE)
@Target(ElementType.PARAMETER)
public @interface ClassTypeConstraint {
    Class<?> value();
}
