package ai.timefold.solver.enterprise.core.asm.lambda;

import ai.timefold.solver.enterprise.core.asm.ASMConstants;
import ai.timefold.solver.enterprise.core.asm.marker.NodeSharedConstraintProvider;

import java.io.IOException;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.objectweb.asm.ClassReader;
import org.objectweb.asm.ClassVisitor;
import org.objectweb.asm.ClassWriter;
import org.objectweb.asm.Handle;
import org.objectweb.asm.MethodVisitor;
import org.objectweb.asm.Opcodes;
import org.objectweb.asm.Type;
import org.objectweb.asm.commons.ClassRemapper;
import org.objectweb.asm.commons.SimpleRemapper;

/**
 * Rewrites a constraint provider class so that non-capturing lambdas with the same bytecode are
 * one shared instance; equal stream building blocks then compare equal, so their nodes can be
 * shared. The rewritten class carries the {@link NodeSharedConstraintProvider} marker.
 */
public final class LambdaSharingEnhancer {

    private static final String LAMBDA_METAFACTORY_INTERNAL_NAME = "java/lang/invoke/LambdaMetafactory";
    private static final String SHARED_LAMBDA_METHOD_PREFIX = "$sharedLambda$";

    /**
     * With {@link LambdaSharingMode#NEW_CLASS}, the result is a copy of the original class named
     * newClassName that extends the original; {@link CheckProtectedAccessesClassVisitor} rejects a
     * class that such a copy cannot be made of, with an {@link IllegalArgumentException}.
     * With {@link LambdaSharingMode#REPLACE_CLASS}, the class keeps its name and superclass, to be
     * defined in place of the original; newClassName is not used.
     *
     * @throws IOException If the class file of the original class cannot be read.
     */
    public static byte[] shareLambdasInClass(Class<?> originalClass, String newClassName, LambdaSharingMode mode)
            throws IOException {
        var originalInternalName = Type.getInternalName(originalClass);
        ClassReader classReader;
        // A null stream (no class file found) makes the ClassReader throw an IOException.
        try (var classFile = originalClass.getResourceAsStream("/" + originalInternalName + ".class")) {
            classReader = new ClassReader(classFile);
        }
        // Internal names use slashes, so "a.b.C" becomes "a/b/C"; REPLACE_CLASS keeps the original
        // name.
        var newInternalName = mode == LambdaSharingMode.NEW_CLASS ? newClassName.replace('.', '/') : originalInternalName;
        // COMPUTE_FRAMES loads types to find common superclasses, and the original's class loader
        // is the one that can resolve the user's types.
        var classWriter = new ClassWriter(ClassWriter.COMPUTE_FRAMES) {
            @Override
            protected ClassLoader getClassLoader() {
                return originalClass.getClassLoader();
            }

            @Override
            protected String getCommonSuperClass(String type1, String type2) {
                // The new class cannot be loaded yet; the original is its superclass.
                return super.getCommonSuperClass(type1.equals(newInternalName) ? originalInternalName : type1,
                        type2.equals(newInternalName) ? originalInternalName : type2);
            }
        };
        // The sharing visitor sees names after any remapping, so it is given the name the written
        // class will have, which matches the owners of the remapped handles.
        ClassVisitor classVisitor = new SharingClassVisitor(classWriter, newInternalName, findCanonicalLambdas(classReader));
        if (mode == LambdaSharingMode.NEW_CLASS) {
            // The remapper comes first, so the access checks see references to the copy itself,
            // which are always safe.
            classVisitor = new ClassRemapper(new CheckProtectedAccessesClassVisitor(classVisitor, originalClass, newClassName),
                    new SimpleRemapper(ASMConstants.ASM_VERSION, originalInternalName, newInternalName));
        }
        // Frames are computed anew, as the constructors of a copy start differently.
        classReader.accept(classVisitor, ClassReader.SKIP_FRAMES);
        return classWriter.toByteArray();
    }

    /**
     * Maps each synthetic lambda method (name and descriptor) to the name of the first lambda
     * method of the class with the same descriptor and the same instructions.
     */
    private static Map<String, String> findCanonicalLambdas(ClassReader classReader) {
        // Insertion order follows the class file, so the first lambda of each group in the file
        // becomes the canonical one.
        var lambdaToBytecode = new LinkedHashMap<String, String>();
        classReader.accept(new ClassVisitor(ASMConstants.ASM_VERSION) {
            @Override
            public MethodVisitor visitMethod(int access, String name, String descriptor, String signature,
                    String[] exceptions) {
                // Only synthetic lambda$ methods are recorded; returning null skips the code of
                // every other method.
                if ((access & Opcodes.ACC_SYNTHETIC) == 0 || !name.startsWith("lambda$")) {
                    return null;
                }
                // Keyed by name plus descriptor, the same form toCanonical builds from a handle.
                return new BytecodeRecordingMethodVisitor(null, bytecode -> lambdaToBytecode.put(name + descriptor, bytecode));
            }
        }, 0);
        var bytecodeToCanonicalLambda = new HashMap<String, String>();
        var lambdaToCanonicalName = new HashMap<String, String>();
        lambdaToBytecode.forEach((lambda, bytecode) -> {
            // The descriptor starts at the first '(': "lambda$define$0(Ljava/lang/Object;)Z" gives
            // "(Ljava/lang/Object;)Z".
            var descriptor = lambda.substring(lambda.indexOf('('));
            // Keyed on descriptor and instructions together, so equal bodies with different
            // signatures stay apart; the first lambda of a group maps to itself.
            var canonicalLambda = bytecodeToCanonicalLambda.computeIfAbsent(descriptor + bytecode, ignored -> lambda);
            // Only the name is kept, as the descriptor is the same across a group: if lambda$a$3
            // and lambda$b$7 record the same instructions, both map to lambda$a$3.
            lambdaToCanonicalName.put(lambda, canonicalLambda.substring(0, canonicalLambda.indexOf('(')));
        });
        return lambdaToCanonicalName;
    }

