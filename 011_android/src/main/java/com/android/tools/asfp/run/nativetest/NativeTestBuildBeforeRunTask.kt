/*
 * Marks a configuration for the Soong build step; each new instance starts enabled and shares the
 * provider's ID.
 */
package com.android.tools.asfp.run.nativetest

import com.intellij.execution.BeforeRunTask
import com.intellij.openapi.util.Key

class NativeTestBuildBeforeRunTask : BeforeRunTask<NativeTestBuildBeforeRunTask>(ID) {
  init {
    setEnabled(true)
  }

  companion object {
    val ID: Key<NativeTestBuildBeforeRunTask> =
      Key.create("SoongNativeTestBuild.BeforeRunTask")
  }
}
