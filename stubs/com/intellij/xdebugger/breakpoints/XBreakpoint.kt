/* Stand-in for the host's breakpoint model: a breakpoint of a type at a position, with its condition and log expression. */
package com.intellij.xdebugger.breakpoints

import com.intellij.xdebugger.XExpression
import com.intellij.xdebugger.XSourcePosition

open class XBreakpointType

class XBreakpoint<P>(
  val type: XBreakpointType,
  val sourcePosition: XSourcePosition?,
  private val condition: XExpression? = null,
  private val logExpression: XExpression? = null,
) {
  fun getConditionExpression(): XExpression? = condition
  fun getLogExpressionObject(): XExpression? = logExpression
}
