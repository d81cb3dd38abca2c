package ai.timefold.solver.enterprise.core.asm.lambda;

import ai.timefold.solver.core.api.score.stream.ConstraintProvider;
import ai.timefold.solver.enterprise.core.asm.ASMConstants;

import java.lang.reflect.Modifier;

import org.objectweb.asm.ClassVisitor;
import org.objectweb.asm.MethodVisitor;
import org.objectweb.asm.Opcodes;
import org.objectweb.asm.Type;

/**
 * Creates a new class that extends the original class,
 * whose constructors start with a call to the matching original constructor.
 * Every method is checked for accesses to protected elements.
 */
final class CheckProtectedAccessesClassVisitor extends ClassVisitor {

    private final Class<?> originalClass;
    private final String newClassInternalName;

    /**
     * Create a new visitor based on a source of class data,
     * along with the original class
     * and the name of the new class being generated.
     */
    CheckProtectedAccessesClassVisitor(ClassVisitor classVisitor, Class<?> originalClass, String newClassName) {
        super(ASMConstants.ASM_VERSION, classVisitor);
        this.originalClass = originalClass;
        // Converts a dotted class name into an internal name, for example "a.b.C" becomes "a/b/C".
        this.newClassInternalName = newClassName.replace('.', '/');
    }

    /**
     * Validate that the original class is public and not final,
     * so that the new class can extend it.
     */
    @Override
    public void visit(int version, int access, String name, String signature, String superName, String[] interfaces) {
        if (!Modifier.isPublic(originalClass.getModifiers())) {
            throw new IllegalArgumentException(
                    "Unable to share lambdas because the %s class is not public.".formatted(
                            ConstraintProvider.class.getSimpleName()));
        }
        if (Modifier.isFinal(originalClass.getModifiers())) {
            throw new IllegalArgumentException(
                    "Unable to share lambdas because the %s class is final.".formatted(ConstraintProvider.class.getSimpleName()));
        }
        // The superclass name from the input is replaced, so the generated class always extends
        // the original class.
        super.visit(version, access, name, signature, Type.getInternalName(originalClass), interfaces);
    }

    @Override
    public MethodVisitor visitMethod(int access, String name, String descriptor, String signature, String[] exceptions) {
        // The original class's own code is copied after the injected instructions below.
        MethodVisitor methodVisitor = super.visitMethod(access, name, descriptor, signature, exceptions);

        if (name.equals("<init>")) {
            // Inject a constructor call.
            Type methodType = Type.getMethodType(descriptor);
            // Loads this followed by every argument from the local slots starting at 1; long and
            // double arguments take two slots each.
            methodVisitor.visitCode();
            methodVisitor.visitVarInsn(Opcodes.ALOAD, 0);
            int slot = 1;
            for (Type argumentType : methodType.getArgumentTypes()) {
                methodVisitor.visitVarInsn(argumentType.getOpcode(Opcodes.ILOAD), slot);
                slot += argumentType.getSize();
            }
            // The injected super call uses the same descriptor, so every copied constructor needs
            // a matching constructor on the original class.
            methodVisitor.visitMethodInsn(Opcodes.INVOKESPECIAL,
                    Type.getInternalName(originalClass),
                    "<init>",
                    methodType.getDescriptor(), false);
            return new AccessCheckingMethodVisitor(methodVisitor, originalClass, newClassInternalName, true);
        } else if (!Modifier.isStatic(access) && Modifier.isFinal(access)) {
            throw new IllegalArgumentException(
                    "Unable to share lambdas because the %s class has a final method (%s).".formatted(
                            ConstraintProvider.class.getSimpleName(),
                            name));
        }

        return new AccessCheckingMethodVisitor(methodVisitor, originalClass, newClassInternalName, false);
    }
}
