/*
 * Rewrites a compiled fragment class for its instrumentation kind: it gains a public static entry
 * method that passes its arguments on to the fragment method and acts on the result.
 */
package com.intellij.debugger.jvm.advanced.java.instrumentation

import org.jetbrains.org.objectweb.asm.ClassReader
import org.jetbrains.org.objectweb.asm.ClassVisitor
import org.jetbrains.org.objectweb.asm.ClassWriter
import org.jetbrains.org.objectweb.asm.Label
import org.jetbrains.org.objectweb.asm.MethodVisitor
import org.jetbrains.org.objectweb.asm.Opcodes
import org.jetbrains.org.objectweb.asm.Type

private const val STOP_METHOD_NAME = "generated_for_instrumentation_stop"

/**
 * Copies the class and adds `public static void <getFragmentEntryMethodName()>` with the parameters
 * of the static method [fragmentMethodName], calling it with them. LOGGING prints the result with
 * System.out.println; CONDITIONAL calls an added empty static method, where the debugger stops, when
 * the result is Boolean.TRUE. The second value is that method's name, null for LOGGING.
 */
fun ByteArray.adjustClassForInstrumentation(fragmentMethodName: String, kind: InstrumentationKind): Pair<ByteArray, String?> {
  val reader = ClassReader(this)
  val writer = ClassWriter(reader, ClassWriter.COMPUTE_MAXS)
  val stopMethodName = if (kind == InstrumentationKind.CONDITIONAL) STOP_METHOD_NAME else null
  reader.accept(object : ClassVisitor(Opcodes.ASM9, writer) {
    private var fragmentDescriptor: String? = null

    override fun visitMethod(access: Int, name: String, descriptor: String, signature: String?, exceptions: Array<String>?): MethodVisitor? {
      if (name == fragmentMethodName) fragmentDescriptor = descriptor
      return super.visitMethod(access, name, descriptor, signature, exceptions)
    }

    override fun visitEnd() {
      val fragmentDescriptor = fragmentDescriptor!!
      val argumentTypes = Type.getArgumentTypes(fragmentDescriptor)
      val entry = super.visitMethod(
        Opcodes.ACC_PUBLIC or Opcodes.ACC_STATIC, getFragmentEntryMethodName(),
        Type.getMethodDescriptor(Type.VOID_TYPE, *argumentTypes), null, null
      )
      entry.visitCode()
      var slot = 0
      for (type in argumentTypes) {
        entry.visitVarInsn(type.getOpcode(Opcodes.ILOAD), slot)
        slot += type.size
      }
      entry.visitMethodInsn(Opcodes.INVOKESTATIC, reader.className, fragmentMethodName, fragmentDescriptor, false)
      if (stopMethodName == null) {
        entry.visitFieldInsn(Opcodes.GETSTATIC, "java/lang/System", "out", "Ljava/io/PrintStream;")
        entry.visitInsn(Opcodes.SWAP)
        entry.visitMethodInsn(Opcodes.INVOKEVIRTUAL, "java/io/PrintStream", "println", "(Ljava/lang/Object;)V", false)
      } else {
        val end = Label()
        entry.visitFieldInsn(Opcodes.GETSTATIC, "java/lang/Boolean", "TRUE", "Ljava/lang/Boolean;")
        entry.visitJumpInsn(Opcodes.IF_ACMPNE, end)
        entry.visitMethodInsn(Opcodes.INVOKESTATIC, reader.className, stopMethodName, "()V", false)
        entry.visitLabel(end)
        entry.visitFrame(Opcodes.F_SAME, 0, null, 0, null)
      }
      entry.visitInsn(Opcodes.RETURN)
      entry.visitMaxs(0, 0)
      entry.visitEnd()
      if (stopMethodName != null) {
        val stop = super.visitMethod(Opcodes.ACC_PUBLIC or Opcodes.ACC_STATIC, stopMethodName, "()V", null, null)
        stop.visitCode()
        stop.visitInsn(Opcodes.RETURN)
        stop.visitMaxs(0, 0)
        stop.visitEnd()
      }
      super.visitEnd()
    }
  }, 0)
  return writer.toByteArray() to stopMethodName
}
