// Stand-in for the IntelliJ Platform's com.intellij.lang.jvm.JvmModifier: a modifier of a JVM declaration.
package com.intellij.lang.jvm

enum class JvmModifier { STATIC, NATIVE }
