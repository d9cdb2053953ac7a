// Stand-in for the Kotlin plug-in's org.jetbrains.kotlin.idea.base.plugin.KotlinPluginModeProvider: whether the plug-in
// runs on the K2 analysis API. This host's Kotlin stand-in resolves through descriptors (K1).
package org.jetbrains.kotlin.idea.base.plugin

object KotlinPluginModeProvider {
  @JvmStatic
  fun isK2Mode(): Boolean = false
}
