// Stand-in for the IntelliJ Platform's com.intellij.java.JavaBundle: the texts its callers name.
package com.intellij.java

object JavaBundle {
  private val texts = mapOf("dialog.create.class.package.chooser.title" to "Choose Destination Package")

  @JvmStatic fun message(key: String, vararg params: Any): String = texts[key] ?: key
}
