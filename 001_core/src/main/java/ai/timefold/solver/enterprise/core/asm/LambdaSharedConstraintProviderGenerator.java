/*
 * Produces lambda-shared copies of constraint provider classes and returns the loaded copy.
 * buildNodeSharedConstraintProvider returns a class that already implements
 * NodeSharedConstraintProvider unchanged. Otherwise it has LambdaSharingEnhancer write new
 * bytecode under a prefixed class name and stores it in the name-to-bytecode map. The copy is then
 * loaded through an inner class loader, which defines the names found in that map itself and hands
 * every other name to its parent.
 */
package ai.timefold.solver.enterprise.core.asm;

import ai.timefold.solver.core.api.score.stream.ConstraintProvider;
import ai.timefold.solver.core.enterprise.TimefoldSolverEnterpriseService;
import ai.timefold.solver.enterprise.core.asm.lambda.LambdaSharingEnhancer;
import ai.timefold.solver.enterprise.core.asm.lambda.LambdaSharingMode;
import ai.timefold.solver.enterprise.core.asm.marker.NodeSharedConstraintProvider;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

/**
 * Generates lambda-shared copies of constraint provider classes and loads them
 * through its own {@link ClassLoader}, whose parent is the thread's context class loader.
 */
public class LambdaSharedConstraintProviderGenerator
        implements TimefoldSolverEnterpriseService.ConstraintProviderNodeSharer {

    /**
     * Prepended to the original fully qualified name, so com.example.MyProvider becomes
     * ai.timefold.solver.enterprise.asm.generated.com.example.MyProvider and the copy never
     * clashes with the original class.
     */
    private static final String PACKAGE_PREFIX = "ai.timefold.solver.enterprise.asm.generated.";

    /**
     * Keyed by generated class name; the class loader checks this map to decide whether to define
     * a class itself or delegate.
     */
    private final Map<String, byte[]> classNameToBytecode = new HashMap<>();

    /**
     * The parent is the context class loader of the thread that creates this generator, so
     * generated classes can resolve the types the original provider refers to.
     */
    private final ClassLoader asmClassLoader = new ClassLoader(Thread.currentThread().getContextClassLoader()) {

        @Override
        public String getName() {
            return super.getName();
        }

        @Override
        public Class<?> loadClass(String name) throws ClassNotFoundException {
            // Names this generator did not produce go through normal delegation to the parent.
            if (!classNameToBytecode.containsKey(name)) {
                return super.loadClass(name);
            }
            // A generated class may only be defined once per class loader.
            Class<?> loadedClass = findLoadedClass(name);
            if (loadedClass != null) {
                return loadedClass;
            }
            // Reached only on the first request for a generated name, when the class is defined
            // from the stored bytecode.
            byte[] bytes = classNameToBytecode.get(name);
            return super.defineClass(name, bytes, 0, bytes.length);
        }
    };

    @SuppressWarnings({ "unchecked", "rawtypes" })
    private <T extends ConstraintProvider> Class<T> loadGeneratedClass(String name) {
        try {
            // The raw cast is needed because loadClass returns Class<?> while callers expect
            // Class<T>.
            return (Class) asmClassLoader.loadClass(name);
        } catch (ClassNotFoundException e) {
            // Wraps the checked exception so callers of the build method do not have to handle it.
            throw new RuntimeException(e);
        }
    }

    @Override
    public <T extends ConstraintProvider> Class<T> buildNodeSharedConstraintProvider(Class<T> constraintProviderClass) {
        if (NodeSharedConstraintProvider.class.isAssignableFrom(constraintProviderClass)) {
            // Already processed by the lambda sharing enhancer.
            return constraintProviderClass;
        }
        String newClassName = PACKAGE_PREFIX + constraintProviderClass.getName();
        // A provider converted earlier reuses its stored bytecode, and the loader returns the
        // class it already defined instead of defining it again.
        if (classNameToBytecode.containsKey(newClassName)) {
            return loadGeneratedClass(newClassName);
        }
        try {
            // Rewrites the provider's class file into bytecode for a class named newClassName,
            // using NEW_CLASS mode.
            byte[] newBytecode = LambdaSharingEnhancer.shareLambdasInClass(constraintProviderClass, newClassName,
                    LambdaSharingMode.NEW_CLASS);
            // Stored before loading, because the class loader only defines names present in the
            // map.
            classNameToBytecode.put(newClassName, newBytecode);
            return loadGeneratedClass(newClassName);
        } catch (IOException e) {
            // A class file that cannot be read surfaces as an unchecked exception naming the
            // provider class.
            throw new RuntimeException("Unable to read class file of the constraintProviderClass (%s)."
                    .formatted(constraintProviderClass.getName()));
        }
    }

}
