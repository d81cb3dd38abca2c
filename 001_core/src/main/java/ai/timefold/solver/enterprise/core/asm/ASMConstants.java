/*
 * Holds a single constant naming the ASM library API level, Opcodes.ASM9.
 */
package ai.timefold.solver.enterprise.core.asm;

import org.objectweb.asm.Opcodes;

public final class ASMConstants {
    public static final int ASM_VERSION = Opcodes.ASM9;
}
