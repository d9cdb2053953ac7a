// Stand-in for the IDE's com.android.tools.idea.npw.template.PromotedPluginInstallTracker: the plug-ins whose install
// a promotion card started; this host installs none.
package com.android.tools.idea.npw.template

object PromotedPluginInstallTracker {
  @JvmStatic fun isInstalling(pluginId: String): Boolean = false
}
