/*
 * Stand-in for the host's Kotlin PSI. KtFile parses a source once, plainly: its package line and
 * each class, object, interface or fun declaration, from its keyword to the brace that closes its
 * body, or to the end of the line when an `=` comes before any body. Declarations nest by range,
 * and each line is a leaf element under the innermost declaration that holds its first non-blank
 * character. Comments and strings are not understood.
 */
package org.jetbrains.kotlin.psi

import com.intellij.openapi.project.Project
import com.intellij.psi.PsiElement
import com.intellij.psi.PsiFile

class KtNamedFunction(parent: PsiElement, val name: String?) : PsiElement(parent)

class KtClassOrObject(parent: PsiElement, val name: String?) : PsiElement(parent)

class KtBlockCodeFragment(text: String, val context: PsiElement) : PsiFile(context.project, text)

private val DECLARATION = Regex("""\b(?:(fun)\b[^(){}=]*?(\w*)\s*\(|(?:class|object|interface)\b\s*(\w*))""")

class KtFile(project: Project, val name: String, text: String) : PsiFile(project, text) {
  val packageFqName: String = Regex("""^\s*package\s+([\w.]+)""", RegexOption.MULTILINE).find(text)?.groupValues?.get(1) ?: ""
  private val lines: List<PsiElement>

  init {
    val declarations = mutableListOf<Pair<IntRange, PsiElement>>()
    for (match in DECLARATION.findAll(text)) {
      val start = match.range.first
      val parent = declarations.lastOrNull { start in it.first }?.second ?: this
      val (function, functionName, className) = match.destructured
      val element = if (function.isEmpty()) KtClassOrObject(parent, className.ifEmpty { null }) else KtNamedFunction(parent, functionName.ifEmpty { null })
      declarations += (start until declarationEnd(text, match.range.last + 1)) to element
    }
    var lineStart = 0
    lines = text.split('\n').map { line ->
      val first = lineStart + line.indexOfFirst { !it.isWhitespace() }.coerceAtLeast(0)
      lineStart += line.length + 1
      PsiElement(declarations.lastOrNull { first in it.first }?.second ?: this)
    }
  }

  /** The leaf of the line that holds [offset], or null past the end. */
  fun findLeafAt(offset: Int): PsiElement? =
    if (offset > text.length) null else lines[text.substring(0, offset).count { it == '\n' }]
}

private fun declarationEnd(text: String, from: Int): Int {
  var parentheses = 0
  var braces = 0
  for (i in from until text.length) {
    when (text[i]) {
      '(' -> parentheses++
      ')' -> parentheses--
      '=' -> if (parentheses == 0 && braces == 0) return text.indexOf('\n', i).takeIf { it >= 0 } ?: text.length
      '{' -> braces++
      '}' -> if (--braces == 0) return i + 1
    }
  }
  return text.length
}
