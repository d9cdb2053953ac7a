// Stand-in for the IntelliJ Platform's com.intellij.openapi.components.Service.
package com.intellij.openapi.components

/** Marks a light service: the class is its own implementation, found without a plugin.xml entry. No level means APP. */
@Target(AnnotationTarget.CLASS)
@Retention(AnnotationRetention.RUNTIME)
annotation class Service(vararg val value: Level = []) {
  enum class Level { APP, PROJECT }
}
