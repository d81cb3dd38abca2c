package ai.timefold.solver.enterprise.core.asm.lambda;

import ai.timefold.solver.core.api.score.stream.ConstraintProvider;
import ai.timefold.solver.enterprise.core.asm.ASMConstants;

import org.objectweb.asm.MethodVisitor;
import org.objectweb.asm.Opcodes;
import org.objectweb.asm.Type;

/**
 * Copies a constructor of the original class into the new class, after the call to the matching
 * original constructor that {@link CheckProtectedAccessesClassVisitor} already put at its start.
 * The original's own super(...) call is dropped, with its arguments popped, so the rest of its body
 * initializes the new class's own fields.
 */
final class ConstructorMethodVisitor extends MethodVisitor {

    private final Class<?> originalClass;
    private final String newClassInternalName;
    /**
     * Objects created by NEW whose constructor call is still to come. The first constructor call
     * seen while none is pending is the super(...) or this(...) call of this constructor.
     */
    private int pendingNewCount = 0;
    /**
     * Once set, every later constructor call in the body is passed on unchanged.
     */
    private boolean superCallRemoved = false;

    ConstructorMethodVisitor(MethodVisitor methodVisitor, Class<?> originalClass, String newClassInternalName) {
        super(ASMConstants.ASM_VERSION, methodVisitor);
        this.originalClass = originalClass;
        this.newClassInternalName = newClassInternalName;
    }

    @Override
    public void visitCode() {
        // Already visited before the injected constructor call.
    }

    @Override
    public void visitTypeInsn(int opcode, String type) {
        if (opcode == Opcodes.NEW) {
            // Counted so that the constructor call of an object built in the body, such as a
            // field's new ArrayList<>(), is not taken for the super(...) call.
            pendingNewCount++;
        }
        super.visitTypeInsn(opcode, type);
    }

    @Override
    public void visitMethodInsn(int opcode, String owner, String name, String descriptor, boolean isInterface) {
        if (superCallRemoved || opcode != Opcodes.INVOKESPECIAL || !name.equals("<init>")) {
            super.visitMethodInsn(opcode, owner, name, descriptor, isInterface);
        } else if (pendingNewCount > 0) {
            pendingNewCount--;
            super.visitMethodInsn(opcode, owner, name, descriptor, isInterface);
        } else if (owner.equals(newClassInternalName)) {
            // Delegating to another constructor would leave the new class's fields uninitialized,
            // as that constructor's body is never run on the new class.
            throw new IllegalArgumentException(
                    "Unable to share lambdas because a constructor of the %s class (%s) calls another of its constructors."
                            .formatted(ConstraintProvider.class.getSimpleName(), originalClass.getName()));
        } else {
            // The new class is already initialized; drop the call and its arguments, then the
            // receiver.
            var argumentTypes = Type.getArgumentTypes(descriptor);
            // The arguments lie on the stack with the last on top, so they are popped from the
            // last one; long and double fill two slots and need POP2. For the descriptor
            // (JILjava/lang/String;)V this gives POP, POP, POP2, then one POP for the receiver.
            for (var i = argumentTypes.length - 1; i >= 0; i--) {
                super.visitInsn(argumentTypes[i].getSize() == 2 ? Opcodes.POP2 : Opcodes.POP);
            }
            super.visitInsn(Opcodes.POP);
            superCallRemoved = true;
        }
    }
}