    private LambdaSharingEnhancer() {
    }

    /**
     * One lambda creation site, with its implementation method replaced by the canonical one.
     */
    private record SharedLambda(String name, String descriptor, Handle bootstrapMethod, List<Object> arguments) {
    }

    /**
     * Adds the marker interface and replaces each non-capturing lambda creation by a call to a
     * static method per distinct lambda. That method holds the only call site of that lambda, and a
     * non-capturing lambda's call site returns the same instance every time.
     */
    private static final class SharingClassVisitor extends ClassVisitor {

        private final String classInternalName;
        private final Map<String, String> lambdaToCanonicalName;
        private final Map<SharedLambda, String> sharedLambdaToMethodName = new LinkedHashMap<>();

        SharingClassVisitor(ClassVisitor classVisitor, String classInternalName, Map<String, String> lambdaToCanonicalName) {
            super(ASMConstants.ASM_VERSION, classVisitor);
            this.classInternalName = classInternalName;
            this.lambdaToCanonicalName = lambdaToCanonicalName;
        }

        @Override
        public void visit(int version, int access, String name, String signature, String superName, String[] interfaces) {
            // The marker is appended after the existing interfaces; a class with no interfaces
            // ends up with the marker alone.
            var interfacesWithMarker = Arrays.copyOf(interfaces, interfaces.length + 1);
            interfacesWithMarker[interfaces.length] = Type.getInternalName(NodeSharedConstraintProvider.class);
            super.visit(version, access, name, signature, superName, interfacesWithMarker);
        }

        @Override
        public MethodVisitor visitMethod(int access, String name, String descriptor, String signature, String[] exceptions) {
            return new MethodVisitor(ASMConstants.ASM_VERSION, super.visitMethod(access, name, descriptor, signature, exceptions)) {
                @Override
                public void visitInvokeDynamicInsn(String indyName, String indyDescriptor, Handle bootstrapMethod,
                        Object... bootstrapMethodArguments) {
                    // Capturing lambdas and other dynamic calls, such as string concatenation, stay as they are.
                    if (!bootstrapMethod.getOwner().equals(LAMBDA_METAFACTORY_INTERNAL_NAME)
                            || Type.getArgumentCount(indyDescriptor) != 0) {
                        super.visitInvokeDynamicInsn(indyName, indyDescriptor, bootstrapMethod, bootstrapMethodArguments);
                        return;
                    }
                    // Redirecting the implementation handle makes two sites with equal lambda
                    // bodies form equal SharedLambda keys, so they share one method.
                    var arguments = Arrays.stream(bootstrapMethodArguments).map(SharingClassVisitor.this::toCanonical).toList();
                    // The size is read before the new entry is added, so methods are numbered in
                    // order of first use: $sharedLambda$0, $sharedLambda$1, and so on.
                    var methodName = sharedLambdaToMethodName.computeIfAbsent(
                            new SharedLambda(indyName, indyDescriptor, bootstrapMethod, arguments),
                            ignored -> SHARED_LAMBDA_METHOD_PREFIX + sharedLambdaToMethodName.size());
                    // The static method has the invokedynamic's own descriptor, no parameters and
                    // the functional interface as its result, so the operand stack is left as
                    // before.
                    super.visitMethodInsn(Opcodes.INVOKESTATIC, classInternalName, methodName, indyDescriptor, false);
                }
            };
        }

        private Object toCanonical(Object bootstrapMethodArgument) {
            // Only handles to this class's own methods are redirected; method references to other
            // classes stay as they are.
            if (bootstrapMethodArgument instanceof Handle handle && handle.getOwner().equals(classInternalName)) {
                var canonicalName = lambdaToCanonicalName.get(handle.getName() + handle.getDesc());
                // Null for methods of this class that are not recorded lambdas, such as a static
                // method used as a method reference; those handles stay unchanged.
                if (canonicalName != null) {
                    return new Handle(handle.getTag(), classInternalName, canonicalName, handle.getDesc(),
                            handle.isInterface());
                }
            }
            return bootstrapMethodArgument;
        }

        @Override
        public void visitEnd() {
            // The methods are written in visitEnd, after all other methods were visited, so every
            // creation site has been collected by then.
            sharedLambdaToMethodName.forEach((sharedLambda, methodName) -> {
                var methodVisitor = cv.visitMethod(Opcodes.ACC_PRIVATE | Opcodes.ACC_STATIC | Opcodes.ACC_SYNTHETIC,
                        methodName, sharedLambda.descriptor(), null, null);
                methodVisitor.visitCode();
                methodVisitor.visitInvokeDynamicInsn(sharedLambda.name(), sharedLambda.descriptor(),
                        sharedLambda.bootstrapMethod(), sharedLambda.arguments().toArray());
                methodVisitor.visitInsn(Opcodes.ARETURN);
                // COMPUTE_FRAMES also computes the maximum stack and locals, so these zeros are
                // replaced.
                methodVisitor.visitMaxs(0, 0);
                methodVisitor.visitEnd();
            });
            super.visitEnd();
        }
    }
}
