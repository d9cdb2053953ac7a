// Stand-in for the IntelliJ Platform's com.intellij.openapi.updateSettings.impl.UpdateChannel: a channel of the update feed.
package com.intellij.openapi.updateSettings.impl

class UpdateChannel(val id: String, val status: ChannelStatus)
