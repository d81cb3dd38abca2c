/*
 * Forwards every instruction of one method unchanged to the given visitor while a Textifier
 * records it, then hands the text listing to the consumer at the method's end. Line-number and
 * local-variable entries are left out, so the same instructions at different source lines give the
 * same text.
 */
package ai.timefold.solver.enterprise.core.asm.lambda;

import ai.timefold.solver.enterprise.core.asm.ASMConstants;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.function.Consumer;

import org.objectweb.asm.Label;
import org.objectweb.asm.MethodVisitor;
import org.objectweb.asm.commons.InstructionAdapter;
import org.objectweb.asm.util.Printer;
import org.objectweb.asm.util.Textifier;
import org.objectweb.asm.util.TraceMethodVisitor;

final class BytecodeRecordingMethodVisitor extends InstructionAdapter {
    public BytecodeRecordingMethodVisitor(MethodVisitor methodVisitor, Consumer<String> methodBytecodeConsumer) {
        super(ASMConstants.ASM_VERSION, getBytecodeRecorder(methodVisitor, methodBytecodeConsumer));
    }

    private static MethodVisitor getBytecodeRecorder(MethodVisitor methodVisitor, Consumer<String> methodBytecodeConsumer) {
        // Removes irrelevant information such as line numbers and local variables.
        Printer textifier = new Textifier(ASMConstants.ASM_VERSION) {

            @Override
            public void visitLineNumber(int line, Label start) {
                // Remove line numbers.
            }

            @Override
            public void visitLocalVariable(String name, String descriptor, String signature, Label start, Label end, int index) {
                // Remove local variables.
            }

            // Runs once per method when its end is visited; print writes every line the textifier
            // has gathered so far.
            @Override
            public void visitMethodEnd() {
                StringWriter out = new StringWriter();
                print(new PrintWriter(out));
                methodBytecodeConsumer.accept(out.toString());
            }
        };

        // TraceMethodVisitor sends each event to both the textifier and the downstream visitor.
        return new TraceMethodVisitor(methodVisitor, textifier);
    }
}
