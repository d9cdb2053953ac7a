// Stand-in for the IDE's com.android.tools.idea.flags.StudioFlags: the flags the project reads, each overridable by the
// system property studio.flags.<id>.
package com.android.tools.idea.flags

import com.android.flags.Flag

object StudioFlags {
  enum class PlayFindingsEndpoint { PRODUCTION, STAGING }

  @JvmField val PLAY_FINDINGS_ENABLED = Flag.ofBoolean("appinsights.play.findings", true)
  @JvmField val APP_INSIGHTS_GLOBAL_SELECTOR = Flag.ofBoolean("appinsights.global.selector", true)
  @JvmField val ENABLE_FSTS = Flag.ofBoolean("fsts.enable", true)
  @JvmField val LIGHTBUILD_ENABLE = Flag.ofBoolean("lightbuild.enable", false)
  @JvmField val PLAY_FINDINGS_ENDPOINT = Flag.ofEnum("appinsights.play.findings.endpoint", PlayFindingsEndpoint.PRODUCTION)
}
