/*
 * Vets the instructions of one method as ASM streams them through, before they reach the next
 * visitor. Each field read, static field read, virtual, special or static call, and each
 * invokedynamic bootstrap argument is resolved by reflection through the original class's loader.
 * If the owner class or the member is not public, an IllegalArgumentException stops the visit, so
 * the rejected instruction is never forwarded. References to the new class pass without any
 * lookup. A referenced class that cannot be loaded, or a field or method that cannot be found,
 * raises IllegalStateException instead.
 */
package ai.timefold.solver.enterprise.core.asm.lambda;

import ai.timefold.solver.core.api.score.stream.ConstraintProvider;
import ai.timefold.solver.enterprise.core.asm.ASMConstants;

import java.lang.reflect.Array;
import java.lang.reflect.Field;
import java.lang.reflect.Member;
import java.lang.reflect.Modifier;

import org.objectweb.asm.ConstantDynamic;
import org.objectweb.asm.Handle;
import org.objectweb.asm.MethodVisitor;
import org.objectweb.asm.Type;
import org.objectweb.asm.commons.InstructionAdapter;

/**
 * Checks each method of the user class for accesses to protected elements.
 * It ignores accesses to the new class, as those are safe.
 * Throws {@link IllegalArgumentException} on any protected accesses.
 */
final class AccessCheckingMethodVisitor extends InstructionAdapter {

    final Class<?> originalClass;
    /**
     * Every class named in the bytecode is loaded through this loader, so a name resolves to the
     * class the original class would see.
     */
    final ClassLoader classLoader;
    /**
     * Slash-separated internal name of the generated class, the same form the bytecode uses for
     * owners, so it can be compared directly.
     */
    final String newClassInternalName;

    AccessCheckingMethodVisitor(MethodVisitor methodVisitor, Class<?> originalClass, String newClassInternalName,
            boolean isConstructor) {
        // For constructors, the checks here run first and the events then go to a
        // ConstructorMethodVisitor wrapping the downstream visitor; other methods forward straight
        // to it.
        super(ASMConstants.ASM_VERSION, isConstructor ? new ConstructorMethodVisitor(methodVisitor, originalClass, newClassInternalName)
                : methodVisitor);
        this.originalClass = originalClass;
        this.classLoader = originalClass.getClassLoader();
        this.newClassInternalName = newClassInternalName;
    }

    /**
     * Turns an internal name into the binary name loadClass expects, e.g. com/x/Foo$Bar becomes
     * com.x.Foo$Bar.
     */
    private static String getClassName(String classInternalName) {
        return classInternalName.replace('/', '.');
    }

    /**
     * Maps a parameter type from a descriptor to its Class, so reflection can look up an overload
     * by its exact parameter classes.
     */
    private Class<?> getClassForType(Type type) throws ClassNotFoundException {
        return switch (type.getSort()) {
            case Type.BOOLEAN -> boolean.class;
            case Type.CHAR -> char.class;
            case Type.BYTE -> byte.class;
            case Type.SHORT -> short.class;
            case Type.INT -> int.class;
            case Type.FLOAT -> float.class;
            case Type.LONG -> long.class;
            case Type.DOUBLE -> double.class;
            // Builds an empty array with one length per dimension to get the array class. For
            // example, int[][] gives element int and 2 dimensions, so newInstance(int.class, 0, 0)
            // is called and its class is int[][].
            case Type.ARRAY -> Array.newInstance(getClassForType(type.getElementType()), new int[type.getDimensions()])
                    .getClass();
            // For object types getClassName already gives the dotted binary name, so no conversion
            // is needed here.
            case Type.OBJECT -> classLoader.loadClass(type.getClassName());
            // Only the VOID and METHOD sorts are left, and neither can be a parameter type.
            default ->
                throw new IllegalArgumentException("Invalid sort %d for parameter type.".formatted(type.getSort()));
        };
    }

    /**
     * Returns true when the type names a class that is not public; arrays are judged by their
     * element type and primitives never count. Example: [[Ljava/lang/String; reduces to
     * java/lang/String, which is public, so the result is false.
     */
    private boolean isIllegalTypeReference(Type type) {
        if (type.getSort() == Type.ARRAY) {
            return isIllegalTypeReference(type.getElementType());
        }
        if (type.getSort() != Type.OBJECT) {
            return false;
        }

        if (type.equals(Type.getObjectType(newClassInternalName))) {
            // References to the new class are always safe.
            return false;
        }

        try {
            var ownerClass = classLoader.loadClass(getClassName(type.getInternalName()));
            // Only the class's own public flag counts, so package-private, protected and private
            // classes are all illegal.
            return !Modifier.isPublic(ownerClass.getModifiers());
        } catch (ClassNotFoundException e) {
            // A class that cannot be loaded cannot be vetted, so the visit stops here with
            // IllegalStateException.
            throw new IllegalStateException(
                    "Unable to load class (%s) to check for illegal accesses.".formatted(
                            type.getInternalName().replace('/', '.')));
        }
    }

