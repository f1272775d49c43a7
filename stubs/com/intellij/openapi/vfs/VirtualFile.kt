/* Stand-in for the host IDE's virtual file system: a file on disk by its path. */
package com.intellij.openapi.vfs

import java.io.File

class VirtualFile(val path: String) {
  val name: String get() = File(path).name
  val text: String get() = File(path).readText()
}
