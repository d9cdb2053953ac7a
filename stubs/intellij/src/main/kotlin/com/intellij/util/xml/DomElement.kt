// Stand-in for the IntelliJ Platform's com.intellij.util.xml.DomElement: an XML element seen through an interface
// whose members name its sub-tags and text.
package com.intellij.util.xml

interface DomElement {
  /** Removes the element's tag from its file. */
  fun undefine()
}
