/* Stand-in for the host debugger's utilities: picks the code fragment factory for a text's language. */
package com.intellij.debugger.impl

import com.intellij.debugger.engine.evaluation.CodeFragmentFactory
import com.intellij.debugger.engine.evaluation.TextWithImports
import com.intellij.psi.PsiElement
import com.intellij.psi.PsiFile
import org.jetbrains.kotlin.psi.KtBlockCodeFragment

object DebuggerUtilsEx {
  /** Kotlin fragments for Kotlin text or text of no language; a plain fragment for any other language. */
  fun findAppropriateCodeFragmentFactory(text: TextWithImports, context: PsiElement): CodeFragmentFactory =
    if (text.language.let { it == null || it.id == "kotlin" }) {
      CodeFragmentFactory { item, element, _ -> KtBlockCodeFragment(item.text, element) }
    } else {
      CodeFragmentFactory { item, _, project -> PsiFile(project, item.text) }
    }
}
