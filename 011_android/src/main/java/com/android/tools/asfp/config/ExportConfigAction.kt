/*
 * An editor action copies the project's ASFP config file to a location the user picks in a save
 * dialog, then reports the result as a notification. The action is shown and enabled only when a
 * project is open and the selected file is named .asfp-project. On success, the notification can
 * offer an action that opens the written copy.
 */
package com.android.tools.asfp.config

import com.android.tools.asfp.project.getAsfpConfigFile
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
import com.intellij.openapi.vfs.VirtualFileUtil

class ExportConfigAction : AnAction(), DumbAware {
	override fun actionPerformed(e: AnActionEvent) {
		val project = e.project ?: return
		val file = getAsfpConfigFile(project)

		val infoGroup = NotificationGroupManager.getInstance().getNotificationGroup("Asfp Info")

		val desc = FileSaverDescriptor(
			FileChooserDescriptorFactory.singleDir()
		).withTitle("Select Storage Location")
		// A null result means the dialog closed without a target file, so nothing is written or
		// notified.
		val res = FileChooserFactory.getInstance().createSaveFileDialog(desc, project)
			.save(".asfp-project")

		if (res != null) {
			try {
				// Overwrites the chosen file with the config's text; read or write failures land
				// in the catch below.
				res.file.writeText(VirtualFileUtil.readText(file))
				infoGroup.createNotification(
					"Successfully exported config!", NotificationType.INFORMATION
				).apply {
					// When the written file has no virtual file, the notification appears without
					// the Open Config action.
					res.virtualFile?.also { vf ->
						addAction(object : AnAction("Open Config") {
							override fun actionPerformed(e: AnActionEvent) {
								FileEditorManager.getInstance(project).openFile(vf)
							}
						})
					}
				}.notify(project)
			} catch (e: Exception) {
				infoGroup.createNotification(
					"Failed to export config: $e", NotificationType.ERROR
				).notify(project)
			}
		}
	}

	override fun update(e: AnActionEvent) {
		val project = e.project
		val file = e.getData(CommonDataKeys.VIRTUAL_FILE)
		e.presentation.isEnabledAndVisible = project != null && file?.name == ".asfp-project"
	}

	override fun getActionUpdateThread(): ActionUpdateThread {
		return ActionUpdateThread.BGT
	}
}
