// Stand-in for the IntelliJ Platform's com.intellij.psi.xml.XmlTag: an XML element, known here by its name.
package com.intellij.psi.xml

interface XmlTag {
  val name: String
}
