package com.android.tools.cuttlefish

import com.android.tools.cuttlefish.utils.NetworkUtils
import com.android.tools.cuttlefish.utils.OperationResult
import com.intellij.notification.Notification
import com.intellij.notification.NotificationAction
import com.intellij.notification.NotificationType
import com.intellij.notification.Notifications
import com.intellij.openapi.actionSystem.AnActionEvent
import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.project.Project
import com.intellij.openapi.ui.Messages
import com.intellij.openapi.wm.ToolWindowManager
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.first

private fun showCuttlefishErrorNotification(project: Project, title: String, content: String) {
    val notification =
        Notification(
            "CuttlefishNotificationGroup",
            title,
            content,
            NotificationType.ERROR
        )
    val action = object : NotificationAction("View log") {
        override fun actionPerformed(e: AnActionEvent, notification: Notification) {

            // If the tool window or its "Log" tab is absent, the action does nothing.
            val toolWindow =
                ToolWindowManager.getInstance(project).getToolWindow("Cuttlefish") ?: return
            val content = toolWindow.contentManager.findContent("Log") ?: return
            toolWindow.contentManager.setSelectedContent(content)
            toolWindow.activate(null, true)
        }
    }

    notification.addAction(action)

    val app = ApplicationManager.getApplication()

    // Posts only while an application instance exists.
    if (app != null) {
        Notifications.Bus.notify(notification, project)
    }
}

private class CuttlefishErrorAction(private val project: Project) :
    NotificationAction("View log") {

    override fun actionPerformed(e: AnActionEvent, notification: Notification) {
        val toolWindow =
            ToolWindowManager.getInstance(project).getToolWindow("Cuttlefish") ?: return
        val content = toolWindow.contentManager.findContent("Log") ?: return
        toolWindow.contentManager.setSelectedContent(content)
        toolWindow.activate(null, true)
    }
}

private suspend fun CuttlefishDeviceProvisionerPlugin.createCuttlefishDevice() {

    // Creation needs the host orchestrator listening on local port 2080. Without it, stop before
    // showing the dialog.
    if (!NetworkUtils.isPortOpen("127.0.0.1", 2080)) {
        Messages.showWarningDialog(
            project,
            "Make sure you have Cuttlefish installed and start the host orchestrator by executing the following command: \n /usr/lib/cuttlefish-common/bin/host_orchestrator",
            "Cuttlefish Host Orchestrator is not running."
        )
        return
    }

    var cuttlefishDeviceConfig: CuttlefishDeviceConfig? = null

    val result =
        CreateCuttlefishDeviceDialog(project) { config ->
            cuttlefishDeviceConfig = config
            logger.debug("Cuttlefish config: $cuttlefishDeviceConfig")
        }.showAndGet()

    // The config is only set through the dialog callback. If it was never set, or the dialog was
    // cancelled (result false), nothing is created.
    cuttlefishDeviceConfig?.let { config ->
        if (result) {
            // Creation and the wait for devices run on the IO dispatcher, after the dialog has
            // closed on the calling thread.
            withContext(Dispatchers.IO) {
                val cvdGroupResult = cuttlefishDeviceManager.create(config)
                when (cvdGroupResult) {
                    is OperationResult.Ok -> {
                        val cvdGroup = cvdGroupResult.value

                        // Wait until every instance of the group shows up as a device with a state.
                        devices.first { handles ->
                            cvdGroup.instances.all { instance ->
                                val identifier =
                                    "Cuttlefish${cvdGroup.groupName}${instance.instanceName}"
                                // Must match the identifier the device handles use. For group "g1"
                                // and instance "1" it is "Cuttlefishg11".
                                val deviceHandle =
                                    handles.firstOrNull { it.id.identifier == identifier }
                                // first { it != null } suspends until this handle reports a state,
                                // so state is null only when no handle matches yet. That lets
                                // devices.first re-check on the next emission.
                                val state = deviceHandle?.stateFlow?.first { it != null }

                                if (state != null) {
                                    return@all true
                                }

                                false
                            }
                        }
                    }

                    is OperationResult.Error -> {
                        // Log first, so the notification's "View log" action has the error to
                        // show.
                        logService.logError("Failed to create Cuttlefish AVDs: ${cvdGroupResult.error()}")
                        val notification =
                            Notification(
                                "CuttlefishNotificationGroup",
                                "Failed to create Cuttlefish instances.",
                                "Operation resulted in error.",
                                NotificationType.ERROR
                            )
                        notification.addAction(CuttlefishErrorAction(project))
                        Notifications.Bus.notify(notification, project)
                    }
                }

            }
        }
    }
}
