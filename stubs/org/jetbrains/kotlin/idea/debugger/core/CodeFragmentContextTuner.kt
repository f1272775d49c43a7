/* Stand-in for the host's Kotlin context tuning: the element is used as it is. */
package org.jetbrains.kotlin.idea.debugger.core

import com.intellij.psi.PsiElement

object CodeFragmentContextTuner {
  fun getInstance() = this

  fun tuneContextElement(element: PsiElement?): PsiElement? = element
}
