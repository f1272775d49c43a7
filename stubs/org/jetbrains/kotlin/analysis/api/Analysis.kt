/* Stand-in for the host's Kotlin analysis API: answers what the code asks of a function from the source model alone. */
package org.jetbrains.kotlin.analysis.api

import com.intellij.psi.PsiElement
import org.jetbrains.kotlin.psi.KtClassOrObject
import org.jetbrains.kotlin.psi.KtFile
import org.jetbrains.kotlin.psi.KtNamedFunction

class KaFunctionSymbol(val psi: KtNamedFunction)

class KaSession {
  val KtNamedFunction.symbol: KaFunctionSymbol get() = KaFunctionSymbol(this)

  /** The package, then the enclosing classes outermost first joined by '$', or the file facade (Cart.kt: CartKt). */
  val KaFunctionSymbol.containingJvmClassName: String?
    get() {
      val classes = generateSequence(psi.parent) { it.parent }.filterIsInstance<KtClassOrObject>().mapNotNull { it.name }.toList()
      val file = psi.containingFile as KtFile
      val name = classes.reversed().joinToString("$").ifEmpty { file.name.substringBefore('.').replaceFirstChar { it.uppercase() } + "Kt" }
      return if (file.packageFqName.isEmpty()) name else "${file.packageFqName}.$name"
    }
}

fun <R> analyze(element: PsiElement, action: KaSession.() -> R): R = KaSession().action()
