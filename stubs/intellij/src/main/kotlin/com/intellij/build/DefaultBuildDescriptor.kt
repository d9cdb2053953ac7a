// Stand-in for the IntelliJ Platform's com.intellij.build.DefaultBuildDescriptor.
package com.intellij.build

open class DefaultBuildDescriptor(
  override val id: Any,
  override val title: String,
  override val workingDir: String,
  override val startTime: Long,
) : BuildDescriptor {
  /** Whether the Build window is shown when the build is added, and its content focused. */
  var isActivateToolWindowWhenAdded = false
  var isAutoFocusContent = false

  fun setActivateToolWindowWhenAdded(activate: Boolean) = apply { isActivateToolWindowWhenAdded = activate }

  fun setAutoFocusContent(focus: Boolean) = apply { isAutoFocusContent = focus }
}
