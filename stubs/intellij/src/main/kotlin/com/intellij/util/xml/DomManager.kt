// Stand-in for the IntelliJ Platform's com.intellij.util.xml.DomManager: an XML file's elements seen through DOM
// interfaces. The file's text (its document's) is read with the JDK's DOM parser; a change through the interfaces is
// written back into the document (in the write action its caller runs).
package com.intellij.util.xml

import com.intellij.openapi.project.Project
import com.intellij.psi.xml.XmlFile
import com.intellij.util.xml.impl.DomInvocationHandler

class DomManager private constructor(val project: Project) {
  /** The file as a DOM file element whose root element is a [domClass], or null when it holds no XML element. */
  fun <T : DomElement> getFileElement(file: XmlFile, domClass: Class<T>): DomFileElement<T>? {
    val root = DomInvocationHandler.parse(file, domClass) ?: return null
    return object : DomFileElement<T> {
      override val rootElement: T = root
    }
  }

  companion object {
    @JvmStatic
    fun getDomManager(project: Project): DomManager = DomManager(project)
  }
}
