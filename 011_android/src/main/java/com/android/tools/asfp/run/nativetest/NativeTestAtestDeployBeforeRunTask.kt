/*
 * Marks a configuration for the atest deploy step, enabled once created; ID pairs it with its
 * provider.
 */
package com.android.tools.asfp.run.nativetest

import com.intellij.execution.BeforeRunTask
import com.intellij.openapi.util.Key

class NativeTestAtestDeployBeforeRunTask :
  BeforeRunTask<NativeTestAtestDeployBeforeRunTask>(ID) {
  init {
    setEnabled(true)
  }

  companion object {
    val ID: Key<NativeTestAtestDeployBeforeRunTask> =
      Key.create("SoongNativeTestAtestDeploy.BeforeRunTask")
  }
}
