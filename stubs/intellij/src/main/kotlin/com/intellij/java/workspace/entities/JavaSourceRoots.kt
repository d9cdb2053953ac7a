// Stand-in for the IntelliJ Platform's SourceRootEntity.javaSourceRoots (com.intellij.java.workspace.entities).
package com.intellij.java.workspace.entities

import com.intellij.platform.workspace.jps.entities.SourceRootEntity

val SourceRootEntity.javaSourceRoots: MutableList<JavaSourceRootPropertiesEntity>
  get() = javaSourceRootProperties
