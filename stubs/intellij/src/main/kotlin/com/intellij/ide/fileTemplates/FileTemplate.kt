// Stand-in for the IntelliJ Platform's com.intellij.ide.fileTemplates.FileTemplate: a named file template whose text
// takes `${NAME}` properties.
package com.intellij.ide.fileTemplates

class FileTemplate(val name: String, var text: String, val extension: String) : Cloneable {
  public override fun clone(): FileTemplate = FileTemplate(name, text, extension)

  /** The text with each `${KEY}` of [properties] replaced by its value. */
  fun getText(properties: java.util.Properties): String =
    properties.stringPropertyNames().fold(text) { t, key -> t.replace("\${$key}", properties.getProperty(key)) }
}
