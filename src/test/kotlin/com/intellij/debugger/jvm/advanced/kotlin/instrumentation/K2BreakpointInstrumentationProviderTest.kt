/*
 * The three jobs, run as the host runs them against a live debuggee stopped in Cart.total, and the
 * kind rule of the entry method that loading adds to a fragment class.
 */
package com.intellij.debugger.jvm.advanced.kotlin.instrumentation

import com.intellij.debugger.engine.SuspendContextImpl
import com.intellij.debugger.engine.evaluation.EvaluationContextImpl
import com.intellij.debugger.engine.evaluation.TextWithImportsImpl
import com.intellij.debugger.jvm.advanced.java.instrumentation.BreakpointInstrumentationParameters
import com.intellij.debugger.jvm.advanced.java.instrumentation.InstrumentationFragmentInfo
import com.intellij.debugger.jvm.advanced.java.instrumentation.InstrumentationKind
import com.intellij.debugger.jvm.advanced.java.instrumentation.PrepareInstrumentationResult
import com.intellij.debugger.jvm.advanced.java.instrumentation.adjustClassForInstrumentation
import com.intellij.debugger.jvm.advanced.java.instrumentation.getFragmentEntryMethodName
import com.intellij.debugger.jvm.advanced.java.instrumentation.localDiagnosticInstrumentationData
import com.intellij.lang.Language
import com.intellij.openapi.project.Project
import com.intellij.openapi.vfs.VirtualFile
import com.intellij.psi.PsiFile
import com.intellij.xdebugger.XExpression
import com.intellij.xdebugger.XSourcePosition
import com.intellij.xdebugger.breakpoints.XBreakpoint
import com.intellij.xdebugger.breakpoints.XBreakpointType
import com.sun.jdi.ClassType
import com.sun.jdi.Value
import com.sun.jdi.event.BreakpointEvent
import com.sun.jdi.request.EventRequest
import demo.BREAKPOINT_LINE
import demo.CART_SOURCE
import demo.KOTLIN
import demo.cartBreakpoint
import demo.launchStoppedInCart
import demo.preparedClasses
import org.jetbrains.kotlin.idea.debugger.breakpoints.KotlinLineBreakpointType
import org.junit.jupiter.api.AfterAll
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Assertions.assertSame
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.TestInstance

@TestInstance(TestInstance.Lifecycle.PER_CLASS)
class K2BreakpointInstrumentationProviderTest {
  private val thread = launchStoppedInCart()
  private val vm = thread.virtualMachine()
  private val project = Project()
  private val provider = K2BreakpointInstrumentationProvider()

  @AfterAll
  fun endDebuggee() = vm.exit(0)

  /**
   * A new suspend context is made for each call, since each invocation in the debuggee drops the
   * thread's frames; demo.Cart holds total, so it is the default restriction.
   */
  private fun prepare(breakpoint: XBreakpoint<*>, restrictToClass: String = "demo.Cart") =
    provider.prepareForInstrumentation(project, breakpoint, restrictToClass, SuspendContextImpl(thread.frame(0)))

  /**
   * This is the loader of the class that declares the stopped method, demo.Cart, so the loaded
   * fragment classes can see demo.Cart.
   */
  private fun loader() = thread.frame(0).location().declaringType().classLoader()

  private fun evaluationContext() = SuspendContextImpl(thread.frame(0)).let { EvaluationContextImpl(it, it.frameProxy) }

  /** Loads the prepared classes into the debuggee and gives the fragment class it then holds. */
  private fun load(prepared: PrepareInstrumentationResult): ClassType {
    assertTrue(prepared.compilationData.loadClasses(evaluationContext(), loader()))
    // Class.forName prepares the class so that the VM lists it; single() also checks that exactly
    // one class of that name exists.
    return preparedClasses(thread, loader(), prepared.parameters.fragmentInfo.className).single() as ClassType
  }

  /**
   * Every fragment here is a single name, so the entry method takes exactly one argument.
   */
  private fun callEntry(type: ClassType, argument: Value) =
    type.invokeMethod(thread, type.methodsByName(getFragmentEntryMethodName()).single(), listOf(argument), 0)

  @Test
  fun `class name is the JVM class that holds the function`() {
    // Takes a 1-based line, while XSourcePosition wants it 0-based.
    fun className(type: XBreakpointType, line: Int) =
      provider.getInstrumentationClassName(project, XBreakpoint<Any>(type, XSourcePosition(VirtualFile(CART_SOURCE), line - 1)))
    assertEquals("demo.Cart", className(KotlinLineBreakpointType(), BREAKPOINT_LINE))
    assertEquals("demo.CartKt", className(KotlinLineBreakpointType(), 14))
    assertNull(className(XBreakpointType(), BREAKPOINT_LINE))
    assertNull(className(KotlinLineBreakpointType(), 4))
    assertNull(provider.getInstrumentationClassName(project, XBreakpoint<Any>(KotlinLineBreakpointType(), null)))
  }

