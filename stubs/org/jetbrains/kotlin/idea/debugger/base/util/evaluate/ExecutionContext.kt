/* Stand-in for the host's Kotlin execution context: an evaluation context with its JDI frame. */
package org.jetbrains.kotlin.idea.debugger.base.util.evaluate

import com.intellij.debugger.engine.evaluation.EvaluationContextImpl
import com.sun.jdi.StackFrame

class ExecutionContext(val evaluationContext: EvaluationContextImpl, val frameProxy: StackFrame)
