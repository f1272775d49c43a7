/* Stand-in for the host debugger's suspend context: the frame, through JDI, where the debuggee stopped. */
package com.intellij.debugger.engine

import com.sun.jdi.StackFrame

interface SuspendContext

class SuspendContextImpl(val frameProxy: StackFrame?) : SuspendContext
