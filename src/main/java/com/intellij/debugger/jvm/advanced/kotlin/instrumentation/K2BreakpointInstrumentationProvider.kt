/*
 * For Kotlin line breakpoints that carry either a condition or a log expression, the provider
 * compiles that expression ahead of time so the breakpoint can be instrumented into the target
 * class. Both public entry points resolve the breakpoint position to its enclosing named function
 * and use the Kotlin analysis API to get the JVM class containing it. prepareForInstrumentation
 * then chooses the expression and its kind and calls prepareInstrumentationBreakpoint. That method
 * relies on getInstrumentationCompilationDataImpl to compile the fragment, or to reuse data that
 * already holds compiled output for the same text. The result bundles the class, function name,
 * 1-based line, the fragment's entry method descriptor and its parameter names.
 */
package com.intellij.debugger.jvm.advanced.kotlin.instrumentation

import com.intellij.debugger.SourcePosition
import com.intellij.debugger.engine.SuspendContext
import com.intellij.debugger.engine.SuspendContextImpl
import com.intellij.debugger.engine.evaluation.CodeFragmentFactory
import com.intellij.debugger.engine.evaluation.EvaluationContextImpl
import com.intellij.debugger.engine.evaluation.IncorrectCodeFragmentException
import com.intellij.debugger.engine.evaluation.TextWithImports
import com.intellij.debugger.engine.evaluation.TextWithImportsImpl
import com.intellij.debugger.impl.DebuggerUtilsEx
import com.intellij.debugger.jvm.advanced.java.instrumentation.getFragmentEntryMethodName
import com.intellij.debugger.jvm.advanced.java.instrumentation.diagnosticsInstrumentationDataWithPtr
import com.intellij.debugger.jvm.advanced.java.instrumentation.languageFromTextWithImports
import com.intellij.debugger.jvm.advanced.java.instrumentation.localDiagnosticInstrumentationData
import com.intellij.debugger.jvm.advanced.java.instrumentation.getInstrumentationCompilationData
import com.intellij.debugger.jvm.advanced.java.instrumentation.BreakpointInstrumentationFailDetails
import com.intellij.debugger.jvm.advanced.java.instrumentation.BreakpointInstrumentationParameters
import com.intellij.debugger.jvm.advanced.java.instrumentation.BreakpointInstrumentationStatisticsCollector
import com.intellij.debugger.jvm.advanced.java.instrumentation.InstrumentationFragmentInfo
import com.intellij.debugger.jvm.advanced.java.instrumentation.InstrumentationKind
import com.intellij.debugger.jvm.advanced.java.instrumentation.JvmBreakpointInstrumentationProvider
import com.intellij.debugger.jvm.advanced.java.instrumentation.PrepareInstrumentationCompilationResult
import com.intellij.debugger.jvm.advanced.java.instrumentation.PrepareInstrumentationResult
import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.application.runReadAction
import com.intellij.openapi.diagnostic.Attachment
import com.intellij.openapi.diagnostic.thisLogger
import com.intellij.openapi.progress.ProcessCanceledException
import com.intellij.openapi.project.Project
import com.intellij.psi.PsiElement
import com.intellij.psi.util.PsiTreeUtil
import com.intellij.xdebugger.XDebuggerUtil
import com.intellij.xdebugger.XExpression
import com.intellij.xdebugger.XSourcePosition
import com.intellij.xdebugger.breakpoints.XBreakpoint
import org.jetbrains.kotlin.analysis.api.analyze
import org.jetbrains.kotlin.idea.debugger.base.util.evaluate.ExecutionContext
import org.jetbrains.kotlin.idea.debugger.breakpoints.KotlinLineBreakpointType
import org.jetbrains.kotlin.idea.debugger.core.CodeFragmentContextTuner
import org.jetbrains.kotlin.idea.debugger.evaluate.KOTLIN_CODE_FRAGMENT_CLASS_AND_FUNCTION_NAMES
import org.jetbrains.kotlin.idea.debugger.evaluate.KotlinEvaluator
import org.jetbrains.kotlin.idea.debugger.evaluate.compilation.CodeFragmentParameter
import org.jetbrains.kotlin.psi.KtBlockCodeFragment
import org.jetbrains.kotlin.psi.KtNamedFunction
import org.jetbrains.org.objectweb.asm.Type

@Suppress("UnstableApiUsage")
internal class K2BreakpointInstrumentationProvider : JvmBreakpointInstrumentationProvider {
    /**
     * Compares exact classes, so only KotlinLineBreakpointType itself qualifies; subclasses and
     * all other breakpoint types are rejected.
     */
    private fun canHandle(xBreakpoint: XBreakpoint<*>): Boolean {
        return xBreakpoint.type::class.java == KotlinLineBreakpointType::class.java
    }

