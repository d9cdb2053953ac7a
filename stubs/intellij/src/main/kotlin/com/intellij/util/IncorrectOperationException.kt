// Stand-in for the IntelliJ Platform's com.intellij.util.IncorrectOperationException: a PSI change that can't be made.
package com.intellij.util

open class IncorrectOperationException(message: String? = null) : RuntimeException(message)
