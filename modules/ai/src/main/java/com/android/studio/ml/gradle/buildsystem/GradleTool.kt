package com.android.studio.ml.gradle.buildsystem

import com.android.studio.ml.icons.AndroidToolIcon
import com.google.aiplugin.agents.Tool
import com.google.aiplugin.agents.ToolIcon

/** A tool that answers questions about the project's Gradle structure, shown with the Gradle sub-project icon. */
interface GradleTool<T> : Tool<T> {
  override val icon: ToolIcon
    get() = AndroidToolIcon.GRADLE_SUBPROJECT
}
