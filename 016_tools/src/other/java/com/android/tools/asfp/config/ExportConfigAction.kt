/*
 * Provides an IDE action that turns the project's config file into a template saved wherever the
 * user chooses. actionPerformed reads the config through the project manager, converts it with
 * toTemplate and writes it to the chosen file. It reports success or failure through the "Asfp
 * Info" notification group. update shows the action only while a file named ".asfp-project" is
 * selected in a project.
 */
package com.android.tools.asfp.config

import com.android.tools.asfp.project.AsfpProjectManager
import com.intellij.notification.NotificationGroupManager
import com.intellij.notification.NotificationType
import com.intellij.openapi.actionSystem.ActionUpdateThread
import com.intellij.openapi.actionSystem.AnAction
import com.intellij.openapi.actionSystem.AnActionEvent
import com.intellij.openapi.actionSystem.CommonDataKeys
import com.intellij.openapi.fileChooser.FileChooserDescriptorFactory
import com.intellij.openapi.fileChooser.FileChooserFactory
import com.intellij.openapi.fileChooser.FileSaverDescriptor
import com.intellij.openapi.fileEditor.FileEditorManager
import com.intellij.openapi.project.DumbAware

/**
 * Exports the project's config file to a project template file (.asfp-template).
 */
class ExportConfigAction : AnAction(), DumbAware {
    override fun actionPerformed(e: AnActionEvent) {
        val project = e.project ?: return

        val projectConfig = AsfpProjectManager.getInstance(project).configFile
        val notificationGroup = NotificationGroupManager.getInstance()
            .getNotificationGroup("Asfp Info")

        val saveFileDescriptor = FileSaverDescriptor(FileChooserDescriptorFactory.singleDir())
            .withTitle("Select Storage Location")

        val fileChooser = FileChooserFactory.getInstance().createSaveFileDialog(saveFileDescriptor, project)
        // The argument is the suggested file name; a null result means the dialog was cancelled,
        // so nothing is written or notified.
        val result = fileChooser.save(".asfp-template")
        if (result != null) {
            // Any exception from reading, converting or writing is reported as an error
            // notification instead of propagating out of the action.
            try {
                val template = deserializeProjectConfig(projectConfig).toTemplate()
                serializeProjectTemplate(template, result.file)
                val notification = notificationGroup
                    .createNotification("Successfully saved template!", NotificationType.INFORMATION)
                // When no virtual file is available for the saved path, the notification appears
                // without the "Open Template" action.
                result.virtualFile?.let { vf ->
                    notification.addAction(object : AnAction("Open Template") {
                        override fun actionPerformed(e: AnActionEvent) {
                            FileEditorManager.getInstance(project).openFile(vf)
                        }
                    })
                }
                notification.notify(project)
            } catch (xd: Exception) {
                notificationGroup.createNotification("Failed to save template: $xd", NotificationType.ERROR).notify(project)
            }
        }
    }

    override fun update(e: AnActionEvent) {
        val project = e.project
        val file = e.getData(CommonDataKeys.VIRTUAL_FILE)
        // Without both a project and a selected file, the action is hidden and disabled.
        if (project == null || file == null) {
            e.presentation.isEnabledAndVisible = false
            return
        }
        e.presentation.isEnabledAndVisible = file.name == ".asfp-project"
    }

    override fun getActionUpdateThread(): ActionUpdateThread {
        // update runs on a background thread; it only reads the project and selected file from the
        // event.
        return ActionUpdateThread.BGT
    }
}
