/*
 * Builds App Bundles for a project synced by Lightbuild, either plain or as signed release
 * bundles. Both public build calls go through executeBundleBuild. It gathers the bundle tasks of
 * every Android app source-set module from the sync result, reports an error when none are found,
 * and otherwise runs each task through LightbuildInvocationService and announces each success. The
 * signed path first calls hasSigningConfig and stops with an error notification, before any task
 * runs, when that check fails. All notifications go to the "Lightbuild Validation" group, and
 * their titles depend on whether the build is a release.
 */
package com.android.tools.idea.projectsystem.lightbuild

import com.android.tools.idea.projectsystem.AndroidProjectSystem
import com.android.tools.idea.projectsystem.BuildBundleActionToken
import com.android.tools.idea.projectsystem.getProjectSystem
import com.intellij.notification.NotificationGroupManager
import com.intellij.notification.NotificationType
import com.intellij.openapi.components.service
import com.intellij.openapi.project.Project
import com.intellij.task.TaskRunnerResults
import org.jetbrains.annotations.VisibleForTesting
import org.melrator.ide.api.model.schema.AndroidPlatformInfo
import org.melrator.ide.api.model.schema.SourceSetModuleInfo
import org.melrator.ide.api.model.schema.SyncInfo
import org.melrator.ide.api.model.schema.TaskInfo

class BuildBundleActionTokenLightbuild : BuildBundleActionToken<LightbuildProjectSystem>, LightbuildToken {
    override fun isAppModulePresent(project: Project): Boolean {
        val projectSystem = project.getProjectSystem() as? LightbuildProjectSystem ?: return false
        val syncInfo = projectSystem.syncInfo ?: return false
        return syncInfo.modules.any { it is SourceSetModuleInfo && it.platformInfo is AndroidPlatformInfo.AppModuleInfo }
    }

    override fun buildBundle(project: Project) {
        // Passing isRelease = false makes executeBundleBuild use selectBundleTasks and the
        // non-signed titles.
        executeBundleBuild(project, isRelease = false)
    }

    override fun buildSignedBundle(project: Project) {
        // Without a synced LightbuildProjectSystem this returns silently, before the signing check
        // can show its error.
        val projectSystem = project.getProjectSystem() as? LightbuildProjectSystem ?: return
        val syncInfo = projectSystem.syncInfo ?: return

        // The check runs ahead of executeBundleBuild, so the signing error is shown and no release
        // task is selected or started.
        if (!hasSigningConfig(syncInfo)) {
            showMissingSigningErrorNotification(project)
            return
        }

        executeBundleBuild(project, isRelease = true)
    }

    private fun executeBundleBuild(project: Project, isRelease: Boolean) {
        // The sync info is looked up again here because buildBundle reaches this method without
        // having fetched it.
        val projectSystem = project.getProjectSystem() as? LightbuildProjectSystem ?: return
        val syncInfo = projectSystem.syncInfo ?: return

        val bundleTasks = mutableListOf<TaskInfo>()
        val outputPaths = mutableListOf<String>()

        for (module in syncInfo.modules) {
            if (module is SourceSetModuleInfo && module.platformInfo is AndroidPlatformInfo.AppModuleInfo) {
                // isRelease picks the selector: selectReleaseBundleTasks for the signed path, and
                // selectBundleTasks otherwise.
                val selectedTasks = if (isRelease) {
                    LightbuildTaskSelection.selectReleaseBundleTasks(module.taskInfoList)
                } else {
                    LightbuildTaskSelection.selectBundleTasks(module.taskInfoList)
                }
                for (task in selectedTasks) {
                    bundleTasks.add(task)
                    task.outputFilePath?.path?.let { outputPaths.add(it) }
                }
            }
        }

        // Unlike the APK action, an empty selection is reported to the user, with wording that
        // depends on isRelease.
        if (bundleTasks.isEmpty()) {
            showMissingTaskErrorNotification(project, isRelease)
            return
        }

        val invokationService = project.service<LightbuildInvocationService>()
        for (task in bundleTasks) {
            // Tasks are started without waiting on each other. Each task that succeeds posts its
            // own notification with all collected paths.
            invokationService.execute(task).then { result ->
                if (result == TaskRunnerResults.SUCCESS) {
                    showSuccessNotification(project, outputPaths, isRelease)
                }
            }
        }
    }

    // A signing config is present when any app module offers a signed release bundle task.
    @VisibleForTesting
    internal fun hasSigningConfig(syncInfo: SyncInfo): Boolean {
        // This pools the tasks of all Android app source-set modules into one list, so a single
        // module with a signed release bundle task is enough to pass.
        val appTasks = syncInfo.modules
            .filterIsInstance<SourceSetModuleInfo>()
            .filter { it.platformInfo is AndroidPlatformInfo.AppModuleInfo }
            .flatMap { it.taskInfoList }
        return LightbuildTaskSelection.hasSignedReleaseBundleTask(appTasks)
    }

    private fun showMissingSigningErrorNotification(project: Project) {
        val message = "No signing configuration found in lightbuild.yaml (under 'android.packaging.release.signing'). " +
                "Please configure your signing settings in lightbuild.yaml before generating a signed App Bundle."
        NotificationGroupManager.getInstance()
            .getNotificationGroup("Lightbuild Validation")
            .createNotification("Signing Configuration Missing", message, NotificationType.ERROR)
            .notify(project)
    }

    private fun showMissingTaskErrorNotification(project: Project, isRelease: Boolean) {
        val title = if (isRelease) "Build Signed App Bundle" else "Build App Bundle(s)"
        val message = if (isRelease) {
            "No release App Bundle task found in project configuration."
        } else {
            "No App Bundle task found in project configuration."
        }
        NotificationGroupManager.getInstance()
            .getNotificationGroup("Lightbuild Validation")
            .createNotification(title, message, NotificationType.ERROR)
            .notify(project)
    }

    private fun showSuccessNotification(project: Project, outputPaths: List<String>, isRelease: Boolean) {
        val title = if (isRelease) "Build Signed App Bundle" else "Build App Bundle(s)"
        val message = if (outputPaths.isNotEmpty()) {
            "App Bundle(s) generated successfully:\n${outputPaths.joinToString("\n")}"
        } else {
            "App Bundle(s) generated successfully."
        }
        NotificationGroupManager.getInstance()
            .getNotificationGroup("Lightbuild Validation")
            .createNotification(title, message, NotificationType.INFORMATION)
            .notify(project)
    }

    override fun isApplicable(projectSystem: AndroidProjectSystem): Boolean {
        return super<LightbuildToken>.isApplicable(projectSystem)
    }
}
