/*
 * Records why a breakpoint could not be instrumented, one detail a failure.
 */
package com.intellij.debugger.jvm.advanced.java.instrumentation

import com.intellij.lang.Language
import com.intellij.openapi.diagnostic.Logger
import com.intellij.openapi.project.Project

/**
 * The reasons under which a failed instrumentation is reported; each report names exactly one of
 * them.
 */
enum class BreakpointInstrumentationFailDetails {
  KOTLIN_CODE_FRAGMENT_NOT_CREATED,
  INCORRECT_USER_CODE,
  INTERNAL_COMPILER_ERROR,
  LOADING_NO_COMPILED_DATA,
}

object BreakpointInstrumentationStatisticsCollector {
  private val logger = Logger.getInstance(BreakpointInstrumentationStatisticsCollector::class.java)

  /**
   * The report is only an info log line with the detail and the language id; a null language
   * prints as null through the safe call.
   */
  fun logDetailedInstrumentationFailed(project: Project, detail: BreakpointInstrumentationFailDetails, language: Language?) {
    logger.info("Breakpoint instrumentation failed: $detail (language: ${language?.id})")
  }
}
