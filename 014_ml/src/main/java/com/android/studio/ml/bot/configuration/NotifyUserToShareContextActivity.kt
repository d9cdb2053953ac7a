/*
 * Decides once per project opening whether to ask the user about sharing project context, and if
 * so posts a notification whose answer is stored in the project's settings. `execute` hands off to
 * a chain of early-return checks, in this order: unit test mode, visible onboarding, the app-wide
 * sharing mode and the stored project choice. Only when every check passes is the notification
 * built. Its actions write into the same `StudioBotProjectSettings` instance that the last check
 * read.
 */
package com.android.studio.ml.bot.configuration

import com.android.studio.ml.ModelProvider
import com.android.studio.ml.SmlBundle
import com.intellij.notification.NotificationAction
import com.intellij.notification.NotificationGroupManager
import com.intellij.notification.NotificationType
import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.components.service
import com.intellij.openapi.diagnostic.thisLogger
import com.intellij.openapi.options.ShowSettingsUtil
import com.intellij.openapi.project.Project
import com.intellij.openapi.startup.ProjectActivity
import icons.SmlIcons

class NotifyUserToShareContextActivity : ProjectActivity {
    private val logger = thisLogger()

    /**
     * Startup hook run for each opened project; it only logs and delegates, so all gating happens
     * in `showNotificationIfNecessary`.
     */
    override suspend fun execute(project: Project) {

        logger.debug("Checking the need to prompt about context sharing for ${project.name}")

        showNotificationIfNecessary(project)
    }


    private fun showNotificationIfNecessary(project: Project) {

        val application = ApplicationManager.getApplication()
        // Returns before any provider or settings lookup, so no notification is created under unit
        // test mode.
        if (application.isUnitTestMode) {
            logger.info("Not showing prompt for ${project.name}: in unit test mode")
            return
        }

        val onboardingProvider =
            ModelProvider.activeModelProvider().createOnboardingProvider(project = project)
        // Onboarding takes precedence. While it is visible the prompt is skipped for this opening
        // and is not rescheduled here.
        if (onboardingProvider.onboardingState.shouldShowOnboarding.value) {
            logger.info("Not showing prompt for ${project.name}: onboarding visible")
            return
        }

        val appSettings = service<StudioBotAppSettings>()
        val sharingMode = appSettings.contextSharingMode
        // Only `AskPerProject` needs a per-project answer; `AlwaysShare`, `NeverShare` and
        // `Unknown` all return here.
        if (sharingMode != ContextSharingMode.AskPerProject) {
            logger.info("Not showing prompt for ${project.name}: context sharing mode is ${sharingMode}")
            return
        }

        val projectSettings = project.service<StudioBotProjectSettings>()
        val projectSharing = projectSettings.projectContextSharing

        // A stored `OptedIn` or `OptedOut` suppresses the prompt, so it reappears on each opening
        // until the project has a definite answer.
        if (projectSharing != StudioBotProjectSettingsImpl.ProjectContextSharing.Unknown) {
            logger.info("Not showing prompt for ${project.name}: project sharing mode is $projectSharing")
            return
        }

        logger.info("Showing prompt for ${project.name}...")
        // The yes and no actions store the project choice and expire the notification. The
        // configure action only opens the settings dialog, so unless the dialog changes the
        // choice, it stays `Unknown` and the prompt returns next time.
        NotificationGroupManager.getInstance()
            .getNotificationGroup("Gemini: Select context sharing setting")
            .createNotification(
                SmlBundle.message("sml.studiobot.settings.codeSharing.notification.text"),
                NotificationType.INFORMATION
            )
            .setImportant(true)
            .setTitle(SmlBundle.message("sml.studiobot.settings.codeSharing.notification.title"))
            .setIcon(SmlIcons.BotToolWindow)
            .addAction(
                NotificationAction.create(
                    SmlBundle.message("sml.studiobot.settings.codeSharing.notification.yes")
                ) { _, notification ->
                    projectSettings.projectContextSharing = StudioBotProjectSettingsImpl.ProjectContextSharing.OptedIn
                    notification.expire()
                }
            )
            .addAction(
                NotificationAction.create(
                    SmlBundle.message("sml.studiobot.settings.codeSharing.notification.no")
                ) { _, notification ->
                    projectSettings.projectContextSharing = StudioBotProjectSettingsImpl.ProjectContextSharing.OptedOut
                    notification.expire()
                }
            )
            .addAction(
                NotificationAction.create(
                    SmlBundle.message("sml.studiobot.settings.codeSharing.notification.configure")
                ) { _, notification ->
                    ShowSettingsUtil.getInstance().showSettingsDialog(project, StudioBotConfigurable::class.java)
                    notification.expire()
                }
            )
            .notify(project)
    }
}
