/*
 * Builds APKs for a project synced by Lightbuild. It scans the last sync result for source-set
 * modules whose platform is an Android app, lets LightbuildTaskSelection pick the APK tasks from
 * each module, and runs them through the project's LightbuildInvocationService. Output paths are
 * gathered from the selected tasks before anything runs, so the success notification can list
 * them. Both entry points return quietly, with false or with nothing, when the project is not a
 * LightbuildProjectSystem or has no sync info yet.
 */
package com.android.tools.idea.projectsystem.lightbuild

import com.android.tools.idea.projectsystem.AndroidProjectSystem
import com.android.tools.idea.projectsystem.BuildApkActionToken
import com.android.tools.idea.projectsystem.getProjectSystem
import com.intellij.notification.NotificationGroupManager
import com.intellij.notification.NotificationType
import com.intellij.openapi.components.service
import com.intellij.openapi.project.Project
import com.intellij.task.TaskRunnerResults
import org.melrator.ide.api.model.schema.AndroidPlatformInfo
import org.melrator.ide.api.model.schema.SourceSetModuleInfo
import org.melrator.ide.api.model.schema.TaskInfo

class BuildApkActionTokenLightbuild : BuildApkActionToken<LightbuildProjectSystem>, LightbuildToken {
    override fun isAppModulePresent(project: Project): Boolean {
        val projectSystem = project.getProjectSystem() as? LightbuildProjectSystem ?: return false
        val syncInfo = projectSystem.syncInfo ?: return false
        // This uses the same module test as buildApk, so the action is offered exactly when
        // buildApk has app modules to scan.
        return syncInfo.modules.any { it is SourceSetModuleInfo && it.platformInfo is AndroidPlatformInfo.AppModuleInfo }
    }

    override fun buildApk(project: Project) {
        val projectSystem = project.getProjectSystem() as? LightbuildProjectSystem ?: return
        val syncInfo = projectSystem.syncInfo ?: return

        val apkTasks = mutableListOf<TaskInfo>()
        val outputPaths = mutableListOf<String>()

        for (module in syncInfo.modules) {
            if (module is SourceSetModuleInfo && module.platformInfo is AndroidPlatformInfo.AppModuleInfo) {
                val additionalTasks = LightbuildTaskSelection.selectApkTasks(module.taskInfoList)
                for (task in additionalTasks) {
                    apkTasks.add(task)
                    // A task without an output file still runs; it just adds no path to the
                    // notification.
                    task.outputFilePath?.path?.let { outputPaths.add(it) }
                }
            }
        }

        // When no APK task is found, this returns without any notification, unlike the bundle
        // action.
        if (apkTasks.isEmpty()) {
            return
        }

        val invokationService = project.service<LightbuildInvocationService>()
        for (task in apkTasks) {
            // Runs are started one after another without waiting on each other. Each task that
            // succeeds posts its own notification listing every collected path, so two successful
            // tasks give two notifications.
            invokationService.execute(task).then { result ->
                if (result == TaskRunnerResults.SUCCESS) {
                    showSuccessNotification(project, outputPaths)
                }
            }
        }
    }

    private fun showSuccessNotification(project: Project, outputPaths: List<String>) {
        // For example, paths a and b give the success line followed by a and b, each on its own
        // line.
        val message = if (outputPaths.isNotEmpty()) {
            "APK(s) generated successfully:\n${outputPaths.joinToString("\n")}"
        } else {
            "APK(s) generated successfully."
        }
        NotificationGroupManager.getInstance()
            .getNotificationGroup("Lightbuild Validation")
            .createNotification("Build APK", message, NotificationType.INFORMATION)
            .notify(project)
    }

    override fun isApplicable(projectSystem: AndroidProjectSystem): Boolean {
        return super<LightbuildToken>.isApplicable(projectSystem)
    }
}
