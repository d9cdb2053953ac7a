/*
 * Controls which update channel the product follows and how builds are compared. The default
 * channel is EAP for canary builds and RELEASE otherwise, regardless of the user's current choice.
 * A channel qualifies only when its status equals the selected one, and no channel supplies
 * intermediate patches. Build comparisons use the fourth build number component when both builds
 * have one, and fall back to the platform's rules otherwise.
 */
package com.android.tools.asfp.external.update

import com.intellij.openapi.updateSettings.UpdateStrategyCustomization
import com.intellij.openapi.updateSettings.impl.ChannelStatus
import com.intellij.openapi.updateSettings.impl.UpdateChannel
import com.intellij.openapi.util.BuildNumber
import com.intellij.openapi.util.NlsContexts
import org.jetbrains.android.util.AndroidBundle

class AsfpExternalUpdateStrategyCustomization(
  isCanary: Boolean = isCanaryBuild(),
) : UpdateStrategyCustomization() {

  private val defaultChannel = if (isCanary) ChannelStatus.EAP else ChannelStatus.RELEASE

  override fun changeDefaultChannel(currentChannel: ChannelStatus): ChannelStatus = defaultChannel

  override fun getChannelSelectionLockedMessage(): @NlsContexts.DetailedDescription String {
    return AndroidBundle.message("updates.settings.channel.locked")
  }

  override fun isChannelApplicableForUpdates(
    updateChannel: UpdateChannel,
    selectedChannel: ChannelStatus,
  ): Boolean = updateChannel.status == selectedChannel

  override fun canBeUsedForIntermediatePatches(
    updateChannel: UpdateChannel,
    selectedChannel: ChannelStatus,
  ): Boolean = false

  override fun haveSameMajorVersion(build1: BuildNumber, build2: BuildNumber): Boolean {
    val v1 = getStudioVersion(build1) ?: return super.haveSameMajorVersion(build1, build2)
    val v2 = getStudioVersion(build2) ?: return super.haveSameMajorVersion(build1, build2)
    return v1 == v2
  }

  override fun isNewerVersion(candidateBuild: BuildNumber, currentBuild: BuildNumber): Boolean {
    val (candidateVersion, currentVersion) = getStudioVersion(candidateBuild) to getStudioVersion(currentBuild)
    // Equal fourth components also fall back, so builds that differ only in their other components
    // are still ordered by the platform.
    if (candidateVersion == null || currentVersion == null || candidateVersion == currentVersion) {
      return super.isNewerVersion(candidateBuild, currentBuild)
    }
    // For example, fourth components 7 and 5 return true even if the earlier components point the
    // other way.
    return candidateVersion > currentVersion
  }

  // The Studio version is the fourth build number component, if present.
  private fun getStudioVersion(studioVersion: BuildNumber) = studioVersion.components.getOrNull(3)
}
