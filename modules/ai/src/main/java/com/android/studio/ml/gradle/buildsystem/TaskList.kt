package com.android.studio.ml.gradle.buildsystem

import com.google.aiplugin.agents.tools.ToolArgument
import kotlinx.serialization.Serializable

/** The Gradle tasks to run, e.g. ":app:assembleDebug". */
@Serializable
data class TaskList(@ToolArgument("The Gradle tasks to run, e.g. [\":app:assembleDebug\"]") val tasks: List<String>)
