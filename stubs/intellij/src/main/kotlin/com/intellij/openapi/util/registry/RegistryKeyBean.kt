// Stand-in for the IntelliJ Platform's com.intellij.openapi.util.registry.RegistryKeyBean: a `com.intellij.registryKey`
// extension, which declares a registry key and its default value.
package com.intellij.openapi.util.registry

class RegistryKeyBean {
  var key: String = ""

  var defaultValue: String = ""

  var description: String = ""
}
