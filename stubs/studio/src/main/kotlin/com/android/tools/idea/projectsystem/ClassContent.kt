// Stand-in for the IDE's com.android.tools.idea.projectsystem.ClassContent: a compiled class's bytes and the file
// (class file or jar) they were read from.
package com.android.tools.idea.projectsystem

import java.io.File

class ClassContent private constructor(val file: File, val content: ByteArray) {
  companion object {
    /** The bytes of a class entry of the jar [jarFile]. */
    @JvmStatic
    fun fromJarEntryContent(jarFile: File, content: ByteArray): ClassContent = ClassContent(jarFile, content)
  }
}