    /**
     * Returns null when the breakpoint is not handled, has no position or context element, is not
     * inside a KtNamedFunction, or the analysis API yields no containing JVM class name.
     */
    override fun getInstrumentationClassName(project: Project, xBreakpoint: XBreakpoint<*>): String? {
        if (!canHandle(xBreakpoint)) return null
        val position = xBreakpoint.sourcePosition ?: return null
        val element = XDebuggerUtil.getInstance().findContextElement(position.file, position.offset, project, false) ?: return null
        val method = PsiTreeUtil.getParentOfType(element, KtNamedFunction::class.java) ?: return null
        return analyze(method) {
            method.symbol.containingJvmClassName
        }
    }

    override fun prepareForInstrumentation(
        project: Project,
        xBreakpoint: XBreakpoint<*>,
        restrictToClass: String,
        suspendContext: SuspendContext,
    ): PrepareInstrumentationResult? {
        if (!canHandle(xBreakpoint)) return null
        val position = xBreakpoint.sourcePosition ?: return null
        val element = XDebuggerUtil.getInstance().findContextElement(position.file, position.offset, project, false) ?: return null
        val method = PsiTreeUtil.getParentOfType(element, KtNamedFunction::class.java) ?: return null
        // Anonymous functions have no name and are rejected here, because the instrumentation
        // parameters need a function name.
        val functionName = method.name ?: return null
        val classJvmFqName = analyze(method) {
            method.symbol.containingJvmClassName
        } ?: return null
        // Preparation only proceeds for the class the caller asks about; any other enclosing class
        // gives null.
        if (classJvmFqName != restrictToClass) return null

        val xLogExpression = xBreakpoint.getLogExpressionObject()
        val xConditionExpression = xBreakpoint.getConditionExpression()
        // Only one expression is supported per breakpoint, so a breakpoint with both a log
        // expression and a condition is not instrumented, and one with neither returns null on the
        // next line.
        if (xLogExpression != null && xConditionExpression != null) return null
        val xExpression: XExpression = xLogExpression ?: xConditionExpression ?: return null
        // When only a condition is set, xExpression is that condition and the kind is CONDITIONAL;
        // when only a log expression is set, the condition is null, the comparison fails and the
        // kind is LOGGING.
        val instrumentationKind = if (xExpression == xConditionExpression) {
            InstrumentationKind.CONDITIONAL
        } else {
            InstrumentationKind.LOGGING
        }
        val text = TextWithImportsImpl.fromXExpression(xExpression) ?: return null
        val contextElement = findContextElementForInstrumentationCompilation(project, position) ?: return null
        val factory = DebuggerUtilsEx.findAppropriateCodeFragmentFactory(text, contextElement)
        val compilationResult = prepareInstrumentationBreakpoint(factory, text, instrumentationKind, contextElement, xBreakpoint, suspendContext) ?: return null
        val fragmentInfo = compilationResult.fragmentInfo ?: return null
        val line = position.line + 1

        return PrepareInstrumentationResult(
            BreakpointInstrumentationParameters(classJvmFqName, functionName, line, fragmentInfo),
            compilationResult.compilationData
        )
    }