  @Test
  fun `log expression and condition are compiled against the frame`() {
    val logging = prepare(cartBreakpoint(logExpression = XExpression("sum", KOTLIN)))!!
    // The entry method returns void and takes the frame's Int sum, so its descriptor is (I)V, in
    // the class named after the compilation data's id.
    val fragmentInfo = InstrumentationFragmentInfo(logging.compilationData.className, getFragmentEntryMethodName(), "(I)V", listOf("sum"))
    assertEquals(BreakpointInstrumentationParameters("demo.Cart", "total", BREAKPOINT_LINE, fragmentInfo), logging.parameters)
    assertEquals(InstrumentationKind.LOGGING, logging.compilationData.instrumentationKind)

    // A condition alone makes the kind CONDITIONAL, and `this` is passed as the Cart receiver
    // under the plain name this.
    val conditional = prepare(cartBreakpoint(XExpression("this", KOTLIN)))!!
    assertEquals(InstrumentationKind.CONDITIONAL, conditional.compilationData.instrumentationKind)
    assertEquals("(Ldemo/Cart;)V", conditional.parameters.fragmentInfo.methodDescriptor)
    assertEquals(listOf("this"), conditional.parameters.fragmentInfo.parameterNames)
  }

  @Test
  fun `mistakes give null`() {
    val sum = XExpression("sum", KOTLIN)
    // A breakpoint with both a condition and a log expression, or with neither, can't be
    // instrumented.
    assertNull(prepare(cartBreakpoint(sum, sum)))
    assertNull(prepare(cartBreakpoint()))
    // total does not live in demo.CartKt, so restricting the provider to that class fails.
    assertNull(prepare(cartBreakpoint(sum), "demo.CartKt"))
    // A name that is not visible in the frame is incorrect code, and the provider answers null
    // instead of throwing.
    assertNull(prepare(cartBreakpoint(XExpression("missing", KOTLIN))))
    assertNull(prepare(cartBreakpoint(XExpression("sum", Language("JAVA")))))
  }

  @Test
  fun `the same text reuses the data compiled before`() {
    // The same breakpoint object and the same context element reach the same kept data, and its
    // compiled classes are not made again.
    val breakpoint = cartBreakpoint(XExpression("discounted", KOTLIN))
    val first = prepare(breakpoint)!!.compilationData as KotlinInstrumentationCompilationData
    val compiled = first.compiledData
    val second = prepare(breakpoint)!!.compilationData as KotlinInstrumentationCompilationData
    assertSame(first, second)
    assertSame(compiled, second.compiledData)
  }

  @Test
  fun `loading defines the fragment class, whose logging entry prints the result`() {
    val type = load(prepare(cartBreakpoint(logExpression = XExpression("sum", KOTLIN)))!!)
    callEntry(type, vm.mirrorOf(42))
    // The debuggee's stdout arrives through the launched process; trim drops the line separator
    // that println adds.
    val output = vm.process().inputStream
    assertEquals("42", String(output.readNBytes(output.available())).trim())

    val text = TextWithImportsImpl("sum", KOTLIN)
    val diagnostic = localDiagnosticInstrumentationData(KOTLIN, text, project, PsiFile(project, ""))
    // Data made directly, with id 0, has compiled nothing, so there is nothing to define.
    assertFalse(KotlinInstrumentationCompilationData(0, diagnostic, InstrumentationKind.LOGGING).loadClasses(evaluationContext(), loader()))
  }

  @Test
  fun `conditional entry reaches the stop method only when the condition is true`() {
    val prepared = prepare(cartBreakpoint(XExpression("discounted", KOTLIN)))!!
    val type = load(prepared)
    val compiledClass = (prepared.compilationData as KotlinInstrumentationCompilationData).compiledData!!.classes.single()
    // The class is adjusted again only to learn the stop method name, which for CONDITIONAL does
    // not depend on the class bytes.
    val stopMethodName = compiledClass.bytes.adjustClassForInstrumentation("generated_for_debugger_fun", InstrumentationKind.CONDITIONAL).second!!
    val stop = vm.eventRequestManager().createBreakpointRequest(type.methodsByName(stopMethodName).single().location())
    // SUSPEND_NONE keeps the invoking thread running, so invokeMethod returns while the breakpoint
    // event waits in the queue.
    stop.setSuspendPolicy(EventRequest.SUSPEND_NONE)
    stop.enable()
    fun stops(condition: Boolean): Boolean {
      callEntry(type, vm.mirrorOf(condition))
      // remove(500) gives null after half a second with no event, which ends the sequence; any
      // stops reading at the first BreakpointEvent.
      return generateSequence { vm.eventQueue().remove(500) }.flatten().any { it is BreakpointEvent }
    }
    // False is checked first, since the true call may leave later events queued, which a following
    // check would take for a stop.
    assertFalse(stops(false))
    assertTrue(stops(true))
  }
}
