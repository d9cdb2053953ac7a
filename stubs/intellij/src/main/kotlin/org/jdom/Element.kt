// Stand-in for the IntelliJ Platform's org.jdom.Element (its XML tree): a named element with attributes and child
// elements, the form its settings are kept in.
package org.jdom

class Element(val name: String) {
  private val attributes = LinkedHashMap<String, String>()
  private val children = mutableListOf<Element>()

  fun getAttributeValue(attribute: String): String? = attributes[attribute]

  fun setAttribute(attribute: String, value: String): Element = apply { attributes[attribute] = value }

  fun addContent(child: Element): Element = apply { children += child }

  fun getChildren(): List<Element> = children.toList()

  fun getChildren(name: String): List<Element> = children.filter { it.name == name }

  fun getChild(name: String): Element? = children.firstOrNull { it.name == name }

  fun removeContent() {
    children.clear()
  }

  override fun toString(): String =
    "<$name" + attributes.entries.joinToString("") { " ${it.key}=\"${it.value}\"" } +
      if (children.isEmpty()) "/>" else ">" + children.joinToString("") + "</$name>"
}
