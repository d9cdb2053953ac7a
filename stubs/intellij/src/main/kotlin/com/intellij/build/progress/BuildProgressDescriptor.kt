// Stand-in for the IntelliJ Platform's com.intellij.build.progress.BuildProgressDescriptor.
package com.intellij.build.progress

import com.intellij.build.BuildDescriptor

interface BuildProgressDescriptor {
  fun getTitle(): String

  fun getBuildDescriptor(): BuildDescriptor
}
