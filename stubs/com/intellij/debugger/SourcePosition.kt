/* Stand-in for the host debugger's source position: the element it was made from. */
package com.intellij.debugger

import com.intellij.psi.PsiElement

class SourcePosition private constructor(val element: PsiElement) {
  companion object {
    fun createFromElement(element: PsiElement): SourcePosition? = SourcePosition(element)
  }
}
