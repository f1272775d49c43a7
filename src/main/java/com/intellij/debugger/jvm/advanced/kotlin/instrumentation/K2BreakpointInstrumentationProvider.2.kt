/*
 * Finds the PSI element that a breakpoint's instrumentation code is compiled against: under a read
 * action it takes the context element at the position's file and offset, then lets
 * CodeFragmentContextTuner adjust it.
 */
package com.intellij.debugger.jvm.advanced.kotlin.instrumentation

import com.intellij.openapi.application.runReadAction
import com.intellij.openapi.project.Project
import com.intellij.psi.PsiElement
import com.intellij.xdebugger.XDebuggerUtil
import com.intellij.xdebugger.XSourcePosition
import org.jetbrains.kotlin.idea.debugger.core.CodeFragmentContextTuner

internal fun findContextElementForInstrumentationCompilation(
  project: Project,
  position: XSourcePosition,
): PsiElement? = runReadAction {
  val xDebuggerUtil = XDebuggerUtil.getInstance()
  xDebuggerUtil.findContextElement(
    position.file,
    position.offset,
    project,
    false
  ).let { contextElement ->
    CodeFragmentContextTuner.getInstance().tuneContextElement(contextElement)
  }
}
