package ai.timefold.solver.enterprise.service.test.api.platform;

import ai.timefold.solver.enterprise.service.test.impl.platform.junit.PlatformModelTestHelperResolver;

import java.lang.annotation.ElementType;
import java.lang.annotation.Inherited;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

import org.junit.jupiter.api.extension.ExtendWith;

/**
 * Registers the {@link PlatformModelTestHelperResolver} extension on the annotated test class.
 */
@ExtendWith(PlatformModelTestHelperResolver.class)
@Inherited
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
public @interface PlatformModelTestBase {}
