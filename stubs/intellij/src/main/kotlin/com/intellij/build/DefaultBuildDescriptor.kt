// Stand-in for the IntelliJ Platform's com.intellij.build.DefaultBuildDescriptor.
package com.intellij.build

open class DefaultBuildDescriptor(
  override val id: Any,
  override val title: String,
  override val workingDir: String,
  override val startTime: Long,
) : BuildDescriptor
