// Stand-in for the Android tools' com.android.ide.common.gradle.Dependency: a Maven dependency "group:name:version".
package com.android.ide.common.gradle

data class Dependency(val group: String?, val name: String, val version: RichVersion?) {
  override fun toString() = listOfNotNull(group, name, version?.toString()).joinToString(":")

  companion object {
    /** Reads "group:name", "group:name:version" or a bare "name". */
    @JvmStatic fun parse(text: String): Dependency {
      val parts = text.split(':')
      return when (parts.size) {
        1 -> Dependency(null, parts[0], null)
        2 -> Dependency(parts[0], parts[1], null)
        else -> Dependency(parts[0], parts[1], RichVersion.parse(parts.drop(2).joinToString(":")))
      }
    }
  }
}
