/* Stand-in for the host IDE's language registry entry: a language by its id. */
package com.intellij.lang

data class Language(val id: String)
