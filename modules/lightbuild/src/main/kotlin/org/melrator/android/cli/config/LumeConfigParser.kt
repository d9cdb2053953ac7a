/*
 * Reads the project file with plain SnakeYAML, needing only the nested lume.version, and fails
 * when it is absent.
 */
package org.melrator.android.cli.config

import java.io.File
import org.yaml.snakeyaml.Yaml

object LumeConfigParser {
  const val PROJECT_FILE = "project.lightbuild.yaml"

  /** Reads `lume.version` of the project file in [projectDir]. */
  fun parseProjectConfig(projectDir: File): LumeConfig {
    val file = File(projectDir, PROJECT_FILE)
    // An empty or non-map document counts as an empty map and so fails on the version. A missing
    // file throws when it is opened.
    val root = file.reader().use { Yaml().load<Any?>(it) } as? Map<*, *> ?: emptyMap<Any, Any>()
    val version = (root["lume"] as? Map<*, *>)?.get("version")?.toString()
      ?: error("$file does not name a Lightbuild version (lume.version).")
    // The root is stored as an absolute path.
    return LumeConfig(projectDir.absoluteFile, version)
  }
}
