// Stand-in for the IntelliJ Platform's com.intellij.openapi.util.registry.RegistryValue: one registry key, kept as a system property.
package com.intellij.openapi.util.registry

class RegistryValue(val key: String) {
  fun asBoolean(): Boolean = System.getProperty(key)?.toBooleanStrictOrNull() ?: false

  fun setValue(value: Boolean) {
    System.setProperty(key, value.toString())
  }
}
