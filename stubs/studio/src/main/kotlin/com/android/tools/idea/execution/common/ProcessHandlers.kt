// Stand-in for the IDE's com.android.tools.idea.execution.common process lookups: the running Android sessions of a
// configuration on devices.
package com.android.tools.idea.execution.common

import com.android.ddmlib.IDevice
import com.android.tools.idea.execution.common.processhandler.AndroidProcessHandler
import com.intellij.execution.RunnerAndConfigurationSettings
import com.intellij.execution.process.ProcessHandler
import com.intellij.execution.ui.RunContentManager
import com.intellij.openapi.project.Project

/** The live process handlers of Android sessions on [devices] shown in [project]'s run windows. */
fun getProcessHandlersForDevices(settings: RunnerAndConfigurationSettings, project: Project, devices: List<IDevice>): List<ProcessHandler> =
  RunContentManager.getInstance(project).allDescriptors.mapNotNull { it.processHandler as? AndroidProcessHandler }
    .filter { handler -> !handler.isProcessTerminated && handler.devices.any { device -> devices.any { it.serialNumber == device.serialNumber } } }
