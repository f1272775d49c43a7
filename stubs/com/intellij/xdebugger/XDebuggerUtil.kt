/* Stand-in for the host's debugger positions and expressions; the context element at an offset comes from one source model per file. */
package com.intellij.xdebugger

import com.intellij.lang.Language
import com.intellij.openapi.project.Project
import com.intellij.openapi.vfs.VirtualFile
import com.intellij.psi.PsiElement
import org.jetbrains.kotlin.psi.KtFile

object XDebuggerUtil {
  private val files = HashMap<String, KtFile>()

  fun getInstance() = this

  fun findContextElement(file: VirtualFile, offset: Int, project: Project, checkXml: Boolean): PsiElement? =
    synchronized(files) { files.getOrPut(file.path) { KtFile(project, file.name, file.text) } }.findLeafAt(offset)
}

class XExpression(val expression: String, val language: Language?)

/** A 0-based [line] of [file]. */
class XSourcePosition(val file: VirtualFile, val line: Int) {
  val offset: Int = file.text.split('\n').take(line).sumOf { it.length + 1 }
}
