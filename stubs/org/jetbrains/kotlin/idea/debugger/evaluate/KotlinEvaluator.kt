/*
 * Stand-in for the host's Kotlin fragment compiler, which no served package can be here. It
 * compiles one form only: a fragment that is a single name, `this` or a local variable visible in
 * the stopped frame, into a class whose static function takes that value and returns it, boxed
 * when primitive. Anything else is incorrect code.
 */
package org.jetbrains.kotlin.idea.debugger.evaluate

import com.intellij.debugger.SourcePosition
import com.intellij.debugger.engine.evaluation.IncorrectCodeFragmentException
import org.jetbrains.kotlin.idea.debugger.base.util.evaluate.ExecutionContext
import org.jetbrains.kotlin.idea.debugger.evaluate.classLoading.ClassToLoad
import org.jetbrains.kotlin.idea.debugger.evaluate.compilation.CodeFragmentParameter
import org.jetbrains.kotlin.idea.debugger.evaluate.compilation.CompiledCodeFragmentData
import org.jetbrains.kotlin.psi.KtBlockCodeFragment
import org.jetbrains.org.objectweb.asm.ClassWriter
import org.jetbrains.org.objectweb.asm.Opcodes
import org.jetbrains.org.objectweb.asm.Type
import java.util.WeakHashMap

/** The class name and function name that a fragment is compiled under. */
val KOTLIN_CODE_FRAGMENT_CLASS_AND_FUNCTION_NAMES: MutableMap<KtBlockCodeFragment, Pair<String, String>> = WeakHashMap()

private val BOXES = mapOf(
  "Z" to "Boolean", "B" to "Byte", "C" to "Character", "S" to "Short",
  "I" to "Integer", "J" to "Long", "F" to "Float", "D" to "Double",
)

class KotlinEvaluator(private val codeFragment: KtBlockCodeFragment, private val sourcePosition: SourcePosition?) {
  fun compileCodeFragment(context: ExecutionContext): CompiledCodeFragmentData {
    val (className, functionName) = KOTLIN_CODE_FRAGMENT_CLASS_AND_FUNCTION_NAMES.getValue(codeFragment)
    val name = codeFragment.text.trim()
    val frame = context.frameProxy
    val (type, parameter) = if (name == "this") {
      val receiverType = frame.thisObject()?.referenceType() ?: throw IncorrectCodeFragmentException("No 'this' at $sourcePosition")
      Type.getType(receiverType.signature()) to
        CodeFragmentParameter.Dumb(CodeFragmentParameter.Kind.DISPATCH_RECEIVER, "this@" + receiverType.name().substringAfterLast('.'))
    } else {
      val variable = frame.visibleVariableByName(name) ?: throw IncorrectCodeFragmentException("Cannot compile '$name'")
      Type.getType(variable.signature()) to CodeFragmentParameter.Dumb(CodeFragmentParameter.Kind.ORDINARY, name)
    }
    val internalName = className.replace('.', '/')
    val writer = ClassWriter(ClassWriter.COMPUTE_MAXS)
    writer.visit(Opcodes.V1_8, Opcodes.ACC_PUBLIC or Opcodes.ACC_SUPER, internalName, null, "java/lang/Object", null)
    val method = writer.visitMethod(
      Opcodes.ACC_PUBLIC or Opcodes.ACC_STATIC, functionName, Type.getMethodDescriptor(Type.getType(Any::class.java), type), null, null
    )
    method.visitCode()
    method.visitVarInsn(type.getOpcode(Opcodes.ILOAD), 0)
    BOXES[type.descriptor]?.let { box ->
      method.visitMethodInsn(Opcodes.INVOKESTATIC, "java/lang/$box", "valueOf", "(${type.descriptor})Ljava/lang/$box;", false)
    }
    method.visitInsn(Opcodes.ARETURN)
    method.visitMaxs(0, 0)
    method.visitEnd()
    writer.visitEnd()
    return CompiledCodeFragmentData(
      listOf(ClassToLoad(className, "$internalName.class", writer.toByteArray())),
      listOf(parameter),
      CompiledCodeFragmentData.MethodSignature(listOf(type)),
    )
  }
}
