// Stand-in for the IntelliJ Platform's com.intellij.lang.java.JavaLanguage: the Java language (this host has no Java
// support, so no element is in it).
package com.intellij.lang.java

import com.intellij.lang.Language

class JavaLanguage private constructor() : Language("JAVA", "Java") {
  companion object {
    @JvmField val INSTANCE = JavaLanguage()
  }
}
