// Stand-in for the IntelliJ Platform's com.intellij.openapi.util.registry.Registry: keys read from system properties.
package com.intellij.openapi.util.registry

object Registry {
  @JvmStatic fun intValue(key: String, defaultValue: Int): Int = System.getProperty(key)?.toIntOrNull() ?: defaultValue

  @JvmStatic fun `is`(key: String, defaultValue: Boolean): Boolean = System.getProperty(key)?.toBooleanStrictOrNull() ?: defaultValue

  @JvmStatic fun stringValue(key: String): String = System.getProperty(key) ?: ""

  /** The registry entry [key] (its value is the system property of that name). */
  @JvmStatic fun get(key: String): RegistryValue = RegistryValue(key)
}
