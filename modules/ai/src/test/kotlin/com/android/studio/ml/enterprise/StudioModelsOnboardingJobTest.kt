/*
 * Drives the Studio models onboarding through the real chat tool window rendered in an
 * ImageComposeScene. The controller is built with an authenticator that always reports Authorized,
 * and with a provider that delegates to the AIDA provider but returns a freshly reset AIDA
 * onboarding state. The free-user test clicks through the pages by their test tags, waiting after
 * each render until the page and its target node are present, and ends when the window asks to
 * navigate to the timeline. The business test calls the controller directly. Each test cancels the
 * shared scope and resets the app settings it changed.
 */
package com.android.studio.ml.enterprise

import androidx.compose.ui.ImageComposeScene
import androidx.compose.ui.input.pointer.PointerButton
import androidx.compose.ui.input.pointer.PointerButtons
import androidx.compose.ui.input.pointer.PointerEventType
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.unit.Density
import com.android.studio.ml.Authenticator
import com.android.studio.ml.GeminiUserInfo
import com.android.studio.ml.GiasUserInfoPersister
import com.android.studio.ml.IdeaLogMetricsReporter
import com.android.studio.ml.ModelProvider
import com.android.studio.ml.aida.AidaModelProvider
import com.android.studio.ml.bot.StudioBotFlags
import com.android.studio.ml.bot.configuration.ContextSharingMode
import com.android.studio.ml.bot.configuration.StudioBotAppSettings
import com.android.studio.ml.bot.ui.NavDestination
import com.android.studio.ml.bot.ui.compose.ChatToolWindow
import com.android.studio.ml.bot.ui.compose.ComposeChatToolWindowController
import com.android.studio.ml.bot.ui.compose.timeline.ComposeChatTimelineController
import com.android.studio.ml.bot.ui.onboarding.ModelOnboarder
import com.android.studio.ml.bot.ui.onboarding.OnboardingProvider
import com.android.studio.ml.bot.ui.onboarding.aida.AidaOnboardingState
import com.android.studio.ml.enterprise.login.GeminiUserResolver
import com.android.studio.ml.enterprise.login.StudioModelsOnboardingController
import com.android.studio.ml.enterprise.login.StudioModelsOnboardingController.Page
import com.android.tools.adtui.compose.StudioTheme
import com.intellij.openapi.components.service
import com.intellij.openapi.project.Project
import com.intellij.openapi.project.ProjectManager
import java.nio.file.Files
import kotlin.test.assertEquals
import kotlin.test.assertIs
import kotlin.test.assertNotNull
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.flow.MutableStateFlow
import org.junit.jupiter.api.Test

/**
 * The Studio models proxy's onboarding as the chat shows it: an authorized free user goes from the sign-in page (the
 * terms) through the privacy and context sharing pages to the chat, onboarded to the AIDA provider; a business user's
 * Cloud project page completes nothing, as no provider serves the paid tier.
 */
class StudioModelsOnboardingJobTest {
  /**
   * Kotlin runs `init` blocks and property initializers in declaration order, so this block sets
   * the config and system paths before the provider and controller below are built.
   */
  init {
    System.setProperty("idea.config.path", Files.createTempDirectory("config").toString())
    System.setProperty("idea.system.path", Files.createTempDirectory("system").toString())
  }

