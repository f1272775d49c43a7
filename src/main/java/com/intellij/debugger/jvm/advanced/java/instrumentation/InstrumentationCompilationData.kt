/*
 * The compiled output of one breakpoint's instrumentation and what it needs to be loaded: each
 * breakpoint and context element keeps one data, with an id counted up across the program that
 * also names its generated class. The diagnostic part holds what a failure report attaches.
 */
package com.intellij.debugger.jvm.advanced.java.instrumentation

import com.intellij.debugger.engine.evaluation.EvaluationContext
import com.intellij.debugger.engine.evaluation.TextWithImports
import com.intellij.debugger.requests.Requestor
import com.intellij.lang.Language
import com.intellij.openapi.project.Project
import com.intellij.psi.PsiElement
import com.intellij.xdebugger.breakpoints.XBreakpoint
import com.sun.jdi.ClassLoaderReference
import java.lang.ref.WeakReference

interface InstrumentationCompilationData {
  val instrumentationId: Int
  val diagnostic: DiagnosticInstrumentationData
  val instrumentationKind: InstrumentationKind
  var originalRequestor: Requestor?

  /** The binary name of the generated class, unique for each instrumentation. */
  val className: String
    get() = "GeneratedForInstrumentation$instrumentationId"

  /** Defines the compiled classes in the debuggee through [classLoaderReference]; false when there is nothing to define. */
  fun loadClasses(evaluationContext: EvaluationContext, classLoaderReference: ClassLoaderReference): Boolean
}

class DiagnosticInstrumentationData(
  val language: Language?,
  val text: TextWithImports,
  val project: Project,
  val explicitContextElement: PsiElement?,
  private val contextElementPointer: WeakReference<PsiElement>?,
) {
  /** The context element, while something else still holds it. */
  val contextElementFromPointer: PsiElement?
    get() = contextElementPointer?.get()
}

/** For data that lives on: the context element is kept only behind a weak reference. */
fun diagnosticsInstrumentationDataWithPtr(language: Language?, text: TextWithImports, project: Project, element: PsiElement) =
  DiagnosticInstrumentationData(language, text, project, null, WeakReference(element))

/** For a report made at once: the context element is held directly. */
fun localDiagnosticInstrumentationData(language: Language?, text: TextWithImports, project: Project, element: PsiElement) =
  DiagnosticInstrumentationData(language, text, project, element, null)

fun languageFromTextWithImports(text: TextWithImports): Language? = text.language

/** The name of the entry method that [adjustClassForInstrumentation] adds to a fragment class. */
fun getFragmentEntryMethodName(): String = "generated_for_instrumentation_entry"

private val compilationDataByBreakpoint = HashMap<Pair<XBreakpoint<*>, PsiElement>, InstrumentationCompilationData>()
private var lastInstrumentationId = 0

/** The data kept for this breakpoint and context element; the first time, [create] makes it from the next id. */
@Suppress("UNCHECKED_CAST")
fun <T : InstrumentationCompilationData> getInstrumentationCompilationData(
  contextElement: PsiElement,
  breakpoint: XBreakpoint<*>,
  create: (Int) -> T,
): T = synchronized(compilationDataByBreakpoint) {
  compilationDataByBreakpoint.getOrPut(breakpoint to contextElement) { create(++lastInstrumentationId) } as T
}
