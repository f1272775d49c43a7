/*
 * The language-independent side of breakpoint instrumentation: a provider names the class that a
 * line breakpoint instruments and prepares its compiled condition or log expression, returning
 * where to insert the call and which fragment method it reaches.
 */
package com.intellij.debugger.jvm.advanced.java.instrumentation

import com.intellij.debugger.engine.SuspendContext
import com.intellij.openapi.project.Project
import com.intellij.xdebugger.breakpoints.XBreakpoint

interface JvmBreakpointInstrumentationProvider {
  /** The JVM name of the class to instrument for this breakpoint, or null when it can't be instrumented. */
  fun getInstrumentationClassName(project: Project, xBreakpoint: XBreakpoint<*>): String?

  /** Compiles the breakpoint's expression against the stopped frame; null when it can't be instrumented in restrictToClass. */
  fun prepareForInstrumentation(
    project: Project,
    xBreakpoint: XBreakpoint<*>,
    restrictToClass: String,
    suspendContext: SuspendContext,
  ): PrepareInstrumentationResult?
}

data class PrepareInstrumentationResult(
  val parameters: BreakpointInstrumentationParameters,
  val compilationData: InstrumentationCompilationData,
)

data class PrepareInstrumentationCompilationResult(
  val fragmentInfo: InstrumentationFragmentInfo?,
  val compilationData: InstrumentationCompilationData,
)

/** The place to instrument: [line] is 1-based. */
data class BreakpointInstrumentationParameters(
  val className: String,
  val functionName: String,
  val line: Int,
  val fragmentInfo: InstrumentationFragmentInfo,
)

/** The entry method that the instrumented code calls, with the names of the frame values it passes. */
data class InstrumentationFragmentInfo(
  val className: String,
  val methodName: String,
  val methodDescriptor: String,
  val parameterNames: List<String>,
)

enum class InstrumentationKind { CONDITIONAL, LOGGING }
