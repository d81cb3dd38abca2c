package ai.timefold.solver.enterprise.service.test.api.platform;

import java.lang.annotation.ElementType;
import java.lang.annotation.Inherited;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Marks a test class as a test of a Timefold Platform model.
 */
@Inherited
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
public @interface PlatformModelTest {
    /**
     * An optional value; it does not need to be filled manually and is best left empty.
     *
     * @return the value, empty by default
     */
    String value() default "";
}
