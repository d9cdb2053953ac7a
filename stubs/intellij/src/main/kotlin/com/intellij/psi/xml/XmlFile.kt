// Stand-in for the IntelliJ Platform's com.intellij.psi.xml.XmlFile: an XML file's PSI, with its root tag and the values
// kept on it.
package com.intellij.psi.xml

import com.intellij.openapi.util.UserDataHolder
import com.intellij.psi.PsiFile

interface XmlFile : PsiFile, UserDataHolder {
  /** The document's root element, or null when the file holds none. */
  val rootTag: XmlTag?
}
