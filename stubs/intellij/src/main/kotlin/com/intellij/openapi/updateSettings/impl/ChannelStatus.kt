// Stand-in for the IntelliJ Platform's com.intellij.openapi.updateSettings.impl.ChannelStatus: update channels, least
// stable first.
package com.intellij.openapi.updateSettings.impl

enum class ChannelStatus(val code: String) {
  EAP("eap"),
  MILESTONE("milestone"),
  BETA("beta"),
  RELEASE("release"),
}
