// Stand-in for the IDE's com.android.tools.idea.execution.common.DeployableToDevice: the user-data key marking a run
// configuration that goes to a device.
package com.android.tools.idea.execution.common

import com.intellij.openapi.util.Key

object DeployableToDevice {
  @JvmField val KEY: Key<Boolean> = Key.create("DeployableToDevice")
}
