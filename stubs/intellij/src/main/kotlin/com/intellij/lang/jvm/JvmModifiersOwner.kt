// Stand-in for the IntelliJ Platform's com.intellij.lang.jvm.JvmModifiersOwner: a JVM declaration with modifiers.
package com.intellij.lang.jvm

interface JvmModifiersOwner {
  fun hasModifier(modifier: JvmModifier): Boolean
}
