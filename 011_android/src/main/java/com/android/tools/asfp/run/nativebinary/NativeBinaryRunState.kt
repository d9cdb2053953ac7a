package com.android.tools.asfp.run.nativebinary

import com.android.tools.asfp.run.configs.SoongTestRunConfiguration
import com.intellij.openapi.project.Project

/** Resolves the launch commands for [configuration] on the device with [serial]. */
suspend fun resolveLaunch(
  project: Project,
  configuration: SoongTestRunConfiguration,
  serial: String,
): NativeBinaryCommands = NativeBinaryRunState.resolveLaunch(project, configuration, serial)
