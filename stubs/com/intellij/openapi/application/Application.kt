/* Stand-in for the host IDE's application: internal mode comes from the system property idea.is.internal, and read actions run at once. */
package com.intellij.openapi.application

object ApplicationManager {
  fun getApplication(): Application = Application
}

object Application {
  val isInternal: Boolean get() = java.lang.Boolean.getBoolean("idea.is.internal")
}

fun <T> runReadAction(action: () -> T): T = action()