    /**
     * Returns true for a non-public field; a non-public owner class throws directly with the type
     * message instead of returning.
     */
    private boolean isIllegalFieldAccess(String classInternalName, String fieldName) {
        if (isIllegalTypeReference(Type.getObjectType(classInternalName))) {
            throwIllegalProtectedAccessForType(Type.getObjectType(classInternalName));
        }

        // The owner check above already lets the new class through, so this only skips the
        // reflective field lookup for it.
        if (classInternalName.equals(newClassInternalName)) {
            // Accesses to the new class are always safe.
            return false;
        }

        try {
            Class<?> clazz = classLoader.loadClass(getClassName(classInternalName));
            // The owner named in the bytecode may only inherit the field, so its interfaces and
            // superclasses are searched too.
            var field = findDeclaredField(clazz, fieldName);
            if (field == null) {
                throw new NoSuchFieldException(fieldName);
            }
            // The field's own modifiers decide, even when it was found on a superclass or
            // interface of the named owner.
            return !Modifier.isPublic(field.getModifiers());
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(
                    "Unable to load class (%s) to check for illegal accesses.".formatted(
                            classInternalName.replace('/', '.')));
        } catch (NoSuchFieldException e) {
            // A field missing from the whole hierarchy is reported as IllegalStateException, with
            // the NoSuchFieldException as its cause.
            throw new IllegalStateException("Attempt to access a field (%s) that does not exist.".formatted(fieldName), e);
        }
    }

    /**
     * Returns null when nothing matches. As the JVM resolves a field, the class is searched first,
     * then its interfaces, then its superclass.
     */
    private Field findDeclaredField(Class<?> owner, String fieldName) {
        try {
            return owner.getDeclaredField(fieldName);
        } catch (NoSuchFieldException e) {
            for (Class<?> interfaceClass : owner.getInterfaces()) {
                var out = findDeclaredField(interfaceClass, fieldName);
                if (out != null) {
                    return out;
                }
            }
            return owner.getSuperclass() == null ? null : findDeclaredField(owner.getSuperclass(), fieldName);
        }
    }

    /**
     * Finds a constructor or method by name and exact parameter classes; return types are not
     * compared. Methods are searched in the class, then its interfaces depth first, then up the
     * superclass chain, giving null if nothing matches.
     */
    private Member findDeclaredMethodMember(Class<?> owner, String name, Class<?>[] parameterClasses) {
        // Constructors are not inherited, so only the owner itself is searched, and getConstructor
        // matches public constructors only.
        if (name.equals("<init>")) {
            try {
                return owner.getConstructor(parameterClasses);
            } catch (NoSuchMethodException e) {
                // Keep looking.
                return null;
            }
        }
        try {
            return owner.getDeclaredMethod(name, parameterClasses);
        } catch (NoSuchMethodException e) {
            // Look recursively at interfaces or superclasses.
            for (Class<?> interfaceClass : owner.getInterfaces()) {
                var out = findDeclaredMethodMember(interfaceClass, name, parameterClasses);
                if (out != null) {
                    return out;
                }
            }
            if (owner.getSuperclass() != null) {
                return findDeclaredMethodMember(owner.getSuperclass(), name, parameterClasses);
            }
            return null;
        }
    }

    /**
     * Resolves the called method and returns true when it is not public; the owner class itself is
     * vetted first, as for fields.
     */
    private boolean isIllegalMethodAccess(String classInternalName, String methodName, Type[] parameterTypes) {
        if (isIllegalTypeReference(Type.getObjectType(classInternalName))) {
            throwIllegalProtectedAccessForType(Type.getObjectType(classInternalName));
        }

        if (classInternalName.equals(newClassInternalName)) {
            // Accesses to the new class are always safe.
            return false;
        }

        try {
            Class<?> ownerClass = classLoader.loadClass(getClassName(classInternalName));
            // Descriptor types become Class objects for the lookup, e.g. (I[Ljava/lang/String;)V
            // gives int.class and String[].class.
            Class<?>[] parameterClasses = new Class<?>[parameterTypes.length];
            for (int i = 0; i < parameterClasses.length; i++) {
                parameterClasses[i] = getClassForType(parameterTypes[i]);
            }

            Member method = findDeclaredMethodMember(ownerClass, methodName, parameterClasses);
            if (method == null) {
                // Raised when no constructor or method with these parameter classes is found
                // anywhere the search looks.
                throw new IllegalStateException("Attempt to access a method (%s) that does not exist.".formatted(methodName));
            }
            return !Modifier.isPublic(method.getModifiers());
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(
                    "Unable to load class (%s) to check for illegal accesses.".formatted(
                            classInternalName.replace('/', '.')));
        }
    }

    @Override
    public void getfield(String owner, String name, String descriptor) {
        // Each override checks first and forwards only on success; a failed check throws before
        // super is called, so the instruction never reaches the next visitor.
        if (isIllegalFieldAccess(owner, name)) {
            throwIllegalProtectedAccessForField(owner, name);
        }
        super.getfield(owner, name, descriptor);
    }

