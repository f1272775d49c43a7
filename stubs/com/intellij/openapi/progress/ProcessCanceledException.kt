/* Stand-in for the host IDE's cancellation of a running task. */
package com.intellij.openapi.progress

class ProcessCanceledException : RuntimeException()
