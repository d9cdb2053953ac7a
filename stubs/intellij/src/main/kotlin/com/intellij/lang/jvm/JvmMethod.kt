// Stand-in for the IntelliJ Platform's com.intellij.lang.jvm.JvmMethod: a method of a JVM class.
package com.intellij.lang.jvm

interface JvmMethod : JvmModifiersOwner
