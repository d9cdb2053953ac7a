// Stand-in for the IntelliJ Platform's com.intellij.util.xml.GenericAttributeValue: a DOM member that is an attribute
// of its element (named as the member); setting it writes the attribute.
package com.intellij.util.xml

interface GenericAttributeValue<T> {
  var value: T?
}
