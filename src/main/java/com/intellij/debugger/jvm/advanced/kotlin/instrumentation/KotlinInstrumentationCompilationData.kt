/*
 * Holds a breakpoint instrumentation's compiled code fragment and, when loadClasses is called,
 * defines those classes in the debuggee through the given class loader. If compiledData was never
 * set, it records a failure statistic, logs an error and returns false. Otherwise it picks the
 * main class by className, rewrites its bytes for the instrumentation kind and defines it together
 * with the other compiled classes.
 */
package com.intellij.debugger.jvm.advanced.kotlin.instrumentation

import com.intellij.debugger.engine.evaluation.EvaluationContext
import com.intellij.debugger.engine.evaluation.EvaluationContextImpl
import com.intellij.debugger.engine.evaluation.TextWithImports
import com.intellij.debugger.jvm.advanced.java.instrumentation.BreakpointInstrumentationFailDetails
import com.intellij.debugger.jvm.advanced.java.instrumentation.BreakpointInstrumentationStatisticsCollector
import com.intellij.debugger.jvm.advanced.java.instrumentation.DiagnosticInstrumentationData
import com.intellij.debugger.jvm.advanced.java.instrumentation.InstrumentationCompilationData
import com.intellij.debugger.jvm.advanced.java.instrumentation.InstrumentationKind
import com.intellij.debugger.jvm.advanced.java.instrumentation.adjustClassForInstrumentation
import com.intellij.debugger.requests.Requestor
import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.application.runReadAction
import com.intellij.openapi.diagnostic.Attachment
import com.intellij.openapi.diagnostic.Logger
import com.sun.jdi.ClassLoaderReference
import org.jetbrains.kotlin.idea.debugger.base.util.evaluate.ExecutionContext
import org.jetbrains.kotlin.idea.debugger.evaluate.classLoading.ClassToLoad
import org.jetbrains.kotlin.idea.debugger.evaluate.classLoading.OrdinaryClassLoadingAdapter
import org.jetbrains.kotlin.idea.debugger.evaluate.compilation.CompiledCodeFragmentData

internal class KotlinInstrumentationCompilationData(
  override val instrumentationId: Int,
  override val diagnostic: DiagnosticInstrumentationData,
  override val instrumentationKind: InstrumentationKind,
  var compiledData: CompiledCodeFragmentData? = null,
  var text: TextWithImports? = null,
  override var originalRequestor: Requestor? = null,
) : InstrumentationCompilationData {

  /**
   * Returns true only after the classes are defined; a missing compilation result gives false
   * instead of throwing.
   */
  override fun loadClasses(evaluationContext: EvaluationContext, classLoaderReference: ClassLoaderReference): Boolean {
    // The cast throws for any other EvaluationContext, and it is needed below for frameProxy.
    evaluationContext as EvaluationContextImpl
    // The local copy lets Kotlin smart-cast the mutable property to non-null after the check.
    val compiledData = compiledData
    if (compiledData == null) {
      val message = "Cannot find classes compiled for $className"

      val attachments = mutableListOf<Attachment>()

      // File and fragment contents are attached only in internal mode, and PSI text is read inside
      // a read action.
      if (ApplicationManager.getApplication().isInternal) {
        runReadAction {
          // An explicitly given context element wins over the one restored from the pointer.
          val contextElement = diagnostic.explicitContextElement ?: diagnostic.contextElementFromPointer
          if (contextElement != null) {
            val fileContents = Attachment("opened_file_contents.txt", contextElement.containingFile.text)
            fileContents.isIncluded = true
            attachments += fileContents
          }
          val codeFragment = Attachment("code_fragment.txt", diagnostic.text.text)
          codeFragment.isIncluded = true
          attachments.add(codeFragment)
        }
      }

      BreakpointInstrumentationStatisticsCollector
        .logDetailedInstrumentationFailed(diagnostic.project, BreakpointInstrumentationFailDetails.LOADING_NO_COMPILED_DATA, diagnostic.language)

      Logger.getInstance(KotlinInstrumentationCompilationData::class.java).error(message, null, *attachments.toTypedArray())
      return false
    }
    // single throws unless exactly one compiled class has this className.
    val mainClass = compiledData.classes.single { it.className == className }
    // Every class except the main one goes through unchanged.
    val auxiliaryClasses = compiledData.classes - mainClass
    // Only the main class's bytes are rewritten, and the second value of the returned pair is not
    // used.
    val (adjusted, _) = mainClass.bytes.adjustClassForInstrumentation(
      "generated_for_debugger_fun",
      instrumentationKind
    )
    // The rewritten class keeps the original name and relative file name, so only its bytes
    // change.
    val adjustedClasses = auxiliaryClasses + ClassToLoad(mainClass.className, mainClass.relativeFileName, adjusted)
    OrdinaryClassLoadingAdapter().defineClasses(
      adjustedClasses,
      ExecutionContext(evaluationContext, evaluationContext.frameProxy!!),
      classLoaderReference
    )
    return true
  }
}