  private val user = Authenticator.UserInfo(email = "dev@example.com")
  /**
   * The authentication state stays Authorized, and log-in and log-out do nothing, so the flow
   * never waits on a real sign-in.
   */
  private val authenticator = object : Authenticator {
    override val authenticationState = MutableStateFlow<Authenticator.AuthState>(Authenticator.AuthState.Authorized(user))
    override val oauthToken = "token"
    override suspend fun logIn(scopes: List<String>) {}
    override suspend fun logOut() {}
  }
  /**
   * SupervisorJob keeps one failed child from cancelling the others; JUnit builds a new instance
   * per test, so each test cancels its own scope.
   */
  private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Default)
  /**
   * assertNotNull returns the value, so a missing AIDA provider fails at construction.
   */
  private val aida = assertNotNull(ModelProvider.getProviderById(AidaModelProvider.ID))
  // A fresh onboarding of the AIDA provider, not finished (as after Reset Onboarding).
  private val aidaOnboarding = AidaOnboardingState(aida, authenticator).also { it.setUserHasNotCompletedOnboarding() }
  /**
   * Every member delegates to the AIDA provider except the onboarding provider, so the test
   * controls the onboarding state, and Complete(freeProvider) can be compared by identity.
   */
  private val freeProvider = object : ModelProvider by aida {
    override fun createOnboardingProvider(project: Project) = object : OnboardingProvider {
      override val onboardingState = aidaOnboarding
    }
  }
  private val controller = StudioModelsOnboardingController(
    scope, authenticator, GeminiUserResolver(GiasUserInfoPersister.getInstance(), GiasUserTypeFetcherImpl(), object : StudioBotFlags {}, IdeaLogMetricsReporter),
    GiasUserInfoPersister.getInstance(), IdeaLogMetricsReporter, { freeProvider },
  )

  @Test
  fun `a free user goes through the terms, privacy and context sharing pages to the chat`() {
    val project = ProjectManager.getInstance().loadAndOpenProject(Files.createTempDirectory("project").toString())!!
    // The onboarder is registered as an additional onboarding step to run before the timeline, and
    // the window below starts on the onboarding destination.
    val onboarder = StudioModelsProxy().StudioModelsOnboarder(controller)
    project.service<ComposeChatToolWindowController>().startAdditionalOnboarding(NavDestination.Timeline, onboarder)
    var next: NavDestination? = null
    // A 900 by 800 scene at density 1; the navigate callback stores the destination so the end of
    // the flow can be detected.
    val scene = ImageComposeScene(900, 800, Density(1f)) {
      StudioTheme { ChatToolWindow(ComposeChatTimelineController::class, NavDestination.Onboarding, project, { next = it }) }
    }
    try {
      // The terms checkbox and the next button are both on the login page; the later clicks move
      // through the privacy and context sharing pages.
      click(scene, "chat.login.loginPage") { it.tag == "chat.onboarding.aida.simplified.page1.termsCheckbox" }
      click(scene, "chat.login.loginPage") { it.tag == "chat.onboarding.scaffold.nextButton" }
      click(scene, "chat.onboarding.privacyPolicy.root") { it.tag == "chat.onboarding.scaffold.nextButton" }
      click(scene, "chat.onboarding.contextSharing.root") { it.text == "Always share context" }
      click(scene, "chat.onboarding.contextSharing.root") { it.tag == "chat.onboarding.scaffold.nextButton" }
      // The flow ends when the window asks for the timeline; then the onboarder must be complete
      // for the delegating provider, and the chosen sharing mode must be saved.
      waitFor(scene) { next == NavDestination.Timeline }
      assertEquals(ModelOnboarder.State.Complete(freeProvider), onboarder.state.value)
      assertEquals(ContextSharingMode.AlwaysShare, StudioBotAppSettings.getInstance().contextSharingMode)
    } finally {
      scene.close()
      // Resets the app settings this flow changed, so other tests start with sharing unknown and
      // onboarding not completed.
      StudioBotAppSettings.getInstance().contextSharingMode = ContextSharingMode.Unknown
      StudioBotAppSettings.getInstance().isOnboardingCompleted = false
      scope.cancel()
      ProjectManager.getInstance().closeProject(project)
    }
  }

  @Test
  fun `a business user's Cloud project page leaves the onboarding incomplete`() {
    val project = ProjectManager.getInstance().loadAndOpenProject(Files.createTempDirectory("project").toString())!!
    try {
      // No provider serves the paid tier, so finishing a business user's GCP page must leave the
      // state Incomplete and the app setting false.
      val business = StudioModelsOnboardingController.BusinessOrDasher.Business(GeminiUserInfo.Business)
      controller.finishBusinessOnboarding(Page.GcpPage(business, user), project)
      assertIs<ModelOnboarder.State.Incomplete>(controller.onboardingState.value)
      assertEquals(false, StudioBotAppSettings.getInstance().isOnboardingCompleted)
    } finally {
      scope.cancel()
      ProjectManager.getInstance().closeProject(project)
    }
  }

  private val SemanticsNode.tag get() = config.getOrNull(SemanticsProperties.TestTag)
  /**
   * Joins all text parts of a node with the default ", " separator; null when the node has no
   * text.
   */
  private val SemanticsNode.text get() = config.getOrNull(SemanticsProperties.Text)?.joinToString { it.text }

  /** Clicks the node [predicate] picks once the page tagged [page] shows it. */
  private fun click(scene: ImageComposeScene, page: String, predicate: (SemanticsNode) -> Boolean) {
    // Assigned inside the wait condition once the predicate matches, and read only after the wait
    // returns.
    lateinit var node: SemanticsNode
    // The page tag must be present as well, so a matching node left over from an earlier page is
    // not clicked.
    waitFor(scene) { find(scene) { it.tag == page } != null && find(scene, predicate)?.also { node = it } != null }
    val at = node.boundsInRoot.center
    // Move, primary press and release at the node's center in root coordinates form one click; the
    // release carries no pressed buttons.
    scene.sendPointerEvent(PointerEventType.Move, at)
    scene.sendPointerEvent(PointerEventType.Press, at, buttons = PointerButtons(isPrimaryPressed = true), button = PointerButton.Primary)
    scene.sendPointerEvent(PointerEventType.Release, at, buttons = PointerButtons(), button = PointerButton.Primary)
  }

  /**
   * Renders before each check so composition and recomposition advance, retries every 50 ms, and
   * throws IllegalStateException("timed out") after 10 seconds.
   */
  private fun waitFor(scene: ImageComposeScene, condition: () -> Boolean) {
    val end = System.currentTimeMillis() + 10_000
    while (true) {
      scene.render()
      if (condition()) return
      check(System.currentTimeMillis() < end) { "timed out" }
      Thread.sleep(50)
    }
  }

  /**
   * Searches each semantics owner's unmerged tree, so tags on child nodes are found even where
   * merged semantics would fold them into a parent.
   */
  private fun find(scene: ImageComposeScene, predicate: (SemanticsNode) -> Boolean): SemanticsNode? =
    scene.semanticsOwners.firstNotNullOfOrNull { find(it.unmergedRootSemanticsNode, predicate) }

  /**
   * Depth-first, visiting the node before its children and returning the first match, or null if
   * none matches.
   */
  private fun find(node: SemanticsNode, predicate: (SemanticsNode) -> Boolean): SemanticsNode? =
    if (predicate(node)) node else node.children.firstNotNullOfOrNull { find(it, predicate) }
}
