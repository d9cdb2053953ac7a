/*
 * Pairs a plugin instance applied to a module with the manifest entry it came from, either a
 * platform's PluginMetadata or a feature's FeatureMetadata, together with the CapabilityType
 * chosen for it. Through the sealed parent, callers read plugin and type the same way for both
 * kinds.
 */
package com.android.tools.lightbuild.internal.api

import com.android.tools.lightbuild.internal.api.plugin.CapabilityType
import com.android.tools.lightbuild.internal.api.plugin.FeatureMetadata
import com.android.tools.lightbuild.internal.api.plugin.Plugin
import com.android.tools.lightbuild.internal.api.plugin.PluginMetadata

/** A plugin instance applied to a module, with the manifest entry it came from. */
sealed class AppliedPlugin {
  abstract val plugin: Plugin
  abstract val type: CapabilityType
}

data class AppliedPlatformPlugin(override val plugin: Plugin, override val type: CapabilityType, val metadata: PluginMetadata) : AppliedPlugin()

data class AppliedFeaturePlugin(override val plugin: Plugin, override val type: CapabilityType, val metadata: FeatureMetadata) : AppliedPlugin()
