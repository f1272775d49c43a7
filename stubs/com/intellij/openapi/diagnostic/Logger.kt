/* Stand-in for the host IDE's logging: hands each message on to java.util.logging. */
package com.intellij.openapi.diagnostic

import java.util.logging.Level

class Attachment(val name: String, val content: String) {
  var isIncluded = false
}

class Logger private constructor(private val logger: java.util.logging.Logger) {
  fun info(message: String) = logger.info(message)

  fun error(message: String, t: Throwable?, vararg attachments: Attachment) {
    val included = attachments.filter { it.isIncluded }.joinToString("") { "\n--- ${it.name}\n${it.content}" }
    logger.log(Level.SEVERE, message + included, t)
  }

  companion object {
    /**
     * The logger category here is the bare class name, while the IDE's Logger prefixes it with
     * '#'.
     */
    fun getInstance(cls: Class<*>) = Logger(java.util.logging.Logger.getLogger(cls.name))
  }
}

fun Any.thisLogger(): Logger = Logger.getInstance(javaClass)
