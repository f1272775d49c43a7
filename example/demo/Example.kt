/*
 * The start: does the host debugger's part. It launches demo.CartKt under JDI, stops inside
 * Cart.total, then asks K2BreakpointInstrumentationProvider, as the host would, for the class
 * name, the instrumentation of a log expression and of a condition, and the loading of the
 * compiled classes into the stopped debuggee, and prints what it answers.
 */
package demo

import com.intellij.debugger.engine.SuspendContextImpl
import com.intellij.debugger.engine.evaluation.EvaluationContextImpl
import com.intellij.debugger.jvm.advanced.kotlin.instrumentation.K2BreakpointInstrumentationProvider
import com.intellij.lang.Language
import com.intellij.openapi.project.Project
import com.intellij.openapi.vfs.VirtualFile
import com.intellij.xdebugger.XExpression
import com.intellij.xdebugger.XSourcePosition
import com.intellij.xdebugger.breakpoints.XBreakpoint
import com.sun.jdi.Bootstrap
import com.sun.jdi.ClassLoaderReference
import com.sun.jdi.ClassType
import com.sun.jdi.ReferenceType
import com.sun.jdi.ThreadReference
import com.sun.jdi.event.BreakpointEvent
import com.sun.jdi.event.ClassPrepareEvent
import org.jetbrains.kotlin.idea.debugger.breakpoints.KotlinLineBreakpointType
import java.io.File

const val CART_SOURCE = "example/demo/Cart.kt"

/** The 1-based line of Cart.kt where the debuggee stops: `return result` in Cart.total. */
const val BREAKPOINT_LINE = 9

val KOTLIN = Language("kotlin")

/** Launches demo.CartKt under JDI and returns its main thread, stopped at [BREAKPOINT_LINE]. */
fun launchStoppedInCart(): ThreadReference {
  val connector = Bootstrap.virtualMachineManager().defaultConnector()
  val arguments = connector.defaultArguments()
  val classPath = listOf(Cart::class.java, Unit::class.java)
    .joinToString(File.pathSeparator) { File(it.protectionDomain.codeSource.location.toURI()).path }
  arguments.getValue("options").setValue("-cp $classPath")
  arguments.getValue("main").setValue("demo.CartKt")
  val vm = connector.launch(arguments)
  vm.eventRequestManager().createClassPrepareRequest().apply { addClassFilter("demo.Cart") }.enable()
  while (true) {
    val events = vm.eventQueue().remove()
    for (event in events) {
      if (event is BreakpointEvent) return event.thread()
      if (event is ClassPrepareEvent) {
        vm.eventRequestManager().createBreakpointRequest(event.referenceType().locationsOfLine(BREAKPOINT_LINE).first()).enable()
      }
    }
    events.resume()
  }
}

/** A Kotlin line breakpoint at [BREAKPOINT_LINE] of Cart.kt. */
fun cartBreakpoint(condition: XExpression? = null, logExpression: XExpression? = null) =
  XBreakpoint<Any>(KotlinLineBreakpointType(), XSourcePosition(VirtualFile(CART_SOURCE), BREAKPOINT_LINE - 1), condition, logExpression)

/** Prepares [name] in [loader] through Class.forName, as the debuggee lists only prepared classes, and gives what it holds under that name. */
fun preparedClasses(thread: ThreadReference, loader: ClassLoaderReference, name: String): List<ReferenceType> {
  val vm = thread.virtualMachine()
  val classClass = vm.classesByName("java.lang.Class").first() as ClassType
  val forName = classClass.concreteMethodByName("forName", "(Ljava/lang/String;ZLjava/lang/ClassLoader;)Ljava/lang/Class;")
  classClass.invokeMethod(thread, forName, listOf(vm.mirrorOf(name), vm.mirrorOf(true), loader), 0)
  return vm.classesByName(name)
}

fun main() {
  val thread = launchStoppedInCart()
  val project = Project()
  val provider = K2BreakpointInstrumentationProvider()
  // Each invocation in the debuggee drops the thread's frames, so the frame is fetched anew for each use.
  fun suspendContext() = SuspendContextImpl(thread.frame(0))

  val className = provider.getInstrumentationClassName(project, cartBreakpoint())!!
  println("Class name: $className")
  val logging = provider.prepareForInstrumentation(project, cartBreakpoint(logExpression = XExpression("sum", KOTLIN)), className, suspendContext())!!
  println("Log expression 'sum': ${logging.parameters}")
  val conditional = provider.prepareForInstrumentation(project, cartBreakpoint(XExpression("discounted", KOTLIN)), className, suspendContext())
  println("Condition 'discounted': ${conditional?.parameters}")

  val loader = thread.frame(0).location().declaringType().classLoader()
  val loaded = logging.compilationData.loadClasses(suspendContext().let { EvaluationContextImpl(it, it.frameProxy) }, loader)
  println("Loaded: $loaded")
  for (type in preparedClasses(thread, loader, logging.parameters.fragmentInfo.className)) {
    println("The debuggee holds ${type.name()} with ${type.methods().map { it.name() + it.signature() }}")
  }

  val mistake = provider.prepareForInstrumentation(project, cartBreakpoint(XExpression("missing", KOTLIN)), className, suspendContext())
  println("Condition 'missing', no such variable: $mistake")
  thread.virtualMachine().exit(0)
}
