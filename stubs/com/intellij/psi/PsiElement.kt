/* Stand-in for the host IDE's PSI: a tree of elements, each in a file of a project. */
package com.intellij.psi

import com.intellij.openapi.project.Project

open class PsiElement(val parent: PsiElement?) {
  open val containingFile: PsiFile get() = parent!!.containingFile
  open val project: Project get() = containingFile.project
}

open class PsiFile(override val project: Project, val text: String) : PsiElement(null) {
  override val containingFile: PsiFile get() = this
}
