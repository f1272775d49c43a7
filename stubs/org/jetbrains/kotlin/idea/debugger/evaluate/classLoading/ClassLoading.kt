/* Stand-in for the host's Kotlin class loading: defines compiled classes in the debuggee through JDI. */
package org.jetbrains.kotlin.idea.debugger.evaluate.classLoading

import com.sun.jdi.ArrayType
import com.sun.jdi.ClassLoaderReference
import org.jetbrains.kotlin.idea.debugger.base.util.evaluate.ExecutionContext

data class ClassToLoad(val className: String, val relativeFileName: String, val bytes: ByteArray)

class OrdinaryClassLoadingAdapter {
  /** Invokes ClassLoader.defineClass on [classLoader] in the frame's thread, the bytes copied into a new byte[] there. */
  fun defineClasses(classes: Collection<ClassToLoad>, context: ExecutionContext, classLoader: ClassLoaderReference) {
    // An invocation resumes the thread for a moment and so drops its frames: take the thread once.
    val thread = context.frameProxy.thread()
    val vm = thread.virtualMachine()
    val defineClass = classLoader.referenceType().methodsByName("defineClass", "(Ljava/lang/String;[BII)Ljava/lang/Class;").first()
    val byteArrayType = vm.classesByName("byte[]").first() as ArrayType
    for (cls in classes) {
      val bytes = byteArrayType.newInstance(cls.bytes.size)
      bytes.setValues(cls.bytes.map { vm.mirrorOf(it) })
      val arguments = listOf(vm.mirrorOf(cls.className), bytes, vm.mirrorOf(0), vm.mirrorOf(cls.bytes.size))
      classLoader.invokeMethod(thread, defineClass, arguments, 0)
    }
  }
}
