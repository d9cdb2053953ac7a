/*
 * Declares the protobuf feature as a Skyframe plugin that adds no functions to the registry.
 */
package com.android.tools.lightbuild.protobuf

import com.android.tools.lightbuild.internal.api.plugin.SkyframePlugin
import com.android.tools.lightbuild.internal.api.skyframe.SkyFunctionRegistry

class ProtoSkyframePlugin : SkyframePlugin {
  override fun registerFunctions(registry: SkyFunctionRegistry) {
    // No Skyframe functions in this plugin.
  }
}
