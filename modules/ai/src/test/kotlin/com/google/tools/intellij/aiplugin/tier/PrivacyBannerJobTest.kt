package com.google.tools.intellij.aiplugin.tier

import cloudcode.CloudCodeServer
import com.android.studio.ml.Authenticator
import com.android.studio.ml.ModelIssue
import com.android.studio.ml.bot.ui.compose.timeline.ComposeChatTimelineController
import com.google.tools.intellij.aiplugin.AiPluginApi
import com.google.tools.intellij.aiplugin.AiPluginCloudCodePrivateApi
import com.google.tools.intellij.aiplugin.SmlIjBundle
import com.google.tools.intellij.aiplugin.state.AiPluginSettingsProvider
import com.google.tools.intellij.aiplugin.state.DismissalType
import com.google.tools.intellij.aiplugin.state.PrivacyBannerDismissalInfo
import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.components.ComponentManagerEx
import com.intellij.openapi.project.ProjectManager
import java.nio.file.Files
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlin.time.Duration.Companion.days
import kotlin.time.Duration.Companion.seconds
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import kotlinx.datetime.Clock
import org.junit.jupiter.api.Test

/**
 * Outside the Android IDE the free tier's privacy notice (the Cloud Code stand-in's free tier asks for it) shows in the
 * chat as its banner once the tier check is ready; closed it stays away for a day, "Don't show again" keeps it away for good.
 */
class PrivacyBannerJobTest {
  private fun waitFor(state: () -> Any?, condition: () -> Boolean) {
    val end = System.currentTimeMillis() + 30_000
    while (!condition()) {
      check(System.currentTimeMillis() < end) { "timed out: ${state()}" }
      Thread.sleep(20)
    }
  }

  @Test
  fun `the free tier's banner shows in the chat a day after it was closed, closing hides it, and Don't show again for good`() {
    System.setProperty("idea.config.path", Files.createTempDirectory("config").toString())
    System.setProperty("idea.system.path", Files.createTempDirectory("system").toString())
    val server = CloudCodeServer(port = 0, chunkDelayMillis = 0).also { System.setProperty("aiplugin.cloudcode.endpoint", it.rootUrl) }
    val app = ApplicationManager.getApplication() as ComponentManagerEx
    val api = AiPluginApi.getInstance()
    app.replaceRegularServiceInstance(AiPluginApi::class.java, AiPluginCloudCodePrivateApi())
    val scope = CoroutineScope(SupervisorJob() + Dispatchers.Default)
    val settings = AiPluginSettingsProvider.getInstance()
    // The dismissal is kept per signed-in user: the authenticator takes the local user over from the sign-in service.
    waitFor({ Authenticator.current().authenticationState.value }) { Authenticator.current().loggedInUser != null }
    // Closed a day ago less five seconds: the tier check's own daily schedule shows the banner again five seconds on.
    settings.updatePrivacyBannerDismissed(
      PrivacyBannerDismissalInfo(DismissalType.DISMISSED_TEMPORARILY, (Clock.System.now() - 1.days + 5.seconds).toEpochMilliseconds())
    )
    val tiers = UserTierService(scope).also { app.replaceRegularServiceInstance(UserTierService::class.java, it) }
    System.setProperty("idea.build.number", "IC-1.0")
    val project = ProjectManager.getInstance().loadAndOpenProject(Files.createTempDirectory("project").toString())!!
    try {
      val controller = ComposeChatTimelineController.getInstance(project)
      val issue = { controller.modelIssueState.value }
      val ready = runBlocking { tiers.currentState.first { it is UserTierService.State.Ready } as UserTierService.State.Ready }
      assertFalse(ready.privacyBannerState!!.isVisible)
      waitFor({ issue() to tiers.currentState.value }) { issue() is ModelIssue.PrivacyNotice }
      val notice = issue() as ModelIssue.PrivacyNotice
      // The tier service's state loop settles on the shown banner before the user can click it.
      Thread.sleep(200)
      assertEquals(SmlIjBundle.message("aiplugin.freetier.privacy.banner.markdown", UserTierService.SHOW_PRIVACY_NOTICE_URL), notice.text)

      notice.onDismissHandler()
      waitFor(issue) { issue() == ModelIssue.None }
      assertEquals(DismissalType.DISMISSED_TEMPORARILY, settings.getPrivacyBannerDismissed().dismissalType)

      notice.actionsMap.getValue(SmlIjBundle.message("aiplugin.freetier.privacy.banner.dismiss"))()
      assertEquals(DismissalType.DISMISSED_PERMANENTLY, settings.getPrivacyBannerDismissed().dismissalType)
      assertFalse(tiers.extractPrivacyNoticeAndUpdateSettings(ready.currentUserTier)!!.isVisible)
    } finally {
      settings.updatePrivacyBannerDismissed(PrivacyBannerDismissalInfo())
      System.clearProperty("idea.build.number")
      ProjectManager.getInstance().closeProject(project)
      scope.cancel()
      app.replaceRegularServiceInstance(AiPluginApi::class.java, api)
      server.close()
    }
  }
}
