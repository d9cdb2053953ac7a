package com.android.studio.ml.icons

import com.google.aiplugin.agents.ToolIcon

/** The icons of the Android tools (device, Gradle, Compose preview) shown beside their calls in the chat. */
enum class AndroidToolIcon : ToolIcon {
  ADB,
  COMPOSE_PREVIEW,
  CONNECTION,
  DEVICE,
  GRADLE_SUBPROJECT,
  LOGCAT,
  SCREENSHOT,
  TIMER,
  UI_CHECK,
}
