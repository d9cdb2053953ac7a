// Stand-in for the IntelliJ Platform's com.intellij.util.ThreeState: yes, no or not known.
package com.intellij.util

enum class ThreeState { YES, NO, UNSURE }
