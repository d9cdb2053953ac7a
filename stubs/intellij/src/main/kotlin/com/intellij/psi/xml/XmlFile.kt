// Stand-in for the IntelliJ Platform's com.intellij.psi.xml.XmlFile: an XML file's PSI, with its root tag.
package com.intellij.psi.xml

import com.intellij.psi.PsiFile

interface XmlFile : PsiFile {
  /** The document's root element, or null when the file holds none. */
  val rootTag: XmlTag?
}
