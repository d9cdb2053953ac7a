/*
 * Renders the chat tool window headlessly in an ImageComposeScene against Backend, which offers
 * only a standard tier that needs the user's own project. Until a project is chosen, the page
 * shows the content tagged SwitchGcpAccountPromptContent.Intro. Saving a GcpProjectSettings for
 * the signed-in email should lead UserTierService to onboard, which Backend records; after that,
 * neither the prompt nor GeminiOnboardingLogo remains. waitFor renders a frame before each poll,
 * and find searches every semantics tree for a test tag.
 */
package com.google.tools.intellij.aiplugin.onboarding

import androidx.compose.ui.ImageComposeScene
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.unit.Density
import com.android.studio.ml.Authenticator
import com.android.studio.ml.GeminiUserInfo
import com.android.studio.ml.bot.StudioBotFlags
import com.android.studio.ml.bot.ui.NavDestination
import com.android.studio.ml.bot.ui.compose.ChatToolWindow
import com.android.studio.ml.bot.ui.compose.timeline.ComposeChatTimelineController
import com.android.tools.adtui.compose.StudioTheme
import com.google.api.services.cloudcode_pa.v1internal.model.LoadCodeAssistRequest
import com.google.api.services.cloudcode_pa.v1internal.model.LoadCodeAssistResponse
import com.google.api.services.cloudcode_pa.v1internal.model.OnboardUserRequest
import com.google.api.services.cloudcode_pa.v1internal.model.OnboardUserResponse
import com.google.api.services.cloudcode_pa.v1internal.model.PrivacyNotice
import com.google.api.services.cloudcode_pa.v1internal.model.Project
import com.google.api.services.cloudcode_pa.v1internal.model.UserTier
import com.google.tools.intellij.aiplugin.AiPluginApi
import com.google.tools.intellij.aiplugin.AiPluginProductBrandingProvider
import com.google.tools.intellij.aiplugin.state.AiPluginSettingsProvider
import com.google.tools.intellij.aiplugin.state.GcpProjectSettings
import com.google.tools.intellij.aiplugin.tier.UserTierService
import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.components.ComponentManagerEx
import com.intellij.openapi.project.ProjectManager
import java.lang.reflect.Proxy
import java.nio.file.Files
import kotlin.test.assertEquals
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.jupiter.api.Test

/**
 * Outside the Android IDE the chat window shows the AI plug-in's tier page where the tier check asks for the user, then
 * the chat with the AI plug-in's branding.
 */
class TierBasedPageJobTest {
  /**
   * The only tier offered: it is the default, it takes a user-defined project, and it carries an
   * empty PrivacyNotice.
   */
  private val standardTier =
    UserTier().setId(UserTierService.STANDARD_TIER_ID).setName("Standard").setIsDefault(true)
      .setUserDefinedCloudaicompanionProject(true).setPrivacyNotice(PrivacyNotice())

  /**
   * Any AiPluginApi method that Backend does not override throws UnsupportedOperationException
   * naming the method, so an unexpected call fails the test.
   */
  private val unused = Proxy.newProxyInstance(javaClass.classLoader, arrayOf(AiPluginApi::class.java)) { _, method, _ ->
    throw UnsupportedOperationException(method.name)
  } as AiPluginApi

  /** Allows the standard tier, which needs the user's own Cloud project. */
  private inner class Backend : AiPluginApi by unused {
    /**
     * Null until onboardUser runs. loadCodeAssist reports it as the current tier, so later loads
     * see the user as onboarded.
     */
    var current: UserTier? = null
    /**
     * One "tierId:project" entry per onboardUser call, in call order.
     */
    val onboarded = mutableListOf<String>()

    /**
     * No project comes back, so a project has to be chosen on the page.
     */
    override suspend fun loadCodeAssist(request: LoadCodeAssistRequest) =
      LoadCodeAssistResponse().setCurrentTier(current).setAllowedTiers(listOf(standardTier)).setCloudaicompanionProject(null)

    override suspend fun onboardUser(request: OnboardUserRequest): OnboardUserResponse {
      // For example, onboarding the standard tier with "my-project" records
      // "<STANDARD_TIER_ID>:my-project", as the assertion below expects.
      onboarded += "${request.tierId}:${request.cloudaicompanionProject}"
      current = standardTier
      return OnboardUserResponse().setCloudaicompanionProject(Project().setId(request.cloudaicompanionProject))
    }
  }

