package com.android.tools.idea.projectsystem.lightbuild.extensions

import com.intellij.build.BuildViewManager
import com.intellij.build.events.MessageEvent
import com.intellij.build.events.impl.MessageEventImpl
import com.intellij.build.events.impl.OutputBuildEventImpl

/** Prints [message] as a line of build [buildId] in the Build window. */
fun BuildViewManager.logToBuildOutput(buildId: Any, message: String) =
  onEvent(buildId, OutputBuildEventImpl(buildId, message + "\n", true))

/** Shows [message] as an error of build [buildId] in the Build window. */
fun BuildViewManager.logErrorToBuildOutput(buildId: Any, message: String) =
  onEvent(buildId, MessageEventImpl(buildId, MessageEvent.Kind.ERROR, "Lightbuild", message, message))