    /**
     * Returns compilation data whose compiledData is set, or null after logging the reason for
     * failure. All PSI access is wrapped in read actions.
     */
    private fun getInstrumentationCompilationDataImpl(
        factory: CodeFragmentFactory,
        text: TextWithImports,
        contextElement: PsiElement,
        xBreakpoint: XBreakpoint<*>,
        suspendContext: SuspendContext,
        instrumentationKind: InstrumentationKind,
    ): KotlinInstrumentationCompilationData? {
        // The frame proxy is only reachable through SuspendContextImpl, so any other
        // SuspendContext implementation fails this cast with ClassCastException.
        suspendContext as SuspendContextImpl
        val language = languageFromTextWithImports(text)
        val project = runReadAction { contextElement.project }
        val instrumentationCompilationData = getInstrumentationCompilationData(contextElement, xBreakpoint) {
            val diagnostic = diagnosticsInstrumentationDataWithPtr(language, text, project, contextElement)
            KotlinInstrumentationCompilationData(it, diagnostic, instrumentationKind)
        }
        // Recompiles only when nothing has been compiled yet or the expression text changed;
        // otherwise the stored compiled data is returned untouched. Clearing compiledData before
        // compiling means a failed attempt leaves it null, so the next call tries again.
        if (instrumentationCompilationData.compiledData == null || instrumentationCompilationData.text != text) {
            instrumentationCompilationData.text = text
            instrumentationCompilationData.compiledData = null
            val codeFragment = runReadAction {
                factory.createPresentationPsiCodeFragment(text, contextElement, project)
            }
            // The factory may produce a non-Kotlin fragment, for example when the expression
            // targets another language; that case is counted as KOTLIN_CODE_FRAGMENT_NOT_CREATED
            // and compilation is skipped.
            if (codeFragment !is KtBlockCodeFragment) {
                BreakpointInstrumentationStatisticsCollector.logDetailedInstrumentationFailed(
                    project, BreakpointInstrumentationFailDetails.KOTLIN_CODE_FRAGMENT_NOT_CREATED, language
                )
                return null
            }
            // Associates this fragment with the class name held in the compilation data and a
            // fixed function name. prepareInstrumentationBreakpoint later reports the same class
            // name in InstrumentationFragmentInfo.
            KOTLIN_CODE_FRAGMENT_CLASS_AND_FUNCTION_NAMES[codeFragment] =
                instrumentationCompilationData.className to "generated_for_debugger_fun"
            val sourcePosition = runReadAction { SourcePosition.createFromElement(contextElement) }
            val evaluator = KotlinEvaluator(codeFragment, sourcePosition)
            // Compilation needs a live stack frame; without one the data keeps a null compiledData
            // and null is returned.
            val frameProxy = suspendContext.frameProxy ?: return null
            val executionContext = ExecutionContext(EvaluationContextImpl(suspendContext, frameProxy), frameProxy)

            val compiledCodeFragmentData =
                try {
                    evaluator.compileCodeFragment(executionContext)
                } catch (t: Throwable) {
                    val diagnostic = localDiagnosticInstrumentationData(language, text, project, contextElement)
                    // Cancellation must propagate unchanged rather than be reported as a compiler
                    // failure, so it is rethrown before any logging.
                    if (t is ProcessCanceledException) {
                        throw t
                    }
                    // Errors in the user's own expression are only counted in statistics; every
                    // other throwable is treated as an internal error and logged.
                    val isJustInvalidUserCode = t is IncorrectCodeFragmentException
                    if (isJustInvalidUserCode) {
                        BreakpointInstrumentationStatisticsCollector.logDetailedInstrumentationFailed(
                            diagnostic.project, BreakpointInstrumentationFailDetails.INCORRECT_USER_CODE, diagnostic.language
                        )
                    } else {
                        val attachments = mutableListOf<Attachment>()
                        val isInternalMode = ApplicationManager.getApplication().isInternal

                        // The full file text and the fragment text are attached only in internal
                        // mode, which keeps source contents out of ordinary error reports.
                        if (isInternalMode) {
                            runReadAction {
                                val fileElement = diagnostic.explicitContextElement ?: diagnostic.contextElementFromPointer
                                if (fileElement != null) {
                                    val psiFile = fileElement.containingFile
                                    attachments.add(Attachment("opened_file_contents.txt", psiFile.text).apply { isIncluded = true })
                                }
                                attachments.add(Attachment("code_fragment.txt", diagnostic.text.text).apply { isIncluded = true })
                            }
                        }
                        BreakpointInstrumentationStatisticsCollector.logDetailedInstrumentationFailed(
                            diagnostic.project, BreakpointInstrumentationFailDetails.INTERNAL_COMPILER_ERROR, diagnostic.language
                        )

                        thisLogger().error("Internal compiler error", t, *attachments.toTypedArray())
                    }
                    // Every compilation failure ends here with null, after the statistics or error
                    // log above.
                    return null
                }
            instrumentationCompilationData.compiledData = compiledCodeFragmentData
        }
        return instrumentationCompilationData
    }

    /**
     * Turns the compiled fragment into the entry-point description the instrumentation needs:
     * class name, entry method name, JVM descriptor and parameter names.
     */
    private fun prepareInstrumentationBreakpoint(
        factory: CodeFragmentFactory,
        text: TextWithImports,
        instrumentationKind: InstrumentationKind,
        contextElement: PsiElement,
        xBreakpoint: XBreakpoint<*>,
        suspendContext: SuspendContext,
    ): PrepareInstrumentationCompilationResult? {
        val instrumentationCompilationData =
            getInstrumentationCompilationDataImpl(factory, text, contextElement, xBreakpoint, suspendContext, instrumentationKind)
                ?: return null
        // A null compiledData here means there is nothing to instrument, so null is returned.
        val compiledCodeFragmentData = instrumentationCompilationData.compiledData ?: return null

        // The entry method always returns void and takes the fragment main method's parameter
        // types; for parameter types int and String the descriptor is (ILjava/lang/String;)V.
        val methodDescriptor = Type.getMethodDescriptor(
            Type.VOID_TYPE,
            *compiledCodeFragmentData.mainMethodSignature.parameterTypes.toTypedArray()
        )
        // Each parameter must be CodeFragmentParameter.Dumb or the cast throws. The dispatch
        // receiver is named "this", others keep their own names, and the list follows the
        // parameters' order.
        val names = compiledCodeFragmentData.parameters.map { (it as CodeFragmentParameter.Dumb).let {
            if (it.kind == CodeFragmentParameter.Kind.DISPATCH_RECEIVER) {
                "this"
            } else {
                it.name
            }
        }}
        val info = InstrumentationFragmentInfo(
            instrumentationCompilationData.className,
            getFragmentEntryMethodName(),
            methodDescriptor,
            names
        )
        return PrepareInstrumentationCompilationResult(info, instrumentationCompilationData)
    }
}

/*
 * Finds the PSI element that a breakpoint's instrumentation code is compiled against: under a read
 * action it takes the context element at the position's file and offset, then lets
 * CodeFragmentContextTuner adjust it.
 */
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
