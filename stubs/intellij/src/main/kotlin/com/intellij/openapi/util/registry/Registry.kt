// Stand-in for the IntelliJ Platform's com.intellij.openapi.util.registry.Registry: keys read from system properties.
package com.intellij.openapi.util.registry

object Registry {
  @JvmStatic fun intValue(key: String, defaultValue: Int): Int = System.getProperty(key)?.toIntOrNull() ?: defaultValue

  @JvmStatic fun `is`(key: String, defaultValue: Boolean): Boolean = System.getProperty(key)?.toBooleanStrictOrNull() ?: defaultValue

  /** The key's value: its system property, else the default its `com.intellij.registryKey` extension declares, else false. */
  @JvmStatic fun `is`(key: String): Boolean = System.getProperty(key)?.toBooleanStrictOrNull()
    ?: com.intellij.openapi.extensions.ExtensionPointName<RegistryKeyBean>("com.intellij.registryKey").extensionList
      .firstOrNull { it.key == key }?.defaultValue?.toBooleanStrictOrNull()
    ?: false

  @JvmStatic fun stringValue(key: String): String = System.getProperty(key) ?: ""

  /** The registry entry [key] (its value is the system property of that name). */
  @JvmStatic fun get(key: String): RegistryValue = RegistryValue(key)
}
