/* Stand-in for the host debugger's evaluation: contexts, expression texts and code fragment factories. */
package com.intellij.debugger.engine.evaluation

import com.intellij.debugger.engine.SuspendContext
import com.intellij.lang.Language
import com.intellij.openapi.project.Project
import com.intellij.psi.PsiElement
import com.intellij.psi.PsiFile
import com.intellij.xdebugger.XExpression
import com.sun.jdi.StackFrame

interface EvaluationContext

class EvaluationContextImpl(val suspendContext: SuspendContext, val frameProxy: StackFrame?) : EvaluationContext

interface TextWithImports {
  val text: String
  val language: Language?
}

data class TextWithImportsImpl(override val text: String, override val language: Language?) : TextWithImports {
  companion object {
    /**
     * Keeps only the text and the language, while the IDE's version also carries the imports and
     * the expression or code-block kind.
     */
    fun fromXExpression(expression: XExpression?): TextWithImportsImpl? =
      expression?.let { TextWithImportsImpl(it.expression, it.language) }
  }
}

fun interface CodeFragmentFactory {
  fun createPresentationPsiCodeFragment(item: TextWithImports, context: PsiElement, project: Project): PsiFile
}

class IncorrectCodeFragmentException(message: String) : Exception(message)
