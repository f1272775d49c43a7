/* Stand-in for the host's Kotlin line breakpoint type. */
package org.jetbrains.kotlin.idea.debugger.breakpoints

import com.intellij.xdebugger.breakpoints.XBreakpointType

class KotlinLineBreakpointType : XBreakpointType()