  /**
   * One Backend per test instance, so `onboarded` starts empty.
   */
  private val backend = Backend()

  @Test
  fun `the tier page asks for a Cloud project while the tier needs one, and the chat follows once it is chosen`() {
    // Temporary config and system directories keep settings written here apart from any existing
    // ones.
    System.setProperty("idea.config.path", Files.createTempDirectory("config").toString())
    System.setProperty("idea.system.path", Files.createTempDirectory("system").toString())
    val app = ApplicationManager.getApplication() as ComponentManagerEx
    // Waits with no timeout for profile info. The email ties the chosen project to the signed-in
    // account.
    val email = runBlocking {
      (Authenticator.current().authenticationState.first { it is Authenticator.AuthState.HasProfileInfo } as Authenticator.AuthState.HasProfileInfo)
        .profileInfo.email
    }
    val api = AiPluginApi.getInstance()
    // Must happen before UserTierService is built below and before the window renders, so tier
    // calls reach Backend.
    app.replaceRegularServiceInstance(AiPluginApi::class.java, backend)
    val scope = CoroutineScope(SupervisorJob() + Dispatchers.Default)
    app.replaceRegularServiceInstance(UserTierService::class.java, UserTierService(scope))
    System.setProperty("idea.build.number", "IC-1.0")
    // `!!` turns a failed open into a NullPointerException.
    val project = ProjectManager.getInstance().loadAndOpenProject(Files.createTempDirectory("project").toString())!!
    // 900 by 800 pixels at density 1.
    val scene = ImageComposeScene(900, 800, Density(1f)) {
      StudioTheme { ChatToolWindow(ComposeChatTimelineController::class, NavDestination.Timeline, project, {}) }
    }
    try {
      waitFor(scene) { find(scene, "SwitchGcpAccountPromptContent.Intro") != null }
      // Choosing the project is what lets onboarding go ahead.
      AiPluginSettingsProvider.getInstance().updateCaicProject(GcpProjectSettings("my-project", email))
      // Both tags must be gone, so that neither the prompt nor the onboarding logo is still
      // showing.
      waitFor(scene) { find(scene, "SwitchGcpAccountPromptContent.Intro") == null && find(scene, "GeminiOnboardingLogo") == null }
      // Exactly one onboarding call, for the standard tier and the chosen project.
      assertEquals(listOf("${UserTierService.STANDARD_TIER_ID}:my-project"), backend.onboarded)
      // The AI plug-in's branding names the tier the user is on under the query box.
      assertEquals("Standard", AiPluginProductBrandingProvider().bottomTimelineTierBannerText(StudioBotFlags.getInstance(), GeminiUserInfo.Free))
    } finally {
      // Teardown closes the scene, clears the build number, cancels the services' scope, restores
      // the API and closes the project.
      scene.close()
      System.clearProperty("idea.build.number")
      scope.cancel()
      app.replaceRegularServiceInstance(AiPluginApi::class.java, api)
      ProjectManager.getInstance().closeProject(project)
    }
  }

  /**
   * The semantics tree only changes when a frame is rendered, so each attempt renders first. It
   * polls every 50 ms for up to 20 s, then throws IllegalStateException("timed out").
   */
  private fun waitFor(scene: ImageComposeScene, condition: () -> Boolean) {
    val end = System.currentTimeMillis() + 20_000
    while (true) {
      scene.render()
      if (condition()) return
      check(System.currentTimeMillis() < end) { "timed out" }
      Thread.sleep(50)
    }
  }

  /**
   * Returns the first match across all semantics owners, or null when none has the tag.
   */
  private fun find(scene: ImageComposeScene, tag: String): SemanticsNode? =
    scene.semanticsOwners.firstNotNullOfOrNull { find(it.unmergedRootSemanticsNode, tag) }

  /**
   * Searches depth-first, checking a node before its children, and stops at the first node whose
   * TestTag equals tag.
   */
  private fun find(node: SemanticsNode, tag: String): SemanticsNode? =
    if (node.config.getOrNull(SemanticsProperties.TestTag) == tag) node
    else node.children.firstNotNullOfOrNull { find(it, tag) }
}
