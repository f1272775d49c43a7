/* Stand-in for the host IDE's PSI tree helpers. */
package com.intellij.psi.util

import com.intellij.psi.PsiElement

object PsiTreeUtil {
  /** The nearest strict ancestor of [element] that is a [cls]. */
  fun <T : PsiElement> getParentOfType(element: PsiElement?, cls: Class<T>): T? =
    generateSequence(element?.parent) { it.parent }.filterIsInstance(cls).firstOrNull()
}
