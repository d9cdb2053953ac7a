// Stand-in for the IntelliJ Platform's com.intellij.platform.workspace.jps.entities.DependencyScope.
package com.intellij.platform.workspace.jps.entities

enum class DependencyScope { COMPILE, TEST, RUNTIME, PROVIDED }
