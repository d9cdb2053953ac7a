// Stand-in for the IntelliJ Platform's com.intellij.openapi.updateSettings.UpdateStrategyCustomization: the update
// channel rules a product may change.
package com.intellij.openapi.updateSettings

import com.intellij.openapi.updateSettings.impl.ChannelStatus
import com.intellij.openapi.updateSettings.impl.UpdateChannel
import com.intellij.openapi.util.BuildNumber

open class UpdateStrategyCustomization {
  open fun changeDefaultChannel(currentChannel: ChannelStatus): ChannelStatus = currentChannel

  /** A text saying why the channel cannot be chosen, or null when it can. */
  open fun getChannelSelectionLockedMessage(): String? = null

  open fun isChannelApplicableForUpdates(updateChannel: UpdateChannel, selectedChannel: ChannelStatus): Boolean =
    updateChannel.status >= selectedChannel

  open fun canBeUsedForIntermediatePatches(updateChannel: UpdateChannel, selectedChannel: ChannelStatus): Boolean =
    isChannelApplicableForUpdates(updateChannel, selectedChannel)

  /** Whether the two builds share their first component (the major version). */
  open fun haveSameMajorVersion(build1: BuildNumber, build2: BuildNumber): Boolean =
    build1.baselineVersion == build2.baselineVersion

  open fun isNewerVersion(candidateBuild: BuildNumber, currentBuild: BuildNumber): Boolean = candidateBuild > currentBuild
}