    @Override
    public void getstatic(String owner, String name, String descriptor) {
        if (isIllegalFieldAccess(owner, name)) {
            throwIllegalProtectedAccessForField(owner, name);
        }
        super.getstatic(owner, name, descriptor);
    }

    @Override
    public void invokevirtual(String owner, String name, String descriptor, boolean isInterface) {
        // Only the argument types go into the lookup; the return type in the descriptor plays no
        // part.
        if (isIllegalMethodAccess(owner, name, Type.getMethodType(descriptor).getArgumentTypes())) {
            throwIllegalProtectedAccessForMethod(owner, name);
        }
        super.invokevirtual(owner, name, descriptor, isInterface);
    }

    @Override
    public void invokespecial(String owner, String name, String descriptor, boolean isInterface) {
        // invokespecial also carries constructor calls, named <init>, which
        // findDeclaredMethodMember resolves separately from ordinary methods.
        if (isIllegalMethodAccess(owner, name, Type.getMethodType(descriptor).getArgumentTypes())) {
            throwIllegalProtectedAccessForMethod(owner, name);
        }
        super.invokespecial(owner, name, descriptor, isInterface);
    }

    @Override
    public void invokestatic(String owner, String name, String descriptor, boolean isInterface) {
        // Static calls are vetted the same way; the isInterface flag does not affect the check.
        if (isIllegalMethodAccess(owner, name, Type.getMethodType(descriptor).getArgumentTypes())) {
            throwIllegalProtectedAccessForMethod(owner, name);
        }
        super.invokestatic(owner, name, descriptor, isInterface);
    }

    private Object convertInvokeDynamicArgument(Object object) {
        if (object instanceof Type) {
            return Type.getType(newClassInternalName);
        } else if (object instanceof Handle ownerHandle) {
            // The argument is a reference to the old class.
            // Replace it with a reference to the new class.
            return new Handle(ownerHandle.getTag(), newClassInternalName, ownerHandle.getName(),
                    ownerHandle.getDesc(), ownerHandle.isInterface());
        } else if (object instanceof ConstantDynamic constantDynamic) {
            // Recursively replace the BSM and the arguments of the BSM if needed.
            Object[] arguments = new Object[constantDynamic.getBootstrapMethodArgumentCount()];
            for (int i = 0; i < arguments.length; i++) {
                arguments[i] = convertInvokeDynamicArgument(constantDynamic.getBootstrapMethodArgument(i));
            }
            return new ConstantDynamic(constantDynamic.getName(),
                    constantDynamic.getDescriptor(),
                    (Handle) convertInvokeDynamicArgument(constantDynamic.getBootstrapMethod()),
                    arguments);
        } else {
            return object;
        }
    }

    @Override
    public void invokedynamic(String name, String descriptor, Handle handle, Object[] arguments) {
        // Only the bootstrap arguments are vetted: class constants, method handles such as a
        // lambda's implementation method, and constant-dynamic values. For handles and
        // constant-dynamic values only the owner class's visibility is checked, not the member's.
        for (Object argument : arguments) {
            if (argument instanceof Type type && isIllegalTypeReference(type)) {
                throwIllegalProtectedAccessForType(type);
            }
            if (argument instanceof Handle handleRef) {
                var type = Type.getObjectType(handleRef.getOwner());
                if (isIllegalTypeReference(type)) {
                    throwIllegalProtectedAccessForType(type);
                }
            }
            if (argument instanceof ConstantDynamic constantDynamic) {
                // For a constant-dynamic value the owner of its bootstrap method is checked; its
                // own bootstrap arguments are not inspected.
                var type = Type.getObjectType(constantDynamic.getBootstrapMethod().getOwner());
                if (isIllegalTypeReference(type)) {
                    throwIllegalProtectedAccessForType(type);
                }
            }
        }

        // Reached only when no argument named a non-public class.
        super.invokedynamic(name, descriptor, handle, arguments);
    }

    /**
     * Never returns normally; callers rely on this to stop before forwarding the instruction.
     */
    private void throwIllegalProtectedAccessForType(Type protectedClass) {
        throw new IllegalArgumentException("""
                Unable to share lambdas because the %s class accesses a protected class (%s).
                Maybe the %s class uses an enum in a switch or defines an anonymous inner class?
                """.formatted(ConstraintProvider.class.getSimpleName(), getClassName(protectedClass.getInternalName()),
                ConstraintProvider.class.getSimpleName()));
    }

    /**
     * Reports the field name and its owner in dotted form, and always throws.
     */
    private void throwIllegalProtectedAccessForField(String owner, String fieldName) {
        throw new IllegalArgumentException(
                "Unable to share lambdas because the %s class accesses a protected field (%s) on class (%s)."
                        .formatted(ConstraintProvider.class.getSimpleName(), fieldName,
                                getClassName(owner)));
    }

    private void throwIllegalProtectedAccessForMethod(String owner, String methodName) {
        throw new IllegalArgumentException(
                "Unable to share lambdas because the %s class calls a protected method (%s) on class (%s)."
                        .formatted(ConstraintProvider.class.getSimpleName(), methodName,
                                getClassName(owner)));
    }
}
