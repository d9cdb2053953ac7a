// Stand-in for the IDE's IdeSourceProvider: the folders of one Android source set (src/<name>) as AGP lays them out.
package com.android.tools.idea.gradle.model

import java.io.File

class IdeSourceProvider(val name: String, val folder: File) {
  val manifestFile: File
    get() = File(folder, "AndroidManifest.xml")
  val javaDirectories: Collection<File>
    get() = listOf(File(folder, "java"))
  /** Kotlin sources may also stand in the java folder. */
  val kotlinDirectories: Collection<File>
    get() = listOf(File(folder, "kotlin"), File(folder, "java"))
  val resourcesDirectories: Collection<File>
    get() = listOf(File(folder, "resources"))
  val resDirectories: Collection<File>
    get() = listOf(File(folder, "res"))
  val assetsDirectories: Collection<File>
    get() = listOf(File(folder, "assets"))
}
