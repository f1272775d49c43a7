/* Stand-in for the host's compiled Kotlin code fragment: its classes, the frame values it takes, and its main method's signature. */
package org.jetbrains.kotlin.idea.debugger.evaluate.compilation

import org.jetbrains.kotlin.idea.debugger.evaluate.classLoading.ClassToLoad
import org.jetbrains.org.objectweb.asm.Type

class CompiledCodeFragmentData(
  val classes: List<ClassToLoad>,
  val parameters: List<CodeFragmentParameter>,
  val mainMethodSignature: MethodSignature,
) {
  class MethodSignature(val parameterTypes: List<Type>)
}

interface CodeFragmentParameter {
  enum class Kind { ORDINARY, DISPATCH_RECEIVER }

  data class Dumb(val kind: Kind, val name: String) : CodeFragmentParameter
}
