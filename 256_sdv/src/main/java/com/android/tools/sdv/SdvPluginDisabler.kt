package com.android.tools.sdv

import com.intellij.ide.AppLifecycleListener
import com.intellij.ide.plugins.PluginManagerCore
import com.intellij.ide.util.RunOnceUtil
import com.intellij.openapi.extensions.PluginId

private const val RUN_ONCE_KEY = "com.android.tools.sdv.disabledByDefault"
private const val SDV_PLUGIN_ID = "com.android.tools.sdv"

/**
 * Initial Setup: When this plugin is first installed, it will be disabled by default so the user can enable it when necessary.
 */
class SdvPluginDisabler : AppLifecycleListener {
  override fun appFrameCreated(commandLineArgs: MutableList<String>) {
    // runOnceForApp runs the given block once per app.
    RunOnceUtil.runOnceForApp(RUN_ONCE_KEY) {
      // Runs only on the first frame creation; once the key is recorded, a user who re-enables the
      // plugin keeps it enabled.
      PluginManagerCore.disablePlugin(PluginId.getId(SDV_PLUGIN_ID))
    }
  }
}
