// Stand-in for the platform SDK: only what this project calls.
package ai.timefold.solver.service.quarkus.deployment.util;

import io.quarkus.gizmo.ClassCreator;
import io.quarkus.gizmo.MethodCreator;
import io.quarkus.gizmo.MethodDescriptor;

import java.lang.reflect.Modifier;
import java.util.Comparator;

import org.jboss.jandex.ClassInfo;
import org.jboss.jandex.DotName;
import org.jboss.jandex.IndexView;

/**
 * Helpers of the build steps that generate model beans.
 */
public final class ProcessorUtils {

    private ProcessorUtils() {
    }

    /**
     * Fails unless the class has a no-argument constructor and one with parameters.
     */
    public static void requireDefaultAndParameterizedConstructor(ClassInfo classInfo) {
        var constructors = classInfo.constructors();
        if (constructors.stream().noneMatch(constructor -> constructor.parametersCount() == 0)
                || constructors.stream().noneMatch(constructor -> constructor.parametersCount() > 0)) {
            throw new IllegalStateException("The class (%s) needs a no-argument and a parameterized constructor."
                    .formatted(classInfo.name()));
        }
    }

    /**
     * Emits a public no-argument constructor that calls the superclass's one.
     */
    public static void createDefaultConstructor(ClassCreator classCreator, String className) {
        try (MethodCreator constructor = classCreator.getMethodCreator(MethodDescriptor.ofConstructor(className))) {
            constructor.setModifiers(Modifier.PUBLIC);
            constructor.invokeSpecialMethod(MethodDescriptor.ofConstructor(classCreator.getSuperClass()),
                    constructor.getThis());
            constructor.returnValue(null);
        }
    }

    /**
     * The indexed implementation of the interface that comes first by name.
     */
    public static ClassInfo getFirstImplementorOf(DotName interfaceName, IndexView index) {
        return index.getAllKnownImplementations(interfaceName).stream()
                .min(Comparator.comparing(classInfo -> classInfo.name().toString()))
                .orElseThrow(() -> new IllegalStateException("No implementation of (%s) found.".formatted(interfaceName)));
    }
}
