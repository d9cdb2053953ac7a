// Stand-in for the IDE's com.android.tools.idea.run.DeviceFutures: the devices a launch goes to.
package com.android.tools.idea.run

class DeviceFutures(val devices: List<AndroidDevice>) {
  companion object {
    /** The devices of a start, kept on its execution environment. */
    @JvmField val KEY: com.intellij.openapi.util.Key<DeviceFutures> = com.intellij.openapi.util.Key.create("DeviceFutures")
  }
}
