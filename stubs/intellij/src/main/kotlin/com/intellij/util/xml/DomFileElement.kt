// Stand-in for the IntelliJ Platform's com.intellij.util.xml.DomFileElement: a DOM file, with its root element.
package com.intellij.util.xml

interface DomFileElement<T : DomElement> {
  val rootElement: T
}
