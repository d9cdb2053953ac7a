// Stand-in for the YAML plug-in's org.jetbrains.yaml.YAMLFileType: the file type of .yml/.yaml files.
package org.jetbrains.yaml

import com.intellij.openapi.fileTypes.FileType

class YAMLFileType private constructor() : FileType {
  override val name: String = "YAML"
  override val defaultExtension: String = "yml"

  companion object {
    @JvmField val YML = YAMLFileType()
  }
}
